/*
 * Builds the app's settings screen from an XML preference resource and keeps the summaries,
 * enabled states and stored values of its entries in step with SharedPreferences obtained from
 * MainActivity. onCreate wires up everything: it looks up preferences by key, attaches click and
 * change listeners, registers one shared-preference listener that onDestroy removes, and fills the
 * initial summaries. Speed and download-count lists go through ValueChangeListener, which stores
 * the chosen number under a separate storage key and can ask for a custom number through a dialog.
 * Schedule times are kept as four int settings, and each change reschedules alarms through
 * TorrentService. Nested preference screens open as dialogs, which get a toolbar injected, and
 * onResume can open the scheduler screen directly when the arguments ask for it.
 */
package com.selrerix.tapeer.torrent.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.LibTorrent;
import com.selrerix.tapeer.torrent.ValueValidator;
import com.selrerix.tapeer.torrent.activities.AboutActivity;
import com.selrerix.tapeer.torrent.clientservice.TorrentService;
import com.selrerix.tapeer.torrent.dialogs.TimePickerDialog;
import com.selrerix.tapeer.torrent.fragments.FileDialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Keys whose summaries are filled once in onCreate through updateSummary, so they show their
     * current value before anything changes; later changes reach updateSummary through the
     * shared-preference listener instead.
     */
    String[] summaryKeys = { "languageChange", "batteryLevel",
            "maxConnectionsPerDownlaod", "proxy_types", "in_enc_policy",
            "out_enc_policy", "allowed_enc_level", "global_max_download_view",
            "global_max_upload_view", "max_downloads_view", "p2p_port",
            "dht_port", "udp_tracker_port", "proxy_host", "proxy_port",
            "proxy_user" };
    EditTextPreference defaultFolderPreference;
    Preference timeStartPreference;
    Preference timeEndPreference;
    Preference peerIdPreference;
    ListPreference globalMaxDownloadPreference;
    ListPreference globalMaxUploadPreference;
    ListPreference maxDownloadsPreference;
    private OnSharedPreferenceChangeListener preferenceChangeListener;
    /**
     * Opens the folder chooser instead of the text dialog that the EditTextPreference shows by
     * default on click.
     */
    Preference.OnPreferenceClickListener folderClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.i("preference", "service got settings changed!!: ");
            if (preference == defaultFolderPreference) {
                // The preference's own edit dialog is already open at this point, so it is
                // cancelled before the file dialog replaces it.
                defaultFolderPreference.getDialog().cancel();
                String path = defaultFolderPreference.getText();
                FileDialogFragment fileDialog = new FileDialogFragment();
                Bundle fillArgs = new Bundle();
                fillArgs.putString("action",
                        getString(R.string.select_default_folder));
                fillArgs.putString("path", path);
                // The extras carry the dialog's action title, the current folder as the start path
                // and a default-folder flag; setDefaultFolder writes a chosen path back into this
                // preference.
                fillArgs.putBoolean("def_fold", true);
                fileDialog.setArguments(fillArgs);
                fileDialog.show(((SettingsActivity) getActivity())
                        .getSupportFragmentManager(), "FileDialogFragment");
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below calls findPreference, so the XML must be inflated first, and each key
        // looked up must exist in it or the following calls would hit null.
        addPreferencesFromResource(R.xml.preferences);
        peerIdPreference = findPreference("peer_id");
        timeStartPreference = findPreference("timeStart");
        timeEndPreference = findPreference("timeEnd");

        Preference version = findPreference("version");
        version.setSummary("0.9.7.1\nRelease by Sam Example");

        peerIdPreference.setSummary(LibTorrent.INSTANCE.GetPeerId());
        // The peer id is shown for information only; disabling the entry keeps it from being
        // clicked or edited.
        peerIdPreference.setEnabled(false);
        globalMaxDownloadPreference = (ListPreference) findPreference("global_max_download_view");
        // Each list below pairs its display key with the key its real value is stored under, for
        // example "global_max_download_view" with "global_max_download"; the validator decides
        // whether a custom typed number matches one of the fixed list values.
        ValueChangeListener globalDownloadListener = new ValueChangeListener(
                globalMaxDownloadPreference, "global_max_download",
                getString(R.string.global_max_download_title),
                new ArrayValidator(R.array.global_max_download_values));
        globalMaxDownloadPreference
                .setOnPreferenceChangeListener(globalDownloadListener);
        globalMaxUploadPreference = (ListPreference) findPreference("global_max_upload_view");
        ValueChangeListener globalUploadListener = new ValueChangeListener(
                globalMaxUploadPreference, "global_max_upload",
                getString(R.string.global_max_upload_title),
                new ArrayValidator(R.array.global_max_download_values));
        globalMaxUploadPreference
                .setOnPreferenceChangeListener(globalUploadListener);
        maxDownloadsPreference = (ListPreference) findPreference("max_downloads_view");
        ValueChangeListener maxDownloadsListener = new ValueChangeListener(
                maxDownloadsPreference, "max_downloads",
                getString(R.string.max_downloads_title),
                new ArrayValidator(R.array.max_download_torrents_values));
        maxDownloadsPreference.setOnPreferenceChangeListener(maxDownloadsListener);

        defaultFolderPreference = (EditTextPreference) findPreference("default_folder");

        // Sets the preference's default to the Download folder of external storage; the folder is
        // then created if missing, and the result of mkdir is not checked.
        defaultFolderPreference.setDefaultValue(Environment
                .getExternalStorageDirectory().getPath() + "/Download");

        if (!(new File(Environment.getExternalStorageDirectory().getPath(),
                "Download").exists())) {
            new File(Environment.getExternalStorageDirectory().getPath(),
                    "Download").mkdir();
        }
        defaultFolderPreference.setSummary(defaultFolderPreference.getText());
        defaultFolderPreference.setOnPreferenceClickListener(folderClickListener);
        Preference license = findPreference("libTorrent_license");
        license.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.libTorrent_license)
                        .content(R.string.libTorrent_license_text)
                        .positiveText(R.string.ok)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.cancel();
                            }

                        }).show();
                // Returning false leaves the click to the framework as unhandled after the dialog
                // is shown.
                return false;
            }
        });
        Preference about = findPreference("aboutApp");
        about.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent aboutIntent = new Intent(getActivity(),
                        AboutActivity.class);
                startActivity(aboutIntent);
                return false;
            }
        });
        // A single listener routes every change by key: the notification switch toggles the sound
        // and vibration options, the "powerOnly" switch toggles the battery level list, and any
        // other EditText or List preference gets a fresh summary.
        preferenceChangeListener = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                if (key.equals("download_complete_notification"))
                    updateDownloadOptions(sharedPreferences);
                else if (key.equals("powerOnly"))
                    updateBatteryPreference(sharedPreferences);
                else if (isValuePreference(key))
                    updateSummary(key);
            }
        };
        // The listener is registered on the same preferences object that onDestroy unregisters
        // from, so both sides must keep using MainActivity.getPreferences.
        SharedPreferences appPrefs = MainActivity.getPreferences(getActivity());
        appPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // These calls set the initial enabled states, because the listener only reacts to later
        // changes.
        updateDownloadOptions(appPrefs);
        updateBatteryPreference(appPrefs);
        updateScheduleState(appPrefs);
        for (String key : summaryKeys)
            updateSummary(key);
        // Schedule defaults are 23:00 for the start and 10:00 for the end, and the same defaults
        // are repeated wherever the four int settings are read.
        Calendar calStart = SettingsFragment.toCalendar(getIntSetting("startHour", 23), getIntSetting("startMin", 0));
        Calendar calEnd = SettingsFragment.toCalendar(getIntSetting("endHour", 10), getIntSetting("endMin", 0));
        timeStartPreference.setSummary(formatTime(calStart.getTime()));
        timeEndPreference.setSummary(formatTime(calEnd.getTime()));
        timeStartPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int hour = getIntSetting("startHour", 23);
                int min = getIntSetting("startMin", 0);
                // The picker starts at the stored time; on confirm the new time is saved, the
                // start alarm is rescheduled, and the summary is rewritten, for example hour 7 and
                // minute 5 become "07:05".
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute) {
                        applyStartTime(hour, minute);
                        timeStartPreference.setSummary(formatTime(SettingsFragment.toCalendar(hour, minute).getTime()));
                    }
                }, hour, min).show(getFragmentManager(), "startTimePicker");
                return true;
            }
        });
        timeEndPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int hour = getIntSetting("endHour", 10);
                int min = getIntSetting("endMin", 0);
                // Same flow as the start picker, but it writes the end keys and reschedules the
                // alarm with id 1.
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute) {
                        applyEndTime(hour, minute);
                        timeEndPreference.setSummary(formatTime(SettingsFragment.toCalendar(hour, minute).getTime()));
                    }
                }, hour, min).show(getFragmentManager(), "endTimePicker");
                return false;
            }
        });
        ((SwitchPreference) findPreference("scheduleEnable")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new switch state enables or disables both time entries, is stored at once,
                // and then both alarms are rescheduled from the stored times; returning true also
                // lets the switch keep its new state.
                setTimePrefsEnabled(((Boolean) o).booleanValue());
                saveBoolean("scheduleEnable", ((Boolean) o).booleanValue());
                int startHour = getIntSetting("startHour", 23);
                int startMin = getIntSetting("startMin", 0);
                int endHour = getIntSetting("endHour", 10);
                int endMin = getIntSetting("endMin", 0);
                applySchedule(startHour, startMin, endHour, endMin);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes the listener registered in onCreate, so preference changes made after this
        // fragment is gone no longer call into it.
        MainActivity.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroy();
    }

    /**
     * Linear search over the screen's root adapter; it returns the adapter position of the item
     * with the given key, or -1 when no direct item has that key, and it skips items whose key is
     * null.
     */
    private int indexOfKey(PreferenceScreen screen, String key) {
        Adapter adapter = screen.getRootAdapter();
        int screenIndex = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String aKey = ((Preference) adapter.getItem(i)).getKey();
            if (aKey != null && aKey.equals(key)) {
                screenIndex = i;
                break;
            }
        }
        return screenIndex;
    }

    private int getIntSetting(String key, int defValue) {
        SharedPreferences preferences = MainActivity.getPreferences(getAppContext());
        return preferences.getInt(key, defValue);
    }

    private Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * Depth-first search that starts at the fragment's root screen when root is null; it returns
     * the screen that directly holds the key, not the matching item itself, and null when no
     * screen holds it.
     */
    private PreferenceScreen findScreenWithKey(String key,
                                               PreferenceScreen root) {
        PreferenceScreen foundScreen = null;
        PreferenceScreen preferenceScreen = root;
        if (root == null)
            preferenceScreen = getPreferenceScreen();
        Adapter adapter = preferenceScreen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String aKey = ((Preference) adapter.getItem(i)).getKey();
            if (aKey != null && aKey.equals(key)) {
                foundScreen = preferenceScreen;
                break;
            }
            // Only items whose class is exactly PreferenceScreen are searched into; a subclass of
            // it would not be descended.
            if (adapter.getItem(i).getClass()
                    .equals(PreferenceScreen.class)) {
                PreferenceScreen screen = findScreenWithKey(key,
                        (PreferenceScreen) adapter.getItem(i));
                if (screen != null) {
                    foundScreen = screen;
                    break;
                }
            }
        }
        return foundScreen;
    }


    // Walks up to the view whose parent is android.R.id.content.
    private ViewParent findRootChild(View view) {
        // The loop climbs parent by parent and stops at the view whose parent has the id
        // android.R.id.content, which is the top of the dialog's own layout; every ancestor on the
        // way is cast to ViewGroup, so the view must sit below that content view.
        ViewGroup viewParent = (ViewGroup) view;
        while (!(((ViewGroup) viewParent.getParent()).getId() == android.R.id.content))
            viewParent = (ViewGroup) viewParent.getParent();
        return viewParent;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // The super call opens a nested screen's dialog first, so getDialog in setupDialogToolbar
        // returns a shown dialog; the result is false whatever was clicked.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            setupDialogToolbar((PreferenceScreen) preference);
        }
        return false;
    }

    /**
     * The two speed lists read their stored number under the storage key, defaulting to "0",
     * instead of the list entry, because a custom number is kept there. Other lists give their
     * visible entry, text fields give their text, and any other type gives null, which
     * updateSummary skips.
     */
    private String getPreferenceValue(Preference preference) {
        String summary = null;
        if (preference.getKey().equals("global_max_download_view"))
            summary = MainActivity.getPreferences(getActivity()).getString("global_max_download", "0");
        else if (preference.getKey().equals("global_max_upload_view"))
            summary = MainActivity.getPreferences(getActivity()).getString("global_max_upload", "0");
        else if (preference instanceof ListPreference) {
            summary = (String) ((ListPreference) preference).getEntry();
        } else if (preference instanceof EditTextPreference) {
            summary = ((EditTextPreference) preference).getText();
        }
        return summary;
    }

    /**
     * Decorates a raw value for display: for the two speed keys "0" becomes "0 - " plus the
     * unlimited text plus the per-second unit in brackets, while for "max_downloads_view" "0" only
     * gets the unlimited text and other numbers pass through, as in "5".
     */
    private String formatSummary(String summary, String key) {
        if (key.equals("global_max_download_view")
                || key.equals("global_max_upload_view")
                || key.equals("max_downloads_view")) {
            if (summary.equals("0")) {
                summary = summary + " - " + getString(R.string.unlimited);
            }
        }
        if (key.equals("global_max_download_view")
                || key.equals("global_max_upload_view")) {
            summary = summary + " (" + getString(R.string.kbpersecond) + ")";
        }
        // Any summary holding a percent sign, such as a battery level entry, goes through
        // duplicatePercent before display.
        if (summary.contains("%"))
            summary = duplicatePercent(summary);
        return summary;
    }



    /**
     * Takes the nested screen's dialog, inflates the settings toolbar into the top view of the
     * dialog's layout, and inserts it at index 0 so it sits above the list; the back arrow
     * dismisses the dialog.
     */
    public void setupDialogToolbar(final PreferenceScreen preference) {
        final Dialog preferenceDialog = preference.getDialog();
        ViewParent viewParent = findRootChild(preferenceDialog
                .findViewById(android.R.id.list));
        // Inflated with attachToRoot false so that addView below can choose the position.
        AppBarLayout prefsToolbar = (AppBarLayout) LayoutInflater.from(
                getActivity()).inflate(R.layout.settings_toolbar,
                (ViewGroup) viewParent, false);
        Toolbar toolbar = (Toolbar) prefsToolbar.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        ((ViewGroup) viewParent).addView(prefsToolbar, 0);
        toolbar.setTitle(preference.getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferenceDialog.dismiss();
            }
        });
    }

    /**
     * Updates both the stored text and the summary, since setting the text alone would leave the
     * summary showing the old path.
     */
    public void setDefaultFolder(String path) {
        defaultFolderPreference.setText(path);
        defaultFolderPreference.setSummary(defaultFolderPreference.getText());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments must be present. The flag is cleared once the scheduler screen is opened, so
        // returning to this fragment does not open it again.
        Bundle args = getArguments();
        boolean startSchedule = args.getBoolean("start_schedule", false);
        if (startSchedule) {
            args.putBoolean("start_schedule", false);
            // Opening works by finding the screen that holds the "scheduler" key and clicking that
            // item in code; when either lookup fails nothing happens.
            openPreference("scheduler");
        }
    }

    // Doubles the last '%' on API levels above 10.
    private String duplicatePercent(String s) {
        // Only the last percent sign is doubled, for example "50%" becomes "50%%"; earlier percent
        // signs stay single, and on older API levels the string is returned unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            s = s.substring(0, s.lastIndexOf("%")) + "%"
                    + s.substring(s.lastIndexOf("%"), s.length());
        }
        return s;
    }

    public static String formatTime(Date date) {
        // Formats in 24-hour form with the default locale, so hour 23 and minute 0 give "23:00".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    public static Calendar toCalendar(int hour, int minute)
    {
        // The date stays today and milliseconds keep their current value. Callers only format the
        // result as HH:mm.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }
    /**
     * The four values are written in one editor and applied asynchronously, so a read made right
     * after may still see the old values.
     */
    private void saveSchedule(int startHour, int startMin, int endHour, int endMin)
    {
        SharedPreferences.Editor editor = MainActivity.getPreferences(getAppContext()).edit();
        editor.putInt("startHour", startHour);
        editor.putInt("startMin", startMin);
        editor.putInt("endHour", endHour);
        editor.putInt("endMin", endMin);
        editor.apply();
    }
    /**
     * Makes the time entries match the stored switch state at startup, with the schedule off by
     * default.
     */
    private void updateScheduleState(SharedPreferences preferences)
    {
        boolean enabled = preferences.getBoolean("scheduleEnable", false);
        setTimePrefsEnabled(enabled);
    }
    private void saveBoolean(String s, boolean b)
    {
        MainActivity.getPreferences(getAppContext()).edit().putBoolean(s, b).apply();
    }
    private void setTimePrefsEnabled(boolean b)
    {
        timeStartPreference.setEnabled(b);
        timeEndPreference.setEnabled(b);
    }
    private void saveStartTime(int hour, int min)
    {
        SharedPreferences.Editor editor = MainActivity.getPreferences(getAppContext()).edit();
        editor.putInt("startHour", hour);
        editor.putInt("startMin", min);
        editor.apply();
    }
    /**
     * Saves all four values and then sets the start alarm with id 0 and the end alarm with id 1,
     * each with its own schedule action.
     */
    private void applySchedule(int startHour, int startMin, int endHour, int endMin)
    {
        saveSchedule(startHour, startMin, endHour, endMin);
        TorrentService.scheduleAlarm(getActivity(), startHour, startMin, 0, true, TorrentService.ScheduleActions.ACTION_START_STOP);
        TorrentService.scheduleAlarm(getActivity(), endHour, endMin, 1, true, TorrentService.ScheduleActions.ACTION_START_STOP2);
    }
    /**
     * Sound and vibration options follow the notification switch, which counts as on when it has
     * never been stored.
     */
    private void updateDownloadOptions(SharedPreferences appPrefs) {
        boolean enabled = appPrefs.getBoolean("download_complete_notification", true);
        SwitchPreference downloadSoundPref = (SwitchPreference) findPreference("download_complete_sound");
        SwitchPreference downloadVibrationPref = (SwitchPreference) findPreference("download_complete_vibration");
        downloadSoundPref.setEnabled(enabled);
        downloadVibrationPref.setEnabled(enabled);
    }
    /**
     * Clicks the item in code, using the screen's item-click handler with null parent and view, so
     * the same dialog opens as when the user taps it.
     */
    private void openPreference(String key) {
        PreferenceScreen rootScreen = findScreenWithKey(key, null);
        if (rootScreen == null)
            return;
        int idx = indexOfKey(rootScreen, key);
        if (idx == -1)
            return;
        rootScreen.onItemClick(null, null, idx, 0);
    }

    private void saveEndTime(int hour, int min)
    {
        SharedPreferences.Editor editor = MainActivity.getPreferences(getAppContext()).edit();
        editor.putInt("endHour", hour);
        editor.putInt("endMin", min);
        editor.apply();
    }

    /**
     * Battery level only matters when downloading is not limited to external power, so the list is
     * disabled while "powerOnly" is on.
     */
    private void updateBatteryPreference(SharedPreferences preferences)
    {
        boolean powerOnly = preferences.getBoolean("powerOnly", false);
        ((ListPreference)findPreference("batteryLevel")).setEnabled(!powerOnly);
    }

    /**
     * "auto_trackers" is excluded explicitly; a key with no preference on the screen also gives
     * false, because a null reference is not an instance of either type.
     */
    private boolean isValuePreference(String key)
    {
        boolean isValue = false;
        if (!key.equals("auto_trackers"))
        {
            Preference preference = findPreference(key);
            isValue = (preference instanceof EditTextPreference)
                    || ((preference instanceof ListPreference));
        }
        return isValue;
    }

    private void applyStartTime(int hour, int minute)
    {
        saveStartTime(hour, minute);
        TorrentService.scheduleAlarm(getActivity(), hour, minute, 0, true, TorrentService.ScheduleActions.ACTION_START_STOP);
    }
    /**
     * An empty value shows the "undefined" text, while a null value, as for switches, leaves the
     * summary untouched.
     */
    private void updateSummary(String key)
    {
        Preference preference = findPreference(key);
        String summary = getPreferenceValue(preference);
        if (summary != null)
        {
            if (summary.equals(""))
                preference.setSummary(getString(R.string.undefined));
            else
                preference.setSummary(formatSummary(summary, key));
        }
    }

    private void applyEndTime(int hour, int min)
    {
        saveEndTime(hour, min);
        TorrentService.scheduleAlarm(getActivity(), hour, min, 1, true, TorrentService.ScheduleActions.ACTION_START_STOP2);
    }

    /**
     * Accepts a value only when it exactly equals one of the strings in the array resource; the
     * array is read again on every call.
     */
    class ArrayValidator implements ValueValidator {
        int arrayResId;

        public ArrayValidator(int resourceId) {
            arrayResId = resourceId;
        }

        @Override
        public boolean isValidValue(String value) {
            boolean valid = false;
            String[] values = getResources().getStringArray(arrayResId);
            for (String s : values) {
                // Plain string comparison, so "0512" does not match an entry "512".
                if (value.equals(s)) {
                    valid = true;
                    break;
                }
            }
            return valid;
        }

    }

    /**
     * Handles the speed and download-count lists: a normal pick is stored at once, while the "-1"
     * entry opens a numeric dialog for a custom value; the listener itself writes both the storage
     * key and the list value.
     */
    class ValueChangeListener implements OnPreferenceChangeListener {
        /**
         * The list this listener was created for; a custom dialog is only offered when the change
         * comes from this exact preference.
         */
        ListPreference preference;
        String prefKey;
        String title;
        ValueValidator validator;

        public ValueChangeListener(ListPreference pref, String key,
                                   String dialogTitle, ValueValidator valValidator) {
            this.preference = pref;
            prefKey = key;
            this.title = dialogTitle;
            validator = valValidator;
        }

        /**
         * Commits the number synchronously under the storage key, sets the list's own value, which
         * may differ from the stored number, and formats the summary from the stored number.
         */
        private void saveAndUpdate(String value, String summary, String key) {
            MainActivity.getPreferences(getActivity()).edit().putString(prefKey, value).commit();
            preference.setValue(summary);
            preference.setSummary(formatSummary(value, key));
        }

        @Override
        public boolean onPreferenceChange(final Preference preference,
                                          final Object newValue) {
            // The "-1" entry stands for a custom value here; any other choice skips the dialog and
            // stores the chosen entry as is.
            if (preference == this.preference && newValue.equals("-1")) {
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                new MaterialDialog.Builder(getActivity())
                        .title(title)
                        .customView(input, false)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.cancel();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                String str = input.getText().toString();
                                // An empty input changes nothing, and the dialog simply closes.
                                if (!str.equals("")) {
                                    String valueInRange = String
                                            .valueOf(((SettingsActivity) getActivity())
                                                    .parseInRange(str, 6, 0, 999999, 0));
                                    // When the typed number is one of the list values, the list
                                    // shows that entry; otherwise the list stays on the custom
                                    // entry ("-1") while the typed number is stored, so
                                    // getPreferenceValue still shows the real number.
                                    if (validator
                                            .isValidValue(valueInRange))
                                        saveAndUpdate(valueInRange,
                                                valueInRange,
                                                preference.getKey());
                                    else
                                        saveAndUpdate(valueInRange,
                                                (String) newValue,
                                                preference.getKey());
                                }
                            }

                        }).show();
            } else
                saveAndUpdate((String) newValue, (String) newValue,
                        preference.getKey());
            // False keeps the framework from storing newValue itself, because saveAndUpdate
            // already set the value, or the dialog will set it later.
            return false;
        }

    }

}
