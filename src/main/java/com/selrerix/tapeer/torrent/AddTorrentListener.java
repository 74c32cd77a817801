package com.selrerix.tapeer.torrent;

/**
 * The add screen as the host of its DownloadControlClient; the same role as DownloadHost.
 */
public interface AddTorrentListener extends DownloadHost {
}
