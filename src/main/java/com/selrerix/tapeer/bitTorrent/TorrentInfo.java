package com.selrerix.tapeer.bitTorrent;

/**
 * What the native GetTorrentInfo reads from a .torrent file: b name, c creation date (seconds),
 * d comment, e total size, f the 20-byte info-hash, g the file count, h the file lengths and
 * i the file paths relative to the torrent's folder; error is empty when the file was read.
 */
public class TorrentInfo {
    public String b;
    public long c;
    public String d;
    public long e;
    public byte[] f;
    public int g;
    public long[] h;
    public String[] i;
    public String error;

    public void parse() {
        if (error == null) {
            error = "";
        }
    }
}
