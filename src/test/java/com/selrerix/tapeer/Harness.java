/*
 * Shared helpers for tests that run the real TorrentService and native session inside Robolectric.
 * startService() and setBattery() prepare the Android side. addAsTheAddScreenDoes() drives the
 * service through a bound client. writeFile(), createTorrent(), seed() and serve() make local
 * data, a local peer and a local web server, and waitFor() pumps the main looper until a condition
 * holds. startService() must run before any client binds, since it registers the binder those
 * clients connect to. The static lastService ties each call to the native session left behind by
 * the previous one.
 */
package com.selrerix.tapeer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.LibTorrent;
import com.selrerix.tapeer.torrent.DownloadHost;
import com.selrerix.tapeer.torrent.clientservice.DownloadControlClient;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: files with random content, a local seeder, a local web server, waiting. */
public final class Harness {
    /** The listen port TorrentService gives the session. */
    public static final int APP_PORT = 54312;
    /**
     * One shared Random with no fixed seed, so file contents differ between files and between
     * runs.
     */
    private static final Random random = new Random();
    /**
     * The service from the previous startService call in this JVM, kept so that the next call can
     * stop its downloads in the shared native session.
     */
    private static TorrentService lastService;

    /**
     * Creates the service as Android does, with local discovery, UPnP and NAT-PMP off so that no
     * traffic leaves the machine, and lets the clients that the screens create bind to it.
     */
    public static TorrentService startService() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.getPreferences(app).edit().putBoolean("lsd", false).putBoolean("upnp", false)
                .putBoolean("natpmp", false).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerReceiver with a null receiver only returns the current sticky intent, or null if
        // none was sent, so a battery state that a test set earlier is kept.
        if (app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) setBattery(80, true);
        // The native session outlives each test's service; a new process would start it unpaused
        // and without the torrents of the services before.
        if (lastService != null && lastService.getDownloads() != null) lastService.getDownloads().stopAll();
        // Brings the shared session to the same unpaused state that a fresh process would start
        // with.
        LibTorrent.INSTANCE.ResumeSession();
        // create() runs onCreate at once, so the service is ready before any screen binds.
        TorrentService service = Robolectric.buildService(TorrentService.class).create().get();
        // Any bindService for this component now connects to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorrentService.class),
                service.onBind(null));
        lastService = service;
        return service;
    }

    /** The sticky battery broadcast that Android always holds. */
    public static void setBattery(int level, boolean plugged) {
        // With scale 100, level reads as a percentage; plugged is sent as 1 or 0, and 1 is
        // Android's value for AC power.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", 100).putExtra("plugged", plugged ? 1 : 0));
    }

    /**
     * Adds the torrent, saving into folder, as the add screen does: message 1 asks for its info,
     * message 2 starts it. Returns the info the service sent back.
     */
    public static DownloadInfo addAsTheAddScreenDoes(File torrent, File folder) {
        // The service reads the torrent from this file URI; the host below hands the request's id
        // and URI to the client.
        DownloadInfo request = new DownloadInfo("file://" + torrent.getPath());
        // A one-element array lets the anonymous host store the reply; both info callbacks write
        // to it, so the latest reply wins.
        DownloadInfo[] reply = new DownloadInfo[1];
        DownloadControlClient client = new DownloadControlClient(RuntimeEnvironment.getApplication(), new DownloadHost() {
            public int getTorrentId() { return request.getId(); }
            public String getTorrentPath() { return request.getUri(); }
            public void onInfoReady(DownloadInfo info) { reply[0] = info; }
            public void updateDownloadInfo(DownloadInfo info) { reply[0] = info; }
            // Any error reported by the service fails the test at once.
            public void showErrorDialog(int errorCode) { fail("error " + errorCode); }
        });
        client.bind();
        // waitFor pumps the main looper, which delivers the service's reply to onInfoReady.
        waitFor("the torrent's info", 10, () -> reply[0] != null);
        // The folder path gets a trailing slash. The info returned is the one received before this
        // call, and callers use it for its id.
        client.addDownload(folder.getPath() + "/", reply[0].getFileStack(), false, false, false);
        return reply[0];
    }

    /**
     * Directories are created as needed; if that fails, Files.write throws IOException. The bytes
     * are returned so that callers can compare them.
     */
    public static byte[] writeFile(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        random.nextBytes(data);
        Files.write(file.toPath(), data);
        return data;
    }

    /** A folder `name` under parent with two files, made into parent/name.torrent by the native CreateTorrent. */
    public static File createTorrent(File parent, String name) throws IOException {
        File source = new File(parent, name);
        // Two files totalling 420,000 bytes (300,000 + 120,000), one of them in a subfolder, so
        // the torrent has more than one file and a nested path.
        writeFile(new File(source, "a.bin"), 300_000);
        writeFile(new File(source, "sub/b.mkv"), 120_000);
        // The output lands in parent as name plus ".torrent", which the returned File assumes.
        LibTorrent.INSTANCE.CreateTorrent(source.getPath(), parent.getPath(), name, null, null, "test", 0);
        return new File(parent, name + ".torrent");
    }

    /** Debian's python3-libtorrent seeding the torrent from dataParent on 127.0.0.1, connecting to the app. */
    public static Process seed(File torrent, File dataParent) throws IOException {
        // The script listens on an OS-chosen loopback port with discovery off and allows several
        // connections from one IP, since both sides are on 127.0.0.1. It asks to connect to the
        // app's port once a second for 600 rounds, about ten minutes, unless the process is
        // destroyed first.
        String script = "import libtorrent as lt, sys, time\n"
                + "s = lt.session({'listen_interfaces': '127.0.0.1:0', 'enable_dht': False, 'enable_lsd': False,"
                + " 'enable_upnp': False, 'enable_natpmp': False, 'allow_multiple_connections_per_ip': True})\n"
                + "h = s.add_torrent({'ti': lt.torrent_info(sys.argv[1]), 'save_path': sys.argv[2]})\n"
                + "for i in range(600):\n"
                + "    h.connect_peer(('127.0.0.1', int(sys.argv[3])))\n"
                + "    time.sleep(1)\n";
        File file = File.createTempFile("seeder", ".py");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // inheritIO sends the seeder's output to the test's console; the caller owns the Process
        // and destroys it.
        return new ProcessBuilder("/usr/bin/python3", file.getPath(), torrent.getPath(), dataParent.getPath(),
                String.valueOf(APP_PORT)).inheritIO().start();
    }

    /** Serves body with the given status at every path of http://127.0.0.1:port/. */
    public static HttpServer serve(int status, String body) throws IOException {
        // Port 0 lets the OS pick a free port, which url() reads back; a backlog of 0 uses the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // The condition is checked after each idle and before the deadline check, so a condition
        // that holds on the last pass still succeeds; fail throws an AssertionError, which ends
        // the loop.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // DownloadManager.delete interrupts the calling thread; keep waiting.
            }
        }
    }
}
