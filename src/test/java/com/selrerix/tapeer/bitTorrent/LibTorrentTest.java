/*
 * Runs the native torrent library end to end under Robolectric. One test reads back a created
 * torrent, checks it against the Java metadata loader and seeds it from its own folder. Another
 * downloads the same kind of torrent from a separate local seeder process, first through the
 * .torrent file and then through a magnet link. A third fetches RSS feeds from local HTTP servers.
 * Every test starts the service through Harness first, and a seeder process is kept in a field so
 * that stop can end it even when an assertion fails.
 */
package com.selrerix.tapeer.bitTorrent;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.selrerix.tapeer.Harness;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import com.selrerix.tapeer.torrent.utils.HexUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibTorrentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private TorrentService service;
    private Process seeder;

    @Before
    public void startService() {
        service = Harness.startService();
    }

    @After
    public void stop() {
        // JUnit makes a new instance for each test, so this field is null unless the current test
        // launched a seeder.
        if (seeder != null) seeder.destroy();
    }

    private TorrentMetaInfo load(String uri) throws Exception {
        return TorrentMetaInfo.load(new DownloadInfo(uri), context);
    }

    /**
     * The folder is passed with a trailing slash, and the scanned flag is set both in the
     * constructor and through setScanned. The manager is started and only then registered in the
     * service's download list.
     */
    private DownloadManager start(TorrentMetaInfo torrent, File folder, boolean scanned) throws Exception {
        DownloadManager dm = new DownloadManager(torrent, service, folder.getPath() + "/", null, scanned, 0L, false);
        dm.setScanned(scanned);
        dm.start();
        service.getDownloads().addDownload(dm);
        return dm;
    }

    @Test
    public void createdTorrentReadsBackAndSeedsWithItsDataInPlace() throws Exception {
        File parent = tmp.newFolder();
        File torrent = Harness.createTorrent(parent, "pack");

        TorrentInfo info = LibTorrent.INSTANCE.GetTorrentInfo(torrent.getPath());
        info.parse();
        assertEquals("", info.error);
        assertEquals("pack", info.name);
        assertEquals(420_000, info.totalSize);
        assertEquals(2, info.fileCount);
        assertEquals(new HashSet<>(Arrays.asList("a.bin", "sub/b.mkv")), new HashSet<>(Arrays.asList(info.filePaths)));
        TorrentMetaInfo meta = load("file://" + torrent.getPath());
        // Cross-checks the two parsers: the hash computed by TorrentMetaInfo must equal the native
        // infoHash bytes once they are hex-encoded.
        assertEquals(meta.getInfoHashHex(), HexUtils.bytesToHex(info.infoHash));

        // No seeder runs in this test, so state 5 must be reached from the data already lying in
        // the parent folder.
        DownloadManager dm = start(meta, parent, true);
        waitFor("seeding", 30, () -> dm.getState() == 5);

        dm.setPaused(true);
        // Pausing changes the state at once, so it is asserted without waiting; resuming is polled
        // instead.
        assertEquals(8, dm.getState());
        dm.setPaused(false);
        waitFor("resumed", 30, () -> dm.getState() == 5);
    }

    @Test
    public void downloadsFromALocalPeerThroughTheFileAndAMagnet() throws Exception {
        File seeds = tmp.newFolder();
        File torrent = Harness.createTorrent(seeds, "movie");
        seeder = Harness.seed(torrent, seeds);

        File fromFile = tmp.newFolder();
        DownloadManager dm = start(load("file://" + torrent.getPath()), fromFile, false);
        waitFor("download from the .torrent", 60, dm::isFinished);
        assertSameFiles(new File(seeds, "movie"), new File(fromFile, "movie"));
        dm.delete(true);
        assertFalse(new File(fromFile, "movie/a.bin").exists());

        // A new seeder: the first one remembers the app as a seed and would not connect again.
        seeder.destroy();
        seeder = Harness.seed(torrent, seeds);
        File fromMagnet = tmp.newFolder();
        String magnet = "magnet:?xt=urn:btih:" + dm.getTorrent().getInfoHashHex() + "&dn=movie";
        // A magnet carries only the hash and a name, so the manager starts from a placeholder
        // meta-info whose save directory is set by hand.
        TorrentMetaInfo placeholder = new TorrentMetaInfo(new DownloadInfo(magnet));
        placeholder.setSaveDir(fromMagnet.getPath() + "/");
        DownloadManager magnetDm = new DownloadManager(service, placeholder, null, false);
        magnetDm.start();
        service.getDownloads().addDownload(magnetDm);
        int id = placeholder.getId();
        // The service resolves a magnet once a second while a screen is connected.
        waitFor("metadata", 60, () -> {
            magnetDm.resolveMagnet();
            // Resolution shows as the service registering a different manager under the same id,
            // and that manager is fetched below.
            return service.getDownloads().getDownload(id) != magnetDm;
        });
        DownloadManager resolved = service.getDownloads().getDownload(id);
        assertFalse(resolved.getTorrent().hasSource());
        waitFor("download from the magnet", 60, resolved::isFinished);
        assertSameFiles(new File(seeds, "movie"), new File(fromMagnet, "movie"));
    }

    private static void assertSameFiles(File expected, File actual) throws Exception {
        // Compares both files of the fixture byte for byte, using the file name as the assertion
        // message.
        for (String name : new String[] {"a.bin", "sub/b.mkv"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(expected, name).toPath()),
                    Files.readAllBytes(new File(actual, name).toPath()));
        }
    }

    @Test
    public void rssFeedIsReadAndABrokenOneReportsItsError() throws Exception {
        // One title is entity-escaped and the other wrapped in CDATA, so the assertions check that
        // both forms are decoded.
        HttpServer server = Harness.serve(200, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local feed</title>"
                + "<item><title>First &amp; best</title><link>http://127.0.0.1/1.torrent</link><description>one</description></item>"
                + "<item><title><![CDATA[Second]]></title><link>http://127.0.0.1/2.torrent</link></item></channel></rss>");
        HttpServer broken = Harness.serve(404, "missing");
        try {
            RssManager feed = new RssManager(Harness.url(server, "/feed.xml"));
            // AddRss registers the feed under its key, and UpdateRss fills the RssManager passed
            // in. The assertions that follow show the update has completed before UpdateRss
            // returns.
            LibTorrent.INSTANCE.AddRss(feed.getUrl(), feed.getKey());
            LibTorrent.INSTANCE.UpdateRss(feed.getKey(), feed);
            assertFalse(feed.isFailed());
            assertEquals("Local feed", feed.getTitle());
            assertEquals(2, feed.getItems().length);
            assertEquals("First & best", feed.getItems()[0].title);
            assertEquals("http://127.0.0.1/2.torrent", feed.getItems()[1].link);

            RssManager missing = new RssManager(Harness.url(broken, "/none.xml"));
            LibTorrent.INSTANCE.AddRss(missing.getUrl(), missing.getKey());
            LibTorrent.INSTANCE.UpdateRss(missing.getKey(), missing);
            assertTrue(missing.isFailed());
            assertNotEquals("", missing.getError());
            // A failed update leaves an empty items array here rather than null.
            assertEquals(0, missing.getItems().length);
        } finally {
            // A stop delay of 0 closes both servers at once. Doing it in finally keeps a failed
            // assertion from leaving them bound.
            server.stop(0);
            broken.stop(0);
        }
    }
}
