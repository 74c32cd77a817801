/*
 * Tests torrent creation through TorrentCreateClient and the RSS commands carried by message 17 to
 * TorrentService's Messenger. The creation test binds a create client next to the main screen's
 * client and follows the new download from a placeholder row to a seeding row. The RSS test serves
 * a feed from a local HttpServer, adds it through one service instance, and reads it back from a
 * restarted instance. server is set only by the RSS test, and stopServer shuts it down after each
 * test.
 */
package com.selrerix.tapeer.torrent.clientservice;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.TextView;
import com.selrerix.tapeer.Harness;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.DownloadManager;
import com.selrerix.tapeer.databinding.RssFeedBinding;
import com.selrerix.tapeer.databinding.RssItemBinding;
import com.selrerix.tapeer.torrent.adapters.DownloadListAdapter;
import com.selrerix.tapeer.torrent.rss.model.RssFeed;
import com.selrerix.tapeer.torrent.rss.model.RssItem;
import com.selrerix.tapeer.torrent.utils.RssUrlPreferences;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class CreateAndRssTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null in tests that serve nothing, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void createdFolderBecomesATorrentFileAndASeedingRowReplacingThePlaceholder() throws Exception {
        TorrentService service = Harness.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<DownloadInfo> inserted = new ArrayList<>();
        // Records each DownloadInfo the adapter inserts, so the test can count insertions and
        // check the state and id of each.
        main.torrentClientService.getAdapter().setListener(inserted::add);
        File parent = tmp.newFolder();
        // One file at the top and one in a subfolder give the created torrent a nested file list.
        Harness.writeFile(new File(parent, "made/a.bin"), 300_000);
        Harness.writeFile(new File(parent, "made/sub/b.txt"), 40_000);
        TorrentCreateClient client = new TorrentCreateClient(app);
        client.bind();
        // Both clients must be connected: the create client sends the request, and the main
        // screen's client receives the row it produces.
        waitFor("both clients connected", 10, () -> client.isConnected() && main.torrentClientService.isConnected());

        // The torrent is expected as made.torrent in parent, beside the folder it was made from.
        client.sendCreateTorrent(new File(parent, "made").getPath(), parent.getPath(), "made", new String[0],
                new String[0], "by the test", 0);
        waitFor("made.torrent next to the folder", 20, () -> new File(parent, "made.torrent").isFile());
        DownloadListAdapter list = MainActivity.getDownloadsAdapter();
        // A single row whose download the service reports finished: the data is already on disk,
        // so the new download seeds straight away.
        waitFor("the created download seeding", 30, () -> list.getSize() == 1
                && service.getDownloads().getDownload(list.getItem(0).getId()) != null
                && service.getDownloads().getDownload(list.getItem(0).getId()).isFinished());

        // The placeholder (state 11) was the only row inserted; the real download took its place by id.
        assertEquals(1, inserted.size());
        assertEquals(11, inserted.get(0).getState());
        // The same id on the inserted placeholder and on the final row shows the real download
        // replaced the placeholder instead of adding a second row.
        assertEquals(list.getItem(0).getId(), inserted.get(0).getId());
        DownloadManager dm = service.getDownloads().getDownload(list.getItem(0).getId());
        // The save folder is the folder's parent with a trailing slash, so the seeded data is
        // found where it was created.
        assertEquals(parent.getPath() + "/", dm.getTorrent().getSaveDir());
        RecyclerView rows = main.findViewById(R.id.downloads_list);
        // The row must read the app's own status_seeding string, so a string change in resources
        // keeps the test valid.
        waitFor("the row shows seeding", 10, () -> rows.getChildCount() == 1 && app.getString(R.string.status_seeding)
                .equals(((TextView) rows.getChildAt(0).findViewById(R.id.downloadStatus)).getText().toString()));
        assertEquals("made", ((TextView) rows.getChildAt(0).findViewById(R.id.downloadName)).getText().toString());
    }

    /** Sends message 17 to the service exactly as a client would, returning its reply if one is awaited. */
    private Message rss(Messenger service, int command, int key, String url, int reply) throws Exception {
        // A one-element array lets the anonymous handler hand its reply back to this method.
        Message[] got = new Message[1];
        // what is 17, arg1 carries the command and arg2 the feed key.
        Message msg = Message.obtain(null, 17, command, key);
        if (url != null) msg.getData().putString("new_rss", url);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Message.obtain(m) copies the reply, because the platform recycles m once
                // handleMessage returns.
                got[0] = Message.obtain(m);
            }
        });
        service.send(msg);
        // A negative reply means no reply is awaited. The wait, whose condition is already true,
        // runs once before returning null.
        if (reply < 0) {
            waitFor("the service to take message 17/" + command, 5, () -> true);
            return null;
        }
        waitFor("reply " + reply, 20, () -> got[0] != null);
        // The reply's what must equal the expected value, which in these calls is the command
        // number itself.
        assertEquals(reply, got[0].what);
        // Without the test's class loader, the Parcelables inside the reply bundle could not be
        // read back.
        got[0].getData().setClassLoader(getClass().getClassLoader());
        return got[0];
    }

    private static Messenger bind(TorrentService service) {
        // Wraps the binder from onBind directly, with no ServiceConnection, much as a bound client
        // would get it.
        return new Messenger(service.onBind(null));
    }

    @Test
    public void feedIsAddedListedWithItemsKeptOverARestartAndRemoved() throws Exception {
        server = Harness.serve(200, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local feed</title>"
                + "<item><title>First</title><link>http://127.0.0.1/1.torrent</link></item>"
                + "<item><title>Second</title><link>http://127.0.0.1/2.torrent</link></item></channel></rss>");
        String url = Harness.url(server, "/feed.xml");
        TorrentService first = Harness.startService();
        // Command 0 with the URL adds the feed. No reply is awaited, and the first service is then
        // destroyed so the next one must read the URL from storage.
        rss(bind(first), 0, 0, url, -1);
        first.onDestroy();

        // The added URL is saved and the restarted service reads it back.
        Messenger service = bind(Harness.startService());
        // Command 3 lists the feeds in rss_list, and the reply's what is also 3.
        ArrayList<Bundle> feeds = rss(service, 3, 0, null, 3).getData().getParcelableArrayList("rss_list");
        assertEquals(1, feeds.size());
        Bundle feed = feeds.get(0);
        assertEquals(url, feed.getString("rss_url"));
        assertFalse(feed.getString("rss_error"), feed.getBoolean("rss_is_error"));
        RssFeedBinding feedRow = RssFeedBinding.bind(LayoutInflater.from(app).inflate(R.layout.rss_feed, null), null);
        // The row is built only from the name and item count in the bundle. "2" matches the two
        // items in the served feed.
        feedRow.setFeed(new RssFeed(feed.getString("rss_name"), feed.getInt("rss_size")));
        feedRow.executePendingBindings();
        assertEquals("Local feed", feedRow.titleText.getText().toString());
        assertEquals("2", feedRow.countText.getText().toString());

        // rss_id is the key the item and remove commands take in arg2.
        int key = feed.getInt("rss_id");
        ArrayList<Parcelable> items = rss(service, 4, key, null, 4).getData().getParcelableArrayList("rss_items");
        List<String> shown = new ArrayList<>();
        for (Parcelable item : items) {
            // A client reads an item as it crosses the process boundary: title, then link.
            Parcel p = Parcel.obtain();
            item.writeToParcel(p, 0);
            p.setDataPosition(0);
            RssItemBinding row = RssItemBinding.bind(LayoutInflater.from(app).inflate(R.layout.rss_item, null), null);
            row.setItem(new RssItem(p.readString(), p.readString(), null));
            row.executePendingBindings();
            p.recycle();
            shown.add(row.titleText.getText() + " " + row.subtitleText.getText());
        }
        assertEquals(Arrays.asList("First http://127.0.0.1/1.torrent", "Second http://127.0.0.1/2.torrent"), shown);

        // Command 1 with the key removes the feed. The checks below show it is gone from the
        // service's list and from the saved URLs.
        rss(service, 1, key, null, -1);
        assertTrue(rss(service, 3, 0, null, 3).getData().getParcelableArrayList("rss_list").isEmpty());
        assertFalse(Arrays.asList(RssUrlPreferences.getRssUrls(MainActivity.getCommonPreferences(app))).contains(url));
    }
}
