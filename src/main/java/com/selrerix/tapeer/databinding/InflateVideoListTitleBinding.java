/*
 * Data-binding class for a list header row: it maps the inflated layout's four views, keeps a
 * title and a count, and writes them into two TextViews. Each setter stores its value, sets its
 * dirty bit under the object lock and requests a rebind. executeBindings later takes and clears
 * the bits in one locked step and updates only the views whose masks match. invalidateAll sets the
 * shared bit so both views refresh, and bind checks the root's layout tag before building the
 * binding.
 */
package com.selrerix.tapeer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrerix.tapeer.R;

/**
 * Binds a group header of the video list: the group's title and its row count. The bits are
 * listed in the flag mapping at the end.
 */
public class InflateVideoListTitleBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final TextView countText;
    public final ImageView expandIcon;
    private final LinearLayout rootLayout;
    public final TextView titleText;
    private String title;
    private int count;

    /**
     * Starts at -1 (all bits set), so the binding counts as pending even before the constructor
     * narrows it to 0x4 through invalidateAll.
     */
    private long dirtyFlags = -1L;

    static {
        // The expand icon is found by its id at index 3; the adapter sets its image directly.
        sViewsWithIds.put(R.id.expand_icon, 3);
    }

    public InflateVideoListTitleBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills a 4-slot array, read by the casts below as: 0 root layout, 1 title, 2 count, 3
        // expand icon.
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the tag the view was found by; the expand icon, found by id, is left untouched.
        this.rootLayout.setTag(null);
        this.countText = (TextView) bindings[2];
        this.countText.setTag(null);
        this.expandIcon = (ImageView) bindings[3];
        this.titleText = (TextView) bindings[1];
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The flags are taken and reset under one lock, so a setter that runs during the update
        // sets its bit afresh and causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        String title = this.title;
        // String.valueOf(count)
        String countText = null;
        // 0x6 is the count bit (0x2) or the shared bit (0x4). Example: after only setTitle the
        // flags are 0x1, so the count text is neither rebuilt nor set.
        if ((dirtyFlags & 0x6L) != 0L) {
            countText = String.valueOf(count);
        }
        if ((dirtyFlags & 0x6L) != 0L) {
            TextViewBindingAdapter.setText(this.countText, countText);
        }
        // 0x5 is the title bit (0x1) or the shared bit; after only setCount (0x2) the title view
        // keeps its text.
        if ((dirtyFlags & 0x5L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, title);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x4 is part of both view masks, so it alone refreshes title and count.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the shared 0x4, means a rebind is still due.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Variable id 22 is the title and 5 the count. Other ids return false.
        if (22 == variableId) {
            setTitle((String) variable);
        }
        else if (5 == variableId) {
            // Unboxing: a null variable for this id throws NullPointerException.
            setCount((Integer) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setTitle(String Title) {
        this.title = Title;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // Uses the same id 22 that setVariable maps to the title; requestRebind then schedules
        // executeBindings.
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    public void setCount(int Count) {
        this.count = Count;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The super constructor was given 0 local fields, so no observable field is ever bound and
        // there is no change to handle.
        return false;
    }

    public static InflateVideoListTitleBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // The root must carry the tag of this layout; a view from any other layout is rejected
        // with a RuntimeException before any view is cast.
        if (!"layout/inflate_video_list_title_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new InflateVideoListTitleBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): title
        flag 1 (0x2L): count
        flag 2 (0x4L): null
    flag mapping end*/
}
