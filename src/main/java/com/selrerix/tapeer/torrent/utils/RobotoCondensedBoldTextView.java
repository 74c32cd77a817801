/*
 * A TextView that applies the condensed bold typeface from FontUtils as soon as it is constructed.
 * It has only the constructor that takes attributes, the one used when inflating layouts.
 */
package com.selrerix.tapeer.torrent.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoCondensedBoldTextView extends TextView {
	Context context;
	
	public RobotoCondensedBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyTypeface();
	}
	
	private void applyTypeface() {
        setTypeface(FontUtils.getRobotoCondensedBold(context));
    }
}
