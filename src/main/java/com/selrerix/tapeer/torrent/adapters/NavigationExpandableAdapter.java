/*
 * Backs an expandable navigation list in which each NavigationItem in items is one group row and
 * only group position 0 has children, one per entry in childTitles. Group rows are styled from the
 * item's id through NavigationGroupStyler. Child rows take their title, icon and counter text from
 * NavigationChildHelper, which reads the six counters and bolds the row whose position equals
 * selectedChild. The counter and selection setters never redraw, so callers must call
 * notifyDataSetChanged afterwards; removeItem is the only method here that notifies on its own.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.NavigationItem;

import java.util.ArrayList;

public class NavigationExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Layout resources inflated for child and group rows; each must contain every id that
     * getChildView and getGroupView look up.
     */
    final int childLayoutId;
    final int groupLayoutId;

    /**
     * Counters shown by child rows; the setters keep each one at zero or above.
     */
    private int totalCount = 0;
    private int downloadingCount = 0;
    private int seedingCount = 0;
    private int finishedCount = 0;
    private int activeCount = 0;
    private int inactiveCount = 0;

    private int selectedGroup = 0;
    /**
     * Compared with the child position to choose bold or normal text; any int is accepted, and a
     * value matching no row bolds nothing.
     */
    private int selectedChild = 0;
    /**
     * The caller's list is held by reference, so the caller's own changes appear once the adapter
     * is notified.
     */
    final ArrayList<NavigationItem> items;
    final String[] childTitles;

    public NavigationExpandableAdapter(int childLayoutId, int groupLayoutId, String[] childTitles, ArrayList<NavigationItem> items) {
        this.childLayoutId = childLayoutId;
        this.groupLayoutId = groupLayoutId;
        this.childTitles = childTitles;

        this.items = items;
    }

    public NavigationItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Scans from the end, so the last item with a matching id is removed, and the break means at
     * most one is removed even if ids repeat. A null or empty list returns before notifying;
     * otherwise the adapter notifies even when nothing matched.
     */
    public void removeItem(int id) {
        if (items == null || items.isEmpty())
            return;

        for (int i = items.size() - 1; i >= 0; i--) {
            NavigationItem item = items.get(i);
            if (item.getId() == id) {
                items.remove(item);
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * A negative value is dropped silently and the old one kept: setTotalCount(10) followed by
     * setTotalCount(-1) leaves 10. The other counter setters work the same way.
     */
    public void setTotalCount(int totalCount) {
        if (totalCount >= 0)
            this.totalCount = totalCount;
    }

    public void setDownloadingCount(int downloadingCount) {
        if (downloadingCount >= 0)
            this.downloadingCount = downloadingCount;
    }

    public void setSeedingCount(int seedingCount) {
        if (seedingCount >= 0)
            this.seedingCount = seedingCount;
    }

    public void setFinishedCount(int finishedCount) {
        if (finishedCount >= 0)
            this.finishedCount = finishedCount;
    }

    public void setActiveCount(int activeCount) {
        if (activeCount >= 0)
            this.activeCount = activeCount;
    }

    public void setInactiveCount(int inactiveCount) {
        if (inactiveCount >= 0)
            this.inactiveCount = inactiveCount;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is passed in, and caches the five looked-up views in
        // a ViewHolder stored as the view's tag, so a recycled row skips findViewById.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(childLayoutId, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.navigation_item_text);
            holder.countView = (TextView)convertView.findViewById(R.id.navigation_item_count);
            holder.iconView = (ImageView)convertView.findViewById(R.id.navigation_item_icon);
            holder.bottomLine = convertView.findViewById(R.id.bottom_line);
            holder.topLine = convertView.findViewById(R.id.top_line);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder)convertView.getTag();

        // Only group 0 reports children, so this is the only branch that binds anything.
        if (groupPosition == 0) {
            NavigationChildHelper helper = new NavigationChildHelper();

            holder.titleView.setText(helper.getChildTitle(childPosition));
            // Text is bold only on the selected row: with selectedChild set to 2, only the third
            // child is bold.
            holder.titleView.setTypeface(null, helper.toInt(selectedChild == childPosition));

            holder.iconView.setImageResource(helper.getChildIcon(childPosition));

            holder.countView.setText(helper.getCountText(childPosition));
            holder.countView.setTypeface(null, helper.toInt(selectedChild == childPosition));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 expands into one row per child title, which keeps child positions inside
        // childTitles for getChildTitle.
        return groupPosition == 0 ? childTitles.length : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group positions index straight into items, so a position past its size throws.
        return getItem(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Uses the same holder pattern as getChildView, but inflates the group layout.
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(groupLayoutId, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.navigation_item_text);
            holder.countView = (TextView)convertView.findViewById(R.id.navigation_item_count);
            holder.iconView = (ImageView)convertView.findViewById(R.id.navigation_item_icon);
            holder.bottomLine = convertView.findViewById(R.id.bottom_line);
            holder.topLine = convertView.findViewById(R.id.top_line);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder)convertView.getTag();

        NavigationItem item = items.get(groupPosition);

        holder.titleView.setText(item.getTitle());

        // Styling is keyed by the item's id, not its position. For example, id 102 gets the green
        // chevron, visible top and bottom lines, and the accent color on the lines and title. Id
        // 100 toggles between the expand-less and expand-more icons as isExpanded changes. Any
        // other id gets black text, and every id gets a hidden count view.
        int id = item.getId();
        NavigationGroupStyler styler = new NavigationGroupStyler();

        holder.countView.setVisibility(styler.getCountVisibility(id));
        holder.iconView.setImageResource(styler.getGroupIcon(id, isExpanded));
        holder.topLine.setVisibility(styler.getTopLineVisibility(id));
        holder.topLine.setBackgroundColor(ContextCompat.getColor(context, styler.getGroupColor(id)));
        holder.bottomLine.setVisibility(styler.getBottomLineVisibility(id));
        holder.bottomLine.setBackgroundColor(ContextCompat.getColor(context, styler.getGroupColor(id)));
        holder.titleView.setTextColor(ContextCompat.getColor(context, styler.getGroupColor(id)));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Every group and child id is 0, so the ids cannot identify rows across data changes.
        return false;
    }

    public void setSelectedChild(int selectedChild) {
        this.selectedChild = selectedChild;
    }

    public void setSelectedGroup(int selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only children of group 0 respond to selection.
        return groupPosition == 0;
    }

    /**
     * Shared by both row kinds. If a layout lacks one of the ids, findViewById leaves that field
     * null and binding it throws.
     */
    static class ViewHolder {
        public TextView titleView;
        public TextView countView;
        public ImageView iconView;
        public View topLine;
        public View bottomLine;
    }

    /**
     * Holds no state and maps a group id to visibility constants and resource ids; getGroupView
     * creates a new one for each row.
     */
    private static class NavigationGroupStyler {
        public int getCountVisibility(int groupId) {
            switch (groupId) {
                default:
                    return View.INVISIBLE;
            }
        }

        /**
         * Ids 100, 102 and 105 have their own icons; every other id falls to the black chevron.
         */
        public int getGroupIcon(int groupId, boolean isExpanded) {
            switch (groupId) {
                case 100:
                    return isExpanded ? R.drawable.ic_expand_less_black : R.drawable.ic_expand_more_black;
                case 102:
                    return R.drawable.ic_chevron_right_green_24dp;
                case 105:
                    return R.drawable.ic_exit_to_app_black_24dp;
                default:
                    return R.drawable.ic_chevron_right_black_24dp;
            }
        }

        /**
         * The top line shows for ids 101 and 102; the bottom line shows only for 102. INVISIBLE
         * keeps the space the line takes in the layout.
         */
        public int getTopLineVisibility(int groupId) {
            switch (groupId) {
                case 101:
                case 102:
                    return View.VISIBLE;
                default:
                    return View.INVISIBLE;
            }
        }

        public int getBottomLineVisibility(int groupId) {
            switch (groupId) {
                case 102:
                    return View.VISIBLE;
                default:
                    return View.INVISIBLE;
            }
        }

        public int getGroupColor(int groupId) {
            switch (groupId) {
                case 102:
                    return R.color.accent;
                default:
                    return android.R.color.black;
            }
        }
    }

    /**
     * Inner, not static, so it can read the adapter's childTitles and counters. Its groupId
     * parameters receive the child position.
     */
    private class NavigationChildHelper {
        public String getChildTitle(int groupId) {
            return childTitles[groupId];
        }

        /**
         * Positions 0 to 4 each have their own icon; position 5 and beyond get the pause icon.
         */
        public int getChildIcon(int groupId) {
            switch (groupId) {
                case 0:
                    return R.drawable.ic_multiplication_grey600_24dp;
                case 1:
                    return R.drawable.torrent_state_download;
                case 2:
                    return R.drawable.torrent_state_finished;
                case 3:
                    return R.drawable.torrent_state_upload;
                case 4:
                    return R.drawable.torrent_state_play;
                default:
                    return R.drawable.torrent_state_pause;
            }
        }

        // Typeface style: 1 is bold, 0 is normal
        public int toInt(boolean value) {
            return value ? Typeface.BOLD : Typeface.NORMAL;
        }

        public String getCountText(int groupId) {
            // Child 0 shows downloading over total, e.g. 3 downloading of 10 gives "3/10".
            // Positions 1 to 5 each show a single counter and any other position shows "0".
            switch (groupId) {
                case 0:
                    return String.format("%s/%s", String.valueOf(downloadingCount), String.valueOf(totalCount));
                case 1:
                    return String.valueOf(downloadingCount);
                case 2:
                    return String.valueOf(finishedCount);
                case 3:
                    return String.valueOf(seedingCount);
                case 4:
                    return String.valueOf(activeCount);
                case 5:
                    return String.valueOf(inactiveCount);
                default:
                    return String.valueOf(0);
            }
        }
    }
}
