/*
 * The tip image is drawn at the left of the text, and resource id 0 shows no image.
 */
package org.videolan.vlc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for VLC's TipView (VLC is not served as a package): a text line with the tip's image
 * at its start.
 */
public class TipView extends TextView {

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTipImage(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setTipText(String text) {
        setText(text);
    }
}
