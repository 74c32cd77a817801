/*
 * Holds everything known about one torrent download: its source link, metadata, progress, rates,
 * estimated time left, peer counts by source and per-file details. Instances are built from stored
 * preferences, a Parcel, parsed torrent metadata, a download manager or a bare link, then kept
 * current through the setters and updateRate. The Parcel constructor and writeToParcel must read
 * and write fields in the same order. FileInfoStack holds one FileInfoPack per file, and whenever
 * a stack is present, totals, progress and completion are based on the lengths of its enabled
 * files.
 */
package com.selrerix.tapeer.bitTorrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrerix.tapeer.bitTorrent.MetaInfo.MetaFile;
import com.selrerix.tapeer.bitTorrent.MetaInfo.Torrent;
import com.selrerix.tapeer.bitTorrent.MetaInfo.InfoDictionary;
import com.selrerix.tapeer.torrent.utils.ElapsedTimeFormatter;
import com.selrerix.tapeer.torrent.utils.FileSize;
import com.selrerix.tapeer.torrent.utils.HashPreferences;
import com.selrerix.tapeer.torrent.utils.MagnetLink;
import com.selrerix.tapeer.torrent.utils.HexUtils;
import com.selrerix.tapeer.torrent.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

public class DownloadInfo implements Parcelable {
	private final String uri;
	/**
	 * hash is the hex form of hashBytes and is updated with it by setHashBytes; it is only
	 * assigned on its own when read from preferences or a Parcel.
	 */
	private String displayName = null, destinationFolder, hash, dateAdded, cachedPath;
	/**
	 * etaSeconds is measured at rateStartTime, with -1 meaning unknown; getEtaSeconds subtracts
	 * the seconds that have passed since then.
	 */
	private long etaSeconds, activeMillis;
	private long totalBytes = 0;
	private long bytesDownloaded = 0;
	private long bytesUploaded = 0;
	private int rangeStart, rangeEnd;
	private int secondRangeStart, secondRangeEnd;
	/**
	 * fileBytesDone is indexed like the packs in fileStack; while it is null the per-file progress
	 * methods return an empty string or 0.
	 */
	private long[] fileBytesDone;
	private boolean paused = false;
	private int state, trackerPeerCount, lsdPeerCount, pexPeerCount, dhtPeerCount, trackerSeedCount, lsdSeedCount, pexSeedCount,
			dhtSeedCount;
	private FileInfoStack fileStack = null;
	private boolean[] pieces;
	private boolean seeded;
	private Tracker[] trackers;
	private Peer[] peers;
	private long downloadRate = 0;
	private long recentDownloadBytes = 0, recentUploadBytes = 0;
	private long timeElapsed, timeStart, rateStartTime, queuePosition;
	private boolean active, stopRequested = false, queued = false, sequential = false;
	private boolean queueFilesDownload = false;
	private byte[] hashBytes;
	private boolean fileSelectionLocked = false;
	private String comment;
	/**
	 * torrentId alone decides equals and hashCode, so two instances with the same id are treated
	 * as the same download.
	 */
	private final int torrentId;
	private int priority;
	boolean finished = false;
	private final boolean isMagnet;
	private final MagnetLink magnetLink;
	/**
	 * One shared generator supplies random ids for downloads created from a bare link.
	 */
	private static final Random random = new Random();

	public DownloadInfo(int id) {
		this(null, id);
	}

