/*
 * Binds one torrent list row to a TorrentItem: its icon, title, downloaded size, last-modified
 * date and completion percent. Setters and change callbacks only set bits in dirtyFlags and ask
 * for a rebind. executeBindings later takes those bits, recomputes only the values whose bits are
 * set, and pushes them into the six views. The item is registered as observed slot 0, so its field
 * changes arrive through onFieldChange and onItemChanged as more bits.
 */
package com.selrerix.tapeer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.adapters.TorrentListAdapter.TorrentItem;
import com.selrerix.tapeer.torrent.utils.FormatUtils;

import java.text.DateFormat;
import java.util.Date;

public class InflateVideoListItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final ImageView icon;
    private final LinearLayout rootLayout;

    private final TextView statusText;
    public final TextView nameText;
    public final TextView sizeText;
    private final TextView progressText;
    /**
     * May be null; every read in executeBindings falls back to 0, null or the default icon.
     */
    private TorrentItem item;

    /**
     * Starts with every bit set. The constructor's invalidateAll then replaces this with the
     * single bit 0x40, which every mask in executeBindings includes.
     */
    private long dirtyFlags = -1L;

    public InflateVideoListItemBinding(DataBindingComponent bindingComponent, View root) {
        // The last argument reserves one observed slot, index 0, which updateRegistration and
        // onFieldChange use for the item.
        super(bindingComponent, root, 1);
        // Finds the six tagged views: index 0 is the root, 1 the icon, 2 the name, 3 the size, 4
        // the status and 5 the progress text.
        Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.icon = (ImageView) bindings[1];
        // Clears the tag that mapBindings matched on, so the view's tag is free for other use.
        this.icon.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.statusText = (TextView) bindings[4];
        this.statusText.setTag(null);
        this.progressText = (TextView) bindings[5];
        this.progressText.setTag(null);
        this.nameText = (TextView) bindings[2];
        this.nameText.setTag(null);
        this.sizeText = (TextView) bindings[3];
        this.sizeText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Takes a snapshot of the bits and clears them under the lock, so bits set by a setter
        // after this point stay in the field for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // TorrentItem.status
        int torrentItemStatus = 0;
        // TorrentItem.icon
        BitmapDrawable icDrawable = null;
        TorrentItem torrentItem = item;
        // TorrentItem.icon == null
        boolean iconIsNull = false;
        // date of TorrentItem.lastModified
        String formatItemLastModified;
        // TorrentItem.status == 100 ? View.VISIBLE : View.GONE
        int statusViewVisible;
        // formatBytes(TorrentItem.bytesDone)
        String formatItemBytesDone;
        Drawable iconDrawable;
        // TorrentItem.title
        String itemTitle;
        // TorrentItem.status + '%'
        String textStatusComposed;
        // 100 > TorrentItem.status ? View.VISIBLE : View.GONE
        int progressViewVisible;
        // 0x7f is bits 0-6: the item, its five fields and the invalidate-all bit. If none is set,
        // every value is reset and no view is touched below.
        if ((dirtyFlags & 0x7fL) != 0L) {
            if ((dirtyFlags & 0x61L) != 0L) {
                if (torrentItem != null) {
                    torrentItemStatus = torrentItem.getStatus();
                }
                // A status of 42 gives "42%". A null item gives "0%" and shows the progress text.
                textStatusComposed = torrentItemStatus + "%";
                boolean torrentItemStatusBelowHundred = 100 > torrentItemStatus;
                boolean torrentItemStatusIsHundred = torrentItemStatus == 100;
                if ((dirtyFlags & 0x61L) != 0L) {
                    if (torrentItemStatusBelowHundred) {
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }
                if ((dirtyFlags & 0x61L) != 0L) {
                    if (torrentItemStatusIsHundred) {
                        dirtyFlags |= 0x1000L;
                    } else {
                        dirtyFlags |= 0x800L;
                    }
                }
                // Status 42 shows progress and hides status. Status 100 does the reverse. A status
                // above 100, such as 120, fails both tests, so both views are GONE.
                progressViewVisible = torrentItemStatusBelowHundred ? View.VISIBLE : View.GONE;
                statusViewVisible = torrentItemStatusIsHundred ? View.VISIBLE : View.GONE;
            } else {
                textStatusComposed = null;
                progressViewVisible = 0;
                statusViewVisible = 0;
            }
            // 0x43 means the item was replaced, its icon changed, or everything was invalidated.
            if ((dirtyFlags & 0x43L) != 0L) {
                if (torrentItem != null) {
                    icDrawable = torrentItem.getIcon();
                }
                iconIsNull = icDrawable == null;
                if ((dirtyFlags & 0x43L) != 0L) {
                    if (iconIsNull) {
                        dirtyFlags |= 0x400L;
                    } else {
                        dirtyFlags |= 0x200L;
                    }
                }
            }
            if ((dirtyFlags & 0x49L) != 0L) {
                // A null item formats 0 bytes.
                formatItemBytesDone = FormatUtils.formatBytes(torrentItem != null ? torrentItem.getBytesDone() : 0L);
            } else {
                formatItemBytesDone = null;
            }
            if ((dirtyFlags & 0x51L) != 0L) {
                // Uses the default-locale date format. A null item formats the epoch instant (time
                // 0).
                formatItemLastModified = DateFormat.getDateInstance().format(new Date(torrentItem != null ? torrentItem.getLastModified() : 0L));
            } else {
                formatItemLastModified = null;
            }
            if ((dirtyFlags & 0x45L) != 0L && torrentItem != null) {
                itemTitle = torrentItem.getTitle();
            } else {
                itemTitle = null;
            }
            // Still null if the icon bits were clear or the item or its icon was null. The block
            // below then chooses the fallback.
            iconDrawable = icDrawable;
        } else {
            formatItemLastModified = null;
            statusViewVisible = 0;
            formatItemBytesDone = null;
            iconIsNull = false;
            iconDrawable = null;
            itemTitle = null;
            textStatusComposed = null;
            progressViewVisible = 0;
        }
        // The fallback also covers a null item, because icDrawable then stays null.
        if ((dirtyFlags & 0x43L) != 0L) {
            // fall back to the default video icon
            if (iconIsNull) {
                iconDrawable = getDrawableFromResource(this.icon, R.drawable.ic_menu_video);
            }
        } else {
            iconDrawable = null;
        }
        if ((dirtyFlags & 0x43L) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(this.icon, iconDrawable);
        }
        if ((dirtyFlags & 0x51L) != 0L) {
            // The status text holds the last-modified date. Its visibility is set separately from
            // the status bits below.
            TextViewBindingAdapter.setText(this.statusText, formatItemLastModified);
        }
        // Text and both visibilities are written together because all of them come from the same
        // status value.
        if ((dirtyFlags & 0x61L) != 0L) {
            this.statusText.setVisibility(statusViewVisible);
            TextViewBindingAdapter.setText(this.progressText, textStatusComposed);
            this.progressText.setVisibility(progressViewVisible);
        }
        if ((dirtyFlags & 0x45L) != 0L) {
            TextViewBindingAdapter.setText(this.nameText, itemTitle);
        }
        if ((dirtyFlags & 0x49L) != 0L) {
            TextViewBindingAdapter.setText(this.sizeText, formatItemBytesDone);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only the invalidate-all bit. Every mask tests it, so the next pass rewrites all
            // views.
            dirtyFlags = 0x40L;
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
        // Accepts only variable id 9, which is the item. A value of another type fails the cast
        // with a ClassCastException.
        boolean variableSet = true;
        if (9 == variableId) {
            setItem((TorrentItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(TorrentItem Item) {
        // Moves the slot-0 observer from the old item to the new one before storing it, so only
        // the current item's changes mark bits.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    /**
     * Maps an observed field id to its dirty bit and returns true when the id is recognised. Id 0
     * marks the whole item, the same as replacing it.
     */
    private boolean onItemChanged(TorrentItem Item, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        // bytesDone
        if (fieldId == 28) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        // icon
        if (fieldId == 14) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        // lastModified
        if (fieldId == 18) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        // status
        if (fieldId == 24) {
            synchronized (this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        }
        // title
        if (fieldId == 22) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        // Field ids not listed here are ignored and set no bit.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only slot, because the constructor reserves one.
        switch (localFieldId) {
            case 0:
                return onItemChanged((TorrentItem) object, fieldId);
        }
        return false;
    }

    public static InflateVideoListItemBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // A missing or different root tag, including null, throws a RuntimeException, so only this
        // row's layout can be bound.
        if (!"layout/inflate_video_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new InflateVideoListItemBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): item.icon
        flag 2 (0x4L): item.title
        flag 3 (0x8L): item.bytesDone
        flag 4 (0x10L): item.lastModified
        flag 5 (0x20L): item.status
        flag 6 (0x40L): null
        flags 7-12 (0x80L-0x1000L): branches of the status and icon conditions
    flag mapping end*/
}
