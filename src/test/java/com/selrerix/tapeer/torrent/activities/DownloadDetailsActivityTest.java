/*
 * Drives DownloadDetailsActivity under Robolectric as a user would. A real service and main screen
 * are started, a two-file torrent with an unreachable local tracker is created and added, its row
 * in the main list is tapped, and the intent that tap sends opens the details screen. Tests then
 * read the header and the file, peer and tracker tabs, and act through the checkboxes, the
 * floating button and the delete menu. They poll with waitFor because the service and the native
 * session update the screens asynchronously. A python libtorrent process serves as the peer
 * whenever data must flow.
 */
package com.selrerix.tapeer.torrent.activities;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.selrerix.tapeer.Harness;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.DownloadManager;
import com.selrerix.tapeer.bitTorrent.LibTorrent;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough for every row of the tabs' lists
public class DownloadDetailsActivityTest {
    /** A tracker on a closed local port: listed, never answering. */
    private static final String TRACKER = "http://127.0.0.1:1/announce";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private TorrentService service;
    private MainActivity main;
    private File source;
    private File torrent;
    private File target;
    private int id;
    private Process seeder;

    /** Stops the seeder and the service's timer, whose messages would otherwise redraw this test's screens in the next one. */
    @After
    public void stop() {
        if (seeder != null) seeder.destroy();
        if (service != null) service.onDestroy();
        // Idling the main looper runs whatever was already posted before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the service and the main screen, creates "pack" (a.bin and sub/b.mkv) with a local
     * tracker, and adds it into an empty folder as the add screen does (messages 1 and 2).
     */
    private void addDownload() throws IOException {
        // Downloads left running by earlier tests in this JVM's one native session must not queue this one.
        MainActivity.getPreferences(app).edit().putString("max_downloads", "0").commit();
        service = Harness.startService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        source = tmp.newFolder();
        Harness.writeFile(new File(source, "pack/a.bin"), 300_000);
        Harness.writeFile(new File(source, "pack/sub/b.mkv"), 120_000);
        // The torrent is written next to the data as pack.torrent and names TRACKER as its only
        // tracker, which is what the trackers tab test looks for.
        LibTorrent.INSTANCE.CreateTorrent(source.getPath() + "/pack", source.getPath(), "pack", null,
                new String[] {TRACKER}, "test", 0);
        torrent = new File(source, "pack.torrent");
        // target starts empty, so anything that appears in it came through the download.
        target = tmp.newFolder();

        id = Harness.addAsTheAddScreenDoes(torrent, target).getId();
        // Adding is asynchronous: the row exists only once the main list's adapter knows the id.
        waitFor("the download in the main list", 20, () -> MainActivity.getDownloadsAdapter().findById(id) != null);
    }

    private DownloadManager dm() {
        // Looked up on every call rather than kept, so it returns whatever manager the service
        // holds under the id at that moment, or null once the download is deleted.
        return service.getDownloads().getDownload(id);
    }

    /** Taps the download's row in the main list and starts the screen from the intent it sends, parcelled as Android does. */
    private DownloadDetailsActivity openFromTheList() {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.downloads_list);
        // The list lays out after setup, so the first row may not exist yet.
        waitFor("the row", 10, () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadDetailsActivity.class.getName(), sent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        // Writing the intent into a Parcel and reading it back gives the details screen its extras
        // as newly built objects, as a real activity start does. The screen therefore cannot rely
        // on objects shared with the main screen.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(DownloadDetailsActivity.class, intent).setup().get();
    }

    /**
     * Harness.seed with its upload limited, so that the download stays running for a while, and
     * retrying its connection every second.
     */
    private Process seedSlowly() throws IOException {
        String script = "import libtorrent as lt, sys, time\n"
                + "s = lt.session({'listen_interfaces': '127.0.0.1:0', 'enable_dht': False, 'enable_lsd': False,"
                + " 'enable_upnp': False, 'enable_natpmp': False, 'allow_multiple_connections_per_ip': True, 'min_reconnect_time': 1})\n"
                + "h = s.add_torrent({'ti': lt.torrent_info(sys.argv[1]), 'save_path': sys.argv[2]})\n"
                + "h.set_upload_limit(30000)\n"
                + "for i in range(600):\n"
                + "    h.connect_peer(('127.0.0.1', int(sys.argv[3])))\n"
                + "    time.sleep(1)\n";
        File file = tmp.newFile("slow.py");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // Needs python3 with libtorrent at that path. inheritIO sends the script's output and
        // errors to the test's own streams.
        return new ProcessBuilder("/usr/bin/python3", file.getPath(), torrent.getPath(), source.getPath(),
                String.valueOf(Harness.APP_PORT)).inheritIO().start();
    }

    /** The visible text of every laid-out row of a list, each row's TextViews joined. */
    private static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        // Only children that are currently laid out are read, which is why the class asks for a
        // tall screen.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i)));
        return rows;
    }

    private static String text(View view) {
        // Hidden or gone TextViews count as empty, so only text a user could see is compared.
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
        return s.toString().replaceAll("\\s+", " ").trim();
    }

