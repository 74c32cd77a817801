/*
 * Binds one RSS entry row to an RssItem: title text, subtitle text and a badge image whose
 * visibility depends on the item having a badge. setItem and the item's change callbacks set bits
 * in dirtyFlags and request a rebind. executeBindings then snapshots and clears the bits,
 * recomputes only the affected values and writes them to the views. The item is observed through
 * slot 0, so onFieldChange feeds its field changes into onItemChanged.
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

import com.selrerix.tapeer.torrent.rss.model.RssItem;

public class RssItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final ImageView badge;
    private final LinearLayout rootLayout;
    public final TextView subtitleText;
    public final TextView titleText;
    /**
     * May be null; all reads guard it, giving null texts and an invisible badge.
     */
    private RssItem item;

    /**
     * All bits set until the constructor's invalidateAll narrows them to 0x10.
     */
    private long dirtyFlags = -1L;

    public RssItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Index 0 is the root, 1 the subtitle, 2 the title and 3 the badge, all matched by tag.
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        this.badge = (ImageView) bindings[3];
        this.badge.setTag(null);
        this.subtitleText = (TextView) bindings[1];
        this.subtitleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear under the lock, so bits set during this pass stay for the next.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        RssItem rssItem = item;
        // RssItem.title
        String titleText = null;
        // RssItem.badge != null ? View.VISIBLE : View.INVISIBLE
        int badgeVisibility;
        // RssItem.subtitle
        String subtitleText;
        // 0x1f is bits 0-4: item, subtitle, title, badge and invalidate-all. With none set,
        // nothing is written.
        if ((dirtyFlags & 0x1fL) != 0L) {
            // 0x19 is the item, its badge or invalidate-all.
            if ((dirtyFlags & 0x19L) != 0L) {
                boolean badgeNonNull = (rssItem != null ? rssItem.getBadge() : null) != null;
                if ((dirtyFlags & 0x19L) != 0L) {
                    if (badgeNonNull) {
                        dirtyFlags |= 0x40L;
                    } else {
                        dirtyFlags |= 0x20L;
                    }
                }
                // INVISIBLE rather than GONE keeps the badge's space in the row, so text stays
                // aligned whether or not a badge exists. A null item counts as having no badge.
                badgeVisibility = badgeNonNull ? View.VISIBLE : View.INVISIBLE;
            } else {
                badgeVisibility = 0;
            }
            // 0x15 is the item, its title or invalidate-all. Otherwise titleText keeps its initial
            // null.
            if ((dirtyFlags & 0x15L) != 0L && rssItem != null) {
                titleText = rssItem.getTitle();
            }
            // 0x13 is the item, its subtitle or invalidate-all.
            if ((dirtyFlags & 0x13L) != 0L && rssItem != null) {
                subtitleText = rssItem.getSubtitle();
            } else {
                subtitleText = null;
            }
        } else {
            titleText = null;
            badgeVisibility = 0;
            subtitleText = null;
        }
        if ((dirtyFlags & 0x15L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, titleText);
        }
        if ((dirtyFlags & 0x19L) != 0L) {
            // Only visibility is bound here; the badge image itself is not set by this binding.
            this.badge.setVisibility(badgeVisibility);
        }
        if ((dirtyFlags & 0x13L) != 0L) {
            TextViewBindingAdapter.setText(this.subtitleText, subtitleText);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x10 is in all three masks, so every view is rewritten on the next pass.
            dirtyFlags = 0x10L;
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
        // Only variable id 17, the item, is accepted. Any other id returns false.
        if (17 == variableId) {
            setItem((RssItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(RssItem Item) {
        // Moves the slot-0 observer to the new item before storing it, so the old item's changes
        // no longer mark bits.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    /**
     * Field ids 19, 32 and 35 mark the badge, subtitle and title bits. Id 0 marks the whole item.
     * Unknown ids return false and set nothing.
     */
    private boolean onItemChanged(RssItem Item, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        // badge
        if (fieldId == 19) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        // subtitle
        if (fieldId == 32) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        // title
        if (fieldId == 35) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onItemChanged((RssItem) object, fieldId);
        }
        return false;
    }

    public static RssItemBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Throws a RuntimeException unless the root view carries this layout's tag; a null tag
        // also fails.
        if (!"layout/rss_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RssItemBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): item.subtitle
        flag 2 (0x4L): item.title
        flag 3 (0x8L): item.badge
        flag 4 (0x10L): null
        flags 5-6 (0x20L-0x40L): branches of the badge condition
    flag mapping end*/
}
