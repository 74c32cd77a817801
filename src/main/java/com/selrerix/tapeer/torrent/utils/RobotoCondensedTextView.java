/*
 * A TextView that applies the condensed typeface from FontUtils, taken through getContext(), as
 * soon as it is constructed from layout attributes.
 */
package com.selrerix.tapeer.torrent.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoCondensedTextView extends TextView {

	public RobotoCondensedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	private void applyTypeface() {
        setTypeface(FontUtils.getRobotoCondensed(getContext()));
    }
}
