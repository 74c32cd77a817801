/*
 * Drives one download for a DownloadHost. On connection it sends what 1 with the host's torrent id
 * and, when present, the host's path under "uri". The service's what 1 replies go back to the host
 * as initial info, as updates or as an error code. Other calls add the download with its folder,
 * file selection and flags, abandon it, pause or resume it, or delete its metadata. getTargetId
 * reads the id from the host on every call, so each message carries whatever id the host reports
 * at that moment.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.DownloadHost;

public class DownloadControlClient extends BaseServiceClient {
    final DownloadHost host;

    public DownloadControlClient(Context context, DownloadHost host) {
        super(context);

        this.host = host;
        this.replyMessenger = new Messenger(new ResponseHandler());
    }

    /**
     * what 2 with arg2 1 abandons the download. addDownload uses the same code with arg2 0 plus its
     * settings.
     */
    public void abandonDownload() {
        Message msg = obtainMessage(2);
        msg.arg2 = 1;
        sendMessage(msg);
    }

    public void addDownload(
            String destinationFolder, DownloadInfo.FileInfoStack fileInfoStack, boolean is_scaned,
            boolean is_sequential, boolean is_queueFiles) {
        Message msg = obtainMessage(2);
        addStringData(msg, "destinationFolder", destinationFolder);


        // "files" is added only when a stack is given, while the three flags are always written.
        if (fileInfoStack != null) {
            msg.getData().putParcelable("files", fileInfoStack);
        }
        Bundle b = msg.getData();
        b.putBoolean("is_scaned", is_scaned);
        b.putBoolean("is_sequential", is_sequential);
        b.putBoolean("is_queueFiles", is_queueFiles);
        msg.arg2 = 0;
        sendMessage(msg);
    }

    public void setPaused(boolean paused) {
        // what 0 with arg1 4 or 5 pauses or resumes this download only. No replyTo is set, so
        // nothing comes back here.
        Message message = Message.obtain(null, 0, paused ? 4 : 5, 0);
        int[] ids_ar = new int[]{getTargetId()};
        message.getData().putIntArray("ids", ids_ar);
        sendMessage(message);
    }

    @Override
    int getTargetId() {
        return host.getTorrentId();
    }

    @Override
    void onConnected() {
        // obtainMessage sets replyTo, so the answers to this message reach ResponseHandler.
        Message msg = obtainMessage(1);

        String uri = host.getTorrentPath();
        if (uri != null) {
            addStringData(msg, "uri", uri);
        }

        sendMessage(msg);
    }

    public void deleteMetadata(){
      // what 14 with arg2 1 and this download's id in "ids" uses the same layout as
      // FragmentServiceClient.sendDeleteRequest with mode 1. No replyTo is set.
      Message msg = Message.obtain(null, 14, 0, 1);
        Log.d("delete_metadata","Delete in diClient");
        int[] ids_ar = new int[]{getTargetId()};
        msg.getData().putIntArray("ids",ids_ar);
        sendMessage(msg);
    }

    class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle b = msg.getData();
                    // The class loader must be set before getParcelable so the Bundle can rebuild
                    // the DownloadInfo from the app's classes.
                    b.setClassLoader(DownloadControlClient.this.getClass().getClassLoader());

                    DownloadInfo result = b.getParcelable("downloadInfo");

                    // arg2 0 is the initial info and 2 is an update. Any other value is passed to
                    // showErrorDialog as a status code.
                    if (msg.arg2 == 0) {
                        host.onInfoReady(result);
                    } else if (msg.arg2 == 2) {
                        host.updateDownloadInfo(result);
                    } else {
                        host.showErrorDialog(msg.arg2);
                    }

                    break;

            }
        }
    }
}
