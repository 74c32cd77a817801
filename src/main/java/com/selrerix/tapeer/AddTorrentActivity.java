/*
 * Lets the user review a torrent before adding it, whether it comes from a local file, a content
 * URI, an http(s) URL, a magnet link or an existing id. onCreate resolves the source, fetching
 * URLs through downloadTorrent and copying content URIs to a file. loadTorrentInfo then parses
 * non-magnet torrents with LibTorrent, and initAddTorrent checks for duplicates, free space and
 * FAT file-size limits. The start button goes through startTorrent and validateAndStart to
 * finishWithResult, which hands the choice to DownloadControlClient. Magnets first fetch metadata
 * (startMetadataDownload), and onStatusChanged rebuilds the view when it arrives. The static
 * instance and MainActivity.instance are shared with fragments and the main screen, and the
 * activity's state is saved and rebuilt across recreation.
 */
package com.selrerix.tapeer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.LibTorrent;
import com.selrerix.tapeer.bitTorrent.MetaInfo.Torrent;
import com.selrerix.tapeer.bitTorrent.TorrentInfo;
import com.selrerix.tapeer.torrent.adapters.TabsPagerAdapter;
import com.selrerix.tapeer.torrent.AddTorrentListener;
import com.selrerix.tapeer.torrent.clientservice.DownloadControlClient;
import com.selrerix.tapeer.torrent.fragments.AddTorrentDetailsFragment;
import com.selrerix.tapeer.torrent.fragments.FileDialogFragment;
import com.selrerix.tapeer.torrent.fragments.FilesFragment;
import com.selrerix.tapeer.torrent.utils.HashPreferences;
import com.selrerix.tapeer.torrent.utils.MagnetLink;
import com.selrerix.tapeer.torrent.utils.FileSize;
import com.selrerix.tapeer.torrent.utils.HexUtils;
import com.selrerix.tapeer.torrent.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddTorrentActivity extends AnalyticTrackedActivity implements AddTorrentListener, FileDialogFragment.OnFolderSelectedListener {
	/**
	 * Set to this in onCreate and cleared in finish and closeActivity. confirmStartAnyway reaches
	 * the activity through it, and initAddTorrent reads files through it.
	 */
	public static AddTorrentActivity instance = null;
	private static final String TAG = AddTorrentActivity.class.getSimpleName();
	public static int defaultSize = 400;

	/**
	 * Recomputed as requiredSpace > freeSpace whenever either side changes. It does not block the
	 * start by itself; validateAndStart turns it into a confirm-anyway dialog.
	 */
	public boolean notEnoughSpace = false;
	public long requiredSpace, freeSpace;
	private DownloadInfo downloadInfo;
	AddTorrentDetailsFragment detailsFragment;
	ViewPager viewPager;
	TabsPagerAdapter pagerAdapter;
	DownloadControlClient clientService;
	Menu menu;
	/**
	 * Set by onInfoReady and cleared by finishWithResult.
	 */
	boolean metadataReceived = false;
	boolean fromMain = false;
	/**
	 * True when the torrent is completed or its hash matches a stored entry. When true, onStart
	 * builds no tabs and onSaveInstanceState keeps only the error, URI and existing_uri.
	 */
	boolean alreadyAdded = false;
	public String downloadFolder = null;
	public boolean downloadingMetadata = false;
	/**
	 * Set in onStart when the current info is a magnet, and saved. Once metadata has arrived,
	 * downloadInfo may stop being a magnet while this stays true; startTorrent and
	 * onRestoreInstanceState test exactly that pair.
	 */
	public boolean isMagnet = false;
	boolean downloadingUrl = false;
	/**
	 * Null until initAddTorrent fills it from downloadInfo or the files tab calls setFileStack.
	 * Once it is set, only its enabled files count towards requiredSpace.
	 */
	public DownloadInfo.FileInfoStack files = null;
	/**
	 * An empty string means no error. Any non-empty value makes loadTorrentInfo show
	 * showOpenError, and a restored value does the same in onCreate.
	 */
	String errorMessage = "";
	public boolean isFat = false;
	public boolean tooLargeForFat = false;
	// files larger than this cannot be stored on a FAT file system
	public static final double maxFatFileSize = Math.pow(2, 32);
	Uri torrentUri;
	private String	existingUri;
	/**
	 * Built during activity construction, so messages from downloadTorrent's worker thread are
	 * handled on the main thread. There it hides the progress bar, records the error (empty on
	 * success) and lets loadTorrentInfo decide between the error dialog and initAddTorrent.
	 */
	Handler downloadResultHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			downloadingUrl = false;
			errorMessage = msg.getData().getString("error");

			findViewById(R.id.progressbarLayout).setVisibility(View.GONE);
			loadTorrentInfo();
			return false;
		}
	});
	/**
	 * Either shows the duplicate dialog or prepares the add screen: it measures free space in the
	 * chosen folder, sizes the selection, checks FAT limits, fills the name and refreshes both
	 * tabs. The duplicate case triggers when the torrent is completed or when already is true.
	 */
	private void initAddTorrent(boolean already)
	{
		setTitle(R.string.menu_item_add_torrent);

			alreadyAdded = downloadInfo.isCompleted() || already;

		if (downloadInfo.isCompleted() || already)
		{
			new MaterialDialog.Builder(this)
					.title(R.string.already_in_list)
					.content(downloadInfo.toString())
					.positiveText(R.string.open_details)
					.negativeText(R.string.cancel)
					.cancelable(false)
					.callback(new MaterialDialog.ButtonCallback()
					{
						@Override
						public void onNegative(MaterialDialog dialog) {
							finishWithResult(false);
						}

						@Override
						public void onPositive(MaterialDialog dialog) {
							// If the main screen is not running, it is launched with existing_uri
							// so it can open the entry itself. The new activity is not created
							// synchronously, so instance is normally still null below and the else
							// branch just closes.
							if (MainActivity.instance == null) {

								Intent i = new Intent(AddTorrentActivity.this, MainActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								i.putExtra("existing_uri", existingUri);
								startActivity(i);
							}
							if (MainActivity.instance != null)
							{
								MainActivity.instance.hasIncomingTorrent = false;
								MainActivity.instance.showDownloadDetails(MainActivity.getDownloadsAdapter().findByUri(existingUri));
								closeActivity();

							} else closeActivity();
						}
					}).show();
		}
		else
		{
			// Makes sure the external Download folder exists, since onCreate uses it as the
			// default download folder.
			File path = new File(Environment.getExternalStorageDirectory().getPath(), "Download");

			if (!(path.exists()))
				new File(Environment.getExternalStorageDirectory().getPath(), "Download").mkdir();

			File root = Environment.getExternalStorageDirectory();
			// With no folder chosen, free space is measured at the external storage root.
			freeSpace = StorageUtils.getFreeSpace(downloadFolder == null ? root.getAbsolutePath() : downloadFolder);
			// Before any file selection the whole torrent counts. For example, a 5 GB torrent with
			// 3 GB free sets notEnoughSpace to true.
			requiredSpace = (files == null) ? downloadInfo.getTotalBytes() : instance.files.getEnabledLength();
			notEnoughSpace = (requiredSpace > freeSpace);
			if (files == null)
				files = downloadInfo.getFileStack();
			// Must run after files is filled on the previous lines, because checkFatFileSizes
			// reads files.
			isFat = LibTorrent.INSTANCE.IsFAT(downloadFolder == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : downloadFolder);
			checkFatFileSizes();
			TextView nameView = (TextView)findViewById(R.id.add_torrent_name);
			nameView.setText(downloadInfo.toString());
			// After an http(s) download the tabs were built before the torrent was read.
			if (detailsFragment != null)
				detailsFragment.refresh();
			if (FilesFragment.current != null)
				FilesFragment.current.refresh();
			(findViewById(R.id.action_add_torrent)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startTorrent();
				}
			});
		}
	}
	/**
	 * Fetches a .torrent file on a background thread into the torrents folder, named by the info
	 * hash in hex. A message is always posted to downloadResultHandler, even on failure, so the
	 * progress bar is always hidden again.
	 */
	private	 void	downloadTorrent(final String url)
	{
		findViewById(R.id.progressbarLayout).setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String error = "";
				String name = downloadInfo.getIdHex() + ".torrent";

				File file = new File(StorageUtils.getStorageDir(), name);
				try {
					URL newurl = new URL(url);
					URLConnection connection = newurl.openConnection();
					connection.setConnectTimeout(10000);
					InputStream inputStream = connection.getInputStream();
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);

						byte[] buffer = new byte[16384];
						int read = inputStream.read(buffer);
						while (read > 0) {
							fos.write(buffer, 0, read);
							read = inputStream.read(buffer);
						}
					} finally {
						inputStream.close();
						if (fos != null)
							fos.close();
					}
				} catch (IOException e) {
					Log.i("add_torrent", "error");
					error = e.getMessage();
					e.printStackTrace();
				}
				Log.i("add_torrent", "file created");

				// A partly written file still sets torrentUri, but the non-empty error stops
				// loadTorrentInfo from parsing it and leads to showOpenError.
				if (file.exists())
					torrentUri = Uri.fromFile(file);
				Message msg = Message.obtain(null, 0);
				msg.getData().putString("error", error);
				downloadResultHandler.sendMessage(msg);
			}
		});
		thread.start();
	}
	/**
	 * Hides the toolbar title and enables the up button. A press on it reaches onBackPressed
	 * through onOptionsItemSelected.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			actionBar.setDisplayShowTitleEnabled(false);

		}
	}
	/**
	 * Parses a local non-magnet torrent and replaces downloadInfo with one built from the parsed
	 * info. Afterwards, unless the activity is finishing, it shows the error or creates the client
	 * and runs initAddTorrent with the duplicate check. Magnets skip parsing, because their
	 * metadata arrives later through onStatusChanged.
	 */
	private	void	loadTorrentInfo()
	{
		boolean infoLoaded = false;


		if (downloadInfo != null && !downloadInfo.isMagnet() && (errorMessage == null || errorMessage.length() == 0) && torrentUri != null) {
			final TorrentInfo info = LibTorrent.INSTANCE.GetTorrentInfo(torrentUri.getPath());

			if (info != null)
			{
				info.parse();
				// An empty info.error means the parse succeeded. Any text is kept as the message
				// for showOpenError.
				if (info.error.length() == 0) {
					downloadInfo = new DownloadInfo(torrentUri.getPath(), info);
					infoLoaded = true;
				}
				else
					errorMessage = info.error;
			}
			else
				errorMessage = getString(R.string.get_torrent_info_error);
		}

		if (!isFinishing())
		{
			// Shows the error when a non-magnet failed to load or any message is set. For example,
			// a magnet with an empty message has infoLoaded false but isMagnet true, so it goes on
			// to initAddTorrent.
			if ((!infoLoaded && (downloadInfo == null || !downloadInfo.isMagnet())) || ((errorMessage != null && (errorMessage == null || errorMessage.length() != 0))))
				showOpenError();
			else {
				MainActivity.setForceExit(this, false);
				clientService = new DownloadControlClient(getApplicationContext(), this);
				// The duplicate lookup uses the info hash taken from the magnet link for magnets,
				// and the torrent's hash bytes otherwise.
				initAddTorrent(findExistingTorrent(downloadInfo.isMagnet() ? downloadInfo.getMagnetLink().getInfoHash() : downloadInfo.getHashBytes()));
			}
		}
	}
	/**
	 * Sets tooLargeForFat when the folder is FAT and any enabled file is larger than
	 * maxFatFileSize. Disabled files are ignored: a 5 GB file that is enabled sets the flag, and
	 * the same file disabled does not.
	 */
	private	void	checkFatFileSizes()
	{
		tooLargeForFat = false;
		if (!isFat || files == null)
			return;
       for (int idx = 0; idx < files.getCount(); idx++)
       {
	       if (files.getPack(idx).isEnabled() && files.getPack(idx).getLength() > maxFatFileSize )
	       {
		       tooLargeForFat = true;
		       break;
	       }
       }

	}
	/**
	 * Three cases. While metadata is downloading, or once a magnet's metadata has arrived, this
	 * commits the chosen folder, resumes the download and finishes. While a URL is downloading, it
	 * does nothing. Otherwise it checks space and starts.
	 */
	private void	startTorrent()
	{

		// Covers both a metadata download in progress and a magnet whose metadata has arrived.
		if (downloadingMetadata || (isMagnet && !downloadInfo.isMagnet()))
		{
			Log.i(TAG, downloadFolder);

			// The folder is sent to the service before the download is unpaused, so it resumes
			// into the chosen folder.
			updateSaveFolder();

			downloadingMetadata = false;
			clientService.setPaused(false);
			downloadInfo.setActive(false);
			if (MainActivity.instance != null)
			MainActivity.instance.torrentClientService.getAdapter().refreshItemAt(downloadInfo.getId());
			finish();

		}
		else if (downloadingUrl)
		{
			Log.i(TAG, "" + downloadingUrl);
		}
		else
		{

				validateAndStart();

		}

		// Cleared in every branch, including when validateAndStart only shows a dialog.
		if (MainActivity.instance != null)
			MainActivity.instance.hasIncomingTorrent = false;

	}
	/**
	 * The state code 4 is sent only when the main activity exists; the pause and the active flag
	 * are set in any case.
	 */
	private	void	startMetadataSync()
	{
		int[] arr = {downloadInfo.getId()};

		if (MainActivity.instance != null)
			MainActivity.instance.torrentClientService.sendIds(4, arr);
		// Paired with startTorrent, which unpauses the download and sets the active flag back to
		// false.
		clientService.setPaused(true);
		downloadInfo.setActive(true);
		if (MainActivity.instance != null)
			MainActivity.instance.torrentClientService.getAdapter().refreshItemAt(downloadInfo.getId());
	}
	/**
	 * Runs when the user backs out during a metadata download. It removes the torrent through the
	 * main screen's service, through the local client, and from the main list.
	 */
	private void	deleteMetadata()
	{
		int[] arr = {downloadInfo.getId()};
		Log.d("delete_metadata", "Delete in addTorrent " + arr[0]);

		if (MainActivity.instance != null)
			MainActivity.instance.torrentClientService.sendDeleteRequest(arr, 1);
		clientService.deleteMetadata();


		if (MainActivity.instance != null)
			MainActivity.instance.deleteTorrent(arr[0], true);
	}
	/**
	 * Does nothing unless the main screen exists. Otherwise it sends the folder with a trailing
	 * slash and updates the matching list entry the same way.
	 */
	private	void	updateSaveFolder()
	{
		int id = downloadInfo.getId();

		if (MainActivity.instance != null) {
			MainActivity.instance.torrentClientService.sendFilePath(10, id, downloadFolder + "/");

			DownloadInfo info = MainActivity.getDownloadsAdapter().findById(downloadInfo.getId());
			if (info != null)
				info.setDestinationFolder(downloadFolder + "/");
		}
	}
	/**
	 * Returns the provider's DATA column for the URI. It returns null when the cursor is null or
	 * the column is missing, because the exception is swallowed, and onCreate then copies the
	 * content instead.
	 */
	protected String getRealPathFromUri(Uri contentUri)
	{
		String ret = null;
		Log.i("get_path_from_content", "get_path_from_content : " + contentUri);
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if(cursor != null){
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				ret = cursor.getString(column_index);
			}catch (Exception ex){
			}
			cursor.close();
		}
		return ret;
	}
	/**
	 * Calls super.finish directly, skipping this class's finish, so no main screen is launched for
	 * it. If the main screen has an incoming torrent pending, it is brought to the front and
	 * finished 50 ms later from a worker thread.
	 */
	public void	closeActivity()
	{
		instance = null;
		super.finish();


			if (MainActivity.instance != null && MainActivity.instance.hasIncomingTorrent)
			{
				Intent i = new Intent(this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				final Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						MainActivity.instance.finish();
					}
				});
				thread.start();
			}


		overridePendingTransition(R.anim.no_animation,  R.anim.scale_out);
	}
	/**
	 * Codes -1 and -3 get messages naming the URI; every other code keeps the malformed-file
	 * message. Pressing OK closes the dialog and calls finish.
	 */
	@Override
	public void	showErrorDialog(int errorCode)
	{

			String message = getString(R.string.torrent_file_is_malformed_or_damaged);

			switch (errorCode)
			{
				case -1:
					message = getString(R.string.url_is_malformed, downloadInfo.getUri());
					break;
				case -3:
					message = getString(R.string.unamble_to_read_data_from, downloadInfo.getUri());
					break;
				default:
					break;
			}
			if (!isFinishing())
			{
				new MaterialDialog.Builder(this).title(R.string.error)
						.content(message)
						.positiveText(R.string.ok)
						.cancelable(false)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								dialog.cancel();
								finish();
							}
						}).show();
			}

	}
	/**
	 * Called with a new selection. It recomputes requiredSpace and the space and FAT flags against
	 * the current freeSpace, then updates the counts. For example, 3 of 10 files enabled,
	 * totalling 2 GB, give requiredSpace 2 GB and counts 3/10. Needs detailsFragment to be set.
	 */
	public void setFileStack(DownloadInfo.FileInfoStack files) {
		this.files = files;
		int fileCount = files.countEnabled();
		int  allFilesCount = files.getCount();

		requiredSpace = this.files.getEnabledLength();
		checkFatFileSizes();
		notEnoughSpace = (requiredSpace > freeSpace);
		detailsFragment.setFileCounts(fileCount, allFilesCount);

	}
	/**
	 * A null argument keeps the current downloadInfo and only marks the metadata as received.
	 */
	@Override
	public void onInfoReady(DownloadInfo downloadInfo) {

		metadataReceived = true;
		if (downloadInfo != null)
			this.downloadInfo = downloadInfo;
	}

	public void setDetailsFragment(AddTorrentDetailsFragment frag) {
		detailsFragment = frag;
	}
	/**
	 * The message lists the reasons for blocking. Yes goes on with finishWithResult(true); No only
	 * closes the dialog and leaves the activity open.
	 */
	protected  void	confirmStartAnyway(String message)
	{

			String content =  message + getString(R.string.start_anyway_question) ;
			new MaterialDialog.Builder(this).content(content).positiveText(getString(R.string.yes) + " " + getString(R.string.not_recommended)).negativeText(R.string.no).callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onNegative(MaterialDialog dialog) {
					dialog.cancel();
				}

				@Override
				public void onPositive(MaterialDialog dialog) {
					dialog.cancel();
					AddTorrentActivity.instance.finishWithResult(true);
				}
			}).show();

	}
	/**
	 * With res true it checks that the folder is writable, stores it as the default and adds the
	 * download with options from the details tab. With res false it abandons the download. It then
	 * sets the "proceed" result and closes. During a metadata download a true result leaves the
	 * activity open, so the progress stays visible.
	 */
	void	finishWithResult(boolean res)
	{
		if (downloadInfo == null)
		{
			closeActivity();
			return;
		}
		if (res) {
			// Returns before any client call, so the user can pick another folder and try again.
			if (!new File(downloadFolder).canWrite()) {//if can't create file by some reasons
				new MaterialDialog.Builder(this).content(R.string.not_have_write).positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.cancel();
					}
				}).show();
				return;
			}
			MainActivity.getPreferences(this).edit().putString("default_folder", downloadFolder).commit();
			downloadInfo.setDestinationFolder(downloadFolder + "/");
		}
		metadataReceived = false;
		if (clientService != null)
		{
			if (res)
			{
				boolean sequential = false;
				boolean seeding = false;
				if (detailsFragment != null) {
					sequential = detailsFragment.isSequential();
					seeding = detailsFragment.isQueueFiles();
				}
				// Passes isSequential and isQueueFiles from the details tab, or false for both
				// when the tab is absent.
				clientService.addDownload(downloadInfo.getDestinationFolder(), files, false, sequential,seeding);

			}
			else
				clientService.abandonDownload();
		}
		Intent data  = new Intent();
		data.putExtra("proceed", res);
		setResult(RESULT_OK, data);
		if (!downloadingMetadata)
		{
			if (!res)
				closeActivity();
			else
				finish();
		}
		else if (!res)
			closeActivity();
	}
	/**
	 * Sticky flags: checkReadyToStart only raises them, and nothing shown resets them.
	 */
	boolean		detailsLoaded = false;
	boolean		filesLoaded = false;
	boolean		statusLoaded = false;
	/**
	 * Fragments report their loads separately. For example, a call with (true, false, false)
	 * followed by one with (false, true, true) sets all three flags. Once all are set for a magnet
	 * with known, non-zero free space, the metadata download starts, unless space is short.
	 */
	public  void	checkReadyToStart(boolean sizeLoaded, boolean fileListLoaded, boolean torrentStatusLoaded)
	{
		if (!detailsLoaded)
		  detailsLoaded = sizeLoaded;
		if (!filesLoaded)
		  filesLoaded = fileListLoaded;
		if (!statusLoaded)
		  statusLoaded = torrentStatusLoaded;
		if (detailsLoaded && filesLoaded && statusLoaded && downloadInfo.isMagnet()  && freeSpace != 0)
		{
			if (notEnoughSpace)
				return;
			startMetadataDownload();
		}

	}
	/**
	 * Compares the hex of the hash with every stored hash. Any match returns true, and when
	 * several entries match, the last one's uri becomes existingUri.
	 */
	boolean findExistingTorrent(byte[] hash)
	{
		boolean res = false;
		SharedPreferences prefs = MainActivity.getCommonPreferences(this);

		for (String uri : HashPreferences.getHashes(prefs))
		{
			String hashStr = HashPreferences.getString(prefs, uri, "hash");

			if (hashStr != null && HexUtils.bytesToHex(hash).equals(hashStr)) {
				res = true;
				existingUri = HashPreferences.getString(prefs, uri, "uri");
			}
		}
		return (res);
	}
	   @Override
	   protected void attachBaseContext(Context context) {
		   super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
	   }
	/**
	 * Both buttons cancel the dialog, which runs the cancel listener and so closeActivity. OK
	 * additionally calls finish.
	 */
	void	showOpenError()
	{

			MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.error).content(getString(R.string.unable_to_open_uri, torrentUri, errorMessage, "")).positiveText(R.string.ok).negativeText(R.string.quit_button).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.cancel();
                    finish();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.cancel();
                }
            });
            builder.cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeActivity();
                }
            });
            builder.show();
	}
	/**
	 * Only status 8 is handled. The updated entry is taken from the downloads adapter and its
	 * torrent file is parsed again. Space, the FAT check and the file stack are then rebuilt, and
	 * both tabs are refreshed.
	 */
	public  void	onStatusChanged(int status)
	{
		if (status == 8)
		{

				if (menu != null)
					menu.findItem(R.id.downmetadata).setVisible(false);
			   findViewById(R.id.progressbarLayout).setVisibility(View.GONE);
			downloadInfo = MainActivity.getDownloadsAdapter().findById(downloadInfo.getId());

			// Re-enables folder selection, which onRestoreInstanceState disables while metadata
			// downloads.
			detailsFragment.rootView.findViewById(R.id.select_folder_layout).setEnabled(true);

				InputStream inputStream = null;
				File tmpFile  = new File(downloadInfo.getUri());
				try {
					inputStream = new FileInputStream(tmpFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (inputStream != null)
				{
					MetaInfoParseTask task = new MetaInfoParseTask();
					try {
						Torrent metaInfo;
						// get() blocks the calling thread until the background parse returns.
						metaInfo = task.execute(inputStream).get();

						inputStream.close();
						if (metaInfo != null)
							downloadInfo = new DownloadInfo(metaInfo, downloadInfo.getUri(), downloadInfo.getId());
					} catch (IOException | InterruptedException | ExecutionException e) {
						e.printStackTrace();
					}
				}
			requiredSpace = (files == null) ? downloadInfo.getTotalBytes() : files.getEnabledLength();
			notEnoughSpace = (requiredSpace > freeSpace);
			isFat = LibTorrent.INSTANCE.IsFAT(downloadFolder == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : downloadFolder);
			checkFatFileSizes();
			DownloadInfo.FileInfoStack stack;

			if (files == null)
				stack = downloadInfo.getFileStack();
			else
				stack = files;
			if (stack != null)
				setFileStack(stack);
				TextView nameView = (TextView)findViewById(R.id.add_torrent_name);
				nameView.setText(downloadInfo.toString());
				detailsFragment.refresh();
				FilesFragment.current.refresh();
				downloadingMetadata = false;

		}
	}

	@Override
	public void updateDownloadInfo(DownloadInfo info) {
		downloadInfo = info;
	}

	/**
	 * Creates the folder if needed, then recomputes freeSpace, the FAT flags and notEnoughSpace
	 * against the unchanged requiredSpace. For example, switching a 5 GB torrent from a folder
	 * with 3 GB free to one with 10 GB free clears notEnoughSpace.
	 */
	public void setFolder(String folder) {
		downloadFolder = folder;
		File path = new File(downloadFolder);
		if (!path.exists())
			path.mkdirs();
		freeSpace = StorageUtils.getFreeSpace(downloadFolder);
		isFat = LibTorrent.INSTANCE.IsFAT(downloadFolder);
		checkFatFileSizes();
		notEnoughSpace = requiredSpace  > freeSpace;
	}

	@Override
	public int getTorrentId() {
		return downloadInfo.getId();
	}

	@Override
	public void onFolderSelected(String path) {
		// Also shows the new path in the details tab when that tab is attached.
		setFolder(path);
		if  (detailsFragment != null)
			detailsFragment.setFolderPath(path);
	}
	@Override
	public String getTorrentPath() {
		return downloadInfo.getUri();
	}

	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}
	/**
	 * downloadingMetadata is set first so that finishWithResult(true), reached through
	 * validateAndStart, adds the download but keeps the activity open. startMetadataSync then
	 * pauses it. startMetadataSync runs even if validateAndStart only showed a dialog.
	 */
	public void	startMetadataDownload()
	{
		downloadingMetadata = true;
		if (menu != null)
			menu.findItem(R.id.downmetadata).setVisible(false);
		findViewById(R.id.progressbarLayout).setVisibility(View.VISIBLE);
		validateAndStart();
		startMetadataSync();
	}
	@Override
	public void onBackPressed()
	{
		// An open dialog in the details tab is closed first. Only the next back press deletes an
		// in-progress metadata download and abandons the torrent.
		if (detailsFragment != null && detailsFragment.hasOpenDialog())
			detailsFragment.closeDialog();
		else
		{
			if (downloadingMetadata)
				deleteMetadata();
			downloadingMetadata = false;
			finishWithResult(false);
		}
	}
    @Override
    public void	finish()
	{
       // When the activity was not opened from the main screen, that screen is launched so the
       // user ends up in the list.
       if (!fromMain) {
		   Intent i = new Intent(this, MainActivity.class);
		   i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		   startActivity(i);
	   }
	   instance = null;

		super.finish();
		overridePendingTransition(R.anim.no_animation,  R.anim.scale_out);
    }
	public void validateAndStart()
	{

			// tooLargeForFat is only set when isFat is true, so this passes when space suffices
			// and no enabled file exceeds the FAT limit. A selection with no enabled files stops
			// here with a dialog.
			if (!notEnoughSpace && (!isFat || !tooLargeForFat)) {
				if (files != null && files.countEnabled() == 0) {
					new MaterialDialog.Builder(this).title(R.string.no_files_selected).content(R.string.select_at_least_one_file).positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							dialog.cancel();
						}
					}).show();
					return;
				}

				finishWithResult(true);
			}
			else
			{
				// For example, on FAT with a 5 GB file enabled and 20 GB free, only the file-size
				// line is listed before the confirm dialog.
				String lockReason = "";
				if (isFat && tooLargeForFat)
					lockReason = "-" + getString(R.string.not_supported_file_size) + "\n";
				if (notEnoughSpace)
					lockReason  += "-" + getString(R.string.not_enough_free_space, FileSize.of(freeSpace, 4), FileSize.of(requiredSpace, 4));
				confirmStartAnyway(lockReason);
			}

	}
	public	int getDownloadId()
	{
		return (downloadInfo.getId());
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that it applies to the inflated layout.
        if (MainActivity.sessionCount == 1)
            this.setTheme(R.style.Theme_aTorrent_Dark);
        else
            this.setTheme(R.style.Theme_aTorrent_Light);
        if (getResources().getBoolean(R.bool.portrait_only)) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		super.onCreate(savedInstanceState);
		// touch the native wrapper so it is initialized early
		LibTorrent.INSTANCE.getClass();
	    setContentView(R.layout.activity_add_torrent);

		setupToolbar();
		   instance = this;
		SharedPreferences prefs = MainActivity.getPreferences(this);
		// Falls back to the external Download folder, which is the folder initAddTorrent creates.
		downloadFolder = prefs.getString("default_folder", Environment.getExternalStorageDirectory().getPath() + "/Download");
		if (savedInstanceState != null) {
				errorMessage = savedInstanceState.getString("err_message");
				String uriString = savedInstanceState.getString("uri_string");
				torrentUri = uriString != null ? Uri.parse(uriString) : null;
				// A saved error reopens the error dialog and skips all other restoring.
				if (errorMessage.length() > 0)
				{
					showOpenError();
					return;
				}
			alreadyAdded = savedInstanceState.getBoolean("is_double");
			downloadInfo = savedInstanceState.getParcelable("download_info");
			existingUri = savedInstanceState.getString("existing_uri");
			// Duplicate screens restore only downloadInfo and existingUri.
			if (!alreadyAdded) {
				files = savedInstanceState.getParcelable("files_info");
				downloadFolder = savedInstanceState.getString("folder");
				downloadingMetadata = savedInstanceState.getBoolean("download_metadata");
				downloadingUrl = savedInstanceState.getBoolean("download_url");
			}
		}
			// With restored info, an interrupted URL download is started again; otherwise the
			// screen is rebuilt directly.
			if (downloadInfo != null)
			{
					if  (!downloadingUrl) {
						clientService = new DownloadControlClient(getApplicationContext(), this);
						initAddTorrent(alreadyAdded);
					}
					else
					downloadTorrent(downloadInfo.getUri());
			}
			else
		{
			Intent intent = getIntent();

			torrentUri = intent.getData();
			File torrentFile = null;
			// A content URI is used by its file path when the provider exposes one. Otherwise its
			// stream is copied into the public Downloads folder.
			if (torrentUri!= null && torrentUri.getScheme() != null && torrentUri.getScheme().equals("content")) {
				String realPath = getRealPathFromUri(torrentUri);
				if (realPath != null)
					torrentFile = new File(realPath);

				if (torrentFile == null || !torrentFile.exists()) {
					InputStream inputStream = null;
					try {
						// copy the shared content into the public downloads folder
						inputStream = getContentResolver().openInputStream(torrentUri);
						Cursor returnCursor = getContentResolver().query(torrentUri, null, null, null, null);
						String path = null;
						String fileName = null;
						if (returnCursor != null) {
							returnCursor.moveToFirst();
							int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							if (nameIndex >= 0)
								fileName = returnCursor.getString(nameIndex);
							else
								fileName = "attached.torrent";
							path = Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS).toString();
							returnCursor.close();
						}

						if (fileName == null || path == null) {
							torrentFile = null;
						} else {
							// getName drops any directory part of the display name, and the
							// canonical-parent check rejects any name that would resolve outside
							// the Downloads folder, leaving torrentFile null.
							torrentFile = new File(path, new File(fileName).getName());
							if (!new File(path).getCanonicalPath().equals(torrentFile.getCanonicalFile().getParent())) {
								torrentFile = null;
							} else {
								FileOutputStream fos = new FileOutputStream(torrentFile);
								try {
									byte[] buffer = new byte[16384];
									int read;
									// A null stream writes nothing, leaving an empty file.
									if (inputStream != null)
										read = inputStream.read(buffer);
									else
										read = 0;
									while (read > 0) {
										fos.write(buffer, 0, read);
										read = inputStream.read(buffer);
									}
								} finally {
									fos.close();
								}
							}
						}

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null)
							try {
								inputStream.close();
							} catch (IOException e) {
							}
					}

				}
				// torrentUri is switched to a file URI only if the file exists; otherwise the
				// content URI is kept.
				if (torrentFile != null && torrentFile.exists())
					torrentUri = Uri.fromFile(torrentFile);
			}
			if (intent.getExtras() != null)
				fromMain = intent.getExtras().getBoolean("from_main", false);

			if (torrentUri == null) {
                // Without data, the torrent is identified by the "id" extra, which defaults to -1.
                downloadInfo = new DownloadInfo(intent.getIntExtra("id", -1));
            } else
			try {
                downloadInfo = new DownloadInfo(torrentUri.toString());
				} catch (IllegalArgumentException ex) {
					errorMessage = "Unknown error";
					// Magnet URIs get a specific message. Either message makes loadTorrentInfo
					// show the error.
					if (MagnetLink.isMagnetUri(torrentUri.toString()))
						errorMessage = "Incorrect magnet link";
					ex.printStackTrace();
				}

            if (errorMessage.length() == 0 && torrentUri != null)
			{
				String scheme = torrentUri.getScheme();

				// http(s) links are fetched first. loadTorrentInfo() then runs from
				// downloadResultHandler, not here.
				if (scheme != null && (scheme.equals("http") || scheme.equals("https")))
				{
					// Sets downloadingUrl so that startTorrent ignores presses and a recreated
					// activity restarts the fetch.
					downloadingUrl = true;
					downloadTorrent(torrentUri.toString());
					return;
				}
			}
			loadTorrentInfo();
		}
		// Rebuilds the menu so that the metadata item's visibility matches the state loaded above.
		supportInvalidateOptionsMenu();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_torrent_menu, menu);
		this.menu = menu;
		// The metadata item is shown only for magnets whose metadata is not already downloading.
		if (!downloadingMetadata)
		{
			if (downloadInfo != null &&  downloadInfo.isMagnet())
				this.menu.findItem(R.id.downmetadata).setVisible(true);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Handle presses on the action bar items
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.start:
				startTorrent();
				return true;
			case R.id.downmetadata:
				startMetadataDownload();
				return true;
			default:
				return false;
		}

	}
	/**
	 * Runs after onStart, so the tabs and pager already exist. It returns early for duplicates,
	 * URL downloads and errors. It restores the tab and the metadata-progress UI. When a magnet's
	 * metadata had already arrived, it also recreates the client and rebuilds space and the file
	 * stack.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		if (alreadyAdded)
			return;
		if (downloadingUrl) return;
		if (errorMessage.length() > 0) return;
		if (savedInstanceState.containsKey("current_tab") && viewPager != null)
			viewPager.setCurrentItem(savedInstanceState.getInt("current_tab"), false);

		if (downloadingMetadata) {

				if (menu != null)
					menu.findItem(R.id.downmetadata).setVisible(false);
			 findViewById(R.id.progressbarLayout).setVisibility(View.VISIBLE);
		     detailsFragment.rootView.findViewById(R.id.select_folder_layout).setEnabled(false);
		}

		isMagnet  = savedInstanceState.getBoolean("is_magnet");
		// Enters only when the saved state was a magnet but the restored info no longer is.
		if (!downloadInfo.isMagnet() && isMagnet) {

				if (menu != null)
					menu.findItem(R.id.downmetadata).setVisible(false);
			 findViewById(R.id.progressbarLayout).setVisibility(View.GONE);


		// No new client is created while metadata is still downloading.
		if (!downloadingMetadata)
			clientService = new DownloadControlClient(getApplicationContext(), this);

			   requiredSpace = (files == null) ? downloadInfo.getTotalBytes() : files.getEnabledLength();
			   notEnoughSpace = (requiredSpace > freeSpace);
			   DownloadInfo.FileInfoStack stack;

			   if (files == null)
				   stack = downloadInfo.getFileStack();
			   else
				   stack = files;
			isFat = LibTorrent.INSTANCE.IsFAT(downloadFolder == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : downloadFolder);
			checkFatFileSizes();
			if (stack != null)
				setFileStack(stack);
			detailsFragment.refresh();
			FilesFragment.current.refresh();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Both tab fragments are removed before the state is saved, so only the new ones built in
		// onStart are used.
		if (filesTab != null && detailsTab != null)
			getSupportFragmentManager().beginTransaction().remove(detailsTab).remove(filesTab).commit();
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("err_message", errorMessage);
		savedInstanceState.putString("uri_string", torrentUri != null ? torrentUri.toString() : null);
		savedInstanceState.putBoolean("is_double", alreadyAdded);
		if (!alreadyAdded)
		{
			if (pagerAdapter != null)
				savedInstanceState.putInt("current_tab", viewPager.getCurrentItem());
			savedInstanceState.putParcelable("files_info", files);
			savedInstanceState.putString("folder", downloadFolder);
			savedInstanceState.putBoolean("download_metadata", downloadingMetadata);
			savedInstanceState.putParcelable("download_info", downloadInfo);
			savedInstanceState.putBoolean("is_magnet", isMagnet);
			savedInstanceState.putBoolean("download_url", downloadingUrl);
		}
		savedInstanceState.putString("existing_uri", existingUri);
	}

	Fragment detailsTab;
	Fragment filesTab;
	/**
	 * Binds the client and, unless this is a duplicate, builds new tab fragments. A layout with a
	 * pager gets tabs; one without gets two frames with the same tags a pager would use.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (clientService != null)
			clientService.bind();
		if (alreadyAdded)
			return;
		viewPager = (ViewPager)findViewById(R.id.pager);
			detailsTab = new AddTorrentDetailsFragment();
			filesTab = new FilesFragment();

			if (viewPager != null) {
				TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
				tabLayout.setupWithViewPager(viewPager);
				pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
				pagerAdapter.addFragment(detailsTab,  getString(R.string.tab_details));
				pagerAdapter.addFragment(filesTab, getString(R.string.tab_files));
				viewPager.setAdapter(pagerAdapter);
			} else {

				getSupportFragmentManager().beginTransaction().replace(R.id.details_fragment_frame, detailsTab, TabsPagerAdapter.makeSwitcherTag(R.id.pager, 0)).replace(R.id.files_fragment_frame, filesTab, TabsPagerAdapter.makeSwitcherTag(R.id.pager, 1)).commit();
			}
			if (downloadInfo != null && downloadInfo.isMagnet()) {

				isMagnet = true;
			}
		}
	@Override
	protected void onStop() {
		// Paired with the bind in onStart.
		if (clientService != null)
			clientService.unbind();

		super.onStop();
	}
	/**
	 * Parses a torrent from the first stream on a background thread. It returns null for a null
	 * stream or an IOException, and the caller closes the stream.
	 */
	class MetaInfoParseTask extends AsyncTask<InputStream, Void, Torrent>
	{
		@Override
		protected Torrent doInBackground(InputStream... params) {
			return parseMetaInfo(params);
		}

		protected Torrent	parseMetaInfo(InputStream[] params)
		{
			if (params[0] != null)
				try {
					return new Torrent(null, params[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			return null;
		}
	}
}
