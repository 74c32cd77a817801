/*
 * Tracks every download the service reports, keyed by id, and uses them to answer file path
 * queries and update the file manager's list. onConnected sends what 1 with id 0. A what 1 reply
 * adds or replaces a DownloadInfo in the map. A what 3 reply updates the download named in arg1
 * and walks its files to update, add or move list items through the adapter. Each reply is also
 * copied to the main screen's client while that client is connected. Path lookups build each
 * file's full path the same way: destination folder, then the display name plus "/" when it is not
 * null, then the file's name.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.activities.FileManagerActivity;
import com.selrerix.tapeer.torrent.adapters.TorrentListAdapter;
import com.selrerix.tapeer.torrent.utils.FormatUtils;

import java.util.HashMap;
import java.util.Map;

public class DownloadFilesClient extends BaseServiceClient {
    private static final String TAG = DownloadFilesClient.class.getSimpleName();
    /**
     * Keyed by DownloadInfo.getId() and filled only by what 1 replies, so every path lookup
     * reports no match until the first reply arrives.
     */
    private Map<Integer, DownloadInfo> downloads;
    /**
     * While null, what 3 replies still update the downloads but touch no list items.
     */
    private TorrentListAdapter fileAdapter = null;


    public DownloadFilesClient(Context context) {
        super(context);

        replyMessenger = new Messenger(new DownloadHandler());
        downloads = new HashMap<>();
    }

    /**
     * Returns the first download with a matching file in HashMap iteration order, which is
     * unspecified, so a path present in two downloads may return either.
     */
    public DownloadInfo findDownloadByPath(String path) {
        for (DownloadInfo download : downloads.values()) {
            if (findFileIndex(download, path) != -1) {
                return download;
            }
        }
        return null;
    }

    /** The index in the download's file stack of the file at that path, or -1. */
    public int findFileIndex(DownloadInfo download, String path) {
        DownloadInfo.FileInfoStack stack = download.getFileStack();
        for (int i = 0; i < stack.getCount(); i++) {
            String name = download.getDisplayName();
            // Destination "/sdcard/Download/", name "Show" and file "a.mkv" give
            // "/sdcard/Download/Show/a.mkv", and a null name gives "/sdcard/Download/a.mkv". The
            // folder is joined as it is, so one without a trailing separator runs into the next
            // part.
            String filePath = download.getDestinationFolder() + (name != null ? name + "/" : "") + stack.getPack(i).getName();
            if (FormatUtils.isSamePath(path, filePath)) {
                return i;
            }
        }
        return -1;
    }

    public void setFileAdapter(TorrentListAdapter adapter) {

        this.fileAdapter = adapter;
    }

    /**
     * Returns 100 for any file of a completed download whatever its own progress, the file's
     * percent for an unfinished one, and -1 when no file matches.
     */
    public int getProgressForPath(String path) {
        for (DownloadInfo download : downloads.values()) {
            DownloadInfo.FileInfoStack stack = download.getFileStack();
            for (int i = 0; i < stack.getCount(); i++) {
                String name = download.getDisplayName();
                String filePath = download.getDestinationFolder() + (name != null ? name + "/" : "") + stack.getPack(i).getName();
                if (FormatUtils.isSamePath(path, filePath)) {
                    if (download.isCompleted()) {
                        return 100;
                    } else {
                        return download.getFileProgressPercent(i);

                    }
                }
            }
        }
        return -1;
    }

    @Override
    void onConnected() {
        // obtainMessage sets replyTo to DownloadHandler, which receives the what 1 and what 3
        // replies.
        Message msg = obtainMessage(1);
        sendMessage(msg);
    }

    @Override
    int getTargetId() {
        return 0;
    }

    /**
     * The service keeps one main client, and what 1 with id 0 takes that place from the main
     * screen's client. Each message is therefore passed on to that client as well, and unbind
     * gives the place back to it.
     */
    private TorrentServiceClient getMainClient() {
        MainActivity main = MainActivity.instance;
        if (main != null && main.torrentClientService != null && main.torrentClientService.isConnected()) {
            return main.torrentClientService;
        }
        return null;
    }

    @Override
    public void unbind() {
        // what 25 frees the place; the main screen's client then registers again.
        sendMessage(obtainMessage(25));
        TorrentServiceClient mainClient = getMainClient();
        if (mainClient != null) {
            mainClient.onConnected();
        }
        super.unbind();
    }

    public boolean hasPath(String path) {
        for (DownloadInfo download : downloads.values()) {
            DownloadInfo.FileInfoStack stack = download.getFileStack();
            for (int i = 0; i < stack.getCount(); i++) {
                String name = download.getDisplayName();
                String filePath = download.getDestinationFolder() + (name != null ? name + "/" : "") + stack.getPack(i).getName();
                if (FormatUtils.isSamePath(path, filePath)) {
                    return true;
                }
            }
        }
        return false;
    }


    private class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            TorrentServiceClient mainClient = getMainClient();
            if (mainClient != null) {
                try {
                    // A copy is sent because the delivered message is still in use by this
                    // handler. The copy goes straight to the main client's reply handler, not
                    // through the service.
                    mainClient.replyMessenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            int targetId = msg.arg1;
            // Looked up before the switch. It is null for what 1 messages and for ids not yet in
            // the map, and in that case the what 3 branch does nothing.
            DownloadInfo targetDownload = downloads.get(targetId);

            Bundle b = msg.getData();
            b.setClassLoader(DownloadFilesClient.this.getClass().getClassLoader());

            switch (msg.what) {
                case 1:
                    b = msg.getData();
                    b.setClassLoader(DownloadFilesClient.this.getClass().getClassLoader());
                    DownloadInfo result = b.getParcelable("downloadInfo");
                    if (result != null) {
                        // put replaces any entry with the same id, so a repeated what 1 refreshes
                        // that download.
                        downloads.put(result.getId(), result);
                    }
                    break;
                case 3:
                    if (targetDownload != null) {
                        if (b.containsKey("bytes_uploaded")) {
                            targetDownload.setBytesUploaded(b.getLong("bytes_uploaded"));
                        }
                        if (b.containsKey("files_bytes")) {
                            targetDownload.setFileBytesDone(b.getLongArray("files_bytes"));
                        }
                        int status = msg.arg2;
                        // The inbound rate is 0 when isActive returns true, the same rule
                        // DownloadDetailsClient uses; the outbound rate is not read here.
                        long inRate = targetDownload.isActive() ? 0 : b.getLong("in");

                        if (!targetDownload.isCompleted() && TorrentService.Progress.isComplete(status)) {
                            targetDownload.refreshProgress();
                        } else if (!targetDownload.isCompleted()) {
                            targetDownload.updateRate(TorrentService.Progress.toFraction(status), inRate);
                        }
                        DownloadInfo.FileInfoStack stack = targetDownload.getFileStack();

                        for (int i = 0; i < stack.getCount(); i++) {
                            int p = targetDownload.getFileProgressPercent(i);
                            if (fileAdapter != null) {
                                String name = targetDownload.getDisplayName();
                                String path = targetDownload.getDestinationFolder() + (name != null ? name + "/" : "") + stack.getPack(i).getName();
                                // Below 100%, the matching list item is updated, or the activity
                                // is told to add the file once p > 0. At 100%, the item shows as
                                // finished and moves to the downloaded list.
                                TorrentListAdapter.TorrentItem item = fileAdapter.findByPath(path);
                                if (p < 100) {
                                    if (item != null) {
                                        // The byte count is estimated from the percent: a file
                                        // length of 2000 at p 50 gives 1000 bytes.
                                        long uploadedBytes = (long) (targetDownload.getFileLength(i) * (p / 100.0));
                                        item.setStatus(p);
                                        item.setBytesDone(uploadedBytes);

                                    } else {
                                        // A file with progress above 0 but no list item requires
                                        // the client's Context to be a FileManagerActivity, which
                                        // is cast here to refresh that path.
                                        if (p > 0) {
                                            ((FileManagerActivity) contextRef.get()).refreshFile(path);
                                        }
                                    }
                                } else {
                                    if (item != null) item.setStatus(p);
                                    // Runs for every file at 100% on each what 3 message, also
                                    // when no item matched the path.
                                    fileAdapter.moveToDownloaded(path);
                                }
                            }
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