	/**
	 * Reads each field from preferences stored under the key filename, which must parse as an int,
	 * or a NumberFormatException is thrown. fileStack and hashBytes are not restored, so
	 * getTotalBytes falls back to the stored totalBytes and getHashBytes returns null.
	 */
	public DownloadInfo(SharedPreferences prefs, String filename) {
		isMagnet = false;
		magnetLink = null;
		displayName = HashPreferences.getString(prefs, filename, "name");
		uri = HashPreferences.getString(prefs, filename, "uri");
		cachedPath = HashPreferences.getString(prefs, filename, "cachedPath");
		destinationFolder = HashPreferences.getString(prefs, filename, "destinationFolder");
		bytesDownloaded = HashPreferences.getLong(prefs, filename, "bytesDownloaded");
		totalBytes = HashPreferences.getLong(prefs, filename, "totalBytes");
		sequential = HashPreferences.getBoolean(prefs, filename, "sequential");
		hash = HashPreferences.getString(prefs, filename, "hash");
		timeElapsed = HashPreferences.getLong(prefs, filename, "timeElapsed");
		timeStart = HashPreferences.getLong(prefs, filename, "timeStart");
		queuePosition = HashPreferences.getLong(prefs, filename, "queuePosition");
		queueFilesDownload = HashPreferences.getBoolean(prefs, filename, "queueFilesDownload");
		torrentId = Integer.parseInt(filename);
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; adding a field means
	 * inserting it at the same position on both sides.
	 */
	public DownloadInfo(Parcel src) {
		torrentId = src.readInt();
		paused = src.readInt() == 1;
		state = src.readInt();
		active = src.readInt() != 0;
		uri = src.readString();
		displayName = src.readString();
		dateAdded = src.readString();
		comment = src.readString();
		destinationFolder = src.readString();
		cachedPath = src.readString();
		isMagnet = src.readInt() != 0;
		// The magnet link is not parcelled; it is rebuilt from the uri.
		magnetLink = isMagnet ? new MagnetLink(uri) : null;
		totalBytes = src.readLong();
		bytesDownloaded = src.readLong();
		downloadRate = src.readLong();
		timeStart = src.readLong();
		setQueuePosition(src.readLong());
		rateStartTime = src.readLong();
		etaSeconds = src.readLong();
		activeMillis = src.readLong();
		bytesUploaded = src.readLong();
		timeElapsed = src.readLong();
		finished = src.readInt() != 0;
		priority = src.readInt();
		sequential = src.readInt() == 1;
		queueFilesDownload = src.readInt() == 1;
		// The buffer must be the same length as the parcelled array, and writeToParcel writes 20
		// zero bytes when it has no hash bytes.
		byte[] parcelledHash = new byte[20];
		src.readByteArray(parcelledHash);
		setHashBytes(parcelledHash);
		// an all-zero hash means no hash bytes were parcelled, so fall back to the hash string
		if (hash.equals("0000000000000000000000000000000000000000")) {
			hash = src.readString();
		} else {
			// The string is still read so that the next read starts at the file stack.
			src.readString();
		}
		fileStack = src.readParcelable(FileInfoStack.class.getClassLoader());
		seeded = src.readInt() != 0;
	}

	/**
	 * A newly added torrent starts with no progress; the file stack makes getTotalBytes count only
	 * the files its metadata marks as selected.
	 */
	public DownloadInfo(Torrent torrent, String uri, int torrentId) {
		this(uri, torrentId);
		displayName = torrent.getInfo().getTorrentName();
		// A torrent without a creation date shows "-".
		dateAdded = torrent.getCreationDate() == null ? "-" : torrent.getCreationDate().toLocaleString();
		comment = torrent.getComment();
		destinationFolder = null;
		cachedPath = null;
		totalBytes = torrent.getInfo().getTotalLength();
		bytesDownloaded = 0;
		bytesUploaded = 0;
		fileStack = new FileInfoStack(torrent.getInfo());
		setHashBytes(torrent.getInfoHash());
	}

	public DownloadInfo(DownloadManager manager) {
		this(manager.getTorrent());
		downloadRate = 0;
		timeStart = manager.getStartTime();
		setQueuePosition(manager.getQueuePosition());
		timeElapsed = manager.getElapsed();
		pieces = manager.getPieces();
		activeMillis = manager.getTotalTime();
		setSequential(manager.isSequential());
		setQueueFilesDownload(manager.isQueueFilesDownload());
		active = manager.paused;
		// dt is the active time in seconds, including earlier sessions: with timeElapsed 10000 ms
		// and 20000 ms since timeStart, dt is 30. Then 3,000,000 bytes downloaded gives 100,000
		// B/s, and 6,000,000 total bytes gives an ETA of 30 s.
		float dt = (float) (timeElapsed + System.currentTimeMillis() - timeStart) / 1000;
		if (dt > 0) {
			rateStartTime = System.currentTimeMillis();
			downloadRate = Math.round(bytesDownloaded / dt);
			etaSeconds = downloadRate == 0 ? -1 : Math.round((double) (getTotalBytes() - bytesDownloaded) / downloadRate);
		}
	}

	public DownloadInfo(String uri) {
		// The id is the low 32 bits of the current time XORed with a random long.
		this(uri, (int) (System.currentTimeMillis() ^ random.nextLong()));
	}

	public DownloadInfo(String uri, int torrentId) {
		this.torrentId = torrentId;
		this.uri = uri;
		isMagnet = MagnetLink.isMagnetUri(uri);
		magnetLink = isMagnet ? new MagnetLink(uri) : null;
	}

	public DownloadInfo(String uri, TorrentInfo torrentInfo) {
		this(uri);
		displayName = torrentInfo.name;
		// creationDate is in seconds and is scaled to the milliseconds that Date expects.
		dateAdded = new Date(torrentInfo.creationDate * 1000).toLocaleString();
		comment = torrentInfo.comment;
		destinationFolder = null;
		cachedPath = null;
		totalBytes = torrentInfo.totalSize;
		bytesDownloaded = 0;
		bytesUploaded = 0;
		// Every file starts enabled, and the stack constructor ranks priorities by name order.
		fileStack = new FileInfoStack(torrentInfo.fileSizes, torrentInfo.filePaths, torrentInfo.fileCount);
		setHashBytes(torrentInfo.infoHash);
	}

	public DownloadInfo(TorrentMetaInfo torrent) {
		this(torrent.getUri(), torrent.getId());
		displayName = torrent.getInfo().getTorrentName();
		dateAdded = torrent.getCreationDate() == null ? "-" : torrent.getCreationDate().toLocaleString();
		comment = torrent.getComment();
		destinationFolder = torrent.getSaveDir();
		cachedPath = torrent.getCachePath();
		// totalBytes holds the selected length, but getTotalBytes reads the file stack instead,
		// because one is built just below.
		totalBytes = torrent.getInfo().getSelectedLength();
		bytesDownloaded = torrent.getBytesDownloaded();
		bytesUploaded = torrent.getBytesUploaded();
		fileStack = new FileInfoStack(torrent.getInfo());
		// A file's position in the sorted list becomes its priority: [2, 0, 1] gives file 2
		// priority 0, file 0 priority 1 and file 1 priority 2. Null entries are skipped.
		ArrayList<Integer> sorted = torrent.getSortedFileIndices();
		int i;
		if (sorted != null) {
			for (i = 0; i < sorted.size(); i++) {
				Integer idx = sorted.get(i);
				if (idx != null) {
					FileInfoPack p = fileStack.getPack(idx);
					if (p != null) p.setPriority(i);
				}
			}
		}
		setHashBytes(torrent.getInfoHash());
	}

	private void resetPeerCounts() {
		pexPeerCount = 0;
		lsdPeerCount = 0;
		trackerPeerCount = 0;
		dhtPeerCount = 0;
		pexSeedCount = 0;
		lsdSeedCount = 0;
		trackerSeedCount = 0;
		dhtSeedCount = 0;
	}

	/**
	 * With etaSeconds 120 and 30 s since rateStartTime, this returns 90. The result never drops
	 * below 0, and -1 is returned unchanged.
	 */
	private long getEtaSeconds() {
		return etaSeconds != -1 ? Math.round(Math.max(0, etaSeconds - (System.currentTimeMillis() - rateStartTime) / 1000.0f)) : -1;
	}

	/**
	 * Each source bit is counted on its own, so one peer can count toward several totals; it
	 * counts as a seed when bit 1024 of its flags is set.
	 */
	private void countPeer(int source, int flags) {
		boolean seed = isSeed(flags);
		if ((source & 1) > 0) {
			trackerPeerCount++;
			if (seed) trackerSeedCount++;
		}
		if ((source & 2) > 0) {
			dhtPeerCount++;
			if (seed) dhtSeedCount++;
		}
		if ((source & 4) > 0) {
			pexPeerCount++;
			if (seed) pexSeedCount++;
		}
		if ((source & 8) > 0) {
			lsdPeerCount++;
			if (seed) lsdSeedCount++;
		}
	}

	/**
	 * isFile is false both for a missing path and for a directory.
	 */
	private boolean fileExists(String path) {
		File file = new File(path);
		return file.isFile();
	}

	public String getUri() {
		return uri;
	}

	public long getTotalBytes() {
		// With a file stack, only enabled files count: files of 100 and 300 bytes with the second
		// disabled give 100.
		return fileStack != null ? fileStack.getEnabledLength() : totalBytes;
	}

	public void refreshProgress() {
		// Treats the download as fully done: bytesDownloaded is set to the current total.
		activeMillis = System.currentTimeMillis() - timeStart;
		bytesDownloaded = getTotalBytes();
	}

	public boolean isCompleted() {
		// A zero-byte total never counts as complete.
		return (bytesDownloaded == getTotalBytes()) && (bytesDownloaded > 0);
	}

	public String getDestinationFolder() {
		return destinationFolder;
	}

	public FileInfoStack getFileStack() {
		return fileStack;
	}

	public String getCachedPath() {
		return cachedPath;
	}

	public String getDestinationPath() {
		// No separator is added after the folder, so the folder is expected to end with one; the
		// name is followed by "/".
		return getDestinationFolder() + (getDisplayName() == null ? "" : getDisplayName() + "/");
	}

	/**
	 * Requires a non-null fileStack; setState checks for one before calling. Only enabled files
	 * that are not plain files at the destination are counted.
	 */
	public int countMissingFiles() {
		int total = 0;
		String path = getDestinationPath();
		for (int i = 0; i < fileStack.getCount(); i++) {
			FileInfoPack pack = fileStack.getPack(i);
			if (pack.isEnabled() && !fileExists(path + pack.getName())) total++;
		}
		return total;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isActive() {
		return active;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public long getBytesUploaded() {
		return bytesUploaded;
	}

	public boolean isRecentlyDownloading() {
		return recentDownloadBytes > 1024;
	}

	public boolean hasRecentActivity() {
		return recentDownloadBytes >= 4096 || recentUploadBytes >= 4096;
	}

	public boolean isMagnet() {
		return isMagnet;
	}

	public MagnetLink getMagnetLink() {
		return magnetLink;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public long getQueuePosition() {
		return queuePosition;
	}

	public boolean isSeeded() {
		return seeded;
	}

	public boolean isQueueFilesDownload() {
		return queueFilesDownload;
	}

	public String formatEta(Context context) {
		long eta = getEtaSeconds();
		// An ETA of -1 (unknown) or 0 is shown as the infinity sign.
		return (eta == -1 || (eta == 0)) ? "\u221E" : new ElapsedTimeFormatter(context, getEtaSeconds()).format(false);
	}

	public void updateRate(float fraction, long rate) {
		// A zero rate leaves the previous rate, rate timestamp and ETA unchanged; only progress is
		// updated.
		if (rate != 0) {
			downloadRate = rate;
			rateStartTime = System.currentTimeMillis();
			etaSeconds = downloadRate == 0 ? -1 : Math.round((double) (getTotalBytes() - bytesDownloaded) / downloadRate);
		}
		// Progress is the fraction of the total, capped at the total: a fraction of 0.5 of 1000
		// bytes gives 500.
		bytesDownloaded = Math.min(getTotalBytes(), Math.round((double) fraction * getTotalBytes()));
	}

	public void setFileRange(int start, int end) {
		if (rangeEnd >= 0 && start >= 0) {
			rangeEnd = end;
			rangeStart = start;
		}
	}

	public void setBytesUploaded(long bytesUploaded) {
		this.bytesUploaded = bytesUploaded;
	}

	public void setRecentBytes(long recentDownload, long recentUpload) {
		recentDownloadBytes = recentDownload;
		recentUploadBytes = recentUpload;
	}

	public void setDestinationFolder(String destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	public void setFilePriorities(ArrayList<Integer> indices) {
		if (indices == null || fileStack == null) return;
		// List position becomes priority; every index must be valid for the file stack.
		for (int i = 0; i < indices.size(); i++) fileStack.getPack(indices.get(i)).setPriority(i);
	}

	public void setSequential(boolean sequential) {
		this.sequential = sequential;
	}

	public void setHashBytes(byte[] hashBytes) {
		this.hashBytes = hashBytes;
		hash = HexUtils.bytesToHex(hashBytes);
	}

	public void setFileBytesDone(long[] fileBytesDone) {
		this.fileBytesDone = fileBytesDone;
	}

	public void setPeers(Peer[] peers) {
		this.peers = peers;
		// Counts are rebuilt from zero on each call, so they always match the given array, which
		// must not be null.
		resetPeerCounts();
		for (Peer peer : peers)
			countPeer(peer.source, peer.flags);
	}

	public void setTrackers(Tracker[] trackers) {
		this.trackers = trackers;
	}

	public void setPieces(boolean[] pieces) {
		this.pieces = pieces;
	}

	public boolean isSequential() {
		return sequential;
	}

	public boolean isSeed(int flags) {
		return (flags & 1024) > 0;
	}

	/**
	 * Returns the previous state. A request for 3 while queued is stored as 12, and any state on a
	 * completed download with missing files is stored as 13.
	 */
	public int setState(int state) {
		int then = this.state;
		if (isQueued() && state == 3) {
			state = 12;
		} else if (isCompleted() && getFileStack() != null && countMissingFiles() > 0) {
			state = 13;
		}
		this.state = state;
		return then;
	}

	public void setSecondFileRange(int start, int end) {
		if (secondRangeEnd >= 0 && start >= 0) {
			secondRangeEnd = end;
			secondRangeStart = start;
		}
	}

	public void setQueuePosition(long position) {
		queuePosition = position;
	}

	public void setCachedPath(String path) {
		cachedPath = path;
	}

	public void setQueued(boolean queued) {
		this.queued = queued;
	}

	public boolean isQueued() {
		return queued;
	}

	/**
	 * Returns "Error" when the index is past fileBytesDone or there is no stack. A complete file
	 * shows only its size; otherwise it shows done/size in the size's unit, such as "1.5/3.0 MB".
	 */
	public String getFileProgressText(int index) {
		if (fileBytesDone == null) {
			return "";
		}
		if (index < fileBytesDone.length && fileStack != null) {
			FileSize sizer = FileSize.of(fileStack.getPack(index).getLength(), 3);
			String result = sizer.format();
			if (!isFileComplete(index)) {
				result = FileSize.ofExact(fileBytesDone[index], sizer.getUnitIndex()).formatNumber() + "/" + result;
			}
			return result;
		}
		return "Error";
	}

	public void setFileSelectionLocked(boolean locked) {
		// The lock can only change while the download is active, and setActive is ignored while
		// the lock is set.
		if (this.active) {
			this.fileSelectionLocked = locked;
		}
	}

	public Peer[] getPeers() {
		return peers;
	}

	/**
	 * Returns -1 for an index past fileBytesDone and 0 for a zero-length file; 250 of 1000 bytes
	 * gives 25, truncated toward zero.
	 */
	public int getFileProgressPercent(int index) {
		if (fileBytesDone == null) {
			return 0;
		}
		if (index >= fileBytesDone.length) {
			return -1;
		}
		return (fileStack != null && fileStack.getPack(index).getLength() != 0) ? (int) (100 * (1.0 * fileBytesDone[index] / fileStack.getPack(index).getLength())) : 0;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public Tracker[] getTrackers() {
		return trackers;
	}

	public int describeContents() {
		return 0;
	}

	public int getDhtPeerCount() {
		return dhtPeerCount;
	}

	public String getFileSizeText(int index) {
		// Requires a non-null fileStack; a null pack gives an empty string.
		return fileStack.getPack(index) != null ? FileSize.of(fileStack.getPack(index).getLength(), 3).format() : "";
	}

	public void setActive(boolean active) {
		if (!fileSelectionLocked) {
			this.active = active;
		}
	}

	public boolean equals(Object o) {
		return o instanceof DownloadInfo ? getId() == ((DownloadInfo) o).getId() : super.equals(o);
	}

	@Override
	public int hashCode() {
		return getId();
	}

	public int getLsdPeerCount() {
		return lsdPeerCount;
	}

	public void setSeeded(boolean seeded) {
		this.seeded = seeded;
	}

	public boolean isFileComplete(int index) {
		// Each null check runs before the value it protects is used, so missing data gives false
		// instead of an exception.
		return fileBytesDone != null && (fileStack != null && (fileStack.getPack(index) != null && (fileStack.getPack(index).getLength() == fileBytesDone[index])));
	}

	public int getPexPeerCount() {
		return pexPeerCount;
	}

	public void setQueueFilesDownload(boolean byQueue) {
		this.queueFilesDownload = byQueue;
	}

	public long getFileLength(int index) {
		return fileStack.getPack(index).getLength();
	}

	public int getDhtSeedCount() {
		return dhtSeedCount;
	}

	public int getLsdSeedCount() {
		return lsdSeedCount;
	}

	public int getPexSeedCount() {
		return pexSeedCount;
	}

	public void resetState() {
		state = 0;
	}

	public int getState() {
		return state;
	}

	public int getRangeStart() {
		return rangeStart;
	}

	public int getRangeEnd() {
		return rangeEnd;
	}

	public int getSecondRangeEnd() {
		return secondRangeEnd;
	}

	public int getSecondRangeStart() {
		return secondRangeStart;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDateAdded() {
		return isMagnet ? "" : dateAdded;
	}

	public String getComment() {
		return comment;
	}

	public byte[] getHashBytes() {
		return hashBytes;
	}

	public String getHash() {
		return hash;
	}

	public String getIdHex() {
		return StorageUtils.formatId(torrentId);
	}

	public int getId() {
		return torrentId;
	}

	public String getProgressText() {
		FileSize fileSize = FileSize.of(getTotalBytes(), 3);
		String total = fileSize.format();
		// Before any bytes arrive, or once complete, only the total is shown; otherwise the
		// downloaded amount is shown in the total's unit.
		return isCompleted() || bytesDownloaded == 0 ?
				total :
				FileSize.ofExact(bytesDownloaded, fileSize.getUnitIndex()).formatNumber() + "/" + total;
	}

	public int getPercent() {
		// Truncated toward zero: 250 of 1000 bytes gives 25.
		return (int) (100.0 * bytesDownloaded / getTotalBytes());
	}

	public String getDownloadRateText() {
		return FileSize.of(downloadRate, 3).format() + "/s";
	}

	public String getUploadRateText() {
		// The recent upload byte count is shown as a per-second figure.
		return FileSize.of(recentUploadBytes, 3).format() + "/s";
	}

	@Override
	public String toString() {
		// Display-name priority: the magnet link's name, then displayName, then the first file's
		// name, then the raw uri.
		return isMagnet && magnetLink != null ? magnetLink.getDisplayName() :
				displayName == null ? fileStack != null && fileStack.getCount() > 0 ? fileStack.getPack(0).getName() : uri : displayName;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(torrentId);
		dest.writeInt(paused ? 1 : 0);
		dest.writeInt(state);
		dest.writeInt(active ? 1 : 0);
		dest.writeString(uri);
		dest.writeString(displayName);
		dest.writeString(dateAdded);
		dest.writeString(comment);
		dest.writeString(destinationFolder);
		dest.writeString(cachedPath);
		dest.writeInt(isMagnet ? 1 : 0);
		dest.writeLong(totalBytes);
		dest.writeLong(bytesDownloaded);
		dest.writeLong(downloadRate);
		dest.writeLong(timeStart);
		dest.writeLong(queuePosition);
		dest.writeLong(rateStartTime);
		dest.writeLong(etaSeconds);
		dest.writeLong(activeMillis);
		dest.writeLong(bytesUploaded);
		dest.writeLong(timeElapsed);
		dest.writeInt(finished ? 1 : 0);
		dest.writeInt(priority);
		dest.writeInt(isSequential() ? 1 : 0);
		dest.writeInt(isQueueFilesDownload() ? 1 : 0);
		// Exactly 20 bytes are always written here, so the reader's fixed buffer always matches.
		if (hashBytes != null) {
			dest.writeByteArray(hashBytes);
		} else {
			dest.writeByteArray(new byte[20]);
		}

		if (hash != null) {
			dest.writeString(hash);
		} else {
			// An empty string stands in for a null hash so that a string is always written at this
			// position.
			dest.writeString("");
		}

		dest.writeParcelable(fileStack, flags);
		dest.writeInt(seeded ? 1 : 0);
	}

	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
		public DownloadInfo createFromParcel(Parcel src) {
			return new DownloadInfo(src);
		}

		public DownloadInfo[] newArray(int a) {
			return new DownloadInfo[a];
		}
	};

	/**
	 * Pairs a file name with its original index, so the index survives sorting by name.
	 */
	public static class IndexedName {
		private final String name;
		private final int index;

		public IndexedName(int index, String name) {
			this.name = name;
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * One file in a torrent: its name, length, whether it is selected, and its priority rank.
	 */
	public static class FileInfoPack implements Parcelable {
		private final String name;
		private final long length;
		private boolean enabled = true;
		private int priority = 0;
		private Uri uri;

		public FileInfoPack(Parcel src) {
			name = src.readString();
			length = src.readLong();
			enabled = src.readInt() != 0;
			uri = src.readParcelable(Uri.class.getClassLoader());
			priority = src.readInt();
		}

		public FileInfoPack(FileInfoPack other) {
			this(other.name, other.length, other.enabled);
			setPriority(other.getPriority());
		}

		public FileInfoPack(String name, long length, boolean selected) {
			this.name = name;
			this.length = length;
			this.enabled = selected;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * A length of -1 marks a file whose size is not known.
		 */
		public boolean isSizeUnknown() {
			return this.length == -1L;
		}

		public String getName() {
			return name;
		}

		public long getLength() {
			return length;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public int describeContents() {
			return 0;
		}

		public int getPriority() {
			return priority;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeLong(length);
			dest.writeInt(enabled ? 1 : 0);
			dest.writeParcelable(uri, 0);
			dest.writeInt(priority);
		}

		public static final Creator<FileInfoPack> CREATOR = new Creator<FileInfoPack>() {
			public FileInfoPack createFromParcel(Parcel src) {
				return new FileInfoPack(src);
			}

			public FileInfoPack[] newArray(int a) {
				return new FileInfoPack[a];
			}
		};
	}

	public static class FileInfoStack implements Parcelable {
		private final FileInfoPack[] packs;

		public FileInfoStack(int count) {
			packs = new FileInfoPack[count];
		}

		public FileInfoStack(Parcel src) {
			// Rebuilds the packs in the order writeParcelableArray stored them.
			Parcelable[] list = src.readParcelableArray(FileInfoPack.class.getClassLoader());
			this.packs = new FileInfoPack[list.length];
			int i = 0;
			for (Parcelable p : list) {
				this.packs[i++] = (FileInfoPack) p;
			}
		}

		public FileInfoStack(InfoDictionary info) {
			packs = new FileInfoPack[info.getFileCount()];
			for (int i = 0; i < packs.length; i++) {
				MetaFile file = info.getFile(i);
				packs[i] = new FileInfoPack(file.getFileName(), file.getLength(), file.isSelected());
			}
		}

		/**
		 * Priorities follow case-sensitive name order: names ["b", "a", "c"] sort to a, b, c,
		 * giving pack 1 priority 0, pack 0 priority 1 and pack 2 priority 2.
		 */
		public FileInfoStack(long[] lengths, String[] basenames, int count) {
			this.packs = new FileInfoPack[count];
			for (int i = 0; i < packs.length; i++)
				packs[i] = new FileInfoPack(basenames[i], lengths[i], true);
			ArrayList<IndexedName> list = new ArrayList<IndexedName>(count);
			for (int i = 0; i < count; i++) {
				list.add(new IndexedName(i, basenames[i]));
			}
			Collections.sort(list, new Comparator<IndexedName>() {
				public int compare(IndexedName lhs, IndexedName rhs) {
					return lhs.name.compareTo(rhs.name);
				}
			});
			for (int i = 0; i < count; i++) {
				packs[list.get(i).index].setPriority(i);
			}
		}

		public int countEnabled() {
			int count = 0;
			for (FileInfoPack pack : this.packs) {
				if (pack.isEnabled()) count++;
			}
			return count;
		}

		/**
		 * Packs in a stack made with the count constructor stay null until setPack fills them; an
		 * out-of-range index still throws.
		 */
		public FileInfoPack getPack(int index) {
			try {
				return packs[index];
			} catch (NullPointerException x) {
				return null;
			}
		}

		public void setPack(int index, FileInfoPack pack) {
			packs[index] = pack;
		}

		public int getCount() {
			return packs.length;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelableArray(packs, flags);
		}

		public long getEnabledLength() {
			// Sums the lengths of enabled packs only; getTotalBytes uses this whenever a stack
			// exists.
			long total = 0;
			for (FileInfoPack pack : packs) {
				if (pack.isEnabled()) {
					total += pack.getLength();
				}
			}
			return total;
		}

		public static final Creator<FileInfoStack> CREATOR = new Creator<FileInfoStack>() {
			public FileInfoStack createFromParcel(Parcel src) {
				return new FileInfoStack(src);
			}

			public FileInfoStack[] newArray(int a) {
				return new FileInfoStack[a];
			}
		};
	}
}
