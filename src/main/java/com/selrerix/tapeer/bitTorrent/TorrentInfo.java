/*
 * Holds what was read from a .torrent file; parse only makes sure the error field is never null.
 */
package com.selrerix.tapeer.bitTorrent;

/**
 * What the native GetTorrentInfo reads from a .torrent file: the creation date is in seconds,
 * infoHash holds the 20-byte info-hash and filePaths are relative to the torrent's folder;
 * error is empty when the file was read.
 */
public class TorrentInfo {
    public String name;
    public long creationDate;
    public String comment;
    public long totalSize;
    public byte[] infoHash;
    public int fileCount;
    public long[] fileSizes;
    public String[] filePaths;
    public String error;

    /**
     * Only a null error becomes the empty string, so callers can test for emptiness without a null
     * check; all other fields are left as set.
     */
    public void parse() {
        if (error == null) {
            error = "";
        }
    }
}
