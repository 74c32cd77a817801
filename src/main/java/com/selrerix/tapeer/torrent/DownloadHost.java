/*
 * Callback contract for a screen that drives one download: it supplies the torrent id and path for
 * requests, then receives the info reply, later updates and any error code.
 */
package com.selrerix.tapeer.torrent;

import com.selrerix.tapeer.bitTorrent.DownloadInfo;

/**
 * What DownloadControlClient calls back: the download it drives and the service's replies about it.
 */
public interface DownloadHost {
    int getTorrentId();

    /** The torrent's uri, or null; sent with the info request. */
    String getTorrentPath();

    void onInfoReady(DownloadInfo downloadInfo);

    void updateDownloadInfo(DownloadInfo downloadInfo);

    /** Any reply status other than info (0) and update (2), such as the error codes -1 and -3. */
    void showErrorDialog(int errorCode);
}