    /** Whether the view shows that drawable: resources share one constant state per drawable. */
    private static boolean shows(ImageView view, int drawable) {
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    private static boolean anyRowContains(ViewGroup list, String what) {
        for (String row : rows(list)) if (row.contains(what)) return true;
        return false;
    }

    @Test
    public void openingARunningDownloadShowsItsNameProgressAndFiles() throws Exception {
        addDownload();
        DownloadDetailsActivity details = openFromTheList();
        assertEquals("pack", ((TextView) details.findViewById(R.id.downloadName)).getText().toString());
        RecyclerView files = (RecyclerView) details.findViewById(R.id.list);
        // Three rows for two files, because the sub directory has a row of its own.
        waitFor("the file rows", 10, () -> files.getChildCount() == 3);
        List<String> rows = rows(files);
        assertEquals("sub", rows.get(0));
        assertTrue(rows.toString(), rows.get(1).startsWith("b mkv"));
        assertTrue(rows.toString(), rows.get(2).startsWith("a bin"));

        seeder = seedSlowly();
        ProgressBar progress = (ProgressBar) details.findViewById(R.id.downloadProgress);
        // The value must be strictly between 0 and 100; the slow seeder makes this observable
        // before the download completes.
        waitFor("progress in the header", 30, () -> progress.getProgress() > 0 && progress.getProgress() < 100);
        waitFor("the ETA in the header", 10, () -> ((TextView) details.findViewById(R.id.details_header_time)).length() > 0);
    }

    @Test
    public void uncheckingAFileStopsTheServiceDownloadingIt() throws Exception {
        addDownload();
        DownloadDetailsActivity details = openFromTheList();
        RecyclerView files = (RecyclerView) details.findViewById(R.id.list);
        waitFor("the file rows", 10, () -> files.getChildCount() == 3);
        // The torrent's file order need not match the order of the rows, so a.bin's index in the
        // native priority array is found by name.
        int a = dm().getTorrent().getInfo().getFile(0).getName().endsWith("a.bin") ? 0 : 1;
        // Waiting for a.bin to be wanted first ensures that the later 0 comes from the click and
        // not from the start-up state.
        waitFor("a.bin wanted", 10, () -> LibTorrent.INSTANCE.GetTorrentFilesPriority(dm().getTorrent().getInfoHashHex())[a] > 0);

        ((CheckBox) files.getChildAt(2).findViewById(R.id.checkbox)).performClick();
        waitFor("a.bin no longer downloaded", 10,
                () -> LibTorrent.INSTANCE.GetTorrentFilesPriority(dm().getTorrent().getInfoHashHex())[a] == 0);
        // Only the unchecked file changes; 1 - a is the other file's index.
        assertTrue(LibTorrent.INSTANCE.GetTorrentFilesPriority(dm().getTorrent().getInfoHashHex())[1 - a] > 0);
    }

    @Test
    public void peersTabListsTheLocalSeeder() throws Exception {
        addDownload();
        DownloadDetailsActivity details = openFromTheList();
        seeder = seedSlowly();
        ViewGroup peers = (ViewGroup) details.findViewById(R.id.peerList);
        // The seeder dials the app's port, so the peer row shows the loopback address.
        waitFor("the seeder in the peers tab", 30, () -> anyRowContains(peers, "127.0.0.1"));
    }

    @Test
    public void trackersTabListsTheTorrentsTrackers() throws Exception {
        addDownload();
        DownloadDetailsActivity details = openFromTheList();
        ViewGroup trackers = (ViewGroup) details.findViewById(R.id.trackerList);
        waitFor("the tracker in the trackers tab", 20, () -> anyRowContains(trackers, TRACKER));
    }

    @Test
    public void floatingButtonPausesAndResumes() throws Exception {
        addDownload();
        DownloadDetailsActivity details = openFromTheList();
        View button = details.findViewById(R.id.action_details);
        ImageView state = (ImageView) details.findViewById(R.id.torrent_state_image);
        // The same button toggles: the first click pauses and the second resumes, and each time
        // the header icon follows the manager's state.
        button.performClick();
        waitFor("paused", 10, () -> dm().isPaused());
        waitFor("the paused icon in the header", 5, () -> shows(state, R.drawable.ic_status_paused_48dp));
        button.performClick();
        waitFor("resumed", 10, () -> !dm().isPaused());
        waitFor("the downloading icon in the header", 5, () -> shows(state, R.drawable.ic_status_downloading_48dp));
    }

    @Test
    public void deleteWithFilesRemovesThem() throws Exception {
        addDownload();
        // Harness.seed is used rather than seedSlowly, since this test needs only the finished
        // files.
        seeder = Harness.seed(torrent, source);
        waitFor("downloaded", 60, () -> dm().isFinished());
        assertTrue(new File(target, "pack/a.bin").exists());
        DownloadDetailsActivity details = openFromTheList();

        shadowOf(details).clickMenuItem(R.id.delete_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox deleteFiles = (CheckBox) dialog.findViewById(R.id.delete_files);
        // Clicking toggles the box, so it is clicked only when not already checked.
        if (!deleteFiles.isChecked()) deleteFiles.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait covers every effect of the deletion: the screen finishes, the service and the
        // main list drop the id, and both files leave the target folder.
        waitFor("removed with its files", 20, () -> details.isFinishing() && service.getDownloads().getDownload(id) == null
                && MainActivity.getDownloadsAdapter().findById(id) == null
                && !new File(target, "pack/a.bin").exists() && !new File(target, "pack/sub/b.mkv").exists());
    }
}
