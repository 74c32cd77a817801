/*
 * Runs a bound Android foreground service that owns every torrent download, driven by a native
 * session through LibTorrent. Clients talk to it only through Messenger messages. TorrentHandler
 * decodes each message by its what and arg1 codes and calls into the Downloads inner class.
 * Downloads keeps the id-to-DownloadManager map, persists each entry to shared preferences and
 * restores the entries after start or remount. A one-second timer in Downloads pushes progress to
 * up to three registered listeners (main, details, stream) and redraws the ongoing notification.
 * Broadcast receivers for network, power, storage, battery and schedule alarms update block flags,
 * and refreshState pauses or resumes the session when their combined result changes.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.DownloadManager;
import com.selrerix.tapeer.bitTorrent.LibTorrent;
import com.selrerix.tapeer.bitTorrent.MetaInfo.Torrent;
import com.selrerix.tapeer.bitTorrent.P2P.Bitfield;
import com.selrerix.tapeer.bitTorrent.RssItem;
import com.selrerix.tapeer.bitTorrent.RssManager;
import com.selrerix.tapeer.bitTorrent.TorrentMetaInfo;
import com.selrerix.tapeer.torrent.ConnectionState;
import com.selrerix.tapeer.torrent.preference.SettingsFragment;
import com.selrerix.tapeer.torrent.utils.ElapsedTimeFormatter;
import com.selrerix.tapeer.torrent.utils.FileSize;
import com.selrerix.tapeer.torrent.utils.HashPreferences;
import com.selrerix.tapeer.torrent.utils.MagnetLink;
import com.selrerix.tapeer.torrent.utils.PerfTimer;
import com.selrerix.tapeer.torrent.utils.RssUrlPreferences;
import com.selrerix.tapeer.torrent.utils.StorageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * onCreate sets up locks, receivers, session options and the restore; onDestroy and onTaskRemoved
 * save state through shutdown. State fields are touched from the main handler thread, the
 * Downloads timer thread and receiver callbacks.
 */
public class TorrentService extends Service
{
	/**
	 * Intent actions for the two schedule alarms. scheduleAlarm builds its broadcast with one of
	 * these, and onCreate registers scheduleReceiver for both, so the start and stop alarms land
	 * in the same receiver.
	 */
	public static class ScheduleActions {
		public final static String ACTION_START_STOP = TorrentService.class.getPackage().toString() + ".START_STOP";
		public final static String ACTION_START_STOP2 = TorrentService.class.getPackage().toString() + ".START_STOP2";
	}
	/**
	 * Holds the live downloads keyed by torrent id. Every access to the map synchronizes on
	 * downloadsById, because the timer thread, the handler thread and the restore timer all reach
	 * it.
	 */
	public class Downloads
	{
		/**
		 * Average progress in percent of the running downloads. getStatusText writes it and
		 * updateNotification reads it for the progress bar.
		 */
		public int progressPercent;
		private final HashMap<Integer, DownloadManager> downloadsById = new HashMap<Integer, DownloadManager>();
		/**
		 * Non-daemon timer started in the constructor; stopTimer cancels it during shutdown.
		 */
		Timer timer = new Timer(false);

