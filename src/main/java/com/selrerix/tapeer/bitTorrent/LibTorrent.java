/*
 * Declares the Java side of the native torrent engine: one shared instance whose native methods
 * take a torrent id, usually the info-hash hex string and sometimes the raw hash bytes. The static
 * initializer loads the native library first. A load failure is only logged, so INSTANCE still
 * exists, but a native call would then throw UnsatisfiedLinkError. defaultPriority is the priority
 * DownloadManager passes when it adds a torrent.
 */
package com.selrerix.tapeer.bitTorrent;

import android.util.Log;

public class LibTorrent {
    public final static LibTorrent INSTANCE;
    public static int defaultPriority;

    static {
        // Catching the error lets class initialization finish even without the library.
        try {
            System.loadLibrary("torrent");
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI not load library", "Could not load torrent.so");
            e.printStackTrace();
        }
        INSTANCE = new LibTorrent();
        defaultPriority = 2;
    }

    public native boolean SetSession(int port, int uploadLimit, int downloadLimit, String userAgent);

    public native boolean SetProxy(int proxyType, String hostname, int port, String user, String pass);

    public native boolean SetSessionOptions(boolean lsd, boolean upnp, boolean natpmp);

    public native void SetPeerId(String peerId);

    public native String GetPeerId();

    public native boolean SetNATPMP(boolean enabled);

    public native boolean SetLSD(boolean enabled);

    public native boolean SetUPNP(boolean enabled);

    public native boolean PauseSession();

    public native boolean ResumeSession();

    public native boolean AbortSession();

    /**
     * DownloadManager passes its cached torrent file path as torrentPath and its isScanned() value
     * as scanned.
     */
    public native boolean AddTorrent(String saveDir, String torrentPath, int defaultPriority, boolean scanned);

    public native boolean AddTorrentMagnet(String saveDir, String magnet, int defaultPriority, byte[] hash);

    public native void SetTorrentMaxConnections(String torrentId, int connections);

    public native boolean PauseTorrent(String torrentId);

    public native boolean ResumeTorrent(String torrentId);

    /**
     * DownloadManager.cancel passes false for both flags; delete passes deleteFiles and true.
     */
    public native boolean RemoveTorrent(String torrentId, boolean deleteFiles, boolean deleteMetadata);

    public native void ForceRean(String torrentId);

    public native void UpdateTorrentStatus(String torrentId);

    /**
     * Returns the integer codes DownloadManager stores in its state field and compares against.
     */
    public native int GetTorrentState(String torrentId);

    public native int GetTorrentMagnetState(byte[] torrentId);

    public native int GetDownSpeed(String torrentId);

    public native int GetUpSpeed(String torrentId);

    public native int GetConnectedPeersCount(String torrentId);

    public native int GetPeersCount(String torrentId);

    public native int GetConnectedSeedsCount(String torrentId);

    public native int GetSeedsCount(String torrentId);

    public native int GetAllTorrentsProgress();

    public native long GetTorrentSize(String torrentId);

    public native long GetTorrentProgressSize(String torrentId);

    public native int GetQueuePosition(String torrentId);

    public native void SetDownloadLimit(int bytesPerSecond);

    public native void SetUploadLimit(int bytesPerSecond);

    public native void SetMaxDownloads(int count);

    public native TorrentInfo GetTorrentInfo(String torrentPath);

    /**
     * Elements are Tracker objects; callers cast each one.
     */
    public native Object[] GetTrackers(String torrentId);

    /**
     * Elements are Peer objects; callers cast each one.
     */
    public native Object[] GetPeers(String torrentId);

    public native void AddTrackers(String torrentId, boolean magnet, String[] trackers);

    public native boolean[] GetBytePieces(String torrentId);

    public native String GetTorrentName(String torrentPath);

    public native String GetTorrentNameFromHandle(byte[] torrentId);

    public native String GetTorrentMagnetName(byte[] hash);

    public native void SaveTorrentFile(byte[] hash);

    public native String GetTorrentMagnet(String torrentId);

    /**
     * One byte count per file index; DownloadManager compares each with the file's length to
     * detect completion.
     */
    public native long[] GetFilesDownloadInfo(String torrentId);

    public native long GetTorrentBytesUploaded(String torrentId);

    public native long GetTorrentBytesDownloaded(String torrentId);

    public native void RemapTorrentFiles(byte[] torrentId, String newPath);

    public native boolean[] GetPiecesForFile(String torrentId, int index);

    /**
     * data holds one priority byte per file index, as built by DownloadManager.buildPriorities.
     */
    public native boolean SetTorrentFilesPriority(byte[] data, String torrentId);

    public native void SaveResumeData(String torrentId);

    public native void FlushCache(String torrentId);

    public native void CreateTorrent(String source, String parent, String name, String[] webSeeds, String[] trackers, String comment, int pieceSize);

    public native byte[] GetTorrentFilesPriority(String torrentId);

    public native boolean UpdateRss(int id, RssManager rss);

    public native boolean AddRss(String url, int key);

    public native boolean DeleteRss(int id);

    public native void SetQueuePosition(String torrentId, int index);

    public native boolean IsSequentialDownload(String torrentId);

    public native void SetSequentialDownload(String torrentId, boolean sequential);

    public native boolean SaveSession();

    public native boolean IsFAT(String folder);

    public native boolean SetPESettings(int inEncryption, int outEncryption, int encLevel, boolean preferRc4);
}
