package com.selrerix.tapeer;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.bitTorrent.DownloadManager;
import com.selrerix.tapeer.bitTorrent.LibTorrent;
import com.selrerix.tapeer.bitTorrent.TorrentInfo;
import com.selrerix.tapeer.torrent.StorageItem;
import com.selrerix.tapeer.torrent.activities.DownloadDetailsActivity;
import com.selrerix.tapeer.torrent.adapters.DownloadListAdapter;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import com.selrerix.tapeer.torrent.utils.HexUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddTorrentActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SharedPreferences prefs = MainActivity.getPreferences(RuntimeEnvironment.getApplication());
    private TorrentService service;
    private Process seeder;
    private HttpServer server;

    @After
    public void stop() {
        if (seeder != null) seeder.destroy();
        if (server != null) server.stop(0);
        // Downloads left in the one native session would count against the next tests' download
        // limit. DownloadManager.cancel interrupts the calling thread.
        service.onDestroy();
        service.getDownloads().stopAll();
        Thread.interrupted();
    }

    private static AddTorrentActivity open(String uri) {
        return Robolectric.buildActivity(AddTorrentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    /** The names shown in the files tab's rows, folders included. */
    private static List<String> rows(AddTorrentActivity add) {
        RecyclerView list = add.findViewById(R.id.add_torrent_file_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString());
        return names;
    }

    private static void clickRow(AddTorrentActivity add, String name) {
        RecyclerView list = add.findViewById(R.id.add_torrent_file_list);
        list.getChildAt(rows(add).indexOf(name)).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static MaterialDialog latestDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the file dialog's list that shows the file of that name. */
    private static void tapDialogRow(Dialog dialog, String name) {
        ListView list = (ListView) dialog.findViewById(R.id.directory_list);
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void torrentFileOpenedByViewShowsItsFilesAndAddStartsItWithTheChosenFilesAndFolder() throws Exception {
        service = Harness.startService();
        File folder = tmp.newFolder();
        File torrent = Harness.createTorrent(folder, "pack");
        new File(folder, "dest").mkdir();
        prefs.edit().putString("default_folder", folder.getPath()).commit();

        AddTorrentActivity add = open(Uri.fromFile(torrent).toString());
        waitFor("the files tab", 10, () -> rows(add).containsAll(Arrays.asList("a", "sub", "b")));
        assertEquals("pack", text(add.getWindow().getDecorView(), R.id.add_torrent_name));

        // The folder row opens the file dialog at the default folder; open "dest" and Select it.
        add.findViewById(R.id.select_folder_layout).performClick();
        MaterialDialog dialog = latestDialog();
        tapDialogRow(dialog, "dest");
        assertEquals("dest", text(dialog.getView(), R.id.currentFolder));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        String dest = new File(folder, "dest").getPath();
        assertEquals(dest, text(add.detailsFragment.rootView, R.id.folder_path));

        clickRow(add, "b");
        assertEquals("1/2", text(add.detailsFragment.rootView, R.id.torrent_file_count));
        int id = add.getDownloadId();
        add.findViewById(R.id.action_add_torrent).performClick();

        waitFor("the download in the service", 10, () -> service.getDownloads().getDownload(id) != null);
        DownloadManager dm = service.getDownloads().getDownload(id);
        assertEquals(dest + "/", dm.getTorrent().getSaveDir());
        assertEquals(300_000, dm.getTorrent().getInfo().getSelectedLength());
        assertTrue(add.isFinishing());
    }

    @Test
    public void magnetLinkFetchesMetadataFromALocalSeederAndThenDownloads() throws Exception {
        // Downloads of earlier tests stay in the one native session: no limit queues this one.
        prefs.edit().putString("max_downloads", "0").commit();
        service = Harness.startService();
        Robolectric.buildActivity(MainActivity.class).setup();
        File seeds = tmp.newFolder();
        File torrent = Harness.createTorrent(seeds, "movie");
        TorrentInfo info = LibTorrent.INSTANCE.GetTorrentInfo(torrent.getPath());
        info.parse();
        File dest = tmp.newFolder();
        prefs.edit().putString("default_folder", dest.getPath()).commit();

        AddTorrentActivity add = open("magnet:?xt=urn:btih:" + HexUtils.bytesToHex(info.infoHash) + "&dn=movie");
        int id = add.getDownloadId();
        waitFor("the metadata download", 10, () -> add.downloadingMetadata && service.getDownloads().getDownload(id) != null);
        // The seeder comes once the app has the torrent: a peer it turned away is retried only a
        // minute later.
        seeder = Harness.seed(torrent, seeds);
        waitFor("the files from the metadata", 60, () -> rows(add).containsAll(Arrays.asList("a", "sub", "b")));
        add.findViewById(R.id.action_add_torrent).performClick();
        // The app dropped the seeder while the torrent waited paused: a new seeder connects at once.
        seeder.destroy();
        seeder = Harness.seed(torrent, seeds);
        waitFor("the download from the magnet", 60, () -> service.getDownloads().getDownload(id) != null
                && service.getDownloads().getDownload(id).isFinished());
        assertArrayEquals(Files.readAllBytes(new File(seeds, "movie/a.bin").toPath()),
                Files.readAllBytes(new File(dest, "movie/a.bin").toPath()));
    }

    @Test
    public void httpLinkIsFetchedAndOpened() throws Exception {
        service = Harness.startService();
        byte[] bytes = Files.readAllBytes(Harness.createTorrent(tmp.newFolder(), "pack").toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        AddTorrentActivity add = open(Harness.url(server, "/pack.torrent"));
        waitFor("the fetched torrent's files", 10, () -> rows(add).containsAll(Arrays.asList("a", "sub", "b")));
        assertEquals("pack", text(add.getWindow().getDecorView(), R.id.add_torrent_name));
    }

    @Test
    public void torrentAlreadyInTheListOffersItsDetails() throws Exception {
        service = Harness.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = tmp.newFolder();
        File torrent = Harness.createTorrent(folder, "pack");
        prefs.edit().putString("default_folder", folder.getPath()).commit();
        AddTorrentActivity first = open(Uri.fromFile(torrent).toString());
        waitFor("the files tab", 10, () -> rows(first).contains("a"));
        int id = first.getDownloadId();
        first.findViewById(R.id.action_add_torrent).performClick();
        waitFor("the download in the main list", 20, () -> MainActivity.getDownloadsAdapter().findById(id) != null);

        open(Uri.fromFile(torrent).toString());
        MaterialDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.already_in_list), dialog.getTitleView().getText().toString());
        shadowOf(main).clearNextStartedActivities();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(DownloadDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uncheckingEveryFileShowsTheNoFilesMessage() throws Exception {
        service = Harness.startService();
        File folder = tmp.newFolder();
        prefs.edit().putString("default_folder", folder.getPath()).commit();
        AddTorrentActivity add = open(Uri.fromFile(Harness.createTorrent(folder, "pack")).toString());
        waitFor("the files tab", 10, () -> rows(add).contains("a"));
        clickRow(add, "a");
        clickRow(add, "sub");
        add.findViewById(R.id.action_add_torrent).performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals(add.getString(R.string.no_files_selected), dialog.getTitleView().getText().toString());
        assertFalse(add.isFinishing());
    }

    /** Folders whose names share a prefix (disc1, disc10) are neither nested nor checked together. */
    @Test
    public void foldersSharingANamePrefixStandApartInTheFileTree() throws Exception {
        service = Harness.startService();
        File folder = tmp.newFolder();
        File source = new File(folder, "audiobook");
        for (String name : new String[] {"disc1/track01.mp3", "disc10/track01.mp3", "booklet.pdf"})
            Harness.writeFile(new File(source, name), 1000);
        LibTorrent.INSTANCE.CreateTorrent(source.getPath(), folder.getPath(), "audiobook", null, null, "test", 0);
        prefs.edit().putString("default_folder", folder.getPath()).commit();
        AddTorrentActivity add = open(Uri.fromFile(new File(folder, "audiobook.torrent")).toString());
        waitFor("the files tab", 10, () -> rows(add).contains("booklet"));
        assertEquals(Arrays.asList("disc1", "track01", "disc10", "track01", "booklet"), rows(add));
        RecyclerView list = add.findViewById(R.id.add_torrent_file_list);
        assertEquals("both folders at the top level", list.getChildAt(0).getPaddingLeft(), list.getChildAt(2).getPaddingLeft());

        list.getChildAt(3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean[] checked = new boolean[5];
        for (int i = 0; i < 5; i++) checked[i] = ((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).isChecked();
        assertArrayEquals(new boolean[] {true, true, false, false, true}, checked);
    }

    @Test
    public void severalTorrentFilesPickedInTheFileDialogAreAllAdded() throws Exception {
        MaterialDialog dialog = openFileDialogWith("one", "two");
        ListView list = (ListView) dialog.findViewById(R.id.directory_list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().endsWith(".torrent"))
                list.getChildAt(i).findViewById(R.id.file_item_checkbox).performClick();
        assertEquals(View.VISIBLE, dialog.getActionButton(DialogAction.POSITIVE).getVisibility());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor("both in the main list", 20, () -> names(MainActivity.getDownloadsAdapter()).containsAll(Arrays.asList("one", "two")));
    }

    /** Going up or to a quick folder drops the checks, whose positions belong to the listing left. */
    @Test
    public void fileDialogDropsItsChecksWhenUpOrAQuickFolderChangesTheListing() throws Exception {
        MaterialDialog dialog = openFileDialogWith("one");
        ListView list = (ListView) dialog.findViewById(R.id.directory_list);
        View select = dialog.getActionButton(DialogAction.POSITIVE);

        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.file_item_checkbox).performClick();
        assertEquals(View.VISIBLE, select.getVisibility());
        dialog.findViewById(R.id.up_dir).performClick();
        assertEquals("up", View.GONE, select.getVisibility());

        tapDialogRow(dialog, Environment.DIRECTORY_DOWNLOADS);
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.file_item_checkbox).performClick();
        dialog.findViewById(R.id.def_folder).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView storages = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (int i = 0; i < storages.getCount(); i++)
            if (((StorageItem) storages.getItemAtPosition(i)).getPath().equals(primary))
                shadowOf(storages).performItemClick(i);
        assertEquals("quick folder", View.GONE, select.getVisibility());
        assertEquals(0, list.getCheckedItemCount());
    }

    /** Without a main screen: Back stops a metadata download, and "open details" opens the main screen at it. */
    @Test
    public void withoutTheMainScreenBackStopsAMetadataDownloadAndOpenDetailsShowsTheDownload() throws Exception {
        service = Harness.startService();
        MainActivity.instance = null;
        File folder = tmp.newFolder();
        prefs.edit().putString("default_folder", folder.getPath()).commit();
        AddTorrentActivity magnet = open("magnet:?xt=urn:btih:00112233445566778899aabbccddeeff00112233&dn=none");
        int magnetId = magnet.getDownloadId();
        shadowOf(magnet).clickMenuItem(R.id.downmetadata);
        waitFor("the metadata download", 10, () -> magnet.downloadingMetadata && service.getDownloads().getDownload(magnetId) != null);
        magnet.onBackPressed();
        assertTrue(magnet.isFinishing());
        waitFor("the metadata download removed", 10, () -> service.getDownloads().getDownload(magnetId) == null);

        File torrent = Harness.createTorrent(folder, "pack");
        int id = Harness.addAsTheAddScreenDoes(torrent, folder).getId();
        waitFor("the download in the service", 10, () -> service.getDownloads().getDownload(id) != null);
        open(Uri.fromFile(torrent).toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        waitFor("the details of the download", 20, () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && DownloadDetailsActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /** The main screen's file dialog, opened on Add with these .torrent files in the Download folder. */
    private MaterialDialog openFileDialogWith(String... names) throws Exception {
        service = Harness.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        for (String name : names)
            Files.copy(Harness.createTorrent(tmp.newFolder(), name).toPath(), new File(downloads, name + ".torrent").toPath());
        shadowOf(main).clickMenuItem(R.id.add_torrent);
        return latestDialog();
    }

    private static List<String> names(DownloadListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getSize(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    @Test
    public void folderDialogMakesANewFolderGoesUpAndOpensAStorageFromThePopup() throws Exception {
        service = Harness.startService();
        File folder = tmp.newFolder();
        prefs.edit().putString("default_folder", folder.getPath()).commit();
        AddTorrentActivity add = open(Uri.fromFile(Harness.createTorrent(folder, "pack")).toString());
        waitFor("the files tab", 10, () -> rows(add).contains("a"));
        add.findViewById(R.id.select_folder_layout).performClick();
        MaterialDialog dialog = latestDialog();

        dialog.findViewById(R.id.new_folder).performClick();
        MaterialDialog nameDialog = latestDialog();
        ((EditText) nameDialog.getCustomView()).setText("made");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(new File(folder, "made").isDirectory());
        assertEquals("made", text(dialog.getView(), R.id.currentFolder));

        dialog.findViewById(R.id.up_dir).performClick();
        assertEquals(folder.getName(), text(dialog.getView(), R.id.currentFolder));

        dialog.findViewById(R.id.def_folder).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView storages = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (int i = 0; i < storages.getCount(); i++)
            if (((StorageItem) storages.getItemAtPosition(i)).getPath().equals(primary + "/Download"))
                shadowOf(storages).performItemClick(i);
        assertEquals("Download", text(dialog.getView(), R.id.currentFolder));
    }
}