		Downloads() {
			// First tick after one second, then every second. tickCounter reaches 61 on the 61st
			// tick, so RSS feeds refresh about once a minute. refreshCounter is tested before its
			// increment, so the battery is read on every 32nd tick.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendDownloadsToClients();
					updateNotification();
					tickCounter ++;
					if(tickCounter > 60){
						tickCounter = 0;
						updateRssAll(true);
					}
					if(refreshCounter ++ > 30){
						refreshCounter = 0;
						updateBatteryLevel();
					}
				}
			}, 1000L, 1000L);
		}

		/**
		 * Callers deleteDownload and removeDownloads already hold the map lock. An unknown id does
		 * nothing, and the stored preference data is left to the caller.
		 */
		private void stopDownload(int id, boolean fullDelete){
			DownloadManager dm = getDownload(id);
			if(dm != null) {
				dm.delete(fullDelete);
				downloadsById.remove(id);
			}
		}

		/**
		 * Runs for every download on each tick. The scanned flag makes the completion work happen
		 * once per download: media scan, notification, resume data and cache flush. The
		 * "is_download_complite" preference, by contrast, is one service-wide flag that is only
		 * ever set to true here.
		 */
		private void updateDownloadState(DownloadManager dm){
			dm.checkFileReady();
			dm.updateStatus();
			final boolean isFinished = dm.isFinished();

			// A torrent whose hasSource() is true skips this block, so only downloads without a
			// source are scanned and announced.
			if (isFinished && !dm.isScanned() && !dm.getTorrent().hasSource())
			{
				downloads.scanMedia(dm.getTorrent().getId());
				dm.setScanned(true);
				notifyDownloadComplete(dm);
				dm.saveResumeData();
				dm.flushCache();
			}

			// The field mirrors the stored flag read in onCreate, so the preference is written
			// once, for the first finished download seen while it was false.
			if (!downloadComplete && isFinished) {
				downloadComplete = true;
				SharedPreferences settings = MainActivity.getPreferences(TorrentService.this);
				settings.edit().putBoolean("is_download_complite", true).commit();
			}
		}
		private void sendBlockState(boolean allPaused) {
			// arg2 is 0 while downloads are blocked and 1 otherwise.
			// The "block" extra carries the allPaused argument separately.
			Message msg = Message.obtain(null, 5, 0, shouldBlockDownloads() ? 0 : 1);
			msg.getData().putBoolean("block", allPaused);
			sendToClient(msg);

		}

		/**
		 * Sums the speeds of downloads that are not inactive; down selects download speed,
		 * otherwise upload speed. An empty map gives 0.
		 */
		public long getTotalSpeed(boolean down){
			long result = 0;
			synchronized (downloadsById) {
				for(DownloadManager dm: downloadsById.values()){
					if(!dm.isInactive()) {
						result += (down ? dm.getDownloadSpeed() : dm.getUploadSpeed());
					}
				}
			}
			return result;
		}

		/**
		 * Compares mi with each download's torrent through TorrentMetaInfo equality and returns
		 * the first match, or null when none matches.
		 */
		public DownloadManager findDuplicate(TorrentMetaInfo mi)
		{
			synchronized (downloadsById) {
				Log.i(TAG, "duplicate find for: " + mi);
				for(DownloadManager i: downloadsById.values())
					if(i.getTorrent().equals(mi)){
						Log.i(TAG, "duplicate found: " + i.getTorrent().getId());
						return i;
					}
			}
			return null;
		}

		void stopTimer(){
			timer.cancel();
		}

		/**
		 * The id is the map key, which is the torrent's getId() value. Unknown ids do nothing.
		 */
		public void scanMedia(final int id){
			synchronized (downloadsById) {
				if(downloadsById.containsKey(id)){
					final DownloadManager dm = downloadsById.get(id);
					// A local class so it can reach dm. It counts finished scans down from the
					// selected file count and disconnects once every one has been reported.
					class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
						public int remaining;
						public MediaScannerConnection connection = null;

						@Override
						public void onMediaScannerConnected() {
							// Submits each selected file path; onScanCompleted is called back once
							// per submitted path.
							for (int i = 0; i < dm.getTorrent().getInfo().getFileCount(); i++) {
								if (dm.getTorrent().getInfo().getFile(i).isSelected()) {
									Log.i(TAG + "mediaScan", "started for: " + dm.getFilePath(i));
									connection.scanFile(dm.getFilePath(i), null);
								}
							}
						}

						@Override
						public void onScanCompleted(String path, Uri uri) {
							remaining--;
							Log.i(TAG + "mediaScan", "scan complete; path: " + path + "; uri: " + uri + "; left: " + remaining);
							if (remaining == 0) {
								connection.disconnect();
							}
						}
					}
					MediaScanListener listener = new MediaScanListener();
					// Set before connect, so the count is in place when onMediaScannerConnected
					// starts submitting files.
					listener.remaining = dm.getTorrent().getInfo().getSelectedCount();
					listener.connection = new MediaScannerConnection(TorrentService.this, listener);
					listener.connection.connect();
				}
			}
		}

		/**
		 * This stops the download, removes it from the map and deletes its saved metadata.
		 */
		public void deleteDownload(int id, boolean fullDelete){
			// The lock covers the stop, the metadata delete and the notification refresh, so a
			// timer tick cannot send progress for an entry that is half removed.
			synchronized (downloadsById) {
				stopDownload(id, fullDelete);
				SharedPreferences settings = getPreferences();
				SharedPreferences.Editor edit = settings.edit();
				HashPreferences.deleteMetadata(settings, edit, id);
				edit.apply();
				updateNotification();
			}
		}

		/**
		 * Builds a what 1 message. With info, arg1 is the id and the bundle holds "downloadInfo".
		 * Without info, arg1 stays 0 and arg2 carries the error. Nothing is sent while no main
		 * client is registered.
		 */
		public void sendDownloadInfo(DownloadInfo di, int error)
		{
			if (!isClientConnected())
				return;
			Message msg = Message.obtain(null, 1, 0, 0);
			if (di != null)
			{
				msg.arg1 = di.getId();
				Bundle data = new Bundle();
				data.putParcelable("downloadInfo", di);
				msg.setData(data);
			} else
			{
				msg.arg2 = error;
			}
			sendToClient(msg);
		}

		/**
		 * Adds the id, as a decimal string, to the stored hash list that restoreDownloads walks.
		 * The manager then writes its own fields into the same editor, and apply writes them
		 * asynchronously.
		 */
		public void persistDownload(DownloadManager dm)
		{
			SharedPreferences settings = getPreferences();
			SharedPreferences.Editor edit = settings.edit();
			HashPreferences.addHash(settings, edit, String.valueOf(dm.getTorrent().getId()));
			dm.save(edit);
			edit.apply();
		}

		/**
		 * The listener, when pauseDownloaded is on, pauses a download whenever its state changes.
		 * Settings are applied after start. The entry is persisted before any block pause, then
		 * added to the map so the next tick reports it.
		 */
		public void startDownload(TorrentMetaInfo mi, String folder, boolean scanned, boolean sequential, boolean queueFilesDownload) throws IOException
		{
			Log.i(TAG, "start download for: " + mi);
			DownloadManager dm = new DownloadManager(mi, TorrentService.this, folder, null, false, 0L, false);
			dm.setListener(new DownloadManager.StateListener()
			{
				@Override
				public void onStateChanged(DownloadManager manager)
				{
					// pauseDownloaded comes from preferences and from the settings message; it
					// makes a download pause on any reported state change.
					if (pauseDownloaded)
					{
						pauseDownload(manager.getTorrent().getId(), true);
					}
				}
			});
			dm.setScanned(scanned);
			dm.start();
			dm.setSequentialDownload(sequential);
			dm.setQueueFilesDownload(queueFilesDownload);
			dm.setMaxConnections(maxConnections);
			persistDownload(dm);
			// A download started while the service is blocked goes in paused. This happens after
			// persistDownload, so the saved entry is written before this pause.
			if (shouldBlockDownloads())
			{
				dm.setPaused(true);
			}
			addDownload(dm);
		}

		/**
		 * Batch form of deleteDownload. One editor collects every metadata delete and is applied
		 * once. Each id's completion notification is cancelled, since notifyDownloadComplete posts
		 * it under the torrent id.
		 */
		public void removeDownloads(int[] ids, boolean del)
		{
			synchronized (downloadsById) {
				SharedPreferences settings = getPreferences();
				SharedPreferences.Editor edit = settings.edit();
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				for (int id : ids) {
					stopDownload(id, del);
					HashPreferences.deleteMetadata(settings, edit, id);
					nm.cancel(id);
				}
				edit.apply();
				updateNotification();
			}
		}

		/**
		 * Returns null for an unknown id.
		 */
		public DownloadManager getDownload(int id)
		{
			DownloadManager dm;
			synchronized (downloadsById) {
				dm = downloadsById.containsKey(id) ? downloadsById.get(id) : null;
			}
			return dm;
		}

		/**
		 * Runs every second from the timer. Each download's state is updated even with no client.
		 * A failed send drops that listener, so its progress stops until it registers again. The
		 * stream and details listeners get only their own id, and the stream one also gets
		 * per-file pieces.
		 */
		public void sendDownloadsToClients()
		{
			// Holding the map lock for the whole walk makes add and delete calls from the handler
			// wait until the tick is done.
			synchronized (downloadsById) {
				// A copy, as a resolved magnet replaces its manager in the map during the walk.
				for (DownloadManager dm : new ArrayList<DownloadManager>(downloadsById.values()))
				{
					updateDownloadState(dm);
					if (isClientConnected()) {

						synchronized (clientMessenger) {
							Messenger client = clientMessenger.get();
							if (client != null) {
								// The send happens under the messenger's own lock, which
								// sendToClient also takes. A failed send clears the reference, and
								// isClientConnected then reports that no client is registered.
								if (!sendProgress(dm.getTorrent().getId(), client, dm)) {
									clientMessenger.set(null);
								}
							}
						}
					}
				}
				// The details listener gets progress only for detailsId, sent without per-file
				// pieces.
				if (isDetailsConnected()) {
					DownloadManager dm = downloadsById.get(detailsId);
					if (dm != null) {
						synchronized (detailsMessenger) {
							Messenger client = detailsMessenger.get();
							if (client != null) {
								if (!sendProgress(detailsId, client, dm)) {
									detailsMessenger.set(null);
								}
							}
						}

					}
				}
				// streamMessenger is a final field set at construction, so only streamId decides
				// here. The stream listener is the one that gets pieces_for_file.
				if (streamMessenger != null && streamId != 0) {
					DownloadManager dm = downloadsById.get(streamId);
					if (dm != null) {
						synchronized (streamMessenger) {
							Messenger client = streamMessenger.get();
							if (client != null) {
								if (!sendProgressMessage(streamId, client, dm, true))
									streamMessenger.set(null);
							}
						}
					}
				}
			}
		}

		/**
		 * Persists after every change so the stored paused flag follows the live state;
		 * restoreDownloads reads it back. An unknown id is only logged.
		 */
		public void pauseDownload(int id, boolean set)
		{
			DownloadManager dm = getDownload(id);
			Log.i(TAG, "pause id " + id + " dm==null : " + (dm == null));
			if (dm != null) {
				dm.setPaused(set);
				persistDownload(dm);
			}
		}

		/**
		 * Keyed by the torrent's getId(); an equal key replaces the earlier entry.
		 */
		public void addDownload(DownloadManager dm)
		{
			synchronized (downloadsById) {
				downloadsById.put(dm.getTorrent().getId(), dm);
			}
		}

		/**
		 * Removes the entry by the torrent's current id without touching stored data.
		 */
		public void remove(DownloadManager dm)
		{
			synchronized (downloadsById) {
				downloadsById.remove(dm.getTorrent().getId());
			}
		}

		/**
		 * Walks the key set while holding the lock. pauseDownload re-enters the same monitor
		 * through getDownload, which Java allows.
		 */
		public void pauseAll(boolean set)
		{
			synchronized (downloadsById) {
				for (Integer pos : downloadsById.keySet()) {
					pauseDownload(pos, set);
				}
			}
		}

		/**
		 * Sends the block state first, then one what 1 message per download, then a final what 1
		 * message with no info and arg2 0 after the last entry.
		 */
		public void sendAllInfo()
		{
			sendBlockState(false);
			synchronized (downloadsById) {
				for (DownloadManager dm : downloadsById.values())
				{
					sendDownloadInfo(new DownloadInfo(dm), 0);
				}
				sendDownloadInfo(null, 0);
			}
		}

		/**
		 * Sends one what 1 message for the id; an unknown id sends nothing.
		 */
		public void sendInfo(int id){
			DownloadManager dm = getDownload(id);
			if(dm != null){
				sendDownloadInfo(new DownloadInfo(dm), 0);
			}
		}

		/**
		 * Cancels every manager but leaves the map and the stored entries; onMediaStateChanged
		 * clears the map afterwards.
		 */
		public void stopAll()
		{
			synchronized (downloadsById) {
				for (DownloadManager dm : downloadsById.values())
				{
					Log.i(TAG + " stops", "id: " + dm.getTorrent().toString());
					dm.cancel(false);
				}
			}
			updateNotification();
		}

		/**
		 * The limit is stored first so downloads started or restored later use the same value,
		 * then it is applied to each current download.
		 */
		public void setMaxConnections(int maxConn)
		{
			maxConnections = maxConn;
			if(downloadsById != null){
				synchronized (downloadsById) {
					for (DownloadManager dm : downloadsById.values())
					{
						dm.setMaxConnections(maxConn);
					}
				}
			}
		}

		/**
		 * Called from shutdown so each download's current fields are in preferences before the
		 * session is saved.
		 */
		public void saveAll()
		{
			synchronized (downloadsById) {
				for (DownloadManager dm : downloadsById.values())
				{
					persistDownload(dm);
				}
			}
		}
		/**
		 * Rebuilds the map from preferences. Each stored id is a decimal string written by
		 * persistDownload and becomes the torrent id. An entry that throws IOException is logged
		 * and skipped while the rest load. Queue positions are applied in a second pass once every
		 * entry is in the map. Then refreshState applies the block state, restored is set, and a
		 * connected client gets the full list.
		 */
		public void restoreDownloads()
		{
			PerfTimer.record("Service.restore", true);
			SharedPreferences prefs = getPreferences();
			for (String hash : HashPreferences.getHashes(prefs))
			{
				PerfTimer.record("Service.restore", false);
				boolean scaned = HashPreferences.getBoolean(prefs, hash, "scaned");
				String uri = HashPreferences.getString(prefs, hash, "uri");
				String folder = HashPreferences.getString(prefs, hash, "destinationFolder");
				String cachedPath = HashPreferences.getString(prefs, hash, "cachedPath");
				String shortLink = HashPreferences.getString(prefs, hash, "shortLink");
				// If reading the stored value throws ClassCastException, the download loads
				// unpaused.
				boolean paused = false;
				try
				{
					paused = HashPreferences.getBoolean(prefs, hash, "paused");
				} catch (ClassCastException e)
				{
				}
				long bytesDownloaded = HashPreferences.getLong(prefs, hash, "bytesDownloaded");
				long timeElapsed = HashPreferences.getLong(prefs, hash, "timeElapsed");
				long startTime = HashPreferences.getLong(prefs, hash, "timeStart");
				boolean queueFilesDownload = HashPreferences.getBoolean(prefs, hash, "queueFilesDownload");
				String filesQueuePositions = HashPreferences.getString(prefs, hash, "queueFilesDownloadPositions");
				ArrayList<Integer> positions = null;
				// The stored order is a comma list, so "2,0,1" becomes [2, 0, 1]. A missing value
				// leaves positions null for setFileIndices.
				if(filesQueuePositions != null){
					Log.i(TAG, "QueueFilesDownload positions: " + filesQueuePositions);
					String[] nums = filesQueuePositions.split(",");
					positions = new ArrayList<Integer>(nums.length);
					for(String num: nums){
						positions.add(Integer.parseInt(num));
					}
				}
				int id = Integer.parseInt(hash);
				try
				{
					DownloadInfo di = new DownloadInfo(uri, id);
					// A magnet without a cached torrent file is restored as a placeholder without
					// file selection or piece state.
					if (MagnetLink.isMagnetUri(uri) && cachedPath == null)
					{
						TorrentMetaInfo mi_tmp = new TorrentMetaInfo(new DownloadInfo(uri, id));
						DownloadManager dm = new DownloadManager(TorrentService.this, mi_tmp, null, paused);
						dm.setScanned(scaned);
						dm.setStartTime(startTime);
						dm.getTorrent().setSaveDir(folder);
						dm.start();
						addDownload(dm);
					} else
					{
						di.setCachedPath(cachedPath);
						TorrentMetaInfo mi = TorrentMetaInfo.load(di, TorrentService.this);
						String filesSelected = HashPreferences.getString(prefs, hash, "selected");
						Bitfield bf = null;
						// A missing selection bitfield selects every file; otherwise file i is
						// selected when bit i is set.
						if(filesSelected != null){
							bf = new Bitfield(filesSelected, mi.getInfo().getFileCount());
						}
						for(int i = 0; i < mi.getInfo().getFileCount(); i++){
							mi.getInfo().getFile(i).setSelected(bf == null || bf.get(i));
						}
						// Equal byte counts mark the download complete, and pieces then stays
						// null.
						boolean complete = bytesDownloaded == mi.getInfo().getTotalLength();
						String pcsState = HashPreferences.getString(prefs, hash, "selected");
						Bitfield pieces = !complete && pcsState != null ? new Bitfield(pcsState, mi.getInfo().getPieceCount()): null;
						mi.setBytesDownloaded(bytesDownloaded);
						DownloadManager dm = new DownloadManager(mi, TorrentService.this, folder, pieces, complete, timeElapsed, paused);
						dm.setScanned(scaned);
						dm.setStartTime(startTime);
						dm.setShortLink(shortLink);
						dm.getTorrent().setFileIndices(positions);
						dm.setQueueFilesDownload(queueFilesDownload);
						dm.start();
						dm.setMaxConnections(maxConnections);
						addDownload(dm);
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			// A second pass over the live map, after all adds, so every restored download gets its
			// stored queue position.
			synchronized (downloadsById) {
				for(DownloadManager dm: downloadsById.values()){
					long position = HashPreferences.getLong(prefs, String.valueOf(dm.getTorrent().getId()), "queuePosition");
					Log.d(TAG, "load: position " + position + " - " + dm.getTorrent().toString());
					dm.setQueuePosition(position);
					Log.d(TAG, "get: position " + dm.getQueuePosition() + " - " + dm.getTorrent().toString());
				}
			}

			Log.i(TorrentService.TAG, "restore done");
			refreshState();
			restored = true;
			if (isClientConnected())
				sendAllInfo();
			PerfTimer.record("Service.restore", true);
		}

		/**
		 * Starts unfinished downloads that report inactive and reapplies the connection limit to
		 * them. It runs at the start of every refreshState.
		 */
		public void resumeQueued(){
			synchronized (downloadsById) {
				for (DownloadManager dm : downloadsById.values()) {
					if (!dm.isFinished() && dm.isInactive()) {
						Log.i(TAG, "start, " + dm.getTorrent().toString());
						dm.start();
						dm.setMaxConnections(maxConnections);
					}
				}
			}
			updateNotification();
		}

		/**
		 * Counts unfinished downloads, paused ones included. shouldStopService and
		 * updateNotification use this count.
		 */
		public int countActive()
		{
			int result = 0;
			synchronized (downloadsById) {
				for (DownloadManager dm : downloadsById.values())
				{
					result = dm.isFinished() ? result : result + 1;
				}
			}
			return result;
		}

		public void clearDownloads(){
			synchronized (downloadsById) {
				downloadsById.clear();
			}
		}

		/**
		 * Returns false for an empty map, so applySchedule does nothing when there are no
		 * downloads and the schedule is off.
		 */
		public boolean allPaused(){
			if (downloadsById != null){
				synchronized (downloadsById) {
					boolean flag = true;
					for(DownloadManager dm: downloadsById.values()){
						if (!dm.isPaused()) {
							flag = false;
							break;
						}
					}
					return flag & downloadsById.size() > 0;
				}
			}
			return false;
		}

		/**
		 * Returns true for an empty map, unlike allPaused. updateNotification still shows the idle
		 * text in that case, because its branch for no active downloads overrides the subtitle.
		 */
		public boolean allPausedOrDone(){
			if (downloadsById != null) {
				synchronized (downloadsById) {
					boolean flag = true;
					for (DownloadManager dm : downloadsById.values()) {
						if (!dm.isPaused() && !dm.isFinished()) {
							flag = false;
							break;
						}
					}
					return flag;
				}
			}
			return false;
		}

		/**
		 * Only running downloads count here: not finished, not inactive, not paused. Those in
		 * state 1 turn the text into the checking form and are left out of the average. Two
		 * downloads at 0.4 and 0.6 give 50%, shown with the larger ETA. first ends as the last
		 * running download seen, and it supplies the single-download title.
		 */
		public String getStatusText(){

			StringBuilder result = new StringBuilder();
			String title = null;
			synchronized (downloadsById) {
				long maxEta = 0;
				int cnt = 0;
				double totalProgress = 0;
				DownloadManager first = null;
				boolean isScanning = false;
				for (DownloadManager dm : downloadsById.values()) {

					if (!dm.isFinished() && !dm.isInactive() && !dm.isPaused()) {
						if (dm.getState() == 1)
						{
							isScanning = true;
						}
						else {
							if (dm.getEta() > maxEta)
							{
								maxEta = dm.getEta();
							}
							cnt++;
							totalProgress += dm.getProgress();
						}
						first = dm;
					}
				}

				if (cnt > 0) {
					progressPercent = (int)(totalProgress * 100.0d / cnt);
					title = cnt == 1 ? first.getTorrent().toString() : cnt + " " + getString(R.string.dowloads_literal);
					result.append(progressPercent).append("%").append(maxEta > 0 ? " (" + new ElapsedTimeFormatter(TorrentService.this, maxEta).format(false) + ")" : "").append(" - ").append(title);
				} else {
					if(isScanning){
						// No download added to totalProgress on this path, so the percent is 0
						// while only checks run.
						progressPercent = (int)(totalProgress * 100.0d);
						result.append(first.getTorrent().toString()).append(" - ").append(getString(R.string.checking_literal));
					} else {
						result.append(getString(R.string.seeding));
					}
				}
			}
			return result.toString();
		}

		/**
		 * Pauses the whole native session; per-download pause flags are left as they are.
		 */
		public void pauseSession(){
			LibTorrent.INSTANCE.PauseSession();
		}

		/**
		 * After the session resumes, each download in state 3 that is not paused gets its pause
		 * flag turned on and off again, and is persisted.
		 */
		public void resumeSession(){
			LibTorrent.INSTANCE.ResumeSession();

			synchronized (downloadsById) {
				for (Integer i : downloadsById.keySet()) {
					DownloadManager dm = getDownload(i);
					if (dm != null && !dm.isPaused() && dm.getState() == 3) {
						dm.setPaused(true);
						dm.setPaused(false);
						persistDownload(dm);
					}
				}
			}
		}
	}

	/**
	 * Created in onCreate, so it stays null when forceExit stops the service. updateNotification
	 * and the wrapper methods check for null.
	 */
	Downloads downloads;

	private final static String TAG = "TorrentService";

	/**
	 * Progress travels as an int in Message.arg2: a fraction times 100000, so toScaled(0.5) is
	 * 50000 and toFraction(50000) is 0.5. isComplete needs exactly 100000, which is why
	 * sendProgressMessage sends getScale() for a finished download instead of a rounded value.
	 */
	public static class Progress{
		private static int scale = 100000;

		public static float toFraction(int scaled){
			return (float)scaled/scale;
		}

		public static int getScale(){
			return scale;
		}

		public static int toScaled(double fraction){
			return (int)Math.round(scale * fraction);
		}

		public static boolean isComplete(int scaled){
			return scaled == scale;
		}

	}

	/**
	 * Binder handed to every client in onBind. Its handler uses the Looper of the thread that
	 * constructs the service, and the service also sends messages to itself through it.
	 */
	final Messenger messenger = new Messenger(new TorrentHandler());

	/**
	 * Shared by the timer thread and the handler; updates synchronize on this reference object.
	 */
	AtomicReference<NotificationCompat.Builder> notificationBuilder = new AtomicReference<NotificationCompat.Builder>(null);


	/**
	 * Copy of the latest download-event message. onPeerBrief uses its arg1 id and its replyTo to
	 * deliver peer briefs.
	 */
	AtomicReference<Message> pendingDownloadEvent = new AtomicReference<Message>();
	private boolean created;

	/**
	 * The main client messenger; null means no client, and isClientConnected tests only this.
	 */
	final AtomicReference<Messenger> clientMessenger = new AtomicReference<Messenger>();
	final AtomicReference<Messenger> detailsMessenger = new AtomicReference<Messenger>();
	final AtomicReference<Messenger> streamMessenger = new AtomicReference<Messenger>();
	/**
	 * detailsId and streamId select the single download that each listener follows; 0 means none.
	 */
	int detailsId = 0;
	int streamId = 0;
	/**
	 * Pending requests waiting for the client's proceed or abandon message; what 2 matches them by
	 * torrent id.
	 */
	ArrayList<DownloadManager> pendingDownloads = new ArrayList<DownloadManager>();
	/**
	 * Infos of torrents being created through what 19, waiting for the what 20 message that adds
	 * them.
	 */
	ArrayList<DownloadInfo> createdInfos = new ArrayList<DownloadInfo>();
	/**
	 * Ids whose refresh was produced while no main client was registered. handleMetaInfo sends
	 * them and clears the list when a client registers.
	 */
	ArrayList<Integer> queuedIds = new ArrayList<Integer>();
	SparseArray<RssManager> rssManagers = new SparseArray<RssManager>();
	/**
	 * Metainfos offered to a client by createDownloadInfo, waiting for what 2 to start or drop
	 * them.
	 */
	private final HashMap<Integer, TorrentMetaInfo> metaInfoById = new HashMap<Integer, TorrentMetaInfo>();

	private int downloadLimit;
	private int uploadLimit;

	private boolean upnpEnabled;
	private boolean natpmpEnabled;
	private boolean lsdEnabled;
	/**
	 * Tick counters for the Downloads timer, followed by the block flags. shouldBlockDownloads
	 * combines the flags, and refreshState acts on changes in the result.
	 */
	int tickCounter = 0;
	/**
	 * Battery percentage threshold from preferences or from the settings message; -1 until
	 * onCreate reads it.
	 */
	int minBatteryLevel = -1;
	boolean powerConnected;
	boolean mediaMounted;
	int refreshCounter = 0;
	/**
	 * In-memory copy of the "is_download_complite" preference.
	 */
	boolean downloadComplete = false;
	boolean pauseDownloaded = false;
	/**
	 * Unfinished count seen by the previous shouldStopService call.
	 */
	int activeDownloads = 0;
	float batteryLevel;
	boolean shutdownWhenCompleted = false;
	boolean scheduleEnabled = false;
	public boolean restored = false;
	boolean wifiConnected;
	boolean wifiBlocked = false;
	boolean powerBlocked = false;
	boolean manuallyPaused = false;
	boolean internetConnected;
	boolean batteryLow = false;
	boolean outsideSchedule = false;
	boolean queueFlag = false;
	Intent batteryStatus;

	/**
	 * Power broadcasts set powerConnected from the action name, then reapply the powerOnly setting
	 * and the block state.
	 */
	BroadcastReceiver powerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			powerConnected = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
			Log.i(TAG, "power is connected: " + powerConnected);
			updatePowerState(MainActivity.getPreferences(TorrentService.this).getBoolean("powerOnly", false));
			refreshState();
		}
	};

	/**
	 * Storage broadcasts act only on a change of the mounted state, so repeated unmounted and
	 * removed broadcasts trigger one stop.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "media" + intent.getAction());
			boolean mounted = intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED);
			if (mounted != mediaMounted)
			{
				mediaMounted = mounted;
				onMediaStateChanged();
				refreshState();
			}
		}
	};

	/**
	 * Alarm broadcasts carry an action code. Action 0 marks the inside of the window and action 1
	 * the outside. Each re-arms the same alarm for the next day with allowToday false, which gives
	 * a daily repeat. Any other action value changes no flag but still runs applySchedule.
	 */
	BroadcastReceiver scheduleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(getApplicationContext(), "Schedule", Toast.LENGTH_LONG).show();
			int which = intent.getIntExtra("action", -1);
			Log.i(TAG,"Schedule" + which);
			int hour = intent.getIntExtra("hour", -1);
			int min = intent.getIntExtra("min", -1);

			switch(which){
				case 0:
					outsideSchedule = false;
					scheduleAlarm(getApplicationContext(), hour, min, which, false, ScheduleActions.ACTION_START_STOP);
					break;
				case 1:
					outsideSchedule = true;
					scheduleAlarm(getApplicationContext(), hour, min, which, false, ScheduleActions.ACTION_START_STOP2);
					break;
			}
			applySchedule();
		}
	};

	/**
	 * Per-download connection limit, 64 until onCreate reads preferences.
	 */
	private int maxConnections = 64;
	/**
	 * Index of the file whose pieces go to the stream listener; -1 when there is none.
	 */
	private int piecesFileIndex = -1;

	private boolean internetBlocked = false;
	/**
	 * Connectivity broadcasts set internetConnected from the active network. wifiBlocked changes
	 * here only when wifiOnly is on, and is then true exactly when the active network is mobile.
	 * With no active network, wifiConnected keeps its last value.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean wasConnected = internetConnected;
			ConnectivityManager connectivityManager =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			internetConnected = activeNetInfo != null && activeNetInfo.isConnected();
			if (activeNetInfo != null)
			{
				Log.i(TAG, "network: " + activeNetInfo + "; isaval: " + activeNetInfo.isAvailable() + "isconn:" + activeNetInfo.isConnected());
				if (MainActivity.getPreferences(TorrentService.this).getBoolean("wifiOnly", false))
				{
					wifiBlocked = activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
				}
				wifiConnected = activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
				Log.i(TAG, "ConnectivityManager.TYPE: " + activeNetInfo.getType());
				Log.i(TAG, "MainActivity.wifi: " + MainActivity.getPreferences(TorrentService.this).getBoolean("wifiOnly", false));
			}
			updateInternetState();
			refreshState();
		}
	};
	PowerManager powerManager;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	/**
	 * Block state at the last refreshState that acted; onCreate sets its first value.
	 */
	private boolean lastBlocked = false;
	private boolean completeNotify = true;
	private boolean completeSound = true;
	private boolean completeVibration = true;
	private boolean storageUnmounted = false;
	/**
	 * Set in onCreate when MainActivity.shouldSkipWarning holds. The service then stops without
	 * creating downloads, and shutdown skips everything that setup would have created.
	 */
	private boolean forceExit = false;

	/**
	 * Handles what 1. Id 0 registers the sender as main client and brings it up to date. Otherwise
	 * a uri asks to add a torrent: a file is loaded, checked for a duplicate and offered back with
	 * arg2 0 for new or 2 for already present, and 1 on failure. A magnet gets no reply; it waits
	 * in pendingDownloads and the client gets what 18. A null return means the handler sends
	 * nothing.
	 */
	private Message handleMetaInfo(int id, Message msg){
		Message toSend = null;
		if(id == 0){
			clientMessenger.set(Message.obtain(msg).replyTo);
			if (restored)
			{
				// Before restore finishes, the full list would be partial; restoreDownloads itself
				// sends the list once restored is set.
				downloads.sendAllInfo();
			}
			downloads.sendDownloadsToClients();

			// Refreshes queued while no client was registered go out now, then the list is
			// emptied.
			for (Integer pos : queuedIds)
			{
				DownloadManager dm = downloads.getDownload(pos);
				if(dm != null) {
					sendRefreshInfo(dm.getTorrent(), dm.getQueuePosition());
				}
			}
			queuedIds.clear();

			sendStatusToClient();
		} else {
			String uri = null;
			if(msg.getData().containsKey("uri")){
				uri = msg.getData().getString("uri");
			}
			Message reply = Message.obtain(null, msg.what, id, 0);
			try
			{
				TorrentMetaInfo mi = null;
				if(uri != null && !MagnetLink.isMagnetUri(uri)){
					try
					{
						// get() blocks the handler thread until the load on the AsyncTask thread
						// finishes; an interrupt or a failure leaves mi null.
						mi = new MetaInfoLoader().execute(new DownloadInfo(uri, id)).get();
					} catch (InterruptedException | ExecutionException e)
					{
						e.printStackTrace();
						mi = null;
					}
				}
				DownloadManager dupDownload;
				// Without a uri, the id itself names an existing download.
				if(uri == null){
					dupDownload = downloads.getDownload(id);
				} else{
					dupDownload = downloads.findDuplicate(mi);
				}
				DownloadInfo toSendInfo = null;
				if(dupDownload != null){
					Log.i(TAG, "send meta of existing");
					toSendInfo = new DownloadInfo(dupDownload);
					reply.arg2 = 2;
				}
				else if(!MagnetLink.isMagnetUri(uri) && mi != null){
					toSendInfo = createDownloadInfo(mi);
					reply.arg2 = 0;
				}

				if(toSendInfo != null){
					Bundle data = new Bundle();
					data.putParcelable("downloadInfo", toSendInfo);
					reply.setData(data);
					toSend = reply;
				} else if (uri != null && MagnetLink.isMagnetUri(uri))
				{
					TorrentMetaInfo mi_tmp = new TorrentMetaInfo(new DownloadInfo(uri, id));
					// The pending manager receives the requester's replyTo.
					DownloadManager pending = new DownloadManager(TorrentService.this, mi_tmp, msg.replyTo, false);
					pendingDownloads.add(pending);
					if (isClientConnected())
					{
						sendToClient(Message.obtain(null, 18, id, 0));
					}
				} else
				{
					reply.arg2 = 1;
					toSend = reply;
				}
				Log.i(TAG, "handle METAINFO: " + (dupDownload != null ? "existing " : " ")+ id + "; uri: " + uri);
			} catch (IOException e)
			{
				toSend = reply;
				toSend.arg2 = 1;
				e.printStackTrace();
			}
		}
		return toSend;
	}

	/**
	 * With allowToday false the time is always set for tomorrow. With allowToday true it is today
	 * unless that moment has already passed. Seconds are zeroed; milliseconds keep the current value.
	 */
	private static Calendar scheduleCalendar(int hour, int min, boolean allowToday){
		Calendar c = GregorianCalendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, 0);
		if(!allowToday || isPast(c.getTime())) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		return c;
	}

	/**
	 * The request code is which, so the start and stop alarms keep separate PendingIntents.
	 * FLAG_UPDATE_CURRENT refreshes the extras, and cancel before set drops any earlier alarm for
	 * the same intent. RTC_WAKEUP wakes the device at the wall-clock time.
	 */
	public static void scheduleAlarm(Context context, int hour, int min, int which, boolean allowToday, String action){
		Calendar c = scheduleCalendar(hour, min, allowToday);
		Intent i = new Intent(action);
		i.putExtra("action", which);
		i.putExtra("hour", hour);
		i.putExtra("min", min);
		PendingIntent intent = PendingIntent.getBroadcast(context, which, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(intent);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), intent);
	}

	/**
	 * Posts a per-download notification under the torrent id, which the delete and file-priority
	 * handlers cancel by that id. Returns early when the setting disables it, or when there is no
	 * manager or torrent.
	 */
	private void notifyDownloadComplete(DownloadManager dm)
	{
		if (dm == null)
			return;
		if (!completeNotify)
			return;
		Torrent torrent = dm.getTorrent();
		if (torrent == null)
			return;

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		downloads.persistDownload(dm);
		String name = torrent.toString();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setSmallIcon(R.drawable.status_complete_each)
				.setTicker(getString(R.string.downloadCompleteNotificationText) + ": " + name)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		int defaults = 0;
		if (completeSound)
		{
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (completeVibration)
		{
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (defaults != 0)
		{
			builder.setDefaults(defaults);
		}

		Context context = getApplicationContext();
		Intent notificationIntent;
		// A single file opens that file directly; its path is the save dir and the name joined as
		// they stand, with no separator added. Several files open the main screen with the
		// download's path as data.
		if (dm.getTorrent().getInfo().getFileCount() == 1)
		{
			String path = dm.getTorrent().getSaveDir() + dm.getTorrent().toString();
			notificationIntent = new Intent(context, OpenSingleFileActivity.class);
			notificationIntent.putExtra("path", path);
		} else
		{
			notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("existing_uri", dm.getPath());
			notificationIntent.setData(Uri.parse(dm.getPath()));
		}
		// The request code is the torrent id, so each download keeps its own PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, dm.getTorrent().getId(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		CharSequence contentTitle = getString(R.string.downloadCompleteNotificationText);
		CharSequence contentText = name;
		builder.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent);

		nm.notify(dm.getTorrent().getId(), builder.build());
	}

	private void addRssUrls(String[] items)
	{
		for (String item: items)
		{
			addRss(item);
		}
	}

	/**
	 * Progress without per-file pieces, for the main and details listeners.
	 */
	private boolean sendProgress(int id, Messenger client, DownloadManager dm)
	{
		return sendProgressMessage(id, client, dm, false);
	}

	/**
	 * Builds what 3 with arg1 the id and arg2 the scaled progress. A torrent with a source reports
	 * only the result of resolveMagnet() as status. Otherwise the bundle carries peers, trackers,
	 * counts, file bytes, the piece map and speeds. Resume data is saved when an announce is due,
	 * and file queue positions go out only when they changed. Returns false when the send fails,
	 * and the caller then drops that messenger.
	 */
	private boolean sendProgressMessage(int id, Messenger client, DownloadManager dm, boolean detailedPieces)
	{
		double progress = dm.getProgress();
		Message msg = Message.obtain(null, 3, id,
				dm.isFinished() ? Progress.getScale() : Progress.toScaled(progress));

		if (dm.getTorrent().hasSource())
		{
			msg.getData().putInt("download_status", dm.resolveMagnet());
		} else
		{
			int state = dm.getState();
			saveResumeIfDue(dm);
			msg.getData().putInt("download_status", state);
			msg.getData().putParcelableArray("peers", dm.getPeers());
			msg.getData().putParcelableArray("trackers", dm.getTrackers());
			msg.getData().putInt("peers_count", dm.getPeersCount());
			msg.getData().putInt("seeds_count", dm.getSeedCount());
			msg.getData().putLongArray("files_bytes", dm.getFileProgress());
			msg.getData().putInt("connected_peers_count", dm.getConnectedPeers());
			msg.getData().putInt("connected_seeds_count", dm.getConnectedSeedCount());
			msg.getData().putLong("bytes_uploaded", dm.getBytesUploaded());
			msg.getData().putBooleanArray("pieces", dm.getPieces());
			if (detailedPieces)
				msg.getData().putBooleanArray("pieces_for_file", dm.getPiecesForFile(piecesFileIndex));
			msg.getData().putBoolean("no_peers", dm.isStalled());
			msg.getData().putLong("in", dm.getDownloadSpeed());
			msg.getData().putLong("out", dm.getUploadSpeed());
			if (dm.isPositionChanged()) {
				msg.getData().putIntegerArrayList("queue_files_positions", dm.getTorrent().getSortedFileIndices());
			}
			if (dm.isStopped()) {
				dm.setStopped(false);
			}
		}
		boolean result = true;
		try
		{
			client.send(msg);
		} catch (RemoteException e)
		{
			Log.w(TAG, "unable send to " + msg.arg1 + "progress: " + msg.arg2);
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	@Override
	public void onCreate()
	{
		// The created flag guards the whole setup, so it runs once per instance.
		if (!created)
		{
			super.onCreate();
			created = true;
			SharedPreferences settings = MainActivity.getPreferences(this);
			downloadComplete = settings.getBoolean("is_download_complite", false);
			applyLanguage(settings.getString("languageChange", "default"));
			// With forceExit the service stops at once, and none of the locks, receivers or the
			// timer below are created.
			this.forceExit = MainActivity.shouldSkipWarning(this);
			if (forceExit)
			{
				Log.i(TAG, "start prevented: forceExit");
				stopSelf();
			} else
			{
				powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pm_tag");
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wflock_tag");
				Log.i(TAG, "started");

				// Numeric settings are stored as strings and parsed here.
				maxConnections = Integer.parseInt(settings.getString("maxConnectionsPerDownlaod", "64"));
				downloadLimit = Integer.parseInt(settings.getString("global_max_download", "0"));
				uploadLimit = Integer.parseInt(settings.getString("global_max_upload", "0"));
				int fh, fm, th, tm;
				fh = settings.getInt("startHour", 0);
				fm = settings.getInt("startMin", 0);
				Calendar from = SettingsFragment.toCalendar(fh, fm);
				th = settings.getInt("endHour", 0);
				tm = settings.getInt("endMin", 0);
				Calendar to = SettingsFragment.toCalendar(th, tm);
				Calendar current = Calendar.getInstance();
				scheduleEnabled = settings.getBoolean("scheduleEnable", false);
				// Schedule state at start; the alarms flip outsideSchedule later.
				outsideSchedule = isOutsideSchedule(current, from, to);
				Log.i(TAG, "TORRENT_SCHEDULE" + scheduleEnabled + " : " + outsideSchedule + " : " + SettingsFragment.formatTime(from.getTime()) + " : " + SettingsFragment.formatTime(to.getTime()) + " : " + SettingsFragment.formatTime(current.getTime()));
				shutdownWhenCompleted = settings.getBoolean("shutdownWhenCompleted", false);
				pauseDownloaded = settings.getBoolean("pauseDownloaded", false);

				// The timer starts ticking here, before the receivers and session setup below are
				// done.
				downloads = new Downloads();

				createNotificationBuilder();
				registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// The initial connectivity flags are read directly from the connectivity service.
				wifiConnected = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
				Log.i(TAG, "wifi initial state: " + wifiConnected);
				NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
				internetConnected = activeNetwork != null && activeNetwork.isConnected();
				Log.i(TAG, "internet initial state: " + internetConnected);
				if (activeNetwork != null)
				{
					Log.i(TAG, "network: " + activeNetwork + "; isaval: " + activeNetwork.isAvailable() + "isconn:" + activeNetwork.isConnected());
					if (MainActivity.getPreferences(this).getBoolean("wifiOnly", false))
					{
						wifiBlocked = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
					}
				}
				updateInternetState();

				// Registering a null receiver for the sticky battery intent returns its last value
				// without subscribing. A nonzero "plugged" extra counts as power connected.
				batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if (batteryStatus != null)
				{
					int plugged = batteryStatus.getIntExtra("plugged", 0);
					powerConnected = plugged != 0;
				}
				minBatteryLevel = Integer.parseInt(settings.getString("batteryLevel", "20"));
				Log.w(TAG, "battery min level " + minBatteryLevel);
				updateBatteryLevel();

				updatePowerState(settings.getBoolean("powerOnly", false));
				registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
				registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
				registerReceiver(scheduleReceiver, new IntentFilter(ScheduleActions.ACTION_START_STOP));
				registerReceiver(scheduleReceiver, new IntentFilter(ScheduleActions.ACTION_START_STOP2));

				mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_REMOVED);
				filter.addDataScheme("file");
				registerReceiver(mediaReceiver, filter);
				storageUnmounted = !mediaMounted;
				// This refreshState runs before the session settings and the restore below.
				refreshState();
				upnpEnabled = settings.getBoolean("upnp", true);
				natpmpEnabled = settings.getBoolean("natpmp", true);
				lsdEnabled = settings.getBoolean("lsd", true);

				completeNotify = settings.getBoolean("download_complete_notification", true);
				completeSound = settings.getBoolean("download_complete_sound", true);
				completeVibration = settings.getBoolean("download_complete_vibration", true);



				// Sets up the session with a port and the stored limits; the proxy, option and
				// encryption calls that follow apply to it.
				LibTorrent.INSTANCE.SetSession(54312, uploadLimit, downloadLimit, "Tapeer");


				String proxyType = settings.getString("proxy_types", "0");
				if (!TextUtils.isEmpty(proxyType))
				{
					int itemId = Integer.parseInt(proxyType);
					String proxyHost = settings.getString("proxy_host", "");
					int proxyPort = Integer.parseInt(settings.getString("proxy_port", "3128"));
					String username = settings.getString("proxy_user", "");
					String password = settings.getString("proxy_pass", "");
					// Types 2 and 4 become 3 and 5 when a user name is set; the settings handler
					// applies the same rule.
					if ((itemId == 2) || (itemId == 4))
					{
						if (!username.equals(""))
						{
							itemId++;
						}
					}
					if (itemId != 0 && !proxyHost.equals(""))
					{
					}
					LibTorrent.INSTANCE.SetProxy(itemId, proxyHost, proxyPort, username, password);
				}

				LibTorrent.INSTANCE.SetSessionOptions(lsdEnabled, upnpEnabled, natpmpEnabled);

				int max_downloads = Integer.parseInt(settings.getString("max_downloads", "3"));
				LibTorrent.INSTANCE.SetMaxDownloads(max_downloads);

				int in_enc_policy = Integer.parseInt(settings.getString("in_enc_policy", "0"));
				int out_enc_policy = Integer.parseInt(settings.getString("out_enc_policy", "0"));
				int allowed_enc_level = Integer.parseInt(settings.getString("allowed_enc_level", "1"));
				boolean prefer_rc4 = settings.getBoolean("prefer_rc4", true);
				LibTorrent.INSTANCE.SetPESettings(in_enc_policy, out_enc_policy, allowed_enc_level, prefer_rc4);


				// Restores only when storage is mounted; otherwise the media receiver restores on
				// mount.
				if (mediaMounted)
				{
					restoreDownloads(true);
				}
				// Seeding lastBlocked with the current block state makes later refreshState calls
				// act only on a change.
				boolean was = shouldBlockDownloads();
				lastBlocked = was;
				if (was)
					downloads.pauseSession(); else downloads.resumeSession();

				downloads.sendBlockState(was);
				applySchedule();
				updateNotification();
				// Uses the same id as the notify in updateNotification, so each refresh replaces
				// the foreground notification.
				startForeground(78428, notificationBuilder.get().build());
				addRssUrls(RssUrlPreferences.getRssUrls(getPreferences()));
			}
		}
	}

	/**
	 * Cancels the ongoing notification, while onTaskRemoved keeps it.
	 */
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy called");
		shutdown(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand");
		// START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
		// without a guaranteed new onStartCommand call.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Log.i(TAG, "onTaskRemoved called");
		shutdown(false);
		super.onTaskRemoved(rootIntent);
	}

	// Receivers may already be unregistered; ignore the failure.
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver)
	{
		try
		{
			super.unregisterReceiver(receiver);
		} catch (Exception e)
		{
		}
	}

	/**
	 * "default" restores the system locale, and two letters set the language only. Longer values
	 * take characters 0-1 as language and 3-4 as country, so "pt_BR" gives pt and BR; such values
	 * need at least five characters.
	 */
	private void applyLanguage(String lang)
	{
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		if (!lang.equals("default"))
		{
			if (lang.length() == 2)
			{
				conf.locale = new Locale(lang);
			} else
			{
				conf.locale = new Locale(lang.substring(0, 2), lang.substring(3, 5));
			}
			res.updateConfiguration(conf, dm);
		} else
		{
			conf.locale = Locale.getDefault();
			res.updateConfiguration(conf, dm);
		}
	}

	/**
	 * Compares only hour and minute, strictly: 10:30 is before 11:00 but not before 10:30.
	 */
	private boolean isBeforeTime(Calendar time, Calendar to)
	{
		return time.get(Calendar.HOUR_OF_DAY) < to.get(Calendar.HOUR_OF_DAY) || (time.get(Calendar.HOUR_OF_DAY) == to.get(Calendar.HOUR_OF_DAY) && time.get(Calendar.MINUTE) < to.get(Calendar.MINUTE));
	}

	/**
	 * True once the current time is later than when.
	 */
	private static boolean isPast(Date when){
		Date current = new Date(System.currentTimeMillis());
		return current.after(when);
	}

	/**
	 * Outside the window unless the current time is strictly after the start and strictly before
	 * the end, at minute resolution: with 08:00 to 20:00, 08:00 and 20:00 count as outside, 08:01
	 * and 19:59 as inside. A window that ends before it starts runs overnight (23:00 to 10:00), so
	 * then either is enough.
	 */
	private boolean isOutsideSchedule(Calendar current, Calendar from, Calendar to)
	{
		if (isBeforeTime(to, from))
			return !isBeforeTime(current, to) && !isAfterTime(current, from);
		return !isBeforeTime(current, to) || !isAfterTime(current, from);
	}

	private boolean isAfterTime(Calendar time, Calendar from)
	{
		return time.get(Calendar.HOUR_OF_DAY) > from.get(Calendar.HOUR_OF_DAY) || (time.get(Calendar.HOUR_OF_DAY) == from.get(Calendar.HOUR_OF_DAY) && time.get(Calendar.MINUTE) > from.get(Calendar.MINUTE));
	}

	/**
	 * Sends what 24 with down_speed and up_speed, only while a main client is registered.
	 */
	private void sendSpeed(long down, long up){
		if(isClientConnected()){
			Message msg = Message.obtain(null, 24, 0, 0);
			Bundle b = msg.getData();
			b.putLong("down_speed", down);
			b.putLong("up_speed", up);
			sendToClient(msg);
		}
	}

	private boolean allPausedOrDone(){
		return downloads != null && downloads.allPausedOrDone();
	}
	/**
	 * Resume data is saved during a progress send once the manager reports that an announce is
	 * due.
	 */
	private void saveResumeIfDue(DownloadManager dm) {
		if (dm.isAnnounceDue()) {
			dm.saveResumeData();
		}
	}

	/**
	 * A wifi connection clears internetBlocked. With wifiOnly off, wifiBlocked is always cleared.
	 */
	private void updateWifiState(boolean wifiOnly) {
		if (wifiConnected) {
			internetBlocked = false;
		}
		if (wifiOnly && !wifiConnected) {
			Log.i(TAG, "wifi: all stopped; no wifi, which required!");
			wifiBlocked = true;
		} else {
			Log.i(TAG, "wifi: continue: " + (wifiOnly ? "wifi is on" : wifiConnected ? " by wifi" : " by gprs"));
			wifiBlocked = false;
		}
	}

	/**
	 * powerOnly without power blocks; any other combination clears the flag.
	 */
	private void updatePowerState(boolean powerOnly)
	{
		if (powerOnly && !powerConnected)
		{
			Log.i(TAG, "power: all stopped; no power, which required!");
			powerBlocked = true;
		}
		else
		{
			Log.i(TAG, "power: continue download, power " + powerConnected + "; sett: " + powerOnly);
			powerBlocked = false;
		}
	}

	/**
	 * Reads the window from preferences, recomputes the flags and applies them.
	 */
	private void reloadSchedule(){
		SharedPreferences prefs = MainActivity.getPreferences(this);
		Calendar from = SettingsFragment.toCalendar(prefs.getInt("startHour", 0), prefs.getInt("startMin", 0));
		Calendar to = SettingsFragment.toCalendar(prefs.getInt("endHour", 0), prefs.getInt("endMin", 0));
		Calendar current = Calendar.getInstance();

		scheduleEnabled = prefs.getBoolean("scheduleEnable", false);
		outsideSchedule = isOutsideSchedule(current, from, to);
		Log.i(TAG, "TORRENT_SCHEDULE" + scheduleEnabled + " : " + outsideSchedule + " : " + SettingsFragment.formatTime(from.getTime()) + " : " + SettingsFragment.formatTime(to.getTime()) + " : " + SettingsFragment.formatTime(current.getTime()));
		applySchedule();
	}

	/**
	 * Inside the window every download is unpaused between a session pause and a session resume.
	 * With the schedule off, downloads are unpaused only when allPaused holds: every one is
	 * paused and there is at least one.
	 */
	private void applySchedule(){
		if(scheduleEnabled){
			if(outsideSchedule){
				downloads.pauseAll(true);
			} else{
				downloads.pauseSession();
				downloads.pauseAll(false);
				downloads.resumeSession();
			}
		} else {
			outsideSchedule = false;
			if(downloads.allPaused()){
				downloads.pauseSession();
				downloads.pauseAll(false);
				downloads.resumeSession();
			}
		}
		refreshState();
	}

	/**
	 * resumeQueued runs every time; the rest acts only when the block state changed or the
	 * schedule is active. A schedule pause resumes the session and reports allPaused false,
	 * because applySchedule pauses each download itself. Any other block pauses the whole session.
	 */
	private void refreshState(){
		downloads.resumeQueued();
		if(lastBlocked != shouldBlockDownloads() || isScheduleActive()){
			lastBlocked = shouldBlockDownloads();
			boolean allPaused = true;
			if(shouldBlockDownloads() && !isScheduleActive()){
				downloads.pauseSession();
			} else{
				downloads.resumeSession();
				allPaused = false;
			}
			downloads.sendBlockState(allPaused);
			updateNotification();
		}
	}

	private boolean allPaused(){
		return downloads != null && downloads.allPaused();
	}

	/**
	 * Replaces the builder under its lock, then redraws; updateNotification calls this again when
	 * the builder is null.
	 */
	private void createNotificationBuilder()
	{
		synchronized (notificationBuilder)
		{
			notificationBuilder.set(new NotificationCompat.Builder(this));
		}
		updateNotification();
	}

	/**
	 * True only on the call where the unfinished count drops to zero from another value, and only
	 * with queueFlag and shutdownWhenCompleted set. A count of 1 and then 0 gives true once; the
	 * next call sees activeDownloads 0 and gives false.
	 */
	private boolean shouldStopService()
	{
		int count = downloads.countActive();
		boolean result = count == 0 && activeDownloads != count && queueFlag && shutdownWhenCompleted;
		if(activeDownloads != count){
			activeDownloads = count;
		}
		return result;
	}

	/**
	 * Redraws the ongoing notification each tick and on state changes, then sends status and speed
	 * to the client. The subtitle names the first block found, in the order storage, internet,
	 * wifi, power, battery, schedule. With no unfinished downloads and storage mounted, the
	 * service shows as idle. Otherwise a block shows a warning, or a paused icon for power or low
	 * battery; all paused or a schedule pause shows paused; anything else shows speed, status text
	 * and a progress bar.
	 */
	private void updateNotification()
	{
		if (downloads == null)
			return;
		int icon;
		CharSequence status;
		CharSequence sub;
		boolean showProgress = false;

		if (allPausedOrDone())
		{
			sub = getString(R.string.paused);
		}
		else
		{
			boolean powerOnly = MainActivity.getPreferences(this).getBoolean("powerOnly", false);
			if (storageUnmounted)
			{
				sub = getString(R.string.no_memory_card);
			} else if (internetBlocked)
			{
				sub = getString(R.string.no_internet_connection);
			} else if (wifiBlocked)
			{
				sub = getString(R.string.no_wifi_connection);
			} else if (powerBlocked)
			{
				sub = getString(R.string.no_power_supplied);
			} else if (batteryLow && !powerOnly)
			{
				sub = getString(R.string.battery_Level_less_than)+" "+ minBatteryLevel + "%";
			} else if(isScheduleActive()){
				sub = getString(R.string.scheduler_pause);
			} else
			{
				sub = null;
			}
		}

		int count = downloads.countActive();
		// May stop the service when the last download finished; the rest of this call still runs.
		if (shouldStopService())
		{
			this.stopSelf();
		}
		long bytesIn = getTotalSpeed(true);
		long bytesOut = getTotalSpeed(false);

		if (count <= 0 && !storageUnmounted)
		{
			if (notificationBuilder.get() == null)
			{
				createNotificationBuilder();
			}
			String speed = buildSpeedText(bytesIn, bytesOut);
			status = (speed == null) ? getString(R.string.idle) : speed;
			// While idle, upload speed alone picks the complete icon.
			icon = (getTotalSpeed(false) > 0) ? R.drawable.status_complete : R.drawable.status_empty;
			sub = getString(R.string.service_idle);
		} else
		{
			boolean powerOnly = MainActivity.getPreferences(this).getBoolean("powerOnly", false);
			boolean setting;

			// Low battery is ignored when powerOnly is on, as in shouldBlockDownloads.
			if (!powerBlocked && !wifiBlocked && !internetBlocked && !storageUnmounted && (!batteryLow || powerOnly))
			{
				icon = 0;
				status = null;
				setting = false;
			} else
			{
				status = getString(R.string.warning);
				if (!powerBlocked && (!batteryLow || powerOnly))
				{
					icon = R.drawable.status_warning;
				} else
				{
					icon = R.drawable.status_paused;
				}
				setting = true;
			}

			if (!setting)
			{
				if (allPausedOrDone())
				{
					if (icon == R.drawable.status_paused)
					{
						status = getString(R.string.paused);
						setting = true;
					} else
					{
						status = getString(R.string.paused);
						sub = getString(R.string.notify_paused_title);
						setting = true;
						icon = R.drawable.status_paused;
					}
				}

				if (isScheduleActive())
				{
					status = getString(R.string.paused);
					sub = getString(R.string.notify_paused_title_schedule);
					setting = true;
					icon = R.drawable.status_paused;
				}
			}

			if (!setting)
			{
				String speed = buildSpeedText(bytesIn, bytesOut);
				status = (speed == null) ? getString(R.string.service_downloading) : speed;
				sub = downloads.getStatusText();
				icon = R.drawable.status_downloading;
			}
			showProgress = !setting;
		}
		// Same lock as createNotificationBuilder, since both the timer thread and the handler call
		// this.
		synchronized (notificationBuilder)
		{
			NotificationCompat.Builder n = notificationBuilder.get();
			if (n != null)
			{
				n.setSmallIcon(icon);
				n.setWhen(0L);
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				CharSequence contentTitle = getString(R.string.app_name) + " - " + status;
				n.setContentTitle(contentTitle);
				if (sub != null)
				{
					n.setContentText(sub);
				}
				if (showProgress)
				{
					n.setProgress(100, downloads.progressPercent, false);
				}
				else n.setProgress(0, 0, false);

				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
				n.setContentIntent(contentIntent);
				Notification notification = n.build();
				// FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot clear
				// it.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				NotificationManager notificationM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationM.notify(78428, notification);
			}
		}
		sendStatusToClient();
		sendSpeed(bytesIn, bytesOut);
	}

	/**
	 * Sends what 11 with arg1 the flags from ConnectionState; battery counts as a block only when
	 * powerOnly is off.
	 */
	private void sendStatusToClient()
	{
		if (isClientConnected())
		{
			boolean powerOnly = MainActivity.getPreferences(this).getBoolean("powerOnly", false);
			sendToClient(Message.obtain(null, 11, new ConnectionState(allPaused(), powerBlocked, wifiBlocked, internetBlocked, batteryLow && !powerOnly, isScheduleActive()).toFlags(), 0));
		}
	}

	private void updateBatteryLevel(){
		// Reads the current sticky battery intent. The float cast keeps the division from
		// truncating.
		batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		batteryLevel = (batteryStatus.getIntExtra("level", -1) / (float)batteryStatus.getIntExtra("scale", -1)) * 100;
		// Flips batteryLow only when the level crosses the threshold the other way. With threshold
		// 20 and batteryLow false, 15.0 flips it to true and refreshes state. It flips back only
		// above 20, and exactly 20 changes nothing.
		boolean useful = (batteryLevel > minBatteryLevel && batteryLow) || (batteryLevel < minBatteryLevel && !batteryLow);
		if(useful){
			batteryLow = !batteryLow;
			refreshState();
		}
		Log.w(TAG, "battery level " + batteryLevel + " state changed " + useful);
	}

	/**
	 * internetBlocked simply mirrors the lack of a connection.
	 */
	private void updateInternetState()
	{
		internetBlocked = !internetConnected;
		Log.i(TAG, "stopped: " + internetBlocked);
	}
	long getTotalSpeed(boolean down)
	{
		return downloads.getTotalSpeed(down);
	}

	/**
	 * Returns null when both rates are zero at unit 1, so callers fall back to the idle or
	 * downloading text. The download figure is capped at getDownloadLimit() when that limit is
	 * nonzero.
	 */
	String buildSpeedText(long inBytes, long outBytes)
	{
		long inLong = FileSize.ofExact(inBytes, 1).getValue();
		if (getDownloadLimit() != 0 && getDownloadLimit() < inLong)
			inLong = getDownloadLimit();
		long outLong = FileSize.ofExact(outBytes, 1).getValue();

		StringBuilder result = new StringBuilder();
		if (inLong > 0)
			result.append(getString(R.string.arrow_down)).append(inLong).append(" ");
		if (outLong > 0)
			result.append(getString(R.string.arrow_up)).append(outLong).append(" ");

		if (result.length() > 0)
			result.append(FileSize.unitName(1)).append("/S");

		return result.length() > 0 ? result.toString() : null;
	}

	/**
	 * The metainfo waits in metaInfoById under the info's id until what 2 starts or drops it.
	 */
	public DownloadInfo createDownloadInfo(TorrentMetaInfo mi)
	{
		DownloadInfo di = new DownloadInfo(mi);
		metaInfoById.put(di.getId(), mi);
		return di;
	}

	/**
	 * Kept for the cap in buildSpeedText and sent to the native session; setUploadLimit does the
	 * same for uploads.
	 */
	public void setDownloadLimit(int limit)
	{
		downloadLimit = limit;
		LibTorrent.INSTANCE.SetDownloadLimit(downloadLimit);
	}

	/**
	 * forceExit means onCreate skipped setup, so the timer, receivers and save are skipped too.
	 * Lock release checks for null and isHeld. stopForeground(false) leaves the notification in
	 * place unless cancelNotification removed it.
	 */
	private void shutdown(boolean cancelNotification)
	{
		if(!forceExit) {
			downloads.stopTimer();
			unregisterReceiver(powerReceiver);
			unregisterReceiver(networkReceiver);
			unregisterReceiver(mediaReceiver);
			unregisterReceiver(scheduleReceiver);

			downloads.saveAll();
			LibTorrent.INSTANCE.SaveSession();

			if (cancelNotification) {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(78428);
			}
		}
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		stopForeground(false);
	}

	/**
	 * Unmount stops all managers and empties the map but leaves preferences. Mount rebuilds the
	 * map from preferences on the calling thread.
	 */
	protected void onMediaStateChanged()
	{
		storageUnmounted = !mediaMounted;
		if (mediaMounted)
		{
			restoreDownloads(false);
		} else
		{
			downloads.stopAll();
			downloads.clearDownloads();
		}
		Log.i(TAG, "media mounted: " + mediaMounted);
	}

	public int getDownloadLimit()
	{
		return downloadLimit;
	}

	/**
	 * Download entries live in the common preferences, while settings are read through
	 * MainActivity.getPreferences.
	 */
	public SharedPreferences getPreferences(){
		return MainActivity.getCommonPreferences(this);
	}

	public Downloads getDownloads()
	{
		return downloads;
	}

	/**
	 * A magnet whose metadata arrived comes back as a torrent file under the same id: a new
	 * manager takes the magnet's place, paused as the magnet was saved, at its queue position, and
	 * the main client gets its files.
	 */
	public void addTorrent(TorrentMetaInfo mi, long queuePosition)
	{
		try {
			boolean paused = HashPreferences.getBoolean(getPreferences(), String.valueOf(mi.getId()), "paused");
			DownloadManager dm = new DownloadManager(mi, this, mi.getSaveDir(), null, false, 0L, paused);
			dm.start();
			dm.setMaxConnections(maxConnections);
			dm.setQueuePosition(queuePosition);
			downloads.addDownload(dm);
			downloads.persistDownload(dm);
			refreshDownloadInfo(mi, queuePosition);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends what 9, with peers and seeds in the args and the DHT count in the bundle, to the
	 * stored event's replyTo, only for the matching id. A failed send forgets the event.
	 */
	public void onPeerBrief(int id, int peers, int seeds, int dhtPeers) {
		Log.i(TAG, "peerBrief: id: " + id + ", " + peers + "/" + seeds);
		Message msg = pendingDownloadEvent.get();
		if (msg != null && msg.arg1 == id) {
			try {
				Message toSend = Message.obtain(null, 9, peers, seeds);
				toSend.getData().putInt("dhtPeers", dhtPeers);
				msg.replyTo.send(toSend);
			} catch (RemoteException e) {
				pendingDownloadEvent.set(null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends to the main client under its lock. A failure clears the client, so later sends are
	 * skipped until it registers again.
	 */
	void sendToClient(Message msg)
	{
		synchronized (clientMessenger)
		{
			Messenger client = clientMessenger.get();
			if (client != null)
			{
				try
				{
					client.send(msg);
				} catch (RemoteException e)
				{
					clientMessenger.set(null);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the refresh now, or queues the id for handleMetaInfo to resend when a client
	 * registers.
	 */
	public void refreshDownloadInfo(TorrentMetaInfo torrent, long position)
	{
		if (isClientConnected())
			sendRefreshInfo(torrent, position);
		else
			queuedIds.add(torrent.getId());
	}

	/**
	 * The native feed is added and refreshed under the manager's key, which also keys rssManagers.
	 */
	public void addRss(String url)
	{
		RssManager rm = new RssManager(url);
		LibTorrent.INSTANCE.AddRss(url, rm.getKey());
		LibTorrent.INSTANCE.UpdateRss(rm.getKey(), rm);
		synchronized (rssManagers) {
			rssManagers.put(rm.getKey(), rm);
		}
	}

	/**
	 * Drops the manager from the map, then deletes the native feed.
	 */
	public void removeRss(int key)
	{
		synchronized (rssManagers) {
			rssManagers.remove(key);
		}
		LibTorrent.INSTANCE.DeleteRss(key);
	}

	/**
	 * Asks the native side to refresh each feed; the timer calls this about once a minute.
	 */
	public void updateRssAll(boolean remote)
	{
		synchronized (rssManagers) {
			for (int i = 0; i < rssManagers.size(); i++)
			{
				RssManager rssManager = rssManagers.valueAt(i);
				LibTorrent.INSTANCE.UpdateRss(rssManager.getKey(), rssManager);
			}
		}
	}

	/**
	 * Any single flag blocks; low battery counts only when powerOnly is off.
	 */
	public boolean shouldBlockDownloads()
	{
		boolean powerOnly = MainActivity.getPreferences(this).getBoolean("powerOnly", false);
		return powerBlocked || wifiBlocked || internetBlocked || storageUnmounted || manuallyPaused || isScheduleActive() || (batteryLow && !powerOnly);
	}

	/**
	 * At start, the restore runs on a daemon timer thread while the caller sleeps 2000 ms.
	 * onCreate then continues whether or not the restore has finished. On remount the restore runs
	 * directly.
	 */
	void restoreDownloads(boolean fixedOnInit)
	{
		if(fixedOnInit){
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					downloads.restoreDownloads();
				}
			}, 0L);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else{
			downloads.restoreDownloads();
		}
	}

	public void setUploadLimit(int limit)
	{
		uploadLimit = limit;
		LibTorrent.INSTANCE.SetUploadLimit(uploadLimit);
	}

	public boolean isClientConnected(){
		return clientMessenger.get() != null;
	}

	public boolean isDetailsConnected()
	{
		return detailsMessenger.get() != null && detailsId != 0;
	}

	/**
	 * Sends what 15 with the refreshed info, including its queue position, under "di".
	 */
	public void sendRefreshInfo(TorrentMetaInfo mi, long position)
	{
		Log.i(TAG, "sendRefreshDownloadInfo");
		DownloadInfo di = new DownloadInfo(mi);
		di.setQueuePosition(position);
		Message msg = Message.obtain(null, 15, di.getId(), 0);
		msg.getData().putParcelable("di", di);
		try
		{
			clientMessenger.get().send(msg);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isScheduleActive(){
		return outsideSchedule && scheduleEnabled;
	}

	/**
	 * Loads metainfo off the handler thread; an IOException yields null, which callers treat as a
	 * failure.
	 */
	class MetaInfoLoader extends AsyncTask<DownloadInfo, Void, TorrentMetaInfo>
	{

		@Override
		protected TorrentMetaInfo doInBackground(DownloadInfo... params)
		{
			TorrentMetaInfo result = null;
			try
			{
				result = TorrentMetaInfo.load(params[0], TorrentService.this);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Runs on the service's looper. Commands arrive as what with arg1, arg2 and a bundle, and any
	 * reply left in toSend goes to the sender's replyTo at the end.
	 */
	class TorrentHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Message toSend = null;
			int id = msg.arg1;
			switch (msg.what){
				// what 0 is a command group chosen by arg1; arg2 or the bundle carries the
				// argument.
				case 0:{
					switch (msg.arg1){
						case 0: {
							Log.w(TAG, "got shotdown");
							stopSelf();
							break;
						}
						case 4:{
							Log.i(TAG, "got pause " + msg.arg2 + " TSHandler");

							// Pause and resume take an "ids" array when present; otherwise they
							// apply to every download.
							if (msg.getData().containsKey("ids")) {
								int[] ids = msg.getData().getIntArray("ids");
								for (int id1 : ids) {
									downloads.pauseDownload(id1, true);
								}
							} else {
								downloads.pauseAll(true);
							}
							updateNotification();
							break;
						}
						case 5:{
							if (msg.getData().containsKey("ids")) {
								int[] ids = msg.getData().getIntArray("ids");
								for (int id1 : ids) {
									downloads.pauseDownload(id1, false);
								}
							} else {
								downloads.pauseAll(false);
							}
							updateNotification();
							break;
						}
						case 6:{
							DownloadManager relatedDownload = downloads.getDownload(msg.getData().getInt("id"));
							if (relatedDownload != null) {
								relatedDownload.addTrackers(new String[]{msg.getData().getString("tracker")});
							}
							break;
						}
						case 8:{
							DownloadManager dm = downloads.getDownload(msg.arg2);
							if (dm != null) {
								dm.setShortLink(msg.getData().getString("link"));
								downloads.persistDownload(dm);
							}
							break;
						}
						case 9:{
							long position = msg.getData().getLong("queue_possition");
							int cId = msg.arg2;
							DownloadManager dm = downloads.getDownload(cId);
							if (dm != null) {
								dm.setQueuePosition(position);
							}
							break;
						}
						case 10:{
							DownloadManager dm = downloads.getDownload(msg.getData().getInt("id"));
							String directory = msg.getData().getString("path");
							if (dm != null) {
								dm.changeDirectory(directory);
							}
							break;
						}
						// queueFlag is one of the conditions in shouldStopService.
						case 11:{
							queueFlag = msg.arg2 != 0;
							break;
						}
					}
					break;
				}
				case 1:{
					Log.d(TAG, "Add in TS Metainfo " + id);
					toSend = handleMetaInfo(id, msg);
					break;
				}
				// The client's answer to an offer: arg2 0 proceeds and anything else abandons. A
				// pending entry is matched first, otherwise a metainfo from metaInfoById. Both
				// lists drop the entry either way, and an abandoned pending manager is cancelled.
				case 2:{
					boolean proceed = msg.arg2 == 0;
					String resultMessage = "handle ";
					resultMessage += proceed ? "PROCEED " : "ABANDON ";
					resultMessage +=  id;
					Log.d(TAG, "Add in TS Abandon" + id);
					DownloadManager found = null;
					for(DownloadManager dm: pendingDownloads){
						if(dm.getTorrent().getId() == id){
							found = dm;
							break;
						}
					}
					// The class loader is set so the DownloadInfo parcel in "files" can be
					// rebuilt.
					msg.getData().setClassLoader(getClass().getClassLoader());
					DownloadInfo.FileInfoStack infoStack = null;
					if (msg.getData().containsKey("files")) {
						infoStack = msg.getData().getParcelable("files");
					}

					boolean isScaned = false;
					if (msg.getData().containsKey("is_scaned")) {
						isScaned = msg.getData().getBoolean("is_scaned");
					}

					boolean isSeq = false;
					if (msg.getData().containsKey("is_sequential")) {
						isSeq = msg.getData().getBoolean("is_sequential");
					}

					boolean isQueueFiles = false;
					if (msg.getData().containsKey("is_queueFiles")) {
						isQueueFiles = msg.getData().getBoolean("is_queueFiles");
					}

					String destinationFolder;
					if (msg.getData().containsKey("destinationFolder")) {
						destinationFolder = msg.getData().getString("destinationFolder");
					} else {
						// Without a folder, the default storage folder is used.
						destinationFolder = StorageUtils.getDefaultFolder().getAbsolutePath();
					}

					if(found == null && metaInfoById.containsKey(id)){
						if(proceed){
							try
							{
								TorrentMetaInfo mi = metaInfoById.get(id);
								if(infoStack != null){
									mi.applyFileInfoStack(infoStack);
								}
								downloads.startDownload(mi, destinationFolder, isScaned, isSeq, isQueueFiles);
								updateNotification();
								downloads.sendInfo(id);
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						metaInfoById.remove(id);
						Log.i(TAG, resultMessage);
					} else{
						if(found != null){
							if(proceed){
								if(infoStack != null){
									found.getTorrent().applyFileInfoStack(infoStack);
								}
								found.getTorrent().setSaveDir(destinationFolder);
								try
								{
									downloads.startDownload(found.getTorrent(), destinationFolder, isScaned, isSeq, isQueueFiles);
								} catch (IOException e)
								{
									e.printStackTrace();
								}
								updateNotification();
								downloads.sendInfo(id);
							} else{
								found.cancel(false);
							}
							pendingDownloads.remove(found);
							metaInfoById.remove(id);
						} else{
							Log.w(TAG, resultMessage);
						}
					}
					break;
				}
				// A copy is kept because the message is recycled after handleMessage returns. A
				// brief of zeros then goes straight to its replyTo.
				case 3:{
					Log.i(TAG, "got DOWNLOAD_EVENT id: " + id);
					if(id != 0 && downloads.getDownload(id) != null){
						pendingDownloadEvent.set(Message.obtain(msg));
						onPeerBrief(id, 0, 0, 0);
					}
					break;
				}
				case 6:{
					// arg1 selects the setting and arg2 carries its value; enabled is arg2 being
					// nonzero.
					boolean enabled = msg.arg2 != 0;
					switch (msg.arg1){
						case 1:{
							updatePowerState(enabled);
							refreshState();
							break;
						}
						case 6:{
							updateWifiState(enabled);
							refreshState();
							break;
						}
						case 9:{
							downloads.setMaxConnections(msg.arg2);
							break;
						}
						case 13:{
							setDownloadLimit(msg.arg2);
							break;
						}
						case 14:{
							setUploadLimit(msg.arg2);
							break;
						}
						case 16:{
							LibTorrent.INSTANCE.SetUPNP(enabled);
							break;
						}
						case 17:{
							LibTorrent.INSTANCE.SetNATPMP(enabled);
							break;
						}
						case 18:{
							LibTorrent.INSTANCE.SetLSD(enabled);
							break;
						}
						case 19:{
							String lang = msg.getData().getString("language");
							applyLanguage(lang);
							break;
						}
						case 20:{
							// Parses the new threshold from a string and reads the battery state
							// again.
							minBatteryLevel = Integer.parseInt(msg.getData().getString("min_battery_level"));
							updateBatteryLevel();
							break;
						}
						case 21:{
							Log.w(TAG, "changed");
							SharedPreferences prefs = MainActivity.getPreferences(TorrentService.this);
							int type = Integer.parseInt(prefs.getString("proxy_types", "0"));
							String host = prefs.getString("proxy_host", "");
							int port = Integer.parseInt(prefs.getString("proxy_port", "3128"));
							String user = prefs.getString("proxy_user", "");
							String pass = prefs.getString("proxy_pass", "");
							// Same type adjustment as onCreate; a proxy type other than 0 with an
							// empty host is not applied.
							if((type == 2 || type == 4) && !user.equals("")){
								type++;
							}
							if(type != 0 && host.equals("")){
								break;
							}
							LibTorrent.INSTANCE.SetProxy(type, host, port, user, pass);
							break;
						}
						case 23:{
							completeNotify = enabled;
							break;
						}
						case 24:{
							completeSound = enabled;
							break;
						}
						case 25:{
							completeVibration = enabled;
							break;
						}
						case 26:{
							Log.w(TAG, "encrypt_change");
							SharedPreferences encPrefs = MainActivity.getPreferences(TorrentService.this);
							int inEncPolicy = Integer.parseInt(encPrefs.getString("in_enc_policy", "0"));
							int outEncPolicy = Integer.parseInt(encPrefs.getString("out_enc_policy", "0"));
							int allowedEncLevel = Integer.parseInt(encPrefs.getString("allowed_enc_level", "1"));
							boolean preferRc4 = encPrefs.getBoolean("prefer_rc4", true);
							LibTorrent.INSTANCE.SetPESettings(inEncPolicy, outEncPolicy, allowedEncLevel, preferRc4);
							break;
						}
						case 27:{
							LibTorrent.INSTANCE.SetMaxDownloads(msg.arg2);
							break;
						}
						case 28:{
							shutdownWhenCompleted = enabled;
							break;
						}
						case 29:{
							pauseDownloaded = enabled;
							break;
						}
						case 30:{
							// reloadSchedule then recomputes the window state and applies it.
							scheduleEnabled = enabled;
							reloadSchedule();
							break;
						}
					}
					break;
				}
				// arg2 nonzero deletes fully; id 0 means a batch given in "ids".
				case 14:{
					boolean fullDelete = msg.arg2 != 0;
					if(id != 0){
						Log.w(TAG, "got delete (single) for: " +id);
						Log.d(TAG, "Delete in TS " + id);
						downloads.deleteDownload(id, fullDelete);
						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(id);
					} else{
						int[] ids = msg.getData().getIntArray("ids");
						if(ids != null){
							downloads.removeDownloads(ids, fullDelete);
						}
					}
					break;
				}
				// arg2 is the file index and "download" the selection flag. The change is
				// persisted, a refresh goes to the client and any completion notification for the
				// download is cleared.
				case 16:{
					Log.i(TAG, "got CHANGE_FILES_PRIORITY id: " + id);
					DownloadManager localDm = downloads.getDownload(id);
					if (localDm != null) {
						boolean flag = msg.getData().getBoolean("download");
						System.out.println("Come download:" + flag + " for:" + localDm.getPath());
						localDm.setFileSelected(msg.arg2, flag);
						downloads.persistDownload(localDm);
						refreshDownloadInfo(localDm.getTorrent(), localDm.getQueuePosition());
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						nm.cancel(localDm.getTorrent().getId());
					}
					break;
				}
				// RSS commands by arg1: 0 adds a feed and stores its url, 1 removes feed key arg2,
				// 3 replies with a summary list, and 4 replies with the items of feed arg2. Both 3
				// and 4 refresh feeds before reading them.
				case 17:{
					SharedPreferences preferences = getPreferences();
					switch (msg.arg1){
						case 0:{
							String url = msg.getData().getString("new_rss");
							addRss(url);
							RssUrlPreferences.addRssUrl(preferences, preferences.edit(), url);
							break;
						}
						case 1:{
							RssUrlPreferences.removeRssUrl(preferences, preferences.edit(), rssManagers.get(msg.arg2).getUrl());
							removeRss(msg.arg2);
							break;
						}
						case 3:{
							toSend = Message.obtain(null, 3);
							ArrayList<Bundle> list = new ArrayList<Bundle>();
							for (int i = 0; i < rssManagers.size(); i++)
							{
								Bundle bundle = new Bundle();
								RssManager rssManager = rssManagers.valueAt(i);
								LibTorrent.INSTANCE.UpdateRss(rssManager.getKey(), rssManager);
								bundle.putString("rss_url", rssManager.getUrl());
								bundle.putBoolean("rss_is_error", rssManager.isFailed());
								if (rssManager.isFailed())
								{
									bundle.putString("rss_error", rssManager.getError());
								}
								else
								{
									bundle.putString("rss_name", rssManager.getTitle());
									bundle.putInt("rss_size", rssManager.getItems().length);
								}
								bundle.putInt("rss_id", rssManager.getKey());
								list.add(bundle);
							}
							toSend.getData().putParcelableArrayList("rss_list", list);
							break;
						}
						case 4:{
							toSend = Message.obtain(null, 4);
							RssManager rssManager = rssManagers.get(msg.arg2);
							LibTorrent.INSTANCE.UpdateRss(rssManager.getKey(), rssManager);
							ArrayList<RssItem> items = new ArrayList<RssItem>();
							for (RssItem item : rssManager.getItems())
							{
								items.add(item);
							}
							toSend.getData().putParcelableArrayList("rss_items", items);
							break;
						}
					}
					break;
				}
				// Creates a torrent from "source". The entry is kept in createdInfos and shown to
				// the client at once. The native creation runs on its own thread, which then posts
				// what 20 with created_id back to this handler.
				case 19:{
					Log.i(TAG, "service get info " + msg.getData().getString("source"));
					final Bundle data = msg.getData();
					String tFile = data.getString("parent") + "/" + data.getString("name") + ".torrent";
					final DownloadInfo info = new DownloadInfo(tFile);
					info.setDestinationFolder(data.getString("parent") + "/");
					info.setSeeded(true);
					info.setState(11);
					info.setQueuePosition(-1L);

					createdInfos.add(info);
					if (isClientConnected())
					{
						Messenger client = clientMessenger.get();
						Message createMsg = Message.obtain(null, 19);
						createMsg.getData().putParcelable("create_info", info);
						try
						{
							client.send(createMsg);
						} catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							LibTorrent.INSTANCE.CreateTorrent(data.getString("source"),
                                    data.getString("parent"),
                                    data.getString("name"),
                                    data.getStringArray("web_seeds"),
                                    data.getStringArray("trakers"),
                                    data.getString("comment"),
                                    data.getInt("pieces_size"));
							Message msg = obtainMessage(20);
							msg.getData().putInt("created_id", info.getId());
							msg.getData().putString("torrent_file", info.getUri());
							msg.getData().putString("destinationFolder", info.getDestinationFolder());
							msg.getData().putBoolean("is_scaned", true);
							try
							{
								messenger.send(msg);
							} catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
					}).start();
					break;
				}
				// Adds a torrent file. A created one is matched by created_id and taken out of
				// createdInfos; otherwise the file path is loaded. A failure or a duplicate shows
				// a toast. On success the metainfo is registered and a proceed message (what 2,
				// arg2 0) goes to this same handler, which starts the download.
				case 20:{
					String torrentFile = msg.getData().getString("torrent_file");
					String destinationFolder = msg.getData().getString("destinationFolder");
					DownloadInfo info = null;
					if(msg.getData().containsKey("created_id")){
						int createdId = msg.getData().getInt("created_id");
						for(DownloadInfo createdInfo: createdInfos){
							if(createdId == createdInfo.getId()){
								info = createdInfo;
								break;
							}
						}
						if (info != null) {
							createdInfos.remove(info);
						}
					}
					DownloadInfo toLoad  = info != null ? info : new DownloadInfo(torrentFile);
					TorrentMetaInfo mi;
					try {
						// Blocks the handler until loading finishes.
						mi = new MetaInfoLoader().execute(toLoad).get();
					} catch (InterruptedException | ExecutionException e) {
						e.printStackTrace();
						mi = null;
					}
					if(mi == null){
						Toast toast = Toast.makeText(getApplicationContext(), torrentFile + " " + getString(R.string.not_added), Toast.LENGTH_LONG);
						toast.show();
						break;
					}
					if(downloads.findDuplicate(mi) != null){
						Toast toast = Toast.makeText(getApplicationContext(), mi.getName() + " " + getString(R.string.already_downloading), Toast.LENGTH_LONG);
						toast.show();
						break;
					}
					createDownloadInfo(mi);
					Message newMsg =  obtainMessage(2);
					newMsg.getData().putString("destinationFolder", destinationFolder);
					newMsg.getData().putBoolean("is_scaned", msg.getData().getBoolean("is_scaned"));
					newMsg.arg1 = mi.getId();
					newMsg.arg2 = 0;
					try
					{
						messenger.send(newMsg);
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
					break;
				}
				case 21:{
					if (id != 0) {
						DownloadManager dm = downloads.getDownload(id);
						if (dm != null) {
							dm.setSequentialDownload(msg.getData().getBoolean("sequential"));
						}
					}
					break;
				}
				case 22:{
					if (id != 0) {
						DownloadManager dm = downloads.getDownload(id);
						if (dm != null) {
							dm.setQueueFilesDownload(msg.getData().getBoolean("queue_download"));
						}
					}
					break;
				}
				case 23:{
					if (id != 0) {
						DownloadManager dm = downloads.getDownload(id);
						if (dm != null) {
							dm.changeFileQueuePosition(msg.getData().getInt("from_position"), msg.getData().getInt("to_position"));
						}
					}
					break;
				}
				case 25:{
					// The main client leaves: it gets no more updates.
					if (msg.replyTo != null && msg.replyTo.equals(clientMessenger.get()))
						clientMessenger.set(null);
					break;
				}
				// Registers the details listener for download id; the copy's replyTo is the
				// sender's messenger.
				case 26:{
					detailsId = id;
					detailsMessenger.set(Message.obtain(msg).replyTo);
					break;
				}
				case 27:{
					detailsId = 0;
					detailsMessenger.set(null);
					break;
				}
				case 28:{
					// Registers the stream listener for download id.
					streamId = id;
					// arg2 picks the file whose pieces go to the stream listener.
					piecesFileIndex = msg.arg2;
					streamMessenger.set(Message.obtain(msg).replyTo);
					break;
				}
				case 29:{
					// Stops the stream listener and resets the file index.
					streamId = 0;
					piecesFileIndex = -1;
					streamMessenger.set(null);
					break;
				}
				// Restricts downloading to the file at "path" and reapplies priorities; what 32
				// clears that selection.
				case 31:{
					if (id != 0) {
						DownloadManager localDm = downloads.getDownload(id);
						if (localDm != null) {
							String filePath = msg.getData().getString("path");
							if (filePath != null) {
								localDm.setSelectedFile(filePath);
								localDm.applyPriorities();
							} else {
								return;
							}
						}
					}
					break;
				}
				case 32:{
					if (id != 0) {
						DownloadManager localDm = downloads.getDownload(id);
						if (localDm != null) {
							localDm.clearSelection();
							localDm.applyPriorities();
						}
					}
					break;
				}
			}

			// The reply goes to the sender's replyTo; a failed send is only logged.
			if(toSend != null){
				try
				{
					msg.replyTo.send(toSend);
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
