/*
 * Talks to the torrent service over Messengers: requests go out as Messages whose what value
 * selects the command, with ids and modes in arg1/arg2 and other values in the bundle.
 * ReplyHandler receives the answers on the main thread, updates the DownloadListManager wrapped
 * around the navigation adapter, and forwards details to the detail listeners that show the same
 * torrent and to the static MainActivity and AddTorrentActivity instances when they exist.
 * Connecting sends what 1 followed by request 11, and unbinding first sends what 25. The
 * constructor casts the context to UpdateListener, so the context must implement it or a
 * ClassCastException is thrown.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import com.selrerix.tapeer.AddTorrentActivity;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.Peer;
import com.selrerix.tapeer.bitTorrent.Tracker;
import com.selrerix.tapeer.torrent.ConnectionState;
import com.selrerix.tapeer.torrent.adapters.DownloadListManager;
import com.selrerix.tapeer.torrent.adapters.NavigationExpandableAdapter;
import com.selrerix.tapeer.torrent.utils.UpdateListener;

public class TorrentServiceClient extends FragmentServiceClient
{
    final DownloadListManager adapter;
    
    /**
     * The context's listener, called when a what-1 reply arrives with id 0.
     */
    final UpdateListener callback;
    
    /**
     * The caller-supplied listener, called for sub-command 2 of a what-0 reply.
     */
    final UpdateListener listener;
    
    public TorrentServiceClient(Context context, UpdateListener listener,
        NavigationExpandableAdapter adapter)
    {
        super(context);
        this.listener = listener;
        callback = (UpdateListener) context;
        this.adapter = new DownloadListManager(context, adapter);
        // Replies sent to this messenger go to ReplyHandler, which is why requestDetails attaches
        // it as replyTo.
        this.replyMessenger = new Messenger(new ReplyHandler());
    }
    
    public DownloadListManager getAdapter()
    {
        return adapter;
    }
    
    public void requestDetails(int id)
    {
        // The download id travels in arg1, and replyTo tells the service where to send the answer.
        Message msg = Message.obtain(null, 3, id, 0);
        msg.replyTo = replyMessenger;
        sendMessage(msg);
    }
    
    public void sendDeleteRequest(int id, int mode)
    {
        // The download id goes in arg1 and the delete mode in arg2. No replyTo is set, so any
        // answer cannot come back through this message.
        sendMessage(Message.obtain(null, 14, id, mode));
    }
    
    public void sendFilePath(int command, int id, String path)
    {
        // The sub-command is in arg1, and the download id and path are in the bundle.
        Message msg = Message.obtain(null, 0, command, 0);
        msg.getData().putInt("id",
            id);
        msg.getData().putString("path", path);
        sendMessage(msg);
    }
    
    @Override
    void onConnected()
    {
        Message msg = obtainMessage(1);
        sendMessage(msg);
        // Sub-command 11 sets the service's queue flag, without which "Shut down when complete"
        // never stops it.
        sendRequest(11, 1);
    }
    
    @Override
    int getTargetId()
    {
        return 0;
    }
    
    @Override
    public void unbind()
    {
        Message msg = obtainMessage(25);
        sendMessage(msg);
        // Message 25 is sent before the base class unbinds.
        super.unbind();
    }
    
    /**
     * Handles received messages.
     */
    class ReplyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // arg1 is read as a download id for every message, and the lookup returns null when
            // the adapter does not know that id.
            int id = msg.arg1;
            DownloadInfo info = adapter.getDownload(id);
            // When paused is true, the transfer speeds and peer counts below are reported as 0.
            boolean paused = info != null && info.isActive();
            Bundle data = msg.getData();
            // Bundles from the service hold custom Parcelables such as DownloadInfo, Peer and
            // Tracker, which can only be unparcelled with the app's class loader.
            data.setClassLoader(
                TorrentServiceClient.this.getClass().getClassLoader());
            // Any message type may carry a status, so it is applied before and independently of
            // the switch on what.
            if (data.containsKey("download_status"))
            {
                int status = data.getInt("download_status");
                if (info != null)
                {
                    adapter.refreshInfo(status, info);
                    // The add screen is told only while it is fetching metadata for this same
                    // download id.
                    if (AddTorrentActivity.instance != null
                        && AddTorrentActivity.instance.downloadingMetadata
                        && AddTorrentActivity.instance.getDownloadId() == id)
                    {
                        AddTorrentActivity.instance.onStatusChanged(status);
                        Log.i("update_addview", "status: " + status);
                    }
                }
            }
            switch (msg.what)
            {
                case 3:
                    if (info != null)
                    {
                        if (data.containsKey("bytes_uploaded"))
                        {
                            info.setBytesUploaded(
                                data.getLong("bytes_uploaded"));
                        }
                        if (data.containsKey("peers"))
                        {
                            Parcelable[] parcelable = data
                                .getParcelableArray("peers");
                            // getParcelableArray returns a Parcelable[], which cannot be cast to
                            // Peer[] as a whole, so the elements are cast one by one into a new
                            // typed array.
                            Peer[] array = new Peer[parcelable.length];
                            for (int i = 0; i < parcelable.length; i++)
                            {
                                array[i] = (Peer) parcelable[i];
                            }
                            info.setPeers(array);
                        }
                        if (data.containsKey("trackers"))
                        {
                            Parcelable[] parcelable = data
                                .getParcelableArray("trackers");
                            Tracker[] array = new Tracker[parcelable.length];
                            for (int i = 0; i < parcelable.length; i++)
                            {
                                array[i] = (Tracker) parcelable[i];
                            }
                            info.setTrackers(array);
                        }
                        if (data.containsKey("files_bytes"))
                        {
                            info.setFileBytesDone(data.getLongArray("files_bytes"));
                        }
                        // arg2 carries a progress state flag that TorrentService.Progress decodes
                        // into completion and a fraction.
                        int stateFlag = msg.arg2;
                        long in = paused ? 0 : data
                            .getLong("in");
                        long out = paused ? 0 : data
                            .getLong("out");
                        // A download not yet marked complete whose flag reports completion leaves
                        // the queue. Otherwise an incomplete download gets its progress and
                        // incoming rate updated, and a completed one is left alone.
                        if (!info.isCompleted()
                            && TorrentService.Progress.isComplete(stateFlag))
                        {
                            adapter.removeFromQueue(info);
                        }
                        else if (!info.isCompleted())
                        {
                            adapter.updateProgress(info,
                                TorrentService.Progress.toFraction(stateFlag), in);
                        }
                        if (data.containsKey("peers_count")
                            && data.containsKey("connected_peers_count"))
                        {
                            int total = data.getInt("peers_count");
                            int connected = data.getInt("connected_peers_count");
                            // Peer counts go to setFileRange and seed counts to
                            // setSecondFileRange, each as connected then total.
                            info.setFileRange(connected, total);
                        }
                        if (data.containsKey("seeds_count")
                            && data.containsKey("connected_seeds_count"))
                        {
                            int total = data.getInt("seeds_count");
                            int connected = data.getInt("connected_seeds_count");
                            info.setSecondFileRange(connected, total);
                        }
                        if (data.containsKey("no_peers"))
                        {
                            info.setQueued(data.getBoolean("no_peers"));
                        }
                        if (data.containsKey("queue_files_positions"))
                        {
                            info.setFilePriorities(
                                data.getIntegerArrayList("queue_files_positions"));
                        }
                        // All fields are set before the row refresh and the listener calls, so
                        // each view sees a consistent snapshot. Each detail listener is updated
                        // only when it shows this torrent. The Active and Inactive counts follow
                        // the recent activity, so they are recounted when it changes.
                        boolean wasActive = info.hasRecentActivity();
                        info.setRecentBytes(in, out);
                        adapter.refreshItemAt(id);
                        if (info.hasRecentActivity() != wasActive) adapter.updateCounts();
                        if (downloadsListener != null
                            && (downloadsListener.getTorrentId() == info.getId()))
                        {
                            downloadsListener.updateInfo(info);
                            downloadsListener.updateSpeed(in, out);
                        }
                        if (trackersListener != null
                            && trackersListener.getTorrentId() == info.getId())
                        {
                            trackersListener.setDownloadInfo(info);
                        }
                        if (filesListener != null
                            && filesListener.getTorrentId() == info.getId())
                        {
                            filesListener.setDownloadInfo(info);
                        }
                        if (statsListener != null
                            && statsListener.getTorrentId() == info.getId())
                        {
                            statsListener.updateInfo(info);
                        }
                    }
                    break;
                case 1:
                    // Id 0 means a list-wide update for the context's listener; any other id
                    // carries one new DownloadInfo under "downloadInfo".
                    if (id == 0)
                    {
                        callback.onUpdate();
                    }
                    else
                    {
                        Bundle b = msg.getData();
                        b.setClassLoader(
                            TorrentServiceClient.this.getClass().getClassLoader());
                        DownloadInfo di = b
                            .getParcelable("downloadInfo");
                        adapter.addDownload(di);
                    }
                    break;
                case 5:
                    boolean block = msg.getData().getBoolean("block");
                    // With arg2 equal to 1, everything is deselected before the selection mode is
                    // set. Otherwise the mode is set first, then everything is selected, and the
                    // speeds of the detail view showing this id are cleared.
                    if (msg.arg2 == 1)
                    {
                        adapter.deselectAll();
                        adapter.setSelectionMode(block);
                    }
                    else
                    {
                        adapter.setSelectionMode(block);
                        adapter.selectAll();
                        if (downloadsListener != null
                            && downloadsListener.getTorrentId() == id)
                        {
                            downloadsListener.updateSpeed(0, 0);
                        }
                    }
                    break;
                case 9:
                    Log.i("peers brief",
                        "client received: " + msg.arg1 + ", " + msg.arg2);
                    // Here arg1 and arg2 are taken as the two peer counts passed to updatePeers.
                    if (downloadsListener != null)
                    {
                        // When paused is true, peers are shown as 0/0 regardless of what was
                        // received.
                        if (paused)
                        {
                            downloadsListener.updatePeers(0, 0);
                        }
                        else
                        {
                            downloadsListener.updatePeers(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                case 10:
                    // Id in arg1; an unknown id is ignored.
                    DownloadInfo downloadInfo = adapter.getDownload(msg.arg1);
                    if (downloadInfo != null)
                    {
                        downloadInfo.resetState();
                        adapter.refreshItemAt(downloadInfo.getId());
                    }
                    break;
                case 15:
                    downloadInfo = data.getParcelable("di");
                    adapter.addDownload(downloadInfo);
                    break;
                case 0:
                    // For what 0 the sub-command is in arg1 and the download id in arg2: 2
                    // notifies the caller's listener, while 4 and 5 mark the download active or
                    // inactive and refresh its row.
                    switch (msg.arg1)
                    {
                        case 2:
                            Log.i("client", "got no media");
                            listener.onUpdate();
                            break;
                        case 4:
                            downloadInfo = adapter.getDownload(msg.arg2);
                            if (downloadInfo != null)
                            {
                                downloadInfo.setActive(true);
                                adapter.refreshItemAt(downloadInfo.getId());
                            }
                            break;
                        case 5:
                            downloadInfo = adapter.getDownload(msg.arg2);
                            if (downloadInfo != null)
                            {
                                downloadInfo.setActive(false);
                                adapter.refreshItemAt(downloadInfo.getId());
                            }
                            break;
                    }
                    break;
                case 11:
                    if (MainActivity.instance != null)
                    {
                        MainActivity.instance
                            .onConnectionChanged(new ConnectionState(msg.arg1));
                    }
                    break;
                case 24:
                    data = msg.getData();
                    long downSpeed = data.getLong("down_speed");
                    long upSpeed = data.getLong("up_speed");
                    if (MainActivity.instance != null)
                    {
                        // The speeds arrive as down then up, but updateStorageAndSpeed takes
                        // upload first.
                        MainActivity.instance.updateStorageAndSpeed(upSpeed,
                            downSpeed);
                    }
                    break;
                case 18:
                    if (AddTorrentActivity.instance != null
                        && AddTorrentActivity.instance.getDownloadId() == id)
                    {
                        // Sent when metadata has arrived, but only acted on if the add screen is
                        // showing this download.
                        AddTorrentActivity.instance.checkReadyToStart(false,
                            false, true);
                        Log.i("add_metadata", id + "");
                    }
                    break;
                case 19:
                    // Created torrents come back under "create_info" and are added like any other
                    // download.
                    Bundle b = msg.getData();
                    b.setClassLoader(
                        TorrentServiceClient.this.getClass().getClassLoader());
                    DownloadInfo di = b
                        .getParcelable("create_info");
                    adapter.addDownload(di);
                    break;
            }
        }
    }
}
