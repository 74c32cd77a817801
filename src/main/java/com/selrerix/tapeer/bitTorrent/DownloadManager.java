/*
 * Wraps one torrent held by the native engine, which LibTorrent reaches by the torrent's info-hash
 * hex string; almost every query and command here is a direct call into it. start() registers the
 * torrent once, either from its URI or from the cached torrent file. It then pushes file
 * priorities and extra trackers and applies the pause flag; until start() runs, the manager is
 * inactive. buildPriorities() rebuilds file priorities in one of three modes (a single chosen
 * file, a file queue walked by fileDownloadPosition, or plain selection), and they are pushed
 * again after selection or queue changes. save() writes the manager's state into SharedPreferences
 * under the torrent id, and resolveMagnet() swaps in loaded metadata once the engine has saved a
 * magnet's torrent file.
 */
package com.selrerix.tapeer.bitTorrent;

import android.content.SharedPreferences;
import android.os.Messenger;
import android.util.Log;

import com.selrerix.tapeer.bitTorrent.MetaInfo.MetaFile;
import com.selrerix.tapeer.bitTorrent.MetaInfo.InfoDictionary;
import com.selrerix.tapeer.bitTorrent.P2P.Bitfield;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import com.selrerix.tapeer.torrent.utils.HashPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadManager {
    /**
     * Shared zero-length results for getPeers and getTrackers, so those methods never return null.
     */
    static Peer[] EMPTY_PEERS = new Peer[0];
    static Tracker[] EMPTY_TRACKERS = new Tracker[0];
    /**
     * Desired pause flag; setPaused forwards it to the engine, and getState reports 8 while it is
     * set.
     */
    boolean paused = false;
    final TorrentService service;
    private String shortLink;
    /**
     * Queue-mode switch read by buildPriorities; isQueueFilesDownload also requires the sorted
     * file index list to exist.
     */
    private boolean queueFilesDownload = false;
    /**
     * Index into getSortedFileIndices, not a file index; -1 means no queued file has been chosen
     * yet.
     */
    private int fileDownloadPosition = -1;
    /**
     * Becomes true on the first manual reorder and is never reset here.
     */
    private boolean positionChanged = false;
    private StateListener listener = null;
    // Данные специально для выборки файлов
    private String selectedFile;
    /**
     * File index of the single chosen file, set by buildPriorities and reset to -1 by
     * clearSelection.
     */
    private int pendingFileIndex = -1;
    /**
     * Counts consecutive getDownloadSpeed calls that saw state 3 with zero speed; see isStalled.
     */
    private int stallTicks = 0;
    private boolean queued = true;
    private boolean stopped = false;
    private TorrentMetaInfo torrent;
    /**
     * Last engine state stored by setState or resolveMagnet; -1 before any update, which getPeers
     * and getTrackers treat as out of range.
     */
    public int state = -1;
    /**
     * Calls left before isAnnounceDue next returns true.
     */
    private int announceCountdown = 180;
    /**
     * Time carried over from earlier runs; save adds the time since startTime to it.
     */
    long elapsed = 0;
    /**
     * 0 means unset, so start stamps the current time only when nothing was restored.
     */
    private long startTime = 0;
    /**
     * True until start runs; cancel and delete set it back and use it so they act only once.
     */
    boolean inactive = true;
    /**
     * Current peer limit; setMaxConnections compares new values against it, and resolveMagnet
     * reapplies it.
     */
    int maxConnections = 64;
    private boolean started = false;
    long lastProgressSize = 0;
    private boolean scanned = false;
    public boolean pendingDelete = false;
    /**
     * Elapsed time returned by getTotalTime and saved as timeElapsed once the download is
     * finished.
     */
    long totalTime;

    /**
     * Builds a manager for an existing metadata object without touching its save folder or elapsed
     * time; the messenger argument is not stored.
     */
    public DownloadManager(TorrentService context, TorrentMetaInfo torrent,
                           Messenger messenger, boolean paused) {
        service = context;
        this.paused = paused;
        this.torrent = torrent;
    }

    /**
     * Receives a callback from setState only when the state changes into a finished one (see
     * isFinished).
     */
    public interface StateListener {
        void onStateChanged(DownloadManager manager);
    }

    /**
     * Sets the torrent's save folder to destinationFolder and seeds both elapsed and totalTime
     * with timeElapsed; nothing reaches the engine until start().
     */
    public DownloadManager(TorrentMetaInfo torrent, TorrentService service, String destinationFolder,
                           Bitfield selected, boolean scanned, long timeElapsed, boolean paused)
            throws IOException {
        Log.i("service", "DM Create");
        this.paused = paused;
        this.elapsed = timeElapsed;
        totalTime = elapsed;
        torrent.setSaveDir(destinationFolder);
        this.service = service;

        this.torrent = torrent;
    }

    /**
     * The new value is compared with the previous one first, so repeated polls of the same state
     * never fire the listener; only a change to 4 or 5 with a non-empty selection does.
     */
    private void setState(int state) {
        boolean listen = state != this.state;
        this.state = state;
        if (listen) {
            if (isFinished()) {
                notifyListener();
            }
        }
    }

    /**
     * Returns an empty array for states outside 0 to 9, including the initial -1, and when the
     * engine returns null; otherwise each element is cast to Tracker.
     */
    public Tracker[] getTrackers() {
        if (state < 0 || state > 9) {
            return EMPTY_TRACKERS;
        }
        Object[] result = LibTorrent.INSTANCE.GetTrackers(getTorrent().getInfoHashHex());
        if (result == null) {
            return EMPTY_TRACKERS;
        }
        Tracker[] tracker = new Tracker[result.length];
        for (int i = 0; i < result.length; i++) {
            tracker[i] = (Tracker) result[i];
        }

        return tracker;
    }

    public int getSeedCount() {
        return LibTorrent.INSTANCE.GetSeedsCount(getTorrent().getInfoHashHex());
    }

    public int getConnectedSeedCount() {
        return LibTorrent.INSTANCE.GetConnectedSeedsCount(getTorrent().getInfoHashHex());
    }

    public int getUploadSpeed() {
        return LibTorrent.INSTANCE.GetUpSpeed(torrent.getInfoHashHex());
    }

    /**
     * Also drives stall detection, so each call counts as one tick. With state 3, hasSource()
     * false and zero speed, the counter climbs to 61 over 61 calls; on the next such call, a
     * queued manager is marked stopped and unqueued. Any other reading resets the counter and
     * re-queues the manager. getEta calls this too, so polling the ETA also advances the count.
     */
    public int getDownloadSpeed() {
        int downloadSpeed = LibTorrent.INSTANCE.GetDownSpeed(torrent.getInfoHashHex());
        if (state == 3 && !getTorrent().hasSource() && downloadSpeed == 0) {
            if (stallTicks <= 60) {
                stallTicks++;
            } else {
                if (isQueued()) {
                    setStopped(true);
                    setQueued(false);
                }
            }
        } else {
            stallTicks = 0;
            if (!isQueued()) {
                setQueued(true);
            }
        }
        return downloadSpeed;
    }

    private double getDefaultProgress() {
        return 0;
    }

    /**
     * Returns 0 while hasSource() is true. Otherwise it reads progress bytes from the engine. In
     * engine state 3 or 12 with no connected peers, or with no peers at all, it pauses and resumes
     * the torrent before computing the ratio.
     */
    public double getProgress() {

        if (getTorrent().hasSource()) {
            return getDefaultProgress();
        }
        double progress = 0.0;
        int torrentState = LibTorrent.INSTANCE.GetTorrentState(getTorrent().getInfoHashHex());
        long torrentSize = LibTorrent.INSTANCE.GetTorrentProgressSize(getTorrent().getInfoHashHex());
        if (torrentState == 3 || torrentState == 12) {
            if ((getPeersCount() > 0 && getConnectedPeers() <= 0) || getPeersCount() <= 0) {
                restartTorrent();
            }
            if (lastProgressSize <= 0) {
                lastProgressSize = torrentSize;
            }
        }
        lastProgressSize = torrentSize;
        // Downloaded bytes divided by selected bytes, e.g. 250 MB of 1000 MB selected gives 0.25.
        // With nothing selected the progress stays 0.
        long selectedLength = torrent.getInfo().getSelectedLength();
        progress = selectedLength == 0 ? 0 : torrentSize / (double) selectedLength;
        if (progress == -1) {
            progress = 0;
        }
        return progress;
    }

    /**
     * A pause followed by a resume, used as a restart when the torrent has no usable peers.
     */
    private void restartTorrent() {
        LibTorrent.INSTANCE.PauseTorrent(getTorrent().getInfoHashHex());
        LibTorrent.INSTANCE.ResumeTorrent(getTorrent().getInfoHashHex());
    }

    /**
     * A torrent with nothing selected is never finished, whatever its state.
     */
    public boolean isFinished() {
        return getTorrent().getInfo().getSelectedLength() != 0 &&
                (state == 5 || state == 4);
    }

    public boolean isScanned() {
        return scanned;
    }

    public long getTotalBytes() {
        return getTorrent().getInfo().getSelectedLength();
    }

    public String getPath() {
        return getTorrent().getUri();
    }

    public long getTotalTime() {
        return totalTime;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Remaining selected bytes divided by the current speed, rounded; -1 when the speed is 0. For
     * example, 1000 bytes left at a speed of 100 gives 10. Calling this also advances the stall
     * counter through getDownloadSpeed.
     */
    public long getEta() {
        long speed = getDownloadSpeed();
        return speed == 0 ? -1 : Math.round((double) (getTotalBytes() - getProgressSize()) /
                speed);
    }

    public long getBytesUploaded() {
        return LibTorrent.INSTANCE.GetTorrentBytesUploaded(getTorrent().getInfoHashHex());
    }

    /**
     * Refreshes the engine's status before reading the state, then routes the new value through
     * setState so the listener can fire.
     */
    public void updateStatus() {
        LibTorrent.INSTANCE.UpdateTorrentStatus(getTorrent().getInfoHashHex());
        setState(LibTorrent.INSTANCE.GetTorrentState(getTorrent().getInfoHashHex()));
    }

    public String getShortLink() {
        return shortLink;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isPositionChanged() {
        return positionChanged;
    }

    /**
     * Moves to the next entry of the sorted list; once the position reaches the file count,
     * buildPriorities falls back to plain selection mode.
     */
    public void advanceQueue() {
        fileDownloadPosition++;
        applyPriorities();
    }

    /**
     * Because from is an int, remove takes the entry at that index, which is then inserted at to:
     * moving 3 to 1 in [0,1,2,3] gives [0,3,1,2]. A queue position past to is pulled back to to,
     * which now holds the moved file, and priorities are pushed again.
     */
    public void changeFileQueuePosition(int from, int to) {
        Log.i("filesqueue", "changeFileQueuePosition: from - " + from + " to - " + to);
        ArrayList<Integer> positions = torrent.getSortedFileIndices();
        positions.add(to, positions.remove(from));
        if (fileDownloadPosition > to) {
            fileDownloadPosition = to;
        }
        if (!positionChanged) {
            positionChanged = true;
        }
        applyPriorities();
    }

    /**
     * Does nothing when getFile returns null or the flag already matches. Otherwise it
     * recalculates the selected length and pushes priorities, and selecting a file clears the
     * scanned flag.
     */
    public void setFileSelected(int index, boolean selected) {
        InfoDictionary info = torrent.getInfo();
        MetaFile file = info.getFile(index);
        if (file != null && file.isSelected() != selected) {
            file.setSelected(selected);
            info.refreshLength();
            applyPriorities();
            if (selected) {
                scanned = false;
            }
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Every key is stored under the torrent's id as a namespace, so two managers with the same
     * id overwrite each other.
     */
    public void save(SharedPreferences.Editor editor) {
        String hash = String.valueOf(getTorrent().getId());
        String torrentPath = getTorrent().getUri();
        String destination = getTorrent().getSaveDir();

        boolean finished = isFinished();

        HashPreferences.putBoolean(editor, hash, "scaned", this.scanned);
        HashPreferences.putString(editor, hash, "name",
                getTorrent().toString());
        HashPreferences.putString(editor, hash, "uri", torrentPath);
        HashPreferences.putString(editor, hash, "destinationFolder", destination);
        HashPreferences.putString(editor, hash, "hash", getTorrent().getInfoHashHex());
        HashPreferences.putBoolean(editor, hash, "paused", paused);
        Log.w("is_pause", "save pause: " + paused);
        // Ready metadata stores the selection bitfield as hex; otherwise only the torrent URI is
        // kept, under magnetLink.
        if (getTorrent().getInfo().isReady()) {
            HashPreferences.putString(editor, hash, "selected", this.torrent.getInfo()
                    .getBitfield().toHex());
        } else {
            HashPreferences.putString(editor, hash, "magnetLink", this.torrent.getUri());
        }
        if (getTorrent().getCachePath() != null)
            HashPreferences.putString(editor, hash, "cachedPath", getTorrent().getCachePath());
        // Capped at the selected length, and 0 whenever hasSource() is true.
        HashPreferences.putLong(editor, hash, "bytesDownloaded",
                (!getTorrent().hasSource()) ?

                        Math.min(getProgressSize(),
                                getTorrent().getInfo().getSelectedLength()) :
                        0);
        HashPreferences.putBoolean(editor, hash, "sequential", isSequential());
        HashPreferences.putLong(editor, hash, "totalBytes", getTorrent().getInfo().getSelectedLength());
        // Finished downloads store totalTime. Running ones add the time since startTime to the
        // carried-over time, so 5000 ms carried plus 2000 ms running saves 7000. Never-started
        // ones store 0.
        HashPreferences.putLong(editor, hash, "timeElapsed", finished ? getTotalTime() :
                isStarted() ?
                        this.elapsed + System.currentTimeMillis() - getStartTime() : 0);
        HashPreferences.putLong(editor, hash, "timeStart", getStartTime());
        HashPreferences.putLong(editor, hash, "queuePosition", getQueuePosition());
        Log.d("queuePosition", "save: position " + getQueuePosition() + " - " +
                getTorrent().toString());
        HashPreferences.putString(editor, hash, "shortLink", getShortLink());
        HashPreferences.putBoolean(editor, hash, "queueFilesDownload", isQueueFilesDownload());
        // Joins the queue order with commas and writes 0 for null entries, so [2, null, 1] becomes
        // "2,0,1"; an empty or missing list writes no key.
        ArrayList<Integer> positions = torrent.getSortedFileIndices();
        if (positions != null && positions.size() > 0) {
            StringBuilder positionsStr = new StringBuilder();
            positionsStr.append(Integer.toString(positions.get(0) != null ? positions.get(0) : 0));
            for (int i = 1; i < positions.size(); i++) {
                positionsStr.append(",");
                Integer fileIndex;
                if ((fileIndex = positions.get(i)) != null) {
                    positionsStr.append(Integer.toString(fileIndex));
                } else {
                    positionsStr.append(0);
                }
            }
            HashPreferences.putString(editor, hash, "queueFilesDownloadPositions", positionsStr.toString());
        }
        Log.i("filesqueue", "save isQueueFilesDownload : " + isQueueFilesDownload());
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void setSelectedFile(String relativePath) {
        this.selectedFile = relativePath;
    }


    /**
     * Pushes priorities at once so the engine reflects the new mode.
     */
    public void setQueueFilesDownload(boolean queueFilesDownload) {
        this.queueFilesDownload = queueFilesDownload;
        Log.i("filesqueue", "set isQueueFilesDownload : " + queueFilesDownload);
        applyPriorities();
    }

    public void addTrackers(String[] trackers) {
        LibTorrent.INSTANCE.AddTrackers(getTorrent().getInfoHashHex(), torrent.hasSource(), trackers);
    }

    /**
     * A negative index returns null without asking the engine.
     */
    public boolean[] getPiecesForFile(int positon) {
        if (positon >= 0) {
            Log.w("Tapeer\u00a0native", "position: " + positon);
            return LibTorrent.INSTANCE.GetPiecesForFile(getTorrent().getInfoHashHex(), positon);
        } else
            return null;
    }

    /**
     * Appends the file's base name to getFullPath.
     */
    public String getFilePath(int index) {
        return getFullPath(index) + getTorrent().getInfo().getFile(index).getBaseName();
    }

    /**
     * Skipped once finished or while hasSource() is true. A fully downloaded single chosen file
     * ends single-file mode; otherwise, in queue mode, a fully downloaded queued file moves the
     * queue on. Completion compares the engine's per-file byte count, indexed by file index,
     * against the file length.
     */
    public void checkFileReady() {
        if (!isFinished() && !torrent.hasSource()) {
            if (selectedFile != null && pendingFileIndex != -1
                    && getFileProgress()[pendingFileIndex] >= torrent.getInfo()
                    .getFile(pendingFileIndex).getLength()) {
                clearSelection();
                applyPriorities();
            } else if (isQueueFilesDownload() && fileDownloadPosition != -1
                    && fileDownloadPosition < torrent.getInfo().getFileCount()
                    && getFileProgress()[queuedFileIndex()] >= torrent.getInfo()
                    .getFile(queuedFileIndex()).getLength()) {
                advanceQueue();
            }
        }
    }

    /**
     * The long is narrowed to int for the native call.
     */
    public void setQueuePosition(long position) {
        LibTorrent.INSTANCE.SetQueuePosition(torrent.getInfoHashHex(),
                (int) position);
    }

    /**
     * The new folder is stored before the engine remaps the files to it.
     */
    public void changeDirectory(String path) {
        torrent.setSaveDir(path);
        if (torrent != null) {
            LibTorrent.INSTANCE.RemapTorrentFiles(torrent.getInfoHash(), path);
        }
    }

    public void setSequentialDownload(boolean sequential) {
        LibTorrent.INSTANCE.SetSequentialDownload(torrent.getInfoHashHex(), sequential);
    }

    /**
     * Concatenates the save folder, the torrent name followed by a slash when it is present, and
     * the file's directory, with no other separators added.
     */
    public String getFullPath(int index) {
        String folder = torrent.getInfo().getTorrentName();
        return torrent.getSaveDir()
                + (folder == null ? "" : folder + "/") +
                torrent.getInfo().getFile(index).getDirectory();
    }

    public void setShortLink(String shortLink) {
        this.shortLink = shortLink;
    }

    /**
     * Does nothing when already inactive or when remove is true. Otherwise it drops the torrent
     * from the engine with both delete flags false and interrupts the calling thread.
     */
    public void cancel(boolean remove) {
        if (inactive || remove)
            return;
        inactive = true;
        LibTorrent.INSTANCE.RemoveTorrent(torrent.getInfoHashHex(), false, false);
        Thread.currentThread().interrupt();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onStateChanged(this);
        }
    }

    public boolean isQueueFilesDownload() {
        return this.queueFilesDownload && torrent.getSortedFileIndices() != null;
    }

    /**
     * A new limit is applied only when it differs from the current one, and only for torrents
     * where hasSource() is false; lowering the limit also requests a pause and resume.
     */
    public void setMaxConnections(int connections) {
        boolean restart = connections < this.maxConnections;
        if (this.maxConnections != connections) {
            this.maxConnections = connections;
            if (!torrent.hasSource()) {
                applyConnectionLimit(torrent.getInfoHashHex(), this.maxConnections, restart);
            }
        }
    }

    /**
     * The pause and resume run only when a restart was requested, the manager is not paused and
     * getState() reports 3; getState also refreshes the status from the engine.
     */
    private void applyConnectionLimit(String id, int numberOfConnections, boolean restart) {
        LibTorrent.INSTANCE.SetTorrentMaxConnections(id, numberOfConnections);
        if (restart && !paused && getState() == 3) {
            setPaused(true);
            setPaused(false);
        }
    }

    /**
     * Runs only while active and passes deleteFiles and true as the two delete flags, where cancel
     * passes false for both.
     */
    public void delete(boolean deleteFiles) {
        if (!inactive) {
            inactive = true;
            Log.d("delete_metadata", "Delete in DM " + getTorrent().getId());
            LibTorrent.INSTANCE.RemoveTorrent(getTorrent().getInfoHashHex(), deleteFiles, true);
            Log.d("delete_metadata", "Delete in DM 2 " + getTorrent().getId());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each call counts down once; the 180th call returns true and resets the count, so the result
     * is true once every 180 calls.
     */
    public boolean isAnnounceDue() {
        announceCountdown--;
        if (announceCountdown == 0) {
            announceCountdown = 180;
            return true;
        }
        return false;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setScanned(boolean scanned) {
        this.scanned = scanned;
    }

    /**
     * True for any state except -1, 0, 2, 8 and 9; resolveMagnet uses it to decide whether to look
     * for the metadata.
     */
    private boolean isDownloadingState(int state) {
        return state != 9 && state != 0 && state != 8 && state != 2 && state != -1;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The flag is stored even when resuming is skipped: if the service blocks downloads and its
     * schedule is inactive, the engine torrent is not resumed.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            LibTorrent.INSTANCE.PauseTorrent(torrent.getInfoHashHex());
        } else {
            if (!(service.shouldBlockDownloads() && !service.isScheduleActive())) {
                LibTorrent.INSTANCE.ResumeTorrent(torrent.getInfoHashHex());
            }
        }
    }

    public long getQueuePosition() {
        return LibTorrent.INSTANCE.GetQueuePosition(getTorrent().getInfoHashHex());
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    public boolean isSequential() {
        return LibTorrent.INSTANCE.IsSequentialDownload(getTorrent().getInfoHashHex());
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Runs once per manager and keeps a restored startTime. Torrents with a source are added from
     * the URI and info hash; others are added from the cached torrent file, whose name is then
     * read from the engine. Status, priorities and extra trackers follow, and setPaused comes last
     * so the engine matches the pause flag given at construction.
     */
    public void start() {
        if (!started) {
            inactive = false;
            started = true;
            if (startTime == 0)
                startTime = System.currentTimeMillis();
            if (torrent.hasSource()) {
                LibTorrent.INSTANCE.AddTorrentMagnet(torrent.getSaveDir(), torrent.getUri(),
                        LibTorrent.defaultPriority, torrent.getInfoHash());
            } else {
                LibTorrent.INSTANCE.AddTorrent(torrent.getSaveDir(), torrent.getCachePath(), LibTorrent.defaultPriority, isScanned());
                torrent.setName(LibTorrent.INSTANCE.GetTorrentName(torrent.getCachePath()));
            }
            LibTorrent.INSTANCE.UpdateTorrentStatus(torrent.getInfoHashHex());
            applyPriorities();
            String trackersStr = "udp://tracker.openbittorrent.com:80/announce\n" +
                    "udp://tracker.publicbt.com:80/announce";
            if (!trackersStr.equals("")) {
                // Splits on any run of whitespace, newlines included.
                String[] trackers = trackersStr.split("((\\s)|(\\n))+");
                if (trackers.length > 0)
                    addTrackers(trackers);
            }
            setPaused(paused);

        }
    }

    /**
     * Skipped while no info dictionary exists, since priorities need the file list.
     */
    public void applyPriorities() {
        if (torrent.getInfo() != null)
            LibTorrent.INSTANCE.SetTorrentFilesPriority(buildPriorities(), torrent.getInfoHashHex());
    }

    public void saveResumeData() {
        LibTorrent.INSTANCE.SaveResumeData(torrent.getInfoHashHex());
    }

    public void flushCache() {
        LibTorrent.INSTANCE.FlushCache(torrent.getInfoHashHex());
    }

    /**
     * Builds one byte per file index. In single-file mode, each file whose name is a substring of
     * selectedFile gets 1 and the rest get 0, and pendingFileIndex ends on the last match. In
     * queue mode, the selected file at the queue position gets 4, other selected files 1,
     * unselected 0: with sorted order [2,0,1], position 0 and all selected, the result is [1,1,4].
     * Otherwise, selected files get 1.
     */
    public byte[] buildPriorities() {
        Log.d("MAXIMIZE_PRIORITY", "============================");
        InfoDictionary info = getTorrent().getInfo();
        int filesCount = info.getFileCount();
        byte[] priorities = new byte[filesCount];

        Log.d("MAXIMIZE_PRIORITY", "Sequential mode : " + (isSequential() ? "enabled" :
                "disabled"));

        if (selectedFile != null) {

            for (int i = 0; i < filesCount; i++) {
                String fileName = info.getFile(i).getFileName();
                if (selectedFile.contains(fileName)) {
                    priorities[i] = 1;
                    pendingFileIndex = i;
                } else {
                    priorities[i] = 0;
                }
                Log.d("MAXIMIZE_PRIORITY", "[" + priorities[i] + "] " + fileName);
            }
        } else if (queueFilesDownload && fileDownloadPosition < filesCount) {
            // The queue runs in the order of getSortedFileIndices and starts at the first selected
            // file. If no file is selected it stays -1, and no file gets the higher priority.
            if (fileDownloadPosition == -1) {
                for (int p = 0; p < filesCount; p++) {
                    if (info.getFile(getTorrent().getSortedFileIndices().get(p)).isSelected()) {
                        fileDownloadPosition = p;
                        break;
                    }
                }
            }
            Log.d("MAXIMIZE_PRIORITY", "Queued mode; fileDownloadPosition : " + fileDownloadPosition);
            for (int i = 0; i < filesCount; i++) {
                String fileName = info.getFile(i).getFileName();
                if (info.getFile(i).isSelected()) {
                    if (fileDownloadPosition != -1 && i == queuedFileIndex()) {
                        priorities[i] = 4;
                    } else {
                        priorities[i] = 1;
                    }
                } else {
                    priorities[i] = 0;
                }
                Log.d("MAXIMIZE_PRIORITY", "[" + priorities[i] + "] " + fileName);
            }
        } else {
            Log.d("MAXIMIZE_PRIORITY", "nonqueued mode");
            for (int i = 0; i < filesCount; i++) {
                String fileName = info.getFile(i).getFileName();
                priorities[i] = (byte) (info.getFile(i).isSelected() ? 1 : 0);
                Log.d("MAXIMIZE_PRIORITY", "[" + priorities[i] + "] " + fileName);
            }
        }
        return priorities;
    }

    /** The file at the current position of the download queue. */
    private int queuedFileIndex() {
        // Callers check that fileDownloadPosition is not -1 before calling this.
        return torrent.getSortedFileIndices().get(fileDownloadPosition);
    }

    /**
     * Ends single-file mode; checkFileReady pushes priorities again right after.
     */
    public void clearSelection() {
        selectedFile = null;
        pendingFileIndex = -1;
    }

    public TorrentMetaInfo getTorrent() {
        return torrent;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isInactive() {
        return inactive;
    }

    public long getProgressSize() {
        return LibTorrent.INSTANCE.GetTorrentProgressSize(getTorrent().getInfoHashHex());
    }

    public long[] getFileProgress() {
        return LibTorrent.INSTANCE.GetFilesDownloadInfo(getTorrent().getInfoHashHex());
    }

    /**
     * Each call polls the engine through updateStatus, which may fire the listener; while paused
     * it reports 8 whatever the engine says.
     */
    public int getState() {
        updateStatus();
        return paused ? 8 : state;
    }

    @Override
    public String toString() {
        return "<DM>" + getTorrent() + "(" + torrent.getId() + ")";
    }

    /**
     * Stores the magnet state directly, bypassing setState and its listener. Once the state counts
     * as downloading and the engine reports a metadata path, the torrent file is saved. If that
     * path exists, the metadata is loaded, keeps the old save folder and replaces this manager's
     * torrent, and the pause flag is reapplied. The service then drops this manager from its list
     * and adds the new metadata at the same queue position. Load failures are printed, and the
     * state is returned.
     */
    public int resolveMagnet() {
        state = LibTorrent.INSTANCE.GetTorrentMagnetState(getTorrent().getInfoHash());
        if (isDownloadingState(state)) {
            String metaFolderPath = LibTorrent.INSTANCE.GetTorrentNameFromHandle(getTorrent()
                    .getInfoHash());
            if (metaFolderPath == null) {
                return state;
            }
            LibTorrent.INSTANCE.SaveTorrentFile(getTorrent().getInfoHash());
            if (new File(metaFolderPath).exists()) {
                DownloadInfo info = new DownloadInfo(metaFolderPath, torrent.getId());
                info.setCachedPath(getTorrent().getCachePath());
                info.setDestinationFolder(getTorrent().getSaveDir());
                try {
                    TorrentMetaInfo torrentMeta = TorrentMetaInfo.load(info, null);
                    torrentMeta.setSaveDir(torrent.getSaveDir());
                    torrent = torrentMeta;
                    torrent.setName(LibTorrent.INSTANCE.GetTorrentName(torrent.getCachePath()));
                    Log.i("torrent_name", torrent.getName() + " path " + torrent.getCachePath());
                    if (paused) {
                        setPaused(paused);
                    }
                    service.getDownloads().remove(this);
                    service.addTorrent(torrentMeta, getQueuePosition());
                    // A limit below the initial 64 counts as lowered, so a restart is requested.
                    applyConnectionLimit(torrent.getInfoHashHex(), maxConnections, maxConnections < 64);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return state;
    }

    public int getConnectedPeers() {
        return LibTorrent.INSTANCE.GetConnectedPeersCount(torrent.getInfoHashHex());
    }

    public boolean[] getPieces() {
        return LibTorrent.INSTANCE.GetBytePieces(torrent.getInfoHashHex());
    }

    public int getPeersCount() {
        return LibTorrent.INSTANCE.GetPeersCount(torrent.getInfoHashHex());
    }

    /**
     * True once 60 zero-speed ticks are counted; getDownloadSpeed stops the manager only after the
     * counter passes 60.
     */
    public boolean isStalled() {
        return stallTicks >= 60;
    }

    /**
     * Same guards as getTrackers: empty for states outside 0 to 9 or for a null engine result.
     */
    public Peer[] getPeers() {
        if (state < 0 || state > 9) {
            return EMPTY_PEERS;
        }
        Object[] result = LibTorrent.INSTANCE.GetPeers(torrent.getInfoHashHex());
        if (result == null) {
            return EMPTY_PEERS;
        }
        Peer[] peers = new Peer[result.length];
        for (int i = 0; i < result.length; i++) {
            peers[i] = (Peer) result[i];
        }
        return peers;
    }
}
