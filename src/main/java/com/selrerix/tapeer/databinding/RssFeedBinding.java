/*
 * Binds one RSS feed row to an RssFeed, showing its title and item count. setFeed and the feed's
 * change callbacks set bits in dirtyFlags. executeBindings then takes those bits and writes only
 * the texts whose bits are set. The icon is looked up by view id and gets no bound value.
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
import com.selrerix.tapeer.torrent.rss.model.RssFeed;

public class RssFeedBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the icon's view id to bindings index 3, so mapBindings finds it by id rather than by
     * tag.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final TextView countText;
    public final ImageView icon;
    private final LinearLayout rootLayout;
    public final TextView titleText;
    /**
     * May be null; executeBindings then shows "0" for the count and null for the title.
     */
    private RssFeed feed;

    /**
     * All bits set until the constructor's invalidateAll replaces them with 0x4.
     */
    private long dirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.rss_ic, 3);
    }

    public RssFeedBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.countText = (TextView) bindings[2];
        this.countText.setTag(null);
        // This view was found by id, so it has no binding tag to clear.
        this.icon = (ImageView) bindings[3];
        this.titleText = (TextView) bindings[1];
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // RssFeed.title
        String titleText = null;
        long dirtyFlags;
        // Snapshot and clear under the lock, so bits set during this pass are kept for the next
        // one.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // RssFeed.count
        int count = 0;
        // RssFeed
        RssFeed rssFeed = feed;
        // String.valueOf(RssFeed.count)
        String countText;
        // 0x7 is the feed, its title and the invalidate-all bit.
        if ((dirtyFlags & 0x7L) != 0L) {
            // The count is recomputed only for mask 0x5, that is a new feed or invalidate-all. A
            // count of 12 becomes "12", and a null feed becomes "0".
            countText = (dirtyFlags & 0x5L) != 0L ? String.valueOf(rssFeed != null ? rssFeed.getCount() : count) : null;
            if (rssFeed != null) {
                // Read on any of the three bits, so a title change alone still refreshes the
                // title.
                titleText = rssFeed.getTitle();
            }
        } else {
            countText = null;
        }
        if ((dirtyFlags & 0x5L) != 0L) {
            TextViewBindingAdapter.setText(this.countText, countText);
        }
        if ((dirtyFlags & 0x7L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, titleText);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x4 is in both masks, so the next pass rewrites both texts.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only variable id 8, the feed, is accepted. Any other id returns false.
        if (8 == variableId) {
            setFeed((RssFeed) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setFeed(RssFeed Feed) {
        // Re-points the slot-0 observer to the new feed before storing it.
        updateRegistration(0, Feed);
        this.feed = Feed;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    /**
     * Id 0 marks the whole feed and id 22 marks only the title. No field id maps to the count, so
     * the count text changes only through bit 0x1 or 0x4.
     */
    private boolean onFeedChanged(RssFeed Feed, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        // title
        if (fieldId == 22) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onFeedChanged((RssFeed) object, fieldId);
        }
        return false;
    }

    public static RssFeedBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // The root tag must equal this layout's tag string, or a RuntimeException is thrown.
        if (!"layout/rss_feed_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RssFeedBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): feed
        flag 1 (0x2L): feed.title
        flag 2 (0x4L): null
    flag mapping end*/
}
