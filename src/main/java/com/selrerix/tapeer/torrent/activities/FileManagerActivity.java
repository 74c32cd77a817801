/*
 * Lists video files in an expandable list with a downloading group and a downloaded group, and
 * lets the user sort, play, delete or rename them. onCreate fills it in three steps: MediaStore
 * videos that belong to no torrent go to downloaded, unfinished video files of known downloads go
 * to downloading, and a FileScanTask walks external storage and classifies each video it finds
 * through addFile. A DownloadFilesClient stays bound from onCreate to onDestroy and holds the
 * adapter. It supplies progress and path lookups, and takes the message that switches on
 * sequential download before a torrent file is streamed. refreshFile runs the same classification
 * for one path from outside.
 */
package com.selrerix.tapeer.torrent.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.StreamVideoPlayerActivity;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.adapters.TorrentListAdapter;
import com.selrerix.tapeer.torrent.adapters.TorrentListAdapter.TorrentItem;
import com.selrerix.tapeer.torrent.clientservice.BaseServiceClient;
import com.selrerix.tapeer.torrent.clientservice.DownloadFilesClient;
import com.selrerix.tapeer.torrent.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

public class FileManagerActivity extends BaseAppCompatActivity {
    private static final String TAG = FileManagerActivity.class
            .getSimpleName();

    private TorrentListAdapter adapter;
    /**
     * Started at the end of onCreate and cancelled in onDestroy.
     */
    private FileScanTask scanTask;
    private DownloadFilesClient clientService;
    private ExpandableListView expandableList;
    /**
     * Sort direction shared by the spinner and the direction button; starts ascending.
     */
    private boolean sortAscending = true;

