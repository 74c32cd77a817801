/*
 * Tests of TorrentService: downloads added as the add screen adds them are followed through
 * progress, completion notifications, pause, resume, delete and service restarts. Other tests
 * check when shouldBlockDownloads returns true under the Wi-Fi only, power only, battery level and
 * schedule preferences. Preferences are written with commit before the service starts or before
 * the broadcast it reacts to, so the service reads the new values. Restarts are simulated by
 * calling onDestroy and starting a fresh instance through Harness.
 */
package com.selrerix.tapeer.torrent.clientservice;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import com.selrerix.tapeer.Harness;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.DownloadHost;
import com.selrerix.tapeer.torrent.utils.HashPreferences;
import java.io.File;
import java.util.Calendar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TorrentServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the service reads for its blocking rules and schedule; tests write them
     * before starting it.
     */
    private final SharedPreferences prefs = MainActivity.getPreferences(app);


    @Test
    public void addedDownloadIsListedCompletesAndIsPausedResumedAndRemoved() throws Exception {
        TorrentService service = Harness.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = tmp.newFolder();
        // The download saves into the same folder that holds pack, and the delete below must
        // remove pack/a.bin from it.
        DownloadInfo added = Harness.addAsTheAddScreenDoes(Harness.createTorrent(folder, "pack"), folder);
        assertEquals("pack", added.getDisplayName());
        int id = added.getId();

        waitFor("the download in the main list", 20, () -> MainActivity.getDownloadsAdapter().findById(id) != null);
        // Either signal counts: the main list reaching 100% or the service marking the download
        // finished.
        waitFor("completion from the progress messages", 60, () -> MainActivity.getDownloadsAdapter().findById(id).getPercent() == 100
                || service.getDownloads().getDownload(id).isFinished());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the completion notification", 10, () -> shadowOf(nm).getNotification(id) != null);
        // The completion notification is posted under the download id and shows the display name
        // as its text.
        assertEquals("pack", shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The completion saves the bytes actually done, read back when the service restarts.
        assertEquals(420_000, HashPreferences.getLong(MainActivity.getCommonPreferences(app), String.valueOf(id), "bytesDownloaded"));

        // Command 4 pauses and command 5 resumes, as the waits on isPaused show.
        main.torrentClientService.sendIds(4, new int[] {id});
        waitFor("paused", 10, () -> service.getDownloads().getDownload(id).isPaused());
        main.torrentClientService.sendIds(5, new int[] {id});
        waitFor("resumed", 10, () -> !service.getDownloads().getDownload(id).isPaused());
        // The argument 1 removes the files as well; the wait checks both the service and the disk.
        main.torrentClientService.sendDeleteRequest(new int[] {id}, 1);
        waitFor("removed with its files", 20, () -> service.getDownloads().getDownload(id) == null
                && !new File(folder, "pack/a.bin").exists());

        // A tracker added to the download just removed is dropped, and the service lives on.
        Message addTracker = Message.obtain(null, 0, 6, 0);
        addTracker.getData().putInt("id", id);
        addTracker.getData().putString("tracker", "http://127.0.0.1:1/announce");
        main.torrentClientService.sendMessage(addTracker);
        // Idling lets the message be handled before the service's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The download is still absent: the message for a removed id did not bring it back.
        assertNull(service.getDownloads().getDownload(id));
    }

    @Test
    public void downloadsComeBackAfterTheServiceRestarts() throws Exception {
        TorrentService service = Harness.startService();
        Robolectric.buildActivity(MainActivity.class).setup();
        File folder = tmp.newFolder();
        int id = Harness.addAsTheAddScreenDoes(Harness.createTorrent(folder, "pack"), folder).getId();
        waitFor("started", 20, () -> service.getDownloads().getDownload(id) != null);
        // Destroying the first instance stands in for the system ending the service; the next
        // instance must restore the download from what was saved.
        service.onDestroy();

        TorrentService restarted = Harness.startService();
        waitFor("restored", 20, () -> restarted.getDownloads().getDownload(id) != null);
        // The restored download keeps its save folder, with its trailing slash, exactly as it was
        // added.
        assertEquals(folder.getPath() + "/", restarted.getDownloads().getDownload(id).getTorrent().getSaveDir());
        // Foreground with its ongoing notification, which an id of 0 would not give.
        assertEquals(78428, shadowOf(restarted).getLastForegroundNotificationId());
        // The restored download goes on to seed, so it resumed work and did not merely show up in
        // the list.
        waitFor("seeding again", 60, () -> restarted.getDownloads().getDownload(id).isFinished());
    }

    @Test
    public void restoredQueuedDownloadWithNoFileChosenLeavesTheOthersRunning() throws Exception {
        TorrentService service = Harness.startService();
        File empty = tmp.newFolder();
        DownloadInfo request = new DownloadInfo("file://" + Harness.createTorrent(tmp.newFolder(), "queued").getPath());
        DownloadInfo[] reply = new DownloadInfo[1];
        DownloadControlClient client = new DownloadControlClient(app, new DownloadHost() {
            public int getTorrentId() { return request.getId(); }
            public String getTorrentPath() { return request.getUri(); }
            // Both callbacks store the DownloadInfo, so the wait below ends on whichever arrives
            // first.
            public void onInfoReady(DownloadInfo info) { reply[0] = info; }
            public void updateDownloadInfo(DownloadInfo info) { reply[0] = info; }
            public void showErrorDialog(int errorCode) { }
        });
        client.bind();
        waitFor("the torrent's info", 10, () -> reply[0] != null);
        DownloadInfo.FileInfoStack files = reply[0].getFileStack();
        // Disabling every file leaves a download with no file chosen, the case this test restores.
        for (int i = 0; i < files.getCount(); i++) files.getPack(i).setEnabled(false);
        client.addDownload(empty.getPath() + "/", files, false, false, true);
        waitFor("the queued download", 10, () -> service.getDownloads().getDownload(request.getId()) != null);
        service.onDestroy();

        // Restored with its empty choice, it must not stop the service's one-second updates.
        TorrentService restarted = Harness.startService();
        waitFor("restored", 20, () -> restarted.getDownloads().getDownload(request.getId()) != null);
        // 2.5 seconds lets more than two of the service's one-second update ticks pass with the
        // restored download in place.
        Thread.sleep(2500);
        File folder = tmp.newFolder();
        int id = Harness.addAsTheAddScreenDoes(Harness.createTorrent(folder, "pack"), folder).getId();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A second download completing and posting its notification shows the updates kept
        // running.
        waitFor("the other download's completion notification", 30, () -> shadowOf(nm).getNotification(id) != null);
    }

    @Test
    public void shutDownWhenCompleteStopsTheServiceWhenTheLastDownloadCompletes() throws Exception {
        // commit, not apply, so the flag is stored before the service starts and reads it.
        prefs.edit().putBoolean("shutdownWhenCompleted", true).commit();
        TorrentService service = Harness.startService();
        Robolectric.buildActivity(MainActivity.class).setup();
        File seeds = tmp.newFolder();
        File torrent = Harness.createTorrent(seeds, "pack");
        // The seeder holds the full data, and the download goes to an empty folder, so it must
        // truly download and then complete.
        Process seeder = Harness.seed(torrent, seeds);
        try {
            int id = Harness.addAsTheAddScreenDoes(torrent, tmp.newFolder()).getId();
            waitFor("the download completed", 60, () -> service.getDownloads().getDownload(id) != null
                    && service.getDownloads().getDownload(id).isFinished());
            // Once the last download completes, the service must call stopSelf on its own; the
            // shadow records that.
            waitFor("the service stopped by itself", 5, () -> shadowOf(service).isStoppedBySelf());
        } finally {
            // Runs even when a wait times out, so the seeder process never outlives the test.
            seeder.destroy();
        }
    }

    private static NetworkInfo network(int type) {
        // Returns a network that is connected and available, of the given type and with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void wifiOnlyAndPowerOnlyBlockAsThePreferencesSay() {
        TorrentService service = Harness.startService();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With default preferences nothing blocks.
        assertFalse(service.shouldBlockDownloads());

        prefs.edit().putBoolean("wifiOnly", true).commit();
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        // The broadcast makes the service re-check the network; the new active network is in place
        // before it is sent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("blocked on mobile data", 5, service::shouldBlockDownloads);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("free on Wi-Fi", 5, () -> !service.shouldBlockDownloads());

        prefs.edit().putBoolean("powerOnly", true).commit();
        // Power only blocks after a disconnect broadcast and unblocks after a connect broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        waitFor("blocked on battery", 5, service::shouldBlockDownloads);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        waitFor("free on power", 5, () -> !service.shouldBlockDownloads());
    }

    @Test
    public void lowBatteryBlocks() {
        // The threshold is stored as the string "20". The battery is then set to level 10, below
        // it.
        prefs.edit().putString("batteryLevel", "20").commit();
        Harness.setBattery(10, false);
        assertTrue(Harness.startService().shouldBlockDownloads());
    }

    /**
     * Sets a schedule window relative to the current hour, with both minutes set to the current
     * minute. Adding 24 before % 24 keeps negative offsets in 0..23: at 00:15 an offset of -2
     * gives (0 - 2 + 24) % 24 = 22, so 22:15.
     */
    private void scheduleFromNow(int startHours, int endHours) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        prefs.edit().putBoolean("scheduleEnable", true)
                .putInt("startHour", (hour + startHours + 24) % 24).putInt("startMin", now.get(Calendar.MINUTE))
                .putInt("endHour", (hour + endHours + 24) % 24).putInt("endMin", now.get(Calendar.MINUTE)).commit();
    }

    @Test
    public void scheduleWindowPausesOutsideAndRunsInsideOvernight() {
        // The window starts an hour from now and ends two hours from now, so the current time
        // falls outside it. Here isScheduleActive returns true and downloads are blocked.
        scheduleFromNow(1, 2);
        TorrentService outside = Harness.startService();
        assertTrue(outside.isScheduleActive());
        assertTrue(outside.shouldBlockDownloads());
        outside.onDestroy();

        // A window from an hour ago round the clock to two hours ago holds the current time.
        scheduleFromNow(-1, -2);
        TorrentService inside = Harness.startService();
        // Inside the window isScheduleActive returns false, and the service still has its download
        // list.
        assertFalse(inside.isScheduleActive());
        assertNotNull(inside.getDownloads());
    }
}
