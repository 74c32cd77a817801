/*
 * Drives the settings screen under Robolectric as a user would: it opens SettingsActivity, taps
 * preference rows by key, answers the dialogs they open, then checks the stored preference, the
 * row's summary and, where Harness started a TorrentService, how the service reacts. The helpers
 * must run in order: tapRow idles the main looper, so the dialog it opens is already the latest
 * one when pick, setTime or a test reads it. All tests share prefs, and only the folder test uses
 * tmp.
 */
package com.selrerix.tapeer.torrent.preference;

import static com.selrerix.tapeer.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.Harness;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.activities.AboutActivity;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = MainActivity.getPreferences(app);

    /** The settings screen as the drawer's Settings item of the main screen starts it. */
    private SettingsActivity openFromDrawer() {
        // setup() takes the main activity through create, start and resume, so the drawer's views
        // exist before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = main.findViewById(R.id.navigation_list);
        // Turns group 1, the drawer's second group, into its flat list position, which also counts
        // the rows of any expanded group above it; with group 0 expanded to 3 children and no
        // headers, this is 4.
        int settings = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        drawer.performItemClick(null, settings, 0);
        // Robolectric records a started intent instead of launching it, so the test checks the
        // intent and builds SettingsActivity from it, as the drawer would have started it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Uses the framework fragment manager; the folder picker in
     * defaultFolderPickedInTheDialogIsStored is in the support manager instead.
     */
    private static SettingsFragment fragment(SettingsActivity activity) {
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** Taps the row of the preference with that key in a preference list. */
    private static void tapRow(ListView list, String key) {
        // Only the first row whose item is a Preference with this key is clicked; a preference
        // inside a nested screen is not in the list, which is why the scheduler test passes that
        // dialog's own list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Runs the work the click posted, such as showing a dialog, before the caller
                // looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static ListView rootList(SettingsActivity activity) {
        return fragment(activity).getView().findViewById(android.R.id.list);
    }

    /** Picks the list entry with that value, one of the array values, in the list preference's dialog. */
    private static void pick(int valuesArray, String value, SettingsActivity activity) {
        // Must be the list dialog tapRow just opened; the clicked index is where value sits in the
        // values array, so value must be one of its entries.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[] values = activity.getResources().getStringArray(valuesArray);
        shadowOf(dialog).clickOnItem(Arrays.asList(values).indexOf(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadLimitChosenInTheListReachesTheRunningService() {
        TorrentService service = Harness.startService();
        SettingsActivity settings = openFromDrawer();
        // The tapped row's key differs from the stored key: the pick is saved as
        // global_max_download and shown on global_max_download_view as "500 (kB/s)".
        tapRow(rootList(settings), "global_max_download_view");
        pick(R.array.global_max_download_values, "500", settings);
        // Waits instead of asserting at once, because the service need not hold the new limit by
        // the time the dialog closes.
        waitFor("the limit in the service", 5, () -> service.getDownloadLimit() == 500);
        assertEquals("500", prefs.getString("global_max_download", null));
        assertEquals("500 (kB/s)", fragment(settings).findPreference("global_max_download_view").getSummary().toString());
    }

    /** The typed number is kept within 0..999999 kB/s (parseInRange), never passed on as typed. */
    @Test
    public void customLimitOutsideTheRangeIsCappedAtTheMaximum() {
        TorrentService service = Harness.startService();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(rootList(settings), "global_max_download_view");
        // Picking "-1" leaves a MaterialDialog with a text field as the latest dialog, and the
        // custom number is typed there.
        pick(R.array.global_max_download_values, "-1", settings);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView()).setText("123456789");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // 123456789 is above 999999, so both the service and the stored string end at 999999.
        waitFor("the limit in the service", 5, () -> service.getDownloadLimit() == 999999);
        assertEquals("999999", prefs.getString("global_max_download", null));
    }

    @Test
    public void batteryLevelPickedBlocksTheRunningServiceAtOnce() {
        // At 40 with no level picked, the service must not block; picking 50 puts 40 below it, and
        // blocking is expected without restarting the service.
        Harness.setBattery(40, false);
        TorrentService service = Harness.startService();
        assertFalse(service.shouldBlockDownloads());
        SettingsActivity settings = openFromDrawer();
        tapRow(rootList(settings), "batteryLevel");
        pick(R.array.battery_level_values, "50", settings);
        waitFor("blocked by the battery below 50%", 5, service::shouldBlockDownloads);
    }

    /** Sets the time in the schedule's time picker that the row with that key opens, and confirms it. */
    private static void setTime(ListView list, String key, Calendar time) {
        tapRow(list, key);
        // Only the hour and minute of time reach the picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleSwitchAndPickersSetTheAlarmsAndTheServicePausesOutsideTheWindow() {
        TorrentService service = Harness.startService();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(rootList(settings), "scheduler");
        Dialog scheduler = ShadowDialog.getLatestDialog();
        // The scheduler row opens a dialog with its own preference list; scheduleEnable, timeStart
        // and timeEnd are tapped there, not in the root list.
        ListView list = scheduler.findViewById(android.R.id.list);
        tapRow(list, "scheduleEnable");
        assertTrue(prefs.getBoolean("scheduleEnable", false));

        // Start is one hour and end two hours from now, so now lies outside the window: at 10:20
        // the window runs from 11:20 to 12:20.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 2);
        setTime(list, "timeStart", start);
        setTime(list, "timeEnd", end);
        Preference timeStart = fragment(settings).findPreference("timeStart");
        assertEquals(SettingsFragment.formatTime(start.getTime()), timeStart.getSummary().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // One alarm per bound; a saved intent whose "action" extra is 0 is taken as the start
        // alarm, and any other as the end.
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar expected = intent.getIntExtra("action", -1) == 0 ? start : end;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Only hour and minute are compared, since an alarm may fall on the next day: started
            // at 23:30, the test expects 00:30 and 01:30, both still later than now.
            assertEquals(expected.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
            assertEquals(expected.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
        // isScheduleActive is expected to be true while the service is held back outside the
        // window and false once the start alarm has fired.
        waitFor("the service paused outside the window", 5, service::shouldBlockDownloads);
        assertTrue(service.isScheduleActive());

        // The start alarm opens the window in the running service.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("action", -1) == 0) alarms.fireAlarm(alarm);
        waitFor("the window opened by the start alarm", 5, () -> !service.isScheduleActive());
    }

    @Test
    public void defaultFolderPickedInTheDialogIsStored() throws Exception {
        // The dialog opens in parent, written with commit() before the activity is built, so films
        // shows up as one of its items.
        File parent = tmp.newFolder();
        File chosen = new File(parent, "films");
        chosen.mkdir();
        prefs.edit().putString("default_folder", parent.getPath()).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(rootList(settings), "default_folder");
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("FileDialogFragment");
        assertNotNull(picker);
        MaterialDialog dialog = (MaterialDialog) picker.getDialog();
        ListView folders = (ListView) dialog.findViewById(R.id.directory_list);
        // Items are compared as File objects; clicking the one equal to chosen opens films, which
        // currentFolder then names.
        for (int i = 0; i < folders.getCount(); i++)
            if (chosen.equals(folders.getItemAtPosition(i))) folders.performItemClick(null, i, i);
        assertEquals("films", ((TextView) dialog.findViewById(R.id.currentFolder)).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(chosen.getPath(), prefs.getString("default_folder", null));
        assertEquals(chosen.getPath(), fragment(settings).findPreference("default_folder").getSummary().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(rootList(settings), "aboutApp");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The version line follows the name in the About layout.
        View name = about.findViewById(R.id.name_text);
        // Reads child 1 by index, so reordering the children of that parent breaks the check even
        // when the version text is right.
        assertEquals("1.0", ((TextView) ((ViewGroup) name.getParent()).getChildAt(1)).getText().toString());
    }
}
