/*
 * Backs an expandable list of torrent files whose groups are the keys of a caller-supplied
 * LinkedHashMap and whose children are the TorrentItem lists stored under those keys. Group
 * positions follow the map's insertion order and are re-read by index on every call, so the map
 * and its lists are shared state that the adapter changes in place. The downloading and downloaded
 * groups are found by the strings that R.string.downloading and R.string.downloaded resolve to, so
 * the map must use exactly those keys. Most mutators end with notifyDataSetChanged, and
 * getChildView and getGroupView bind rows through data-binding view holders. TorrentItem is the
 * bound row model, and three comparators order items by file time on disk, by title or by file
 * size on disk.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.databinding.BaseObservable;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.databinding.InflateVideoListItemBinding;
import com.selrerix.tapeer.databinding.InflateVideoListTitleBinding;
import com.selrerix.tapeer.torrent.tasks.ThumbnailLoadTask;
import com.selrerix.tapeer.torrent.utils.FormatUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class TorrentListAdapter extends BaseExpandableListAdapter
{
    /**
     * Only a weak reference is held, yet sort, the add and move methods and both view getters
     * dereference it, so they need the context to still be alive when called.
     */
    private WeakReference<Context> contextRef;
    
    /**
     * The caller's map itself, not a copy, so changes the caller makes to it show up after the
     * next notifyDataSetChanged.
     */
    private LinkedHashMap<String, List<TorrentItem>> groups;
    
    public TorrentListAdapter(Context context,
        LinkedHashMap<String, List<TorrentItem>> dataSource)
    {
        contextRef = new WeakReference<>(context);
        groups = dataSource;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return getItem(groupPosition, childPosition);
    }
    
    public TorrentItem getItem(int groupPosition, int childPosition)
    {
        // toArray copies the key set on each call, and a groupPosition at or past the group count
        // throws ArrayIndexOutOfBoundsException.
        String key = (String) groups.keySet().toArray()[groupPosition];
        // Past-the-end positions give null rather than throwing: with 3 items, childPosition 3
        // returns null.
        return (groups.get(key).size() > childPosition
            ? groups.get(key).get(childPosition)
            : null);
    }
    
    /**
     * Linear search over all groups, in group order, using exact string equality on the path
     * rather than the isSamePath check used by equals. Returns null when nothing matches.
     */
    public TorrentItem findByPath(String path)
    {
        for (List<TorrentItem> list : groups.values())
        {
            for (TorrentItem info : list)
            {
                if (info.getPath().equals(path)) { return info; }
            }
        }
        return null;
    }
    
    public String getGroupName(int groupPosition)
    {
        return (String) groups.keySet().toArray()[groupPosition];
    }
    
    public void sort(int sortKey, boolean ascending)
    {
        List<TorrentItem> downloadingList = groups
            .get(contextRef.get().getString(R.string.downloading));
        List<TorrentItem> downloadedList = groups
            .get(contextRef.get().getString(R.string.downloaded));
        
        Comparator<TorrentItem> comparator = null;
        // Keys 0, 1 and 2 select date, name and size; any other key leaves comparator null, so the
        // lists keep their current order.
        switch (sortKey)
        {
            case 0:
                comparator = byDate;
                break;
            case 1:
                comparator = byName;
                break;
            case 2:
                comparator = bySize;
                break;
        }
        if (comparator != null)
        {
            Collections.sort(downloadingList, comparator);
            Collections.sort(downloadedList, comparator);
        }
        
        // Descending order is made by reversing after the ascending sort. Collections.sort is
        // stable, so items that compare equal end up in reverse insertion order. With an unknown
        // key, [A, B, C] and ascending false simply becomes [C, B, A].
        if (!ascending)
        {
            Collections.reverse(downloadingList);
            Collections.reverse(downloadedList);
        }
        
        notifyDataSetChanged();
    }
    
    public void addDownloading(TorrentItem item)
    {
        List<TorrentItem> downloadingList = groups
            .get(contextRef.get().getString(R.string.downloading));
        // contains goes through TorrentItem.equals, so an item with the same path per isSamePath
        // counts as present; it is then neither added nor followed by a refresh.
        if (!downloadingList.contains(item))
        {
            downloadingList.add(item);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Moves only the first item in oldList whose path matches and does not refresh the view, so
     * callers must call notifyDataSetChanged themselves.
     */
    public void moveItem(List<TorrentItem> oldList, List<TorrentItem> newList,
        String path)
    {
        for (TorrentItem item : oldList)
        {
            if (FormatUtils.isSamePath(item.getPath(), path))
            {
                // Removing inside the for-each loop works only because break follows at once; with
                // the standard list types, continuing the loop would make the iterator throw
                // ConcurrentModificationException.
                oldList.remove(item);
                newList.add(item);
                break;
            }
        }
    }
    
    public void addDownloaded(TorrentItem item)
    {
        List<TorrentItem> downloadedList = groups
            .get(contextRef.get().getString(R.string.downloaded));
        if (!downloadedList.contains(item))
        {
            downloadedList.add(item);
            notifyDataSetChanged();
        }
    }
    
    public void moveToDownloaded(String path)
    {
        moveItem(groups.get(contextRef.get().getString(R.string.downloading)),
            groups.get(contextRef.get().getString(R.string.downloaded)), path);
        // Runs even when no item matched the path, so the view is refreshed either way.
        notifyDataSetChanged();
    }
    
    public void removeItem(TorrentItem item)
    {
        // Searches the groups in map order and removes just the first item equal to the given one,
        // which means the same path per isSamePath. The return leaves both loops straight after
        // the removal, so the iterator is never advanced again.
        for (List<TorrentItem> list : groups.values())
        {
            for (TorrentItem data : list)
            {
                if (data.equals(item))
                {
                    list.remove(data);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Every child and group id is 0; this is consistent with hasStableIds returning false.
        return 0;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent)
    {
        TorrentItem data = getItem(groupPosition, childPosition);
        ChildViewHolder holder;
        // A recycled row keeps its binding in the view tag, so inflation happens only for a new
        // row and every later call just rebinds.
        if (convertView == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) contextRef.get()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ChildViewHolder();
            holder.binding = DataBindingUtil.inflate(infalInflater,
                R.layout.inflate_video_list_item, parent, false);
            convertView = holder.binding.getRoot();
            convertView.setTag(holder);
        }
        else
        {
            holder = (ChildViewHolder) convertView.getTag();
        }
        
        // data can be null when childPosition is out of range, in which case the binding receives
        // null.
        holder.binding.setItem(data);
        return convertView;
    }
    
    @Override
    public int getChildrenCount(int groupPosition)
    {
        String key = (String) groups.keySet().toArray()[groupPosition];
        return groups.get(key).size();
    }
    
    @Override
    public Object getGroup(int groupPosition)
    {
        return getGroupName(groupPosition);
    }
    
    @Override
    public int getGroupCount()
    {
        return groups.keySet().size();
    }
    
    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent)
    {
        String name = getGroupName(groupPosition);
        GroupViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater li = LayoutInflater.from(contextRef.get());
            holder = new GroupViewHolder();
            holder.binding = DataBindingUtil.inflate(li,
                R.layout.inflate_video_list_title, parent, false);
            convertView = holder.binding.getRoot();
            convertView.setTag(holder);
        }
        else
        {
            holder = (GroupViewHolder) convertView.getTag();
        }
        
        holder.binding.setTitle(name);
        // The count is the live size of the group's list, so it is current only after the matching
        // notifyDataSetChanged.
        holder.binding.setCount(getChildrenCount(groupPosition));
        holder.binding.expandIcon
            .setImageResource(isExpanded ? R.drawable.ic_expand_less_black
                : R.drawable.ic_expand_more_black);
        
        return convertView;
    }
    
    @Override
    public boolean hasStableIds()
    {
        return false;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
    
    static class ChildViewHolder
    {
        InflateVideoListItemBinding binding;
    }
    
    private static class GroupViewHolder
    {
        InflateVideoListTitleBinding binding;
    }
    
    /**
     * Observable row model for data binding. Two items are equal when FormatUtils.isSamePath matches
     * their paths; title, status and lastModified are ignored.
     */
    public static class TorrentItem extends BaseObservable
    {
        private String title;
        
        private String path;
        
        private BitmapDrawable icon;
        
        private long bytesDone;
        
        private int status;
        
        private long lastModified;
        
        /**
         * Each construction starts a ThumbnailLoadTask for this item. The icon stays null until
         * setIcon is called.
         */
        public TorrentItem(String title, String path, int status,
            long bytesDone, long lastModified)
        {
            this.title = title;
            this.path = path;
            this.status = status;
            this.bytesDone = bytesDone;
            this.lastModified = lastModified;
            this.icon = null;
            ThumbnailLoadTask task = new ThumbnailLoadTask(this);
            task.execute();
        }
        
        public String getTitle()
        {
            return title;
        }
        
        // The numbers passed to notifyPropertyChanged are data-binding property ids.
        public void setStatus(int status)
        {
            this.status = status;
            notifyPropertyChanged(24);
        }
        
        public void setBytesDone(long bytesDone)
        {
            this.bytesDone = bytesDone;
            notifyPropertyChanged(28);
        }
        
        public void setIcon(BitmapDrawable icon)
        {
            this.icon = icon;
            notifyPropertyChanged(14);
        }
        
        public void setTitle(String title)
        {
            this.title = title;
            notifyPropertyChanged(22);
        }
        
        public int getStatus()
        {
            return status;
        }
        
        public long getBytesDone()
        {
            return bytesDone;
        }
        
        public String getPath()
        {
            return path;
        }
        
        /**
         * Unlike the other setters, this one sends no change notification. Because equality
         * depends on the path, changing it also changes which items this one equals.
         */
        public void setPath(String path)
        {
            this.path = path;
        }
        
        public long getLastModified()
        {
            return lastModified;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            TorrentItem item = (TorrentItem) obj;
            return FormatUtils.isSamePath(getPath(), item.getPath());
        }
        
        public BitmapDrawable getIcon()
        {
            return icon;
        }
    }
    
    /**
     * Compares the file's current length on disk at sort time, not the stored bytesDone field.
     * File.length gives 0 for a missing file, so missing files sort first in ascending order.
     */
    private Comparator<TorrentItem> bySize = new Comparator<TorrentItem>()
    {
        @Override
        public int compare(TorrentItem v1, TorrentItem v2)
        {
            File f1 = new File(v1.getPath());
            File f2 = new File(v2.getPath());
            return Long.valueOf(f1.length()).compareTo(f2.length());
        }
    };
    
    /**
     * Reads each file's modification time from disk at sort time rather than the stored
     * lastModified field. File.lastModified gives 0 for a missing file, so such files sort first
     * in ascending order.
     */
    private Comparator<TorrentItem> byDate = new Comparator<TorrentItem>()
    {
        @Override
        public int compare(TorrentItem v1, TorrentItem v2)
        {
            File f1 = new File(v1.getPath());
            File f2 = new File(v2.getPath());
            return Long.valueOf(f1.lastModified())
                .compareTo(f2.lastModified());
        }
    };
    
    private Comparator<TorrentItem> byName = new Comparator<TorrentItem>()
    {
        @Override
        public int compare(TorrentItem v1, TorrentItem v2)
        {
            // Case is ignored, so "alpha" sorts before "Beta", and titles differing only in case
            // compare as 0 and keep their relative order under the stable sort.
            return v1.getTitle().compareToIgnoreCase(v2.getTitle());
        }
    };
}