    /**
     * Sets only the title and a Cancel button; callers add the positive action, as the delete menu
     * item does.
     */
    public static AlertDialog.Builder buildDeleteConfirmDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.delete_file_ask_title)).setNegativeButton(ctx.getString(R.string.cancel), null);
        return builder;
    }

    /**
     * A file that belongs to a torrent download is streamed only when its path ends,
     * case-sensitively, in ".mp4" or ".avi": sequential download is switched on locally and
     * through the service, then the streaming player opens it with the file's index inside the
     * torrent. Any file outside all torrents opens in the VLC player. A torrent file with another
     * ending, e.g. ".mkv", does nothing.
     */
    private void playEntry(TorrentItem entry, int group) {
        String path = entry.getPath();
        if(isTorrentFile(path) && (path.endsWith(".mp4") || path.endsWith(".avi"))) {
            DownloadInfo downloadInfo = clientService.findDownloadByPath(path);
            downloadInfo.setSequential(true);
            // Message code 21 with arg1 set to the download id; the sequential flag travels in the
            // data bundle.
            Message msg = Message.obtain(null, 21, downloadInfo.getId(), 0);
            msg.getData().putBoolean("sequential", true);
            clientService.sendMessage(msg);
            StreamVideoPlayerActivity.start(this, Uri.parse("file://" + path), downloadInfo, clientService.findFileIndex(downloadInfo, path));
        }else if(!isTorrentFile(path))
            VideoPlayerActivity.start(this, Uri.parse("file://" + path));
    }

    /**
     * Adds each path as a finished item at 100 percent, skipping paths whose file no longer
     * exists, e.g. a MediaStore row whose file was deleted.
     */
    private void addFilesToAdapter(List<String> paths){
        for (String path : paths) {
            File f = new File(path);
            if (f.exists()) {
                TorrentItem item = new TorrentItem(
                        f.getName(), path,
                        100, f
                        .length(), f.lastModified());
                adapter.addDownloaded(item);
            }
        }
    }

    /**
     * Chooses the group for one path. If the client tracks it or it belongs to a known torrent, it
     * goes to downloading with the client's progress, even when the file is not on disk yet, in
     * which case File.length gives 0. Otherwise an existing file goes to downloaded at 100
     * percent, and a missing one is dropped.
     */
    private void addFile(String path) {
        File f = new File(path);
        if (clientService.hasPath(path) || isTorrentFile(path)) {
            int percent = clientService.getProgressForPath(path);
            TorrentItem item = new TorrentItem(
                    f.getName(), path,
                    percent, f.length(), f.lastModified());
            adapter.addDownloading(item);
        } else if (f.exists()) {
            int percent = 100;
            TorrentItem item = new TorrentItem(
                    f.getName(), path,
                    percent, f.length(), f.lastModified());
            adapter.addDownloaded(item);
        }
    }

    /**
     * Every given item goes to the downloading group as it is.
     */
    private void addEntries(List<TorrentItem> items) {
        for (TorrentItem item : items){
            adapter.addDownloading(item);
        }
    }

    /**
     * Called once right after setAdapter; both groups exist then because createGroups always makes
     * two, even while empty.
     */
    private void expandAllGroups()
    {
        if(expandableList!=null)
            for(int i = 0; i < adapter.getGroupCount(); i++) expandableList.expandGroup(i);
    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so downloading is group 0 and downloaded group 1. The
     * keys are the localized titles, and onCreateContextMenu recognizes the downloading group by
     * comparing against the same string.
     */
    public LinkedHashMap<String, List<TorrentItem>> createGroups() {
        LinkedHashMap<String, List<TorrentItem>> groupList = new LinkedHashMap<>();
        String group1 = getString(R.string.downloading);
        groupList.put(group1, new ArrayList<TorrentItem>());

        String group2 = getString(R.string.downloaded);
        groupList.put(group2, new ArrayList<TorrentItem>());
        return groupList;
    }

    /**
     * Walks the tree recursively off the main thread. Each video path is published so that
     * addFile, and with it the adapter, runs on the UI thread. Unreadable directories return null
     * from listFiles and are skipped. The walk stops once the task is cancelled, as onDestroy does.
     */
    private class FileScanTask extends AsyncTask<File, String, Void> {
        /**
         * isCancelled is checked once per directory before its listing is walked, so a cancel
         * takes effect when the next directory is entered; recursion depth follows the folder
         * depth.
         */
        private void scanDirectory(File directory) {
            File[] listFiles = directory.listFiles();
            if (listFiles != null && !isCancelled()) {
                // Search for video files
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else if (FormatUtils.isVideoFile(file.getName())) {
                        publishProgress(file.getAbsolutePath());
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(File... files) {
            // Only the first argument is scanned; onCreate passes the external storage root.
            scanDirectory(files[0]);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread with the published path, so changing the adapter here is
            // allowed.
            addFile(values[0]);
            super.onProgressUpdate(values);
        }
    }

    /**
     * Builds each file's path as destination folder + display name + "/" + file path, e.g.
     * "/sdcard/dl/" + "Show/" + "ep1.mp4". No separator is added after the folder. A null display
     * name drops the middle part. A download without a file stack yet is skipped.
     */
    private boolean isTorrentFile(String path){
        // Compares against every file of every download in MainActivity's adapter and returns at
        // the first match found by FormatUtils.isSamePath; the cost grows with the total file
        // count and this runs for many paths while the list loads.
        List<DownloadInfo> downloads = MainActivity.getDownloadsAdapter().getItems();
        for (DownloadInfo info : downloads) {
            DownloadInfo.FileInfoStack stack = info.getFileStack();
            if (stack!=null) {
                for (int i = 0; i < stack.getCount(); i++) {
                    String displayName = info.getDisplayName();
                    String fullPath = info.getDestinationFolder()+(displayName!=null?displayName+"/":"")+stack.getPack(i).getName();
                    if(FormatUtils.isSamePath(path,fullPath)){
                        return true;
                    }
                }
            }else
                continue;
        }
        return false;
    }

    /**
     * Gathers unfinished video files of all known downloads, building paths the same way as
     * isTorrentFile. A file is kept only if it exists on disk, is a video by name and its progress
     * lies from 0 up to 99, e.g. 37 is kept while 100 or a negative value is not.
     */
    private List<TorrentListAdapter.TorrentItem> collectDownloadingFiles(){
        List<TorrentListAdapter.TorrentItem> result = new ArrayList<>();
        List<DownloadInfo> downloads = MainActivity.getDownloadsAdapter().getItems();
        for (DownloadInfo info : downloads) {
            DownloadInfo.FileInfoStack stack = info.getFileStack();
            if (stack!=null) {
                for (int i = 0; i < stack.getCount(); i++) {
                    String displayName = info.getDisplayName();
                    String fullPath = info.getDestinationFolder()+(displayName!=null?displayName+"/":"")+stack.getPack(i).getName();
                    // Progress is looked up by file index, so it belongs to the same file built
                    // from stack.getPack(i).
                    int percent = info.getFileProgressPercent(i);
                    File file = new File(fullPath);
                    if (file.exists()&&percent>=0&&percent<100&&FormatUtils.isVideoFile(fullPath)) {
                        TorrentItem item = new TorrentItem(
                                file.getName(), fullPath,
                                percent, file.length(), file.lastModified());
                        result.add(item);
                    }
                }
            }else
                continue;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        setupToolbar();
        // Spinner positions 0, 1 and 2 (date, name, size) are passed straight to adapter.sort as
        // the sort key.
        String[] sortTypes = {getString(R.string.date), getString(R.string.name), getString(R.string.size)};
        final Spinner sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_text, sortTypes);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(spinnerAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.sort(i, sortAscending);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ImageButton sortImage = (ImageButton) findViewById(R.id.sort_image);
        sortImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the direction and re-sorts with the currently selected key.
                sortAscending = !sortAscending;
                adapter.sort(sortSpinner.getSelectedItemPosition(), sortAscending);
            }
        });

        expandableList = (ExpandableListView) findViewById(R.id.video_list);
        expandableList.setGroupIndicator(null);

        // Bound before any content is added; the adapter is handed to it once created.
        clientService = new DownloadFilesClient(this);
        clientService.bind();

        adapter = new TorrentListAdapter(this, createGroups());
        expandableList.setAdapter(adapter);
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                // i and i1 are the group and child positions; returning false reports the click as
                // not handled.
                playEntry(adapter.getItem(i, i1), i);
                return false;
            }
        });
        clientService.setFileAdapter(adapter);
        expandAllGroups();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(expandableList);

        // Loading order: MediaStore videos, then unfinished torrent videos, then the background
        // scan, whose paths arrive later through addFile.
        addFilesToAdapter(queryMediaStoreVideos(this));
        addEntries(collectDownloadingFiles());

        // The scan starts at the external storage root and visits every readable subdirectory.
        File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        scanTask = new FileScanTask();
        scanTask.execute(rootDir);
    }

    @Override
    public BaseServiceClient getClientService() {
        return clientService;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home calls onBackPressed and still passes the item to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Positions come from the packed position of the pressed row.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_items, menu);
        // Rename is removed for rows in the downloading group, found by a case-insensitive match
        // with the localized title.
        String groupName = adapter.getGroupName(group);
        if (groupName.equalsIgnoreCase(getString(R.string.downloading)))
            menu.removeItem(R.id.rename);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
        final int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        switch (item.getItemId()) {
            case R.id.play:
                playEntry(adapter.getItem(group, child), group);
                break;
            case R.id.delete_item:
                AlertDialog.Builder builder = buildDeleteConfirmDialog(FileManagerActivity.this);
                final TorrentItem entry = adapter.getItem(group, child);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        // The entry is the one chosen when the menu was opened, whatever the list
                        // did since. It is removed from the list only if the file was actually
                        // deleted.
                        File outputFile = new File(entry.getPath());
                        if (outputFile.delete()) {
                            adapter.removeItem(entry);
                        }
                    }
                });
                builder.show();
                break;
            case R.id.rename:
                // The input callback is empty; the text is read only when the positive button is
                // pressed.
                final TorrentItem renamed = adapter.getItem(group, child);
                new MaterialDialog.Builder(this)
                        .title(R.string.rename)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("hint", renamed.getTitle(), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {

                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                String newName = dialog.getInputEditText().getText().toString();
                                File renamedFile = new File(renamed.getPath());
                                String parentPath = renamedFile.getParent();
                                File newFile = new File(parentPath, newName);
                                // The new name stays in the same parent directory. The title
                                // and path change only when renameTo succeeds.
                                if (renamedFile.renameTo(newFile)) {
                                    renamed.setTitle(newName);
                                    renamed.setPath(newFile.getPath());
                                }
                            }
                        })
                        .show();
                break;
        }
        // Each handled case still returns the superclass result.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the scanning thread; unbinding releases the client bound in
        // onCreate.
        scanTask.cancel(true);
        clientService.unbind();
    }

    /**
     * Public entry that adds one path through the same classification as the scan; it changes the
     * adapter, so it must run on the UI thread.
     */
    public void refreshFile(String path){
        addFile(path);
    }

    /**
     * Reads only the DATA column of external video rows, so index 0 is the file path. Paths that
     * belong to a known torrent are left out here, since collectDownloadingFiles and addFile place
     * those in the downloading group. A null cursor gives an empty list, and the cursor is closed
     * after the loop.
     */
    public List<String> queryMediaStoreVideos(Context context) {
        List<String> pathList = new ArrayList<>();
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Video.Media.DATA };
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(videoUri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()){
                String path = cursor.getString(0);
                if(!isTorrentFile(path))
                    pathList.add(path);
            }

            cursor.close();
        }
        return pathList;
    }
}
