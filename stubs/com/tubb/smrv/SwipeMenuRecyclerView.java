// Stand-in for com.tubb.smrv.SwipeMenuRecyclerView (the SwipeMenu library, not available):
// a plain RecyclerView whose rows are SwipeHorizontalMenuLayouts.
package com.tubb.smrv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A plain RecyclerView here, unlike the library's class, which also handles opening and closing
 * the rows' swipe menus.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
