package com.selrerix.tapeer.torrent.preference;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.clientservice.ConfigClient;
import com.selrerix.tapeer.torrent.fragments.FileDialogFragment;

/**
 * Hosts SettingsFragment. The intent extra "start_schedule" opens the scheduler screen. The service
 * reads most settings only when it starts, so changed settings are also sent to the running
 * service through ConfigClient (what 6), for those its commands carry.
 */
public class SettingsActivity extends AppCompatActivity implements FileDialogFragment.OnFolderSelectedListener {

    private ConfigClient configClient;

    private final OnSharedPreferenceChangeListener serviceSettingsListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("powerOnly"))
                configClient.sendFlag(1, prefs.getBoolean(key, false));
            else if (key.equals("wifiOnly"))
                configClient.sendFlag(6, prefs.getBoolean(key, false));
            else if (key.equals("maxConnectionsPerDownlaod"))
                configClient.sendCommand(9, Integer.parseInt(prefs.getString(key, "64")));
            else if (key.equals("global_max_download"))
                configClient.sendCommand(13, Integer.parseInt(prefs.getString(key, "0")));
            else if (key.equals("global_max_upload"))
                configClient.sendCommand(14, Integer.parseInt(prefs.getString(key, "0")));
            else if (key.equals("upnp"))
                configClient.sendFlag(16, prefs.getBoolean(key, true));
            else if (key.equals("natpmp"))
                configClient.sendFlag(17, prefs.getBoolean(key, true));
            else if (key.equals("lsd"))
                configClient.sendFlag(18, prefs.getBoolean(key, true));
            // The service reads the proxy and encryption settings from the preferences itself.
            else if (key.startsWith("proxy_"))
                configClient.sendCommand(21, 0);
            else if (key.equals("download_complete_notification"))
                configClient.sendFlag(23, prefs.getBoolean(key, true));
            else if (key.equals("download_complete_sound"))
                configClient.sendFlag(24, prefs.getBoolean(key, true));
            else if (key.equals("download_complete_vibration"))
                configClient.sendFlag(25, prefs.getBoolean(key, true));
            else if (key.equals("in_enc_policy") || key.equals("out_enc_policy")
                    || key.equals("allowed_enc_level") || key.equals("prefer_rc4"))
                configClient.sendCommand(26, 0);
            else if (key.equals("languageChange"))
                configClient.sendString(19, "language", prefs.getString(key, "default"));
            else if (key.equals("batteryLevel"))
                configClient.sendString(20, "min_battery_level", prefs.getString(key, "20"));
            else if (key.equals("max_downloads"))
                configClient.sendCommand(27, Integer.parseInt(prefs.getString(key, "3")));
            else if (key.equals("shutdownWhenCompleted"))
                configClient.sendFlag(28, prefs.getBoolean(key, false));
            else if (key.equals("pauseDownloaded"))
                configClient.sendFlag(29, prefs.getBoolean(key, false));
            // The service reloads the schedule times from the preferences along with the switch.
            else if (key.equals("scheduleEnable") || key.equals("startHour") || key.equals("startMin")
                    || key.equals("endHour") || key.equals("endMin"))
                configClient.sendFlag(30, prefs.getBoolean("scheduleEnable", false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putBoolean("start_schedule", getIntent().getBooleanExtra("start_schedule", false));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.settings_content, fragment).commit();
        }
        configClient = new ConfigClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        configClient.bind();
        MainActivity.getPreferences(this).registerOnSharedPreferenceChangeListener(serviceSettingsListener);
    }

    @Override
    protected void onStop() {
        MainActivity.getPreferences(this).unregisterOnSharedPreferenceChangeListener(serviceSettingsListener);
        configClient.unbind();
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Parses a typed number: more than maxDigits digits gives max, anything unparsable gives
     * defaultValue, and the result is kept within min and max.
     */
    public int parseInRange(String text, int maxDigits, int min, int max, int defaultValue) {
        if (text.length() > maxDigits)
            return max;
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(text)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The default folder picked in the folder dialog the settings screen opened. */
    @Override
    public void onFolderSelected(String folder) {
        ((SettingsFragment) getFragmentManager().findFragmentById(R.id.settings_content)).setDefaultFolder(folder);
    }
}
