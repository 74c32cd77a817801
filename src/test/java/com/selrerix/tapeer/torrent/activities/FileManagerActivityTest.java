/*
 * Robolectric tests that drive the video list screen as a user would. The drawer opens the screen,
 * rows are read from the visible text of the ExpandableListView, and context menus and dialogs are
 * worked through their shadows. Each test first calls startApp so the service and the main screen
 * exist. Some tests share a half-finished download built by startHalfDownload, whose torrent and
 * fullData fields let a second seeder finish it later. Every seeder process goes into seeders, and
 * stopSeeders kills them after each test.
 */
package com.selrerix.tapeer.torrent.activities;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.Harness;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.StreamVideoPlayerActivity;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.LibTorrent;
import com.selrerix.tapeer.torrent.clientservice.OpenSingleFileActivity;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    /**
     * TemporaryFolder gives each test fresh folders and deletes them afterwards, so torrents and
     * data never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every external seeder started during a test, so stopSeeders can kill it even when an
     * assertion fails partway through.
     */
    private final List<Process> seeders = new ArrayList<>();
    private TorrentService service;
    private MainActivity main;

    /**
     * Runs after every test, pass or fail, so no seeder outlives its test and serves data to the
     * next one.
     */
    @After
    public void stopSeeders() {
        for (Process p : seeders) p.destroy();
    }

    /**
     * Must run before startHalfDownload, which waits on MainActivity.getDownloadsAdapter and so
     * needs the main screen set up and bound to the service.
     */
    private void startApp() {
        service = Harness.startService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }


    /**
     * Set by startHalfDownload: torrent is clips.torrent inside fullData, and tests later seed it
     * from fullData to finish the download.
     */
    private File torrent, fullData;

    /**
     * Downloads the videos, clips/ep1.mp4 and so on (64 pieces each), into external storage from a
     * local peer that holds only the first half of each, so the download stays unfinished; fullData
     * holds the whole files for a later seeder.
     */
    private int startHalfDownload(String... videos) throws Exception {
        fullData = tmp.newFolder();
        File half = tmp.newFolder();
        new File(half, "clips").mkdirs();
        for (String name : videos) {
            // Each video is 1 << 20 bytes. With 16384-byte pieces that is 64 pieces, and the copy
            // of 1 << 19 bytes holds exactly the first 32.
            byte[] video = Harness.writeFile(new File(fullData, "clips/" + name), 1 << 20);
            Files.write(new File(half, "clips/" + name).toPath(), Arrays.copyOf(video, 1 << 19));
        }
        // Builds a multi-file torrent over the clips folder with 16384-byte pieces and writes
        // clips.torrent into fullData.
        LibTorrent.INSTANCE.CreateTorrent(new File(fullData, "clips").getPath(), fullData.getPath(), "clips", null, null, "test", 16384);
        torrent = new File(fullData, "clips.torrent");
        // At first the only peer holds half of each file, so the download cannot pass 50% until a
        // full seeder is added.
        seeders.add(Harness.seed(torrent, half));
        // Saves under external storage's Download folder, which is where a later assertion finds
        // Download/clips/ep1.mp4.
        int id = Harness.addAsTheAddScreenDoes(torrent, new File(Environment.getExternalStorageDirectory(), "Download")).getId();
        // findById is checked for null first because the row may not be listed yet. The threshold
        // is 50 because the peer has exactly half the pieces.
        waitFor("half of the video in the main list", 30, () -> MainActivity.getDownloadsAdapter().findById(id) != null
                && MainActivity.getDownloadsAdapter().findById(id).getPercent() >= 50);
        return id;
    }

    /** Opens the video list as a user does: the drawer's "Videos" entry. */
    private ActivityController<FileManagerActivity> openVideoList() {
        // Group 2 is the drawer's Videos entry. getFlatListPosition turns its packed group
        // position into the flat position that performItemClick expects.
        ExpandableListView drawer = main.findViewById(R.id.navigation_list);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
        // Under Robolectric the click only records the intent. Building the activity from that
        // same intent gives it the extras the drawer set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FileManagerActivity.class, intent).setup();
    }

    /** The rows the list shows: "title count" for a group header, the file name for a video (shown texts only). */
    private static List<String> rows(ExpandableListView list) {
        // Idles the main looper so pending adapter changes and layout are applied before the child
        // views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only laid-out rows are children. Child i sits at flat position getFirstVisiblePosition()
        // + i, which is what the header check below relies on.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            boolean header = ExpandableListView.getPackedPositionType(list.getExpandableListPosition(list.getFirstVisiblePosition() + i))
                    == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
            // A header's first two texts are joined, for example "Downloaded" and "2" giving
            // "Downloaded 2". A video row keeps only its first text, the file name.
            rows.add(header ? texts.get(0) + " " + texts.get(1) : texts.get(0));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views are skipped, so the indexes in texts count only visible fields; the date
        // check at texts.get(2) depends on this.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Works because rows and getChildAt use the same child indexes. With duplicate texts the first
     * match wins, and a missing text fails the test.
     */
    private static View row(ExpandableListView list, String text) {
        List<String> rows = rows(list);
        int i = rows.indexOf(text);
        assertTrue(text + " in " + rows, i >= 0);
        return list.getChildAt(i);
    }

    @Test
    public void videosOfAFolderAndOfADownloadAreGroupedAndSorted() throws Exception {
        startApp();
        int id = startHalfDownload("ep1.mp4");
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        Harness.writeFile(new File(movies, "b.mp4"), 3000);
        Harness.writeFile(new File(movies, "A.avi"), 1000);
        // notes.txt is not a video. The expected five rows are two headers, ep1.mp4 and the two
        // movies, so it must stay out.
        Harness.writeFile(new File(movies, "notes.txt"), 10);
        // b.mp4 is older and larger (3000 bytes); A.avi is newer and smaller (1000 bytes). Because
        // the two files differ in name, size and date, each sort order can show up.
        new File(movies, "b.mp4").setLastModified(1_000_000_000_000L);
        new File(movies, "A.avi").setLastModified(1_500_000_000_000L);

        FileManagerActivity videos = openVideoList().get();
        ExpandableListView list = videos.findViewById(R.id.video_list);
        // The downloading group, with ep1.mp4 at 50%, must come first, followed by the header of
        // the downloaded group holding the two movies.
        waitFor("both groups filled", 20, () -> rows(list).size() == 5 && rows(list).subList(0, 3)
                .equals(Arrays.asList("Downloading 1", "ep1.mp4", "Downloaded 2")));

        Spinner sort = videos.findViewById(R.id.sort_spinner);
        // The three spinner positions order the two movies differently: position 1 puts A.avi
        // first, position 0 puts b.mp4 first, and position 2 puts A.avi first.
        sort.setSelection(1);
        assertEquals(Arrays.asList("A.avi", "b.mp4"), rows(list).subList(3, 5));
        sort.setSelection(0);
        assertEquals(Arrays.asList("b.mp4", "A.avi"), rows(list).subList(3, 5));
        sort.setSelection(2);
        assertEquals(Arrays.asList("A.avi", "b.mp4"), rows(list).subList(3, 5));
        // The sort image reverses the current order, turning A.avi, b.mp4 into b.mp4, A.avi.
        videos.findViewById(R.id.sort_image).performClick();
        assertEquals(Arrays.asList("b.mp4", "A.avi"), rows(list).subList(3, 5));

        // With the video list open, its client takes the service's updates and passes them to the main screen.
        seeders.add(Harness.seed(torrent, fullData));
        // Once the full seeder is added, the download reaches 100% on the main screen, not just in
        // the service.
        waitFor("finished in the main list", 30, () -> MainActivity.getDownloadsAdapter().findById(id).getPercent() == 100);
        // "Downloading 0" as the first row shows ep1.mp4 has left the downloading group.
        waitFor("moved to downloaded", 10, () -> rows(list).get(0).equals("Downloading 0"));
        // A finished video shows its file's date, not a percentage.
        List<String> texts = new ArrayList<>();
        // texts.get(2) assumes two visible texts come before the date in a finished row.
        collectTexts(row(list, "ep1.mp4"), texts);
        File ep1 = new File(Environment.getExternalStorageDirectory(), "Download/clips/ep1.mp4");
        // The expected text is the default-locale date format applied to the downloaded file's own
        // lastModified time.
        assertEquals(DateFormat.getDateInstance().format(new Date(ep1.lastModified())), texts.get(2));
    }

    /** Long-presses the row and picks the item of its context menu. */
    private static void contextMenu(ExpandableListView list, String row, String item) {
        // Under Robolectric the context menu shows as a platform AlertDialog whose list adapter
        // holds MenuItems, hence the casts.
        row(list, row).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(item)) {
                // Picks only the first item with a matching title, then returns so the fail below
                // is not reached.
                items.performItemClick(null, i, 0);
                return;
            }
        }
        fail(item + " is not in the menu");
    }

    @Test
    public void aVideoPlaysIsRenamedAndIsDeletedOnDisk() throws Exception {
        startApp();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        Harness.writeFile(new File(movies, "trip.mp4"), 2000);
        Harness.writeFile(new File(movies, "zz.mp4"), 2000);
        // trip.mp4 is the older file, so when newest comes first after the sort toggle it is
        // listed below zz.mp4.
        new File(movies, "trip.mp4").setLastModified(1_000_000_000_000L);
        new File(movies, "zz.mp4").setLastModified(1_500_000_000_000L);
        FileManagerActivity videos = openVideoList().get();
        ExpandableListView list = videos.findViewById(R.id.video_list);
        waitFor("the videos listed", 10, () -> rows(list).containsAll(Arrays.asList("trip.mp4", "zz.mp4")));

        contextMenu(list, "trip.mp4", "Rename");
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("holiday.mp4");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // The rename is checked on disk right after the click, while the list is given time to
        // catch up below.
        assertTrue(new File(movies, "holiday.mp4").exists());
        assertFalse(new File(movies, "trip.mp4").exists());
        waitFor("the new name listed", 5, () -> rows(list).contains("holiday.mp4"));

        // The renamed row plays and deletes the renamed file.
        contextMenu(list, "holiday.mp4", "Play");
        // The Play item starts the VideoPlayerActivity player with the file path as the intent's
        // data. Checking that path proves the row now points at the renamed file.
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(movies, "holiday.mp4").getPath(), play.getData().getPath());
        // Newest first, then the order turns while the delete question is open: the chosen file goes.
        videos.findViewById(R.id.sort_image).performClick();
        // Rows 0 and 1 are the group headers, so the two videos are rows 2 and 3.
        assertEquals(Arrays.asList("zz.mp4", "holiday.mp4"), rows(list).subList(2, 4));
        contextMenu(list, "holiday.mp4", "Delete");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Flipping the order while the dialog is open moves rows. The delete must still act on the
        // file that was long-pressed, not on whatever now sits at its position.
        videos.findViewById(R.id.sort_image).performClick();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the file and its row gone", 5, () -> !new File(movies, "holiday.mp4").exists()
                && rows(list).equals(Arrays.asList("Downloading 0", "Downloaded 1", "zz.mp4")));
        assertTrue(new File(movies, "zz.mp4").exists());
    }

    @Test
    public void leavingTheVideoListBeforeItsScanEndsStopsTheScan() throws Exception {
        startApp();
        Harness.writeFile(new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4"), 2000);
        // The storage scan is held back, as on a device where it outlasts the screen.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask runnable is kept in held instead of running, so the scan can be started
        // by hand after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<FileManagerActivity> videos = openVideoList();
        ExpandableListView list = videos.get().findViewById(R.id.video_list);
        // The screen passes through pause, stop and destroy while its scan has not yet run.
        videos.pause().stop().destroy();
        // Restores the normal executor so tasks started later are not captured.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held scan now runs and posts its result after the activity is destroyed. The idle
        // below delivers that result.
        for (Runnable task : held) task.run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The closed screen's list takes nothing from the scan.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void anUnfinishedVideoStreamsWithBufferingFromTheServicesPieces() throws Exception {
        startApp();
        // Two files make the chosen file_index matter: a fixed index could not pass for both taps.
        int id = startHalfDownload("ep1.mp4", "ep2.mp4");
        ActivityController<FileManagerActivity> videos = openVideoList();
        ExpandableListView list = videos.get().findViewById(R.id.video_list);
        waitFor("the downloading videos listed", 10, () -> rows(list).containsAll(Arrays.asList("ep1.mp4", "ep2.mp4")));
        Intent stream = null;
        // ep2.mp4 is tapped first, then ep1.mp4, so stream ends up holding the intent for ep1.mp4
        // that starts the player below.
        for (String name : new String[] {"ep2.mp4", "ep1.mp4"}) {
            View row = row(list, name);
            list.performItemClick(row, list.getPositionForView(row), 0);
            stream = shadowOf(videos.get()).getNextStartedActivity();
            assertEquals(StreamVideoPlayerActivity.class.getName(), stream.getComponent().getClassName());
            // The player buffers from the pieces of the file at file_index: the tapped one.
            DownloadInfo info = stream.getParcelableExtra("download_info");
            // The default of -1 is not a valid index for getPack, so a missing file_index extra
            // cannot pass this check.
            assertEquals(name, info.getFileStack().getPack(stream.getIntExtra("file_index", -1)).getName());
        }
        // After the taps, the service must switch this download to sequential before buffering is
        // checked.
        waitFor("sequential download (message 21)", 5, () -> service.getDownloads().getDownload(id).isSequential());
        ActivityController<StreamVideoPlayerActivity> player = Robolectric.buildActivity(StreamVideoPlayerActivity.class, stream).setup();
        TextView buffer = player.get().findViewById(R.id.buffer_text);
        // The peer holds the first 32 of the file's 64 pieces.
        waitFor("buffering from the pieces", 20, () -> buffer.getText().toString().equals("Buffering… 50.0%"));
        assertEquals(View.GONE, player.get().findViewById(R.id.buffer_layout).getVisibility());

        // Once the player and the video list are closed, the main screen gets the updates again.
        player.pause().stop().destroy();
        videos.pause().stop().destroy();
        // The full seeder, added only after both screens are closed, checks that the main screen
        // again gets the progress up to 100%.
        seeders.add(Harness.seed(torrent, fullData));
        waitFor("finished in the main list", 30, () -> MainActivity.getDownloadsAdapter().findById(id).getPercent() == 100);
    }

    @Test
    public void aFinishedFileOpensThroughOpenSingleFileActivityAsAContentUri() throws Exception {
        startApp();
        File source = tmp.newFolder();
        Harness.writeFile(new File(source, "notes.txt"), 40_000);
        // A single-file torrent; notes.torrent is written into the source folder, which the seeder
        // below serves in full.
        LibTorrent.INSTANCE.CreateTorrent(new File(source, "notes.txt").getPath(), source.getPath(), "notes", null, null, "test", 0);
        File torrent = new File(source, "notes.torrent");
        seeders.add(Harness.seed(torrent, source));
        int id = Harness.addAsTheAddScreenDoes(torrent, tmp.newFolder()).getId();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is looked up by the download id, so it shows the download
        // finished.
        waitFor("the completion notification", 60, () -> shadowOf(nm).getNotification(id) != null);

        // Firing the notification's PendingIntent records the started activity on the
        // application's shadow.
        shadowOf(nm).getNotification(id).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenSingleFileActivity.class.getName(), open.getComponent().getClassName());
        // OpenSingleFileActivity does its work on setup and starts the ACTION_VIEW intent checked
        // next.
        OpenSingleFileActivity activity = Robolectric.buildActivity(OpenSingleFileActivity.class, open).setup().get();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A file:// URI leaving the app throws FileUriExposedException on a device (target SDK 24 and up).
        assertEquals("content", view.getData().getScheme());
        // Without the read grant, an app receiving the content URI could not open it.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider behind the URI must report the real name and the 40_000 bytes that were
        // written. try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("notes.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(40_000, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
