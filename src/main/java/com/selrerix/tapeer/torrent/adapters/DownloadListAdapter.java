/*
 * Backs a RecyclerView of torrent downloads with two lists. allDownloads holds every download, and
 * visibleDownloads holds the subset that passes filterMode; row counts, ids and bindings are read
 * from visibleDownloads. Adding and removing update both lists in place and notify single rows,
 * while sorting, filter changes and selectAll rebuild visibleDownloads asynchronously through
 * statusFilter. Each row's state icon has two roles: in selection mode it toggles a checkbox
 * backed by the download's paused flag, and otherwise it sends start or stop commands to the
 * torrent service through MainActivity.instance. bindItem maps each download's state code to
 * status text, icon and colors.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.utils.FontUtils;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadListAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Static, so it is shared by every adapter instance. bindItem copies it into each row's swipe
     * layout, so a change shows only after rows are rebound.
     */
    public static boolean swipeEnabled = true;
    private final Typeface activeTypeface;
    private final Typeface completedTypeface;
    private final int grayColor;
    private final int accentColor;
    /**
     * Both animations are loaded once and shared by every row, which is why changeStatusIcon
     * replaces the listener on scaleOutAnimation each time it runs.
     */
    final Animation scaleOutAnimation;
    final Animation scaleInAnimation;
    /**
     * Set when the adapter is attached and cleared to null on detach.
     */
    public RecyclerView recyclerView;
    /**
     * When true, state icons act as checkboxes driven by each download's paused flag instead of
     * start and stop buttons.
     */
    private boolean selectionMode = false;
    private boolean pendingChange = false;
    ArrayList<DownloadInfo> allDownloads;
    ArrayList<DownloadInfo> visibleDownloads;
    /**
     * bindItem compares this with each download's getUri(), and the matching row gets the
     * accent_light background.
     */
    private String highlightedHash;
    public int sortOrder = 0;
    View.OnClickListener stateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the download id that bindItem sets, so the click finds its download in
            // allDownloads by id rather than by adapter position.
            int currentId = (Integer) view.getTag();
            DownloadInfo currentDownload = findById(currentId);
            if (currentDownload == null) return;
            // In selection mode the paused flag is the checked state: a paused download becomes
            // unpaused and shows an empty box, otherwise it becomes paused and shows a checked
            // box.
            if (selectionMode) {
                if (currentDownload.isPaused()) {
                    currentDownload.setPaused(false);
                    ((ImageView) view).setImageResource(R.drawable.ic_check_box_outline_blank_grey600_48dp);
                } else {
                    currentDownload.setPaused(true);
                    ((ImageView) view).setImageResource(R.drawable.ic_check_box_grey600_48dp);
                }
                // Lets the activity recount the selection after each toggle.
                MainActivity.instance.refreshSelection();
            } else {
                // The service takes an id array, so the single id is wrapped.
                int[] ids = new int[1];
                ids[0] = currentDownload.getId();
                // An active download is sent command 5 and marked inactive, and its icon animates
                // to the downloading icon, or to the marked circle when completed.
                if (currentDownload.isActive()) {
                    MainActivity.instance.torrentClientService.sendIds(5, ids);
                    currentDownload.setActive(false);
                    changeStatusIcon(((ImageView) view), (!currentDownload.isCompleted() ? R.drawable.ic_status_downloading_48dp : R.drawable.checkbox_marked_circle));
                } else {
                    int currentState = currentDownload.getState();
                    // Only states 2 and 3 are sent command 4. In any other state an inactive
                    // download's click does nothing.
                    if (currentState == 3 || currentState == 2) {
                        MainActivity.instance.torrentClientService.sendIds(4, ids);
                        currentDownload.setActive(true);
                       changeStatusIcon(((ImageView) view), R.drawable.ic_status_paused_48dp);
                    }
                }
            }
        }
    };
    /**
     * Scales the icon out, swaps the drawable when the out animation ends, then scales it back in.
     * The listener is replaced on each call because the animation object is shared.
     */
    private void changeStatusIcon(ImageView view, int iconResId){
        scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setImageResource(iconResId);
                view.startAnimation(scaleInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(scaleOutAnimation );
    }
    /**
     * statusFilter and matchesFilter both read this mode. They accept all, downloading, seeding,
     * complited, active and inactive.
     */
    String filterMode = "all";


    Filter statusFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on a Filter worker thread. The constraint argument is ignored and filterMode is
            // read instead. An unknown mode gives an empty list. These rules must match
            // matchesFilter. The downloads are copied under the lock that the main thread's adds,
            // removals and sorts hold, so the loops below never see the list change.
            ArrayList<DownloadInfo> allDownloads;
            synchronized (DownloadListAdapter.this) {
                allDownloads = new ArrayList<DownloadInfo>(DownloadListAdapter.this.allDownloads);
            }
            FilterResults results = new FilterResults();
            ArrayList<DownloadInfo> filtered = new ArrayList<DownloadInfo>();
            if ("all".equals(filterMode)) {
                for (DownloadInfo torrent : allDownloads) {
                    filtered.add(torrent);
                }
            } else if ("downloading".equals(filterMode)) {
                for (DownloadInfo torrent : allDownloads) {
                    if (!torrent.isCompleted()) {
                        filtered.add(torrent);
                    }
                }
            } else if ("seeding".equals(filterMode)) {
                for (DownloadInfo torrent : allDownloads) {
                    // Seeding means completed and not active.
                    if (torrent.isCompleted() && !torrent.isActive()) {
                        filtered.add(torrent);
                    }
                }
            } else if ("complited".equals(filterMode)) {
                for (DownloadInfo torrent : allDownloads) {
                    if (torrent.isCompleted()) {
                        filtered.add(torrent);
                    }
                }
            } else if ("active".equals(filterMode)) {
                for (DownloadInfo torrent : allDownloads) {
                    if (torrent.hasRecentActivity()) {
                        filtered.add(torrent);
                    }
                }
            } else if ("inactive".equals(filterMode)) {
                for (DownloadInfo torrent : allDownloads) {
                    if (!torrent.hasRecentActivity()) {
                        filtered.add(torrent);
                    }
                }
            }
            results.count = filtered.size();
            results.values = filtered;
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Runs on the main thread. visibleDownloads is replaced as a whole, so earlier
            // positions no longer apply and a full refresh is needed.
            visibleDownloads = (ArrayList<DownloadInfo>) results.values;
            notifyDataSetChanged();
        }
    };

    /**
     * The caller's list becomes allDownloads without a copy, so changes made to that list show up
     * here. visibleDownloads starts as a full copy, matching the initial all mode.
     */
    public DownloadListAdapter(Context context, ArrayList<DownloadInfo> download_items) {
        allDownloads = download_items;
        visibleDownloads = new ArrayList<DownloadInfo>();
        for (DownloadInfo downloadInfo : allDownloads) {
            visibleDownloads.add(downloadInfo);
        }
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Resolves the theme accent color once. bindItem uses it to tint progress bars whose
        // download reports isActive() false.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;
        grayColor = context.getResources().getColor(android.R.color.darker_gray);
        activeTypeface = FontUtils.getActiveTypeface(context);
        completedTypeface = FontUtils.getCompletedTypeface(context);
        scaleOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_x_out);
        scaleInAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_x_in);
        // Stable ids come from DownloadInfo.getId(), so ids must be unique among visible
        // downloads.
        setHasStableIds(true);
    }

    @Override
    public Filter getFilter() {
        return statusFilter;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return visibleDownloads.size();
    }

    @Override
    public long getItemId(int position) {
        // Read from visibleDownloads, so the id belongs to the row currently shown at that
        // position.
        return getVisibleItem(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(((TorrentViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    // Orders downloads by queue position, highest first.
    public class DownloadComparator implements Comparator {
        /**
         * Higher queue position sorts first: positions 2, 5 and 0 sort as 5, 2, 0. Equal positions
         * compare as 0, and Collections.sort is stable, so those keep their existing order.
         */
        public int compareByQueuePosition(DownloadInfo object1, DownloadInfo object2) {
            long queuePosition1 = object1.getQueuePosition();
            long queuePosition2 = object2.getQueuePosition();
            if (queuePosition1 == queuePosition2) {
                return 0;
            } else if (queuePosition1 > queuePosition2) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByQueuePosition((DownloadInfo) object1, (DownloadInfo) object2);
        }
    }

    public DownloadListAdapter.TorrentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.torrent_info_list_item, parent, false);
        return new TorrentViewHolder(v);
    }

    /**
     * Existing downloads whose queue position is lower than the new one's are raised by one. For
     * example, a new position 3 raises 1 and 2 to 2 and 3 but leaves 5 alone. The index passed to
     * addItem starts at 0 for a queued download and stays -1, meaning append, for a position below
     * 0.
     */
    public void insertSorted(DownloadInfo downloadInfo) {
        int insertIndex = -1;
        if (downloadInfo.getQueuePosition() > -1) {
            insertIndex = 0;
            for (int i = 0; i < getSize(); i++) {
                DownloadInfo current = getItem(i);
                long queuePosition = current.getQueuePosition();
                if (downloadInfo.getQueuePosition() > queuePosition) {
                    if (downloadInfo.getQueuePosition() == queuePosition){
                        insertIndex = i;
                    }
                    current.setQueuePosition(queuePosition + 1);
                }
            }
        }
        // notify is true, so the new row is announced if it passes the current filter.
        addItem(downloadInfo, insertIndex, true);
    }

    /**
     * position is an index into allDownloads. The visible row is found separately by id and is redrawn
     * only if it is currently visible.
     */
    public void replaceItem(DownloadInfo item, int position) {
        allDownloads.set(position, item);
        int index = indexOfId(item.getId());
        if (index != -1) {
            visibleDownloads.set(index, item);
            notifyItemChanged(index);
        }
    }

    /**
     * index points into allDownloads, and -1 means append. The download enters
     * visibleDownloads only if it passes the current filter.
     */
    public synchronized void addItem(DownloadInfo item, int index, boolean notify) {
        if (index != -1) {
            allDownloads.add(index, item);
        } else {
            allDownloads.add(item);
        }

        // The download is checked against filterMode right away, so its row appears without
        // waiting for statusFilter to run.
        if (matchesFilter(item)) {
            int insertIndex = -1;
            if (item.getQueuePosition() != -1) {
                // falls back to the end of the list when no lower queue position is visible
                insertIndex = getItemCount();
                for (int i = 0; i < getItemCount(); i++) {
                    DownloadInfo current = getVisibleItem(i);
                    // This keeps visibleDownloads in descending queue order. The new download goes
                    // before the first visible one with a lower position: position 4 into 7, 5, 2
                    // lands at index 2.
                    if (item.getQueuePosition() > current.getQueuePosition()) {
                        insertIndex = i;
                        break;
                    }
                }
            }
            // A queue position of -1, or none lower visible, appends to the end of the visible list.
            if (insertIndex != -1) {
                visibleDownloads.add(insertIndex, item);
            } else {
                visibleDownloads.add(item);
            }
            if (notify) {
                // The row is looked up again by id because insertIndex stays -1 when the download
                // is appended.
                int position = indexOfId(item.getId());
                if (position != -1) {
                    notifyItemInserted(position);
                }
            }
        }
    }

    /**
     * Applies the same rules as performFiltering to one download, and an unknown mode matches
     * nothing.
     */
    private boolean matchesFilter(DownloadInfo torrent) {
        return "all".equals(filterMode) ||
                ("downloading".equals(filterMode) && !torrent.isCompleted()) ||
                ("seeding".equals(filterMode) && torrent.isCompleted() && !torrent.isActive()) ||
                ("complited".equals(filterMode) && torrent.isCompleted()) ||
                ("active".equals(filterMode) && torrent.hasRecentActivity()) ||
                ("inactive".equals(filterMode) && !torrent.hasRecentActivity());
    }

    public int getSize() {
        return allDownloads.size();
    }

    public DownloadInfo getItem(int position) {
        return allDownloads.get(position);
    }

    public DownloadInfo getVisibleItem(int position) {
        return visibleDownloads.get(position);
    }

    /**
     * Searches allDownloads, so a download hidden by the filter is still found. A null uri or no
     * match gives null.
     */
    public DownloadInfo findByUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < getSize(); i++) {
                DownloadInfo current = getItem(i);
                if (current != null && uri.equals(current.getUri())) {
                    return current;
                }
            }
        }
        return null;
    }


    /**
     * allDownloads is matched by equals, but visibleDownloads is matched by id, so the notified
     * position is the visible row's index. A hidden download changes only allDownloads.
     */
    public synchronized void removeItem(DownloadInfo download_info, boolean notify) {
        allDownloads.remove(download_info);
        int position = indexOfId(download_info.getId());
        if (position != -1) {
            visibleDownloads.remove(position);
            if (notify) notifyItemRemoved(position);
        }
    }

    /**
     * Holds one row's views. Listeners are attached once here and resolve the download from
     * getAdapterPosition when clicked, so a recycled row acts on whatever it currently shows.
     */
    public class TorrentViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView statusView;
        public ProgressBar progressBar;
        public TextView bytesView;
        public TextView rateView;
        public TextView timeLeftView;
        public ImageView stateIcon;
        public TextView deleteButton;
        public SwipeHorizontalMenuLayout swipeLayout;

        View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeLayout.smoothCloseMenu();
                final int position = getAdapterPosition();
                final DownloadInfo torrent = getVisibleItem(position);
                MainActivity.instance.showDeleteDialog(torrent);
            }
        };

        View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = getAdapterPosition();
                // Clears any selection before opening the details screen for this row's download.
                MainActivity.instance.deselectAll();
                MainActivity.instance.refreshSelection();
                MainActivity.instance.showDetails(getVisibleItem(position), true);
            }
        };

        /**
         * Toggles the row's paused flag, which marks it selected, and vibrates for 25 ms. It then
         * rebinds every row so all checkbox icons update.
         */
        View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = getAdapterPosition();
                Vibrator vibr = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
                vibr.vibrate(25);
                DownloadInfo torrent = getVisibleItem(position);
                if (!torrent.isPaused()) {
                    torrent.setPaused(true);
                } else {
                    torrent.setPaused(false);
                }
                MainActivity.instance.refreshSelection();
                notifyDataSetChanged();
                return true;
            }
        };


        public TorrentViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(rowClickListener);
            itemView.setOnLongClickListener(rowLongClickListener);

            // The content layout inside the swipe layout gets the same listeners, so taps on it
            // behave like taps on the row.
            itemView.findViewById(R.id.content_layout).setOnLongClickListener(rowLongClickListener);
            itemView.findViewById(R.id.content_layout).setOnClickListener(rowClickListener);

            nameView = (TextView) itemView.findViewById(R.id.downloadName);
            nameView.setTypeface(activeTypeface);

            progressBar = (ProgressBar) itemView.findViewById(R.id.downloadProgress);
            // The accent tint is only a default, because bindItem retints the bar for each
            // download.
            progressBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

            bytesView = (TextView) itemView.findViewById(R.id.bytesInfo);
            bytesView.setTypeface(activeTypeface);

            timeLeftView = (TextView) itemView.findViewById(R.id.timeLeft);
            timeLeftView.setTypeface(activeTypeface);

            statusView = (TextView) itemView.findViewById(R.id.downloadStatus);
            statusView.setTypeface(activeTypeface);

            rateView = (TextView) itemView.findViewById(R.id.byteRate);
            rateView.setTypeface(activeTypeface);

            stateIcon = (ImageView) itemView.findViewById(R.id.torrent_state_image);
            // stateClickListener is shared by all rows and finds its download through the id tag
            // set in bindItem.
            stateIcon.setOnClickListener(stateClickListener);

            deleteButton = (TextView) itemView.findViewById(R.id.btDelete);
            deleteButton.setOnClickListener(deleteClickListener);

            swipeLayout = (SwipeHorizontalMenuLayout) itemView.findViewById(R.id.sml);

        }
    }

    /**
     * With onlyStatus, the progress and rate arguments are ignored. A null download does nothing.
     */
    public void updateProgress(DownloadInfo download, boolean onlyStatus, float progress, long rate) {
        if (download != null) {
            if (onlyStatus) {
                download.refreshProgress();
            } else {
                download.updateRate(progress, rate);
            }
        }
    }

    /**
     * Sets every view of the row from the download at this visible position, so a recycled holder
     * keeps nothing from its previous download except status text for unlisted codes.
     */
    public void bindItem(DownloadListAdapter.TorrentViewHolder holder, int position) {
        DownloadInfo download = getVisibleItem(position);
        boolean highlighted = false;

        String torrentHash = download.getUri();
        // Matching uses getUri(), and a null on either side means no highlight.
        if (highlightedHash != null && torrentHash != null && torrentHash.equals(highlightedHash)) {
            highlighted = true;
        }
        if (highlighted) {
            holder.itemView.setBackgroundResource(R.color.accent_light);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }

        // This tag is how stateClickListener finds the download by id.
        holder.stateIcon.setTag(Integer.valueOf(download.getId()));

        // paused holds isActive(). When true, the name and progress bar turn gray; otherwise the
        // text is black and the bar takes the accent tint.
        boolean paused = download.isActive();
        boolean completed = download.isCompleted();
        boolean seeded = download.isSeeded();

        TextView nameView = holder.nameView;

        nameView.setText(download.toString());

        ProgressBar pb = holder.progressBar;

        // INVISIBLE hides the bar but keeps its space, so rows keep the same height.
        if (completed || seeded) {
            pb.setVisibility(View.INVISIBLE);
            nameView.setTypeface(completedTypeface);
        } else {
            if (!pb.isShown()) pb.setVisibility(View.VISIBLE);
            pb.setProgress(download.getPercent());
            nameView.setTypeface(activeTypeface);
        }

        if (paused) {
            nameView.setTextColor(grayColor);
            pb.getProgressDrawable().setColorFilter(grayColor, PorterDuff.Mode.SRC_IN);
        } else {
            nameView.setTextColor(Color.BLACK);
            pb.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView rateView = holder.rateView;
        // A completed download shows an up-arrow upload rate only with recent activity and
        // isActive() false. An unfinished one shows a down-arrow download rate while it is
        // recently downloading.
        if (completed) {
            rateView.setTextColor(grayColor);
            if (download.hasRecentActivity() && !paused) {
                holder.rateView.setText(holder.rateView.getResources().getString(R.string.arrow_up) + download.getUploadRateText());
            } else {
                holder.rateView.setText("");
            }
        } else {
            rateView.setTextColor(grayColor);
            holder.rateView.setText(download.isRecentlyDownloading() ? holder.rateView.getResources().getString(R.string.arrow_down) + download.getDownloadRateText() : "");
        }

        holder.bytesView.setText(download.getProgressText());

        TextView etaView = holder.timeLeftView;
        // The time left appears only for an unfinished download that is recently downloading and
        // whose isActive() is false.
        if (completed) {
            etaView.setText("");
        } else {
            etaView.setText((!paused && download.isRecentlyDownloading()) ? download.formatEta(holder.timeLeftView.getContext()) : "");
        }

        TextView statusView = holder.statusView;
        int newStateIconResource = -1;
        ImageView stateView = holder.stateIcon;

        // a torrent that is still being created is shown with status 11
        int status = seeded ? 11 : download.getState();
        // Each state code picks a status string and icon. Code 9 and any unlisted code leave the
        // icon at -1, which falls back to the downloading icon below.
        switch (status) {
            // Builds the text from the downloading, from and peers strings around getRangeStart()
            // and getRangeEnd(), as in downloading from 4/20 peers.
            case 3:
                statusView.setText(statusView.getResources().getString(R.string.status_downloading) + " " +
                        MainActivity.instance.getResources().getString(R.string.from) + " " + download.getRangeStart() + "/" + download.getRangeEnd() + " " +
                        MainActivity.instance.getResources().getString(R.string.peers));
                newStateIconResource = R.drawable.ic_status_downloading_48dp;
                break;
            case 5:
                statusView.setText(R.string.status_seeding);
                newStateIconResource = R.drawable.checkbox_marked_circle;
                break;
            // State -1 shows paused when isActive() is true and an error otherwise.
            case -1:
                if (download.isActive()) {
                    statusView.setText(R.string.status_paused);
                    newStateIconResource = R.drawable.ic_status_paused_48dp;
                } else {
                    statusView.setText(R.string.status_error);
                    newStateIconResource = R.drawable.ic_status_error_48dp;
                }
                break;
            case 0:
                statusView.setText(R.string.status_queued_for_checking);
                newStateIconResource = R.drawable.ic_status_checking_48dp;
                break;
            case 1:
                statusView.setText(R.string.status_checking_files);
                newStateIconResource = R.drawable.ic_status_checking_48dp;
                break;
            case 2:
                statusView.setText(R.string.status_downloading_metadata);
                newStateIconResource = R.drawable.ic_status_downloading_48dp;
                break;
            case 11:
                statusView.setText(R.string.status_creating);
                newStateIconResource = R.drawable.ic_status_checking_48dp;
                break;
            case 6:
                statusView.setText(R.string.status_allocating);
                newStateIconResource = R.drawable.ic_status_downloading_48dp;
                break;
            case 7:
                statusView.setText(R.string.status_checking_resume_data);
                newStateIconResource = R.drawable.ic_status_checking_48dp;
                break;
            case 12:
                statusView.setText(R.string.peers_not_found);
                newStateIconResource = R.drawable.ic_status_error_48dp;
                break;
            case 10:
                statusView.setText(R.string.status_torrent_file_not_found);
                newStateIconResource = R.drawable.ic_status_error_48dp;
                break;
            case 13:
                statusView.setText(R.string.file_missing);
                newStateIconResource = R.drawable.ic_status_error_48dp;
                break;
            case 4:
                statusView.setText(R.string.status_finished);
                newStateIconResource = R.drawable.checkbox_marked_circle;
                break;
            case 8:
                statusView.setText(R.string.status_paused);
                newStateIconResource = R.drawable.ic_status_paused_48dp;
                break;
            case 9:
                statusView.setText(R.string.status_queued);
                break;
        }
        // Codes 10, 12 and 13 are the error states shown in red, and every other code is gray.
        if (status == 10 ||
                status == 12 || status == 13) {
            statusView.setTextColor(Color.RED);
        } else {
            statusView.setTextColor(grayColor);
        }
        holder.swipeLayout.setSwipeEnable(swipeEnabled);

        // Selection mode replaces the state icon with a checkbox and closes any open swipe menu on
        // the row.
        if (selectionMode) {
            if (download.isPaused()) {
                stateView.setImageResource(R.drawable.ic_check_box_grey600_48dp);
            } else {
                stateView.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_48dp);
            }
            holder.swipeLayout.smoothCloseMenu();
        } else if (newStateIconResource != -1) {
            stateView.setImageResource(newStateIconResource);
        } else {
            stateView.setImageResource(R.drawable.ic_status_downloading_48dp);
        }
    }


    /**
     * Swaps in the new list, sorts it and re-runs the filter, which rebuilds visibleDownloads from
     * it.
     */
    public void setItems(ArrayList<DownloadInfo> downloadsChanged) {
        this.allDownloads = downloadsChanged;
        sortItems();
    }


    /**
     * Marks only visible downloads whose uri is in selected. It never clears marks and does not
     * redraw.
     */
    public void selectByHashes(List<String> selected) {
        for (int i = 0; i < getItemCount(); i++) {
            if (selected.contains(getVisibleItem(i).getUri()))
                getVisibleItem(i).setPaused(true);
        }
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    /**
     * Linear search of visibleDownloads. -1 means the download is not currently shown.
     */
    public int indexOfId(int torrentId) {
        for (int i = 0; i < visibleDownloads.size(); i++) {
            if (visibleDownloads.get(i).getId() == torrentId) {
                return i;
            }
        }
        return -1;
    }

    public void setHighlightedHash(String hash) {
        highlightedHash = hash;
    }

    /**
     * Sets isActive on every download, visible or not, then re-runs the filter, since the seeding
     * rule depends on isActive.
     */
    public void selectAll(boolean mode) {
        for (int i = 0; i < getSize(); i++) {
            getItem(i).setActive(mode);
        }
        refresh(true);
    }

    /**
     * Collects ids of visible downloads whose paused flag is set, in visible order. Hidden
     * downloads are left out even when marked.
     */
    public int[] getSelectedIds() {
        ArrayList<Integer> selectedIds = new ArrayList<Integer>();
        for (int i = 0; i < getItemCount(); i++) {
            if (getVisibleItem(i).isPaused()) selectedIds.add(getVisibleItem(i).getId());
        }
        int[] ids = new int[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++) {
            ids[i] = selectedIds.get(i);
        }
        return ids;
    }

    /**
     * Same rule as getSelectedIds, but returns each download's getUri().
     */
    public ArrayList<String> getSelectedHashes() {
        ArrayList<String> selected = new ArrayList<String>();
        for (int i = 0; i < getItemCount(); i++) {
            if (getVisibleItem(i).isPaused()) selected.add(getVisibleItem(i).getUri());
        }
        return selected;
    }

    /**
     * Re-runs statusFilter asynchronously, so visibleDownloads keeps the old subset until
     * publishResults runs.
     */
    public void setFilterMode(String mode) {
        filterMode = mode;
        refresh(true);
    }

    /**
     * Sets the file selection lock on every download in allDownloads.
     */
    public void setAllActive(boolean active) {
        for (int i = 0; i < getSize(); i++) {
            getItem(i).setFileSelectionLocked(active);
        }
    }

    /**
     * Searches allDownloads, so downloads hidden by the filter are found too. Returns null when
     * none matches.
     */
    public DownloadInfo findById(int id) {
        for (int i = 0; i < allDownloads.size(); i++) {
            if (getItem(i).getId() == id) {
                return getItem(i);
            }
        }
        return null;
    }

    /**
     * Returns the live list rather than a copy. Changes made through it do not reach
     * visibleDownloads or notify the view.
     */
    public List<DownloadInfo> getItems() {
        return allDownloads;
    }

    /**
     * true re-runs the filter, which rebuilds visibleDownloads and then redraws. false only
     * redraws from the current visibleDownloads.
     */
    public void refresh(boolean filter) {
        if (filter) {
            this.getFilter().filter(filterMode);
        } else {
            this.notifyDataSetChanged();
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public boolean containsId(int id) {
        boolean contains = false;
        for (int i = 0; i < getItemCount(); i++) {
            if (getVisibleItem(i).getId() == id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Holds the adapter lock so performFiltering never copies allDownloads mid-sort, then
     * refilters so visibleDownloads follows the new order.
     */
    public synchronized void sortItems() {
        Collections.sort(allDownloads, new DownloadComparator());
        refresh(true);
    }

    public void setSortOrder(int order) {
        sortOrder = order;
    }

    /**
     * After removal, downloads queued behind the removed one move down by one, closing the gap:
     * removing position 2 turns 3 and 5 into 2 and 4.
     */
    public void removeById(int id) {
        DownloadInfo item = findById(id);
        if (item != null) {
            removeItem(item, true);
            if (item.getQueuePosition() > -1) {
                for (int j = 0; j < getSize(); j++) {
                    DownloadInfo current = getItem(j);
                    if (item.getQueuePosition() < current.getQueuePosition()) {
                        current.setQueuePosition(current.getQueuePosition() - 1);
                    }
                }
            }
        }
    }
}
