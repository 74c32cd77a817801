/*
 * Robolectric tests of the main screen against a real TorrentService and native session. Each test
 * starts the service through Harness, builds MainActivity, adds torrents the way the add screen
 * does, and waits on both the service's state and what the list, drawer and banners show. rows()
 * and drawerRow() run a measure and layout pass first, so the child views they read reflect the
 * latest adapter data. close() stops the peer, then the screen, then the service, so no test's
 * screen or seeder talks to the next test's service.
 */
package com.selrerix.tapeer;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.activities.DownloadDetailsActivity;
import com.selrerix.tapeer.torrent.activities.FileManagerActivity;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import com.selrerix.tapeer.torrent.fragments.FileDialogFragment;
import com.selrerix.tapeer.torrent.preference.SettingsActivity;
import java.io.File;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test fresh folders, which are deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private TorrentService service;
    /**
     * Set by start() or directly by a test; close() destroys it only if the test has not already
     * done so.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The seeder process, if a test starts one; destroying it in close() stops it connecting to
     * later tests' sessions.
     */
    private Process peer;

    /** The service as Android creates it, then the launcher screen, which binds to it. */
    private MainActivity start() {
        // The service comes first, so the activity's bind during setup connects to it.
        service = Harness.startService();
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Closes the screen and the service, so that neither talks to the next test's. */
    @After
    public void close() {
        if (peer != null) peer.destroy();
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        // Delivers messages from the teardown, such as unbinding, before the service goes away.
        shadowOf(Looper.getMainLooper()).idle();
        // onDestroy is called directly, because the service was built and created without a
        // controller kept here.
        if (service != null) service.onDestroy();
    }


    /** A torrent whose data is nowhere: it stays downloading, with no peer to get it from. */
    private int addWanted() throws Exception {
        // The data folder is a separate empty folder, so none of the torrent's files are there and
        // the download cannot complete.
        int id = Harness.addAsTheAddScreenDoes(Harness.createTorrent(tmp.newFolder(), "wanted"), tmp.newFolder()).getId();
        // addAsTheAddScreenDoes returns once the add has been sent; the download shows up in the
        // service only later.
        waitFor("the download in the service", 20, () -> service.getDownloads().getDownload(id) != null);
        return id;
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.downloads_list);
    }

    /** The name of every row the list shows, after a layout pass over the screen. */
    private static List<String> rows(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        // Measures at the decor's current size with EXACTLY specs, so the pass does not change the
        // window's size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        List<String> names = new ArrayList<>();
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.downloadName)).getText().toString());
        return names;
    }

    private static View row(MainActivity main, String name) {
        // Child index and list order coincide because children are read in layout order, so the
        // index found here picks the matching child view.
        int index = rows(main).indexOf(name);
        assertTrue(name + " is listed", index >= 0);
        return list(main).getChildAt(index);
    }

    /** The drawer's row at a flat position: its title and, for the filters, its count. */
    private static String drawerRow(MainActivity main, int position) {
        // Called only for its layout pass, so the drawer's child views are current.
        rows(main);
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.navigation_list);
        // Converts the flat position to a child index; with the first visible position at 0,
        // position 9 is child 9.
        View row = drawer.getChildAt(position - drawer.getFirstVisiblePosition());
        TextView count = (TextView) row.findViewById(R.id.navigation_item_count);
        // The count is appended only when it is visible, so the group row yields just "Downloads".
        return ((TextView) row.findViewById(R.id.navigation_item_text)).getText()
                + (count.getVisibility() == View.VISIBLE ? " " + count.getText() : "");
    }

    private static void clickDrawerRow(MainActivity main, int position) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.navigation_list);
        rows(main);
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheDownloadsTheServiceRestoresWithTheirFilterCounts() throws Exception {
        service = Harness.startService();
        File folder = tmp.newFolder();
        // The torrent is created in folder and saved into the same folder, so its data is already
        // present and the download can finish without a peer.
        int done = Harness.addAsTheAddScreenDoes(Harness.createTorrent(folder, "done"), folder).getId();
        addWanted();
        waitFor("done seeding", 60, () -> service.getDownloads().getDownload(done) != null
                && service.getDownloads().getDownload(done).isFinished());
        // Destroyed before any screen exists, so the next start() must show both downloads as the
        // new service restores them.
        service.onDestroy();

        MainActivity main = start();
        // Waits for the completed state in the adapter too, so that the counts read below are
        // final.
        waitFor("both restored downloads listed", 30, () -> rows(main).size() == 2
                && MainActivity.getDownloadsAdapter().findById(done).isCompleted());
        assertTrue(rows(main).containsAll(List.of("done", "wanted")));
        // Group "Downloads", then its filters: All, Downloading, Finished, Seeding, Active, Inactive.
        assertEquals("Downloads", drawerRow(main, 0));
        // With two downloads, "done" finished and "wanted" not, the test expects one each for
        // Downloading, Finished and Seeding, none active and both inactive.
        assertEquals(List.of("All 1/2", "Downloading 1", "Finished 1", "Seeding 1", "Active 0", "Inactive 2"),
                List.of(drawerRow(main, 1), drawerRow(main, 2), drawerRow(main, 3), drawerRow(main, 4),
                        drawerRow(main, 5), drawerRow(main, 6)));

        // Position 3 is Finished and position 2 is Downloading, as in the order listed above.
        clickDrawerRow(main, 3);
        waitFor("only the finished one", 5, () -> rows(main).equals(List.of("done")));
        clickDrawerRow(main, 2);
        waitFor("only the unfinished one", 5, () -> rows(main).equals(List.of("wanted")));
    }

    @Test
    public void stateIconPausesAndResumesThroughTheService() throws Exception {
        MainActivity main = start();
        int id = addWanted();
        // The row must reach state 3 in the adapter before the icon is clicked, because the icon
        // acts on the state the row shows.
        waitFor("downloading", 30, () -> rows(main).contains("wanted") && MainActivity.getDownloadsAdapter().findById(id).getState() == 3);

        // The first click pauses and the second resumes; each result is checked in the service
        // rather than in the row.
        row(main, "wanted").findViewById(R.id.torrent_state_image).performClick();
        waitFor("paused in the service", 10, () -> service.getDownloads().getDownload(id).isPaused());
        row(main, "wanted").findViewById(R.id.torrent_state_image).performClick();
        waitFor("resumed in the service", 10, () -> !service.getDownloads().getDownload(id).isPaused());
    }

    @Test
    public void aRowGainingUploadActivityChangesTheActiveCount() throws Exception {
        MainActivity main = start();
        File folder = tmp.newFolder();
        File torrent = Harness.createTorrent(folder, "done");
        int id = Harness.addAsTheAddScreenDoes(torrent, folder).getId();
        // Waits for "Active 0" before the peer starts, so the later change can only come from the
        // peer.
        waitFor("seeding, with no activity", 60, () -> rows(main).contains("done")
                && MainActivity.getDownloadsAdapter().findById(id).isCompleted() && drawerRow(main, 5).equals("Active 0"));

        // A local peer with no data downloads the torrent from the app.
        peer = Harness.seed(torrent, tmp.newFolder());
        // One download only: when the peer starts fetching from the app, Active goes from 0 to 1
        // and Inactive drops to 0.
        waitFor("the upload counted as activity", 30, () -> drawerRow(main, 5).equals("Active 1") && drawerRow(main, 6).equals("Inactive 0"));
    }

    @Test
    public void resumeAllFromTheBannerClearsThePausedMarks() throws Exception {
        MainActivity main = start();
        int id = addWanted();
        waitFor("downloading", 30, () -> rows(main).contains("wanted") && MainActivity.getDownloadsAdapter().findById(id).getState() == 3);
        row(main, "wanted").findViewById(R.id.torrent_state_image).performClick();
        ListView banners = (ListView) main.findViewById(R.id.notify_list);
        waitFor("the paused banner", 10, () -> {
            // The layout pass inside the condition makes the banner list attach its child views.
            rows(main);
            return banners.getChildCount() == 1;
        });
        assertEquals("All downloads paused", ((TextView) banners.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Clicking the single banner, at position 0, is what resumes all downloads.
        banners.performItemClick(banners.getChildAt(0), 0, 0);
        waitFor("resumed in the service", 10, () -> !service.getDownloads().getDownload(id).isPaused());
        // The row no longer shows paused, so its state icon pauses again.
        waitFor("downloading in the list", 30, () -> MainActivity.getDownloadsAdapter().findById(id).getState() == 3);
        row(main, "wanted").findViewById(R.id.torrent_state_image).performClick();
        waitFor("paused again", 10, () -> service.getDownloads().getDownload(id).isPaused());
    }

    private static void touch(View view, int action, float x) {
        // A touch at the given x and at y 10 within the row, with meta state 0; it is recycled
        // once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void deleteFromTheSwipeMenuRemovesTheDownload() throws Exception {
        MainActivity main = start();
        int id = addWanted();
        waitFor("listed", 20, () -> rows(main).contains("wanted"));

        View row = row(main, "wanted");
        // Starts 10 px from the right edge and drags 300 px leftwards in two 150 px moves before
        // lifting, as a finger swipe would.
        float right = row.getWidth() - 10;
        touch(row, MotionEvent.ACTION_DOWN, right);
        touch(row, MotionEvent.ACTION_MOVE, right - 150);
        touch(row, MotionEvent.ACTION_MOVE, right - 300);
        touch(row, MotionEvent.ACTION_UP, right - 300);
        assertTrue("the swipe shows the menu", row.findViewById(R.id.sml).getScrollX() > 0);
        row.findViewById(R.id.btDelete).performClick();
        // The latest dialog is the one the delete button opened; its positive button confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("removed from the service", 20, () -> service.getDownloads().getDownload(id) == null);
        // Once the service has dropped the download, the list must be empty.
        assertEquals(List.of(), rows(main));
    }

    @Test
    public void blockedConnectionShowsItsBanner() {
        // wifiOnly is set and a connected mobile network is made active before start(), so the
        // screen starts under those conditions.
        MainActivity.getPreferences(app).edit().putBoolean("wifiOnly", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = start();
        ListView banners = (ListView) main.findViewById(R.id.notify_list);
        waitFor("the Wi-Fi banner", 10, () -> {
            rows(main);
            return banners.getChildCount() == 1;
        });
        assertEquals("No Wi-Fi connection", ((TextView) banners.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void exitStopsTheService() throws Exception {
        MainActivity main = start();
        // Waits until the screen is bound, so the Exit click reaches the service.
        waitFor("connected", 5, () -> main.torrentClientService.isConnected());
        // Group "Downloads" with its six filters, then Settings, Videos, Exit.
        assertEquals("Exit", drawerRow(main, 9));
        clickDrawerRow(main, 9);
        // isStoppedBySelf shows the service stopped itself rather than being stopped by a caller.
        waitFor("the service stopped", 5, () -> shadowOf(service).isStoppedBySelf());
        assertTrue(main.isFinishing());
        assertTrue("the service does not start again on its own", MainActivity.shouldSkipWarning(app));

        // The service reports its state (message 11) every second until the closed screen has
        // unbound; the reports still on their way must not reach it.
        Thread.sleep(1500);
        // Destroying the screen and idling delivers any reports still queued; the test passes only
        // if they raise no error.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completionNotificationOpensThatDownload() throws Exception {
        service = Harness.startService();
        File folder = tmp.newFolder();
        int id = Harness.addAsTheAddScreenDoes(Harness.createTorrent(folder, "done"), folder).getId();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is posted under the download's id, so it is looked up by
        // that id.
        waitFor("the completion notification", 60, () -> shadowOf(nm).getNotification(id) != null);

        // getSavedIntent returns the intent the notification's PendingIntent wraps, so the
        // activity gets what a tap would deliver.
        Intent tapped = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        waitFor("the details of that download", 20, () -> {
            // peek leaves the intent queued, so getNextStartedActivity below can still take it.
            Intent next = shadowOf(controller.get()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(DownloadDetailsActivity.class.getName());
        });
        // The started details screen carries the download under the "download_info" extra.
        DownloadInfo shown = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra("download_info");
        assertEquals(id, shown.getId());
    }

    @Test
    public void addEntryOpensTheFileDialogAndTheDrawerOpensSettingsAndVideos() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.add_torrent);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its "file_dialog" tag; its "ext" argument limits it to .torrent
        // files.
        FileDialogFragment dialog = (FileDialogFragment) main.getSupportFragmentManager().findFragmentByTag("file_dialog");
        assertEquals(".torrent", dialog.getArguments().getString("ext"));
        // Dismissed so that it does not stay open over the drawer steps below.
        dialog.dismiss();

        assertEquals("Settings", drawerRow(main, 7));
        clickDrawerRow(main, 7);
        // getNextStartedActivity takes the intent off the queue, so the next check sees only the
        // Videos intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Videos", drawerRow(main, 8));
        clickDrawerRow(main, 8);
        assertEquals(FileManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
