/*
 * Inflates the about layout through data binding, puts its toolbar in the action bar with an up
 * arrow, and fills the version from the package manager. The up arrow just finishes the screen.
 */
package com.selrerix.tapeer.torrent.activities;

import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.databinding.ActivityAboutBinding;

/**
 * About screen, opened from the settings: the app name, its version name and a contact address.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityAboutBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_about);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Reads versionName for this app's own package; if the lookup fails, the binding's
            // version variable is simply left unset.
            binding.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing pops this screen back to whichever one opened it, with no parent-activity
        // lookup.
        finish();
        return true;
    }
}
