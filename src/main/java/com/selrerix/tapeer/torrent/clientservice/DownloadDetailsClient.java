/*
 * Keeps one DownloadInfo in step with status messages from the service and paints it into the
 * details screen's header and tab fragments. onConnected sends what 26 with this download's id and
 * replyTo, and unbind sends 27 before releasing the binding. Each what 3 reply is merged into the
 * shared DownloadInfo. bindHolder then repaints the header, if a view is set, and each listener
 * whose torrent id matches receives the same object. The header's holder is read from the view's
 * tag, so setView needs a view tagged with a DetailsViewHolder.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.Peer;
import com.selrerix.tapeer.bitTorrent.Tracker;
import com.selrerix.tapeer.torrent.activities.DownloadDetailsActivity;
import com.selrerix.tapeer.torrent.utils.FontUtils;

public class DownloadDetailsClient extends FragmentServiceClient {
    /**
     * The same instance is changed by StatusHandler and handed to every matching listener, so all
     * of them see the latest values.
     */
    private final DownloadInfo downloadInfo;
    private int accentColor;
    private int grayColor;
    private Typeface normalTypeface;
    private Typeface boldTypeface;
    private View view;

    public DownloadDetailsClient(Context context, DownloadInfo downloadInfo) {
        super(context);

        this.downloadInfo = downloadInfo;
        this.normalTypeface = FontUtils.getNormalTypeface(context);
        this.boldTypeface = FontUtils.getBoldTypeface(context);


        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so value.data holds the final color used
        // to tint the bar while isActive returns false.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        accentColor = value.data;

        grayColor = context.getResources().getColor(android.R.color.darker_gray);

        replyMessenger = new Messenger(new StatusHandler());
    }

    public void setView(View view) {
        this.view = view;

        // immediate bind a view holder
        if (view != null) {
            // Paints at once from the current info instead of waiting for the next status message.
            bindHolder((DownloadDetailsActivity.DetailsViewHolder) view.getTag(), downloadInfo);
        }
    }

    public void bindHolder(DownloadDetailsActivity.DetailsViewHolder viewHolder, DownloadInfo info) {

        // isLoading is the negation of isActive. It selects black text with the accent tint;
        // otherwise the name and the bar are both gray.
        boolean isLoading = !info.isActive();
        boolean isComplete = info.isCompleted();
        boolean isSeeded = info.isSeeded();

        // name
        TextView t = viewHolder.nameView;
        // The name comes from DownloadInfo.toString.
        t.setText(info.toString());

        // progress bar
        ProgressBar pb = viewHolder.progressBar;
        // A completed or seeded download hides the bar and shows its name in bold; any other
        // download shows getPercent on the bar with the normal typeface.
        if (isComplete || isSeeded) {
            pb.setVisibility(View.GONE);
            t.setTypeface(boldTypeface);
        } else {
            if (!pb.isShown()) {
                pb.setVisibility(View.VISIBLE);
            }
            pb.setProgress(info.getPercent());
            t.setTypeface(normalTypeface);
        }

        if (isLoading) {
            t.setTextColor(Color.BLACK);
            // SRC_IN keeps the progress drawable's shape and paints all of it in the given color.
            pb.getProgressDrawable().setColorFilter(
                    accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            t.setTextColor(grayColor);
            pb.getProgressDrawable().setColorFilter(
                    grayColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // rate
        TextView sub1 = viewHolder.timeView;
        // Completed downloads hide the rate line, and it shows again once they are not. The ETA
        // with its icon shows only when inactive and recently downloading. In every other case
        // the text is cleared and the icon stays INVISIBLE, so it keeps its layout space.
        if (isComplete) {
            sub1.setVisibility(View.GONE);
            viewHolder.summaryView.setVisibility(View.GONE);
        } else if (isLoading && info.isRecentlyDownloading()) {
            sub1.setVisibility(View.VISIBLE);
            sub1.setText(info.formatEta(contextRef.get()));
            viewHolder.summaryView.setVisibility(View.VISIBLE);
        } else {
            sub1.setVisibility(View.VISIBLE);
            sub1.setText("");
            viewHolder.summaryView.setVisibility(View.INVISIBLE);
        }

        // status icon
        ImageView imageView;
        imageView = viewHolder.stateImage;
        // -1 means no icon was chosen. States with no case, such as 9, keep it, and the
        // downloading icon is used below.
        int drawableId = -1;
        // 11 stands for a seeded download
        switch (isSeeded ? 11 : info.getState()) {
            case -1:
                // State -1 gives the paused icon when isActive returns true and the error icon
                // otherwise.
                if (info.isActive()) {
                    drawableId = R.drawable.ic_status_paused_48dp;
                    break;
                }
                drawableId = R.drawable.ic_status_error_48dp;
                break;
            case 0:
                drawableId = R.drawable.ic_status_checking_48dp;
                break;
            case 1:
                drawableId = R.drawable.ic_status_checking_48dp;
                break;
            case 2:
                drawableId = R.drawable.ic_status_downloading_48dp;
                break;
            case 3:
                drawableId = R.drawable.ic_status_downloading_48dp;
                break;
            case 4:
                drawableId = R.drawable.checkbox_marked_circle;
                break;
            case 5:
                drawableId = R.drawable.checkbox_marked_circle;
                break;
            case 6:
                drawableId = R.drawable.ic_status_downloading_48dp;
                break;
            case 7:
                drawableId = R.drawable.ic_status_checking_48dp;
                break;
            case 8:
                drawableId = R.drawable.ic_status_paused_48dp;
                break;
            case 10:
                drawableId = R.drawable.ic_status_error_48dp;
                break;
            case 11:
                drawableId = R.drawable.ic_status_checking_48dp;
                break;
            case 12:
                drawableId = R.drawable.ic_status_error_48dp;
                break;
        }
        if (drawableId != -1) {
            imageView.setImageResource(drawableId);
        } else {
            imageView.setImageResource(R.drawable.ic_status_downloading_48dp);
        }
    }

    @Override
    int getTargetId() {
        return downloadInfo.getId();
    }

    @Override
    void onConnected() {
        // obtainMessage sets replyTo to StatusHandler's Messenger, which is where the what 3
        // messages handled below arrive.
        sendMessage(obtainMessage(26));
    }

    @Override
    public void unbind() {
        // 27 is sent before super.unbind because afterwards bound is false, isConnected fails, and
        // sendMessage would drop the message.
        sendMessage(obtainMessage(27));
        super.unbind();
    }

    class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            switch (msg.what) {
                case 3:

                    DownloadInfo info = downloadInfo;
                    data = msg.getData();

                    // When isActive returns true, both rates below are forced to 0, whatever "in"
                    // and "out" the Bundle carries.
                    boolean paused = info != null && info.isActive();
                    // Set before any parcelable is read, so Peer and Tracker objects can be
                    // rebuilt from the app's classes.
                    data.setClassLoader(DownloadDetailsClient.this.getClass().getClassLoader());

                    if (info != null) {
                        // The state picks the header's status icon in bindHolder.
                        if (data.containsKey("download_status")) {
                            info.setState(data.getInt("download_status"));
                        }
                        if (data.containsKey("bytes_uploaded")) {
                            info.setBytesUploaded(data.getLong("bytes_uploaded"));
                        }
                        if (data.containsKey("peers")) {
                            // getParcelableArray returns a Parcelable[], which Java cannot cast to
                            // Peer[] as a whole, so each entry is cast into a new array; trackers
                            // below are copied the same way.
                            Parcelable[] parcelables = data.getParcelableArray("peers");
                            Peer[] peers = new Peer[parcelables.length];
                            for (int i = 0; i < parcelables.length; i++) {
                                peers[i] = (Peer) parcelables[i];
                            }
                            info.setPeers(peers);
                        }
                        if (data.containsKey("trackers")) {
                            Parcelable[] parcelables = data.getParcelableArray("trackers");
                            Tracker[] trackers = new Tracker[parcelables.length];
                            for (int i = 0; i < parcelables.length; i++) {
                                trackers[i] = (Tracker) parcelables[i];
                            }
                            info.setTrackers(trackers);
                        }
                        if (data.containsKey("files_bytes")) {
                            info.setFileBytesDone(data.getLongArray("files_bytes"));
                        }


                        // arg2 holds a status that TorrentService.Progress decodes. When it
                        // reports complete for an unfinished download, progress is recomputed;
                        // otherwise its fraction and the inbound rate are passed to updateRate. A
                        // download already completed is left unchanged.
                        int status = msg.arg2;
                        long inRate = paused ? 0 : data.getLong("in");
                        long outRate = paused ? 0 : data.getLong("out");

                        if (!info.isCompleted() && TorrentService.Progress.isComplete(status)) {
                            info.refreshProgress();
                        } else if (!info.isCompleted()) {
                            info.updateRate(TorrentService.Progress.toFraction(status), inRate);
                        }

                        // Each pair is applied only when both keys are present: peer counts go to
                        // setFileRange and seed counts to setSecondFileRange, with the connected
                        // count first.
                        if (data.containsKey("peers_count") && data.containsKey("connected_peers_count")) {
                            int allPeersCount = data.getInt("peers_count");
                            int connectedPeersCount = data.getInt("connected_peers_count");
                            info.setFileRange(connectedPeersCount, allPeersCount);
                        }

                        if (data.containsKey("seeds_count") && data.containsKey("connected_seeds_count")) {
                            int allPeersCount = data.getInt("seeds_count");
                            int connectedPeersCount = data.getInt("connected_seeds_count");
                            info.setSecondFileRange(connectedPeersCount, allPeersCount);
                        }

                        if (data.containsKey("no_peers")) {
                            info.setQueued(data.getBoolean("no_peers"));
                        }
                        if (data.containsKey("queue_files_positions")) {
                            info.setFilePriorities(data.getIntegerArrayList("queue_files_positions"));
                        }

                        // Written on every status message, as zeros when the rates were forced to
                        // 0.
                        info.setRecentBytes(inRate, outRate);

                        // update views
                        if (view != null) {
                            bindHolder((DownloadDetailsActivity.DetailsViewHolder) view.getTag(), info);
                        }
                        // A listener receives the info only when it is not null and its
                        // getTorrentId equals info.getId(); otherwise it is skipped.
                        if (downloadsListener != null &&
                                downloadsListener.getTorrentId() == info.getId()) {
                            downloadsListener.updateInfo(info);
                            downloadsListener.updateSpeed(inRate, outRate);
                        }
                        if (trackersListener != null &&
                                trackersListener.getTorrentId() == info.getId()) {
                            trackersListener.setDownloadInfo(info);
                        }
                        if (filesListener != null &&
                                filesListener.getTorrentId() == info.getId()) {
                            filesListener.setDownloadInfo(info);
                        }
                        if (statsListener != null &&
                                statsListener.getTorrentId() == info.getId()) {
                            statsListener.updateInfo(info);
                        }
                    }
                    break;
            }
        }
    }
}
