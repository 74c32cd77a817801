package com.selrerix.tapeer;

import android.content.Context;
import android.os.Message;

import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.clientservice.FragmentServiceClient;

/**
 * Readies an unfinished download for streaming one of its files, before the streaming player
 * starts: sequential download (message 21) and that file alone at priority (message 31).
 */
public class PlayerLauncher {

    public static void prepareStream(Context context, DownloadInfo downloadInfo, String path, FragmentServiceClient controller) {
        downloadInfo.setSequential(true);
        // The client is set on the adapter later than the download, so it may still be missing.
        if (controller == null)
            return;
        Message msg = Message.obtain(null, 21, downloadInfo.getId(), 0);
        msg.getData().putBoolean("sequential", true);
        controller.sendMessage(msg);

        // The service gives priority to the files whose names the path contains.
        msg = Message.obtain(null, 31, downloadInfo.getId(), 0);
        msg.getData().putString("path", path);
        controller.sendMessage(msg);
    }
}
