/*
 * Runs the whole app under Robolectric as a program rather than an assertion-based test. start()
 * prepares the device state, registers the service's binder, resolves and launches activities
 * through launch(), pumps the app with run(), then prints and screenshots each screen. Both
 * launch() and run() drain started services through startServices(), so the service is created the
 * first time the app starts it and every later start command reaches the same controller. The
 * fields created and startId carry that state across calls. Teardown destroys the activities
 * before the service, and destroys the service only if it was ever created.
 */
package com.selrerix.tapeer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (not a test: surefire's patterns skip this name). Starts the app as Android
 * does: the manifest's Application, its launcher activity, the service that the activity starts.
 * Runs for -Dapp.seconds (20), prints what the screens show and saves target/screen.png. With
 * -Dapp.open=<path|http(s) link|magnet link> it opens that as a VIEW intent, as Android does when a
 * user opens one, in the activity the manifest routes it to; that screen goes to target/screen-open.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * The application Robolectric builds from the manifest; every lookup, preference and shadow
     * below goes through this one instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in start() before any activity exists so that its binder can be registered, but
     * created only later, by startServices().
     */
    private ServiceController<TorrentService> service;
    /**
     * Set on the first TorrentService start command; it keeps the service from being created twice
     * and from being destroyed when it was never created.
     */
    private boolean created;
    /**
     * Incremented before each start command, so the first command gets id 1 and each later one the
     * next number.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 20 when the property is absent or is not a number.
        int seconds = Integer.getInteger("app.seconds", 20);
        String open = System.getProperty("app.open", "");
        // A device: external storage mounted, the battery broadcast held, no discovery traffic.
        MainActivity.getPreferences(app).edit().putBoolean("lsd", false).putBoolean("upnp", false)
                .putBoolean("natpmp", false).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Scale is 100, so level 80 means 80 percent, and the device counts as plugged in.
        Harness.setBattery(80, true);

        // Robolectric connects a binding to the binder known when bindService is called, so the
        // service's binder is known first; the service itself is created when the app starts it.
        service = Robolectric.buildService(TorrentService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorrentService.class),
                service.get().onBind(null));

        // Setting the package limits resolution to this app's own launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<? extends Activity> main = launch(launch);
        ActivityController<? extends Activity> opened = null;
        if (!open.isEmpty()) {
            // A value containing a colon is parsed as a URI, such as a magnet or https link;
            // anything else, such as "dl/x.torrent", becomes an absolute file URI resolved against
            // the working directory.
            Uri uri = open.contains(":") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile());
            Intent view = new Intent(Intent.ACTION_VIEW, uri);
            // File URIs are sent with the BitTorrent MIME type; http(s) and magnet URIs are
            // resolved by their data alone.
            if ("file".equals(uri.getScheme())) view.setDataAndType(uri, "application/x-bittorrent");
            opened = launch(view);
        }
        // Both screens, if there are two, share this one period of looper processing.
        run(seconds);

        printMain(main.get());
        save(main.get(), new File("target/screen.png"));
        if (opened != null) {
            printOther(opened.get());
            save(opened.get(), new File("target/screen-open.png"));
            // The opened screen is torn down before the main one, in the reverse of the order they
            // were started.
            opened.pause().stop().destroy();
        }
        main.pause().stop().destroy();
        // One more second lets messages posted during teardown, such as unbinding, run before the
        // service is destroyed.
        run(1);
        if (created) service.destroy();
    }

    /** Resolves the intent through the manifest and starts that activity, and the service it starts. */
    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // When more than one manifest activity accepts the intent, the first match is taken.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("no activity of the manifest takes " + intent);
        ActivityInfo info = found.get(0).activityInfo;
        // Making the intent explicit gives the activity the same resolved intent that Android
        // would deliver.
        intent.setComponent(new ComponentName(info.packageName, info.name));
        System.out.println("Starting " + info.name + " for " + intent);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        controller.create();
        // Services are handled between create and start, so a service the activity starts in
        // onCreate is created and gets its command before onStart and onResume run.
        startServices();
        // postCreate(null) means no saved state; visible() attaches the window, so views get sizes
        // and save() can draw them.
        controller.start().postCreate(null).resume().visible();
        return controller;
    }

    /** Creates the service when the app first starts it, and passes on each start command. */
    private void startServices() {
        Intent started;
        // Each call removes the intent from the shadow's queue, so each start request is handled
        // once.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Start requests for any other service are taken off the queue and dropped.
            if (!started.getComponent().getClassName().equals(TorrentService.class.getName())) continue;
            if (!created) service.create();
            created = true;
            // withIntent sets the intent that onStartCommand receives, with flags 0.
            service.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Lets the app run: the main looper's messages, the service's replies, for the given seconds. */
    private void run(int seconds) {
        // Wall-clock deadline; with each pass sleeping 100 ms, 20 seconds gives at most about 200
        // passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            startServices();
            // Runs every message due on the main looper, including replies the service has posted
            // from other threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // keep running
            }
        }
    }

    /** The main screen: its title, banners and list rows, a line each. */
    private static void printMain(Activity activity) {
        // Expects the launcher activity to be an AppCompatActivity with a support action bar.
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println("== Main screen");
        System.out.println("Title: " + bar.getTitle());
        System.out.println("Subtitle: " + bar.getSubtitle());
        ListView banners = (ListView) activity.findViewById(R.id.notify_list);
        // getCount covers every banner in the adapter, while the loop prints only the child views
        // laid out, so fewer lines than the count may follow.
        System.out.println("Banners: " + banners.getCount());
        for (int i = 0; i < banners.getChildCount(); i++) System.out.println("  " + texts(banners.getChildAt(i)));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.downloads_list);
        // Same as the banners: the count comes from the adapter, while the lines come only from
        // the rows currently attached.
        System.out.println("Rows: " + list.getAdapter().getItemCount());
        // A row's content, without the swipe menu beside it.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + texts(list.getChildAt(i).findViewById(R.id.content_layout)));
    }

    /** Any other screen: its title and the texts it shows. */
    private static void printOther(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        // Walks the whole decor view, so the title bar's texts appear here too.
        System.out.println("  " + texts(activity.getWindow().getDecorView()));
    }

    /** The shown texts under view, in order, separated by " | ". */
    private static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join(" | ", out);
    }

    /**
     * Depth-first, with a view's own text before its children's; an invisible or gone view hides
     * its whole subtree, and empty texts are skipped.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Uses the decor's laid-out size; createBitmap throws if the width or height is 0, which
        // is the case if the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The parent folder must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
