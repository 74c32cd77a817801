/*
 * Shows one download's details: it reads a parcelled DownloadInfo from the launching intent,
 * builds a header, a tip banner and a DetailsFragment, and wires a floating button. The button
 * pauses or resumes an unfinished download and offers deletion of a finished one. A
 * DownloadDetailsClient is created once in onCreate, then handed the header view and bound in
 * onStart, and detached and unbound in onStop. Pause and resume update the local DownloadInfo, the
 * matching item in MainActivity's downloads adapter and the button together. Back, the up arrow
 * and a confirmed delete all leave through finishWithResult, so the caller receives RESULT_OK.
 */
package com.selrerix.tapeer.torrent.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrerix.tapeer.AnalyticTrackedActivity;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.clientservice.DownloadDetailsClient;
import com.selrerix.tapeer.torrent.clientservice.FragmentServiceClient;
import com.selrerix.tapeer.torrent.fragments.DetailsFragment;

import org.videolan.vlc.view.TipView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DownloadDetailsActivity extends AnalyticTrackedActivity implements ActivityCallback, FragmentServiceClient.ServiceProvider {
    private static final String TAG = DownloadDetailsActivity.class.getSimpleName();
    /**
     * Set from the download's URI in onCreate; stays null when the activity finishes early.
     */
    String downloadHash;
    DownloadInfo downloadInfo;
    DetailsFragment detailsFragment;
    /**
     * Null when onCreate finished the activity early, which is why onStart and onStop check it
     * before use.
     */
    DownloadDetailsClient torrentClient;
    /**
     * Header root; its DetailsViewHolder is kept in its tag, and onStart passes this view to the
     * client.
     */
    View headerView;
    private TipView tipView;

    /**
     * Installs the layout's toolbar as the action bar with an empty title and the up arrow, which
     * onOptionsItemSelected maps to finishWithResult.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(null);
        }
    }

    /**
     * Collects the header's views into a DetailsViewHolder stored as the header's tag, so code
     * holding the header view can reach them without new lookups. The progress bar is tinted with
     * the theme's colorAccent, and the summary label gets a fixed prefix made of the ETA string
     * and ": ".
     */
    private void setupHeader() {
        headerView = findViewById(R.id.details_header);
        DetailsViewHolder holder = new DetailsViewHolder();
        holder.nameView = (TextView) headerView.findViewById(R.id.downloadName);
        holder.progressBar = (ProgressBar) headerView.findViewById(R.id.downloadProgress);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed, so typedValue.data holds the final
        // colour value used as the filter.
        getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        holder.progressBar.getProgressDrawable().setColorFilter(
                typedValue.data, android.graphics.PorterDuff.Mode.SRC_ATOP);
        holder.summaryView = (TextView) headerView.findViewById(R.id.details_header_time_summory);
        holder.summaryView.setText(String.format("%s: ", getString(R.string.download_details_eta)));
        holder.timeView = (TextView) headerView.findViewById(R.id.details_header_time);
        holder.stateImage = (ImageView) headerView.findViewById(R.id.torrent_state_image);
        holder.stateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(downloadInfo!=null)
                    togglePause();
            }
        });
        headerView.setTag(holder);
    }

    /**
     * Back, home and a confirmed delete all use this, so the caller gets RESULT_OK with an empty
     * intent; the transition override comes right after finish so the exit scales out.
     */
    public void finishWithResult() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.scale_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Recolours the floating button from the download state: an unfinished download gets the
     * accent background and a pause or play icon chosen by isActive, a finished one gets the error
     * background and a delete icon; both icons are tinted white. Does nothing if no download is
     * loaded or the layout has no such button.
     */
    void updateActionButton() {
        if(downloadInfo!=null) {
            FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.action_details);
            if (actionButton != null) {
                int bgColor;
                Drawable actionImage;
                if (!downloadInfo.isCompleted()) {
                    bgColor = ContextCompat.getColor(DownloadDetailsActivity.this, R.color.accent);
                    actionImage = ContextCompat.getDrawable(DownloadDetailsActivity.this,
                            !downloadInfo.isActive() ? R.drawable.ic_menu_single_pause : R.drawable.ic_menu_single_play);
                    actionImage.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    bgColor = ContextCompat.getColor(DownloadDetailsActivity.this, R.color.error_notify_background_color);
                    actionImage = ContextCompat.getDrawable(DownloadDetailsActivity.this, R.drawable.delete);
                    actionImage.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
                actionButton.setBackgroundTintList(ColorStateList.valueOf(bgColor));
                actionButton.setImageDrawable(actionImage);
            }
        }
    }

    void togglePause() {
        if(downloadInfo!=null) {
            // An inactive download is resumed and an active one paused. The command goes to the
            // service first, then the local flag is set without waiting for any reply.
            boolean resume = !downloadInfo.isActive();
            int ids[] = new int[1];
            ids[0] = downloadInfo.getId();
            // Sends code 4 when resuming and 5 when pausing, with the single id wrapped in an
            // array.
            torrentClient.sendIds(resume ? 4 : 5, ids);
            downloadInfo.setActive(resume);

            // MainActivity or its service may not exist; then only this screen's copy of the state
            // changes.
            if(MainActivity.instance!=null&&MainActivity.instance.torrentClientService!=null) {
                DownloadInfo info = MainActivity.instance.torrentClientService.getAdapter().getDownloadAdapter().findById(downloadInfo.getId());
                if(info!=null)
                    info.setActive(resume);
                // refreshItemAt receives the download id, and runs even when findById found no
                // item.
                MainActivity.instance.torrentClientService.getAdapter().refreshItemAt(downloadInfo.getId());
            }
            // Redraws the button so its icon follows the new state.
            updateActionButton();
        }
    }

    /**
     * Builds MainActivity's delete dialog preset with the last choice saved under
     * "is_delete_default", true on first use. The download counts as an all-files one when its
     * destination folder contains the app's external files directory plus "/allfiles", e.g.
     * "<external files dir>/allfiles/Show". On OK both the service and MainActivity delete the
     * torrent, the chosen option becomes the new default, and the screen finishes.
     */
    public void showDeleteDialog() {
        SharedPreferences prefs = MainActivity.getPreferences(this);
        MainActivity.DeleteChoice deleteChoice = new MainActivity.DeleteChoice(prefs.getBoolean("is_delete_default", true));

        // Held in a final array so the click listener can capture the id.
        final int[] ids = { downloadInfo.getId() };

        boolean isAllFiles = false;
        DownloadInfo info = MainActivity.getDownloadsAdapter().findById(ids[0]);
        if (info != null) {
            String foldername = info.getDestinationFolder();
            if (foldername != null && foldername.contains(MainActivity.instance.getExternalFilesDir(null) + "/allfiles"))
                isAllFiles = true;
        }

        // The listener reads deleteFiles from the same object that was handed to
        // buildDeleteDialog.
        final MainActivity.DeleteChoice choice = deleteChoice;
        AlertDialog.Builder builder = MainActivity.buildDeleteDialog(this, deleteChoice, isAllFiles);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                // The deleteFiles choice is passed to sendDeleteRequest as 1 or 0.
                torrentClient.sendDeleteRequest(ids, choice.deleteFiles ? 1 : 0);
                MainActivity.instance.deleteTorrent(ids[0],choice.deleteFiles);
                // commit writes synchronously, so the new default is stored before
                // finishWithResult closes the screen.
                MainActivity.getPreferences(DownloadDetailsActivity.this).edit().putBoolean("is_delete_default", choice.deleteFiles).commit();
                finishWithResult();
            }
        });
        builder.show();
    }

    @Override
    public FragmentServiceClient getService() {
        // Null when onCreate finished early without a download.
        return torrentClient;
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithResult so the caller still receives RESULT_OK.
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layouts flagged portrait_only are locked to portrait; if the activity still starts in
        // landscape, the check below finishes it.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.details_title);
        Log.w(TAG, "act onCre");
        Intent intent = getIntent();
        // The extras class loader has to know DownloadInfo for getParcelableExtra to rebuild it.
        intent.setExtrasClassLoader(DownloadInfo.class.getClassLoader());
        downloadInfo = intent.getParcelableExtra("download_info");
        // In landscape the activity closes at once, as it does when the intent carries no
        // download; in both cases torrentClient and headerView stay null.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            this.finish();
        }else if(downloadInfo!=null) {
            downloadHash = downloadInfo.getUri();
            torrentClient = new DownloadDetailsClient(this, downloadInfo);
            setContentView(R.layout.download_details_activity);
            setupHeader();
            tipView = (TipView) findViewById(R.id.tip_view_torrent_opened);
            tipView.setTipImage(R.drawable.play);
            tipView.setTipText(getString(R.string.torrent_opened_tip_text));
            setupToolbar();
            detailsFragment = new DetailsFragment();

            // The starting tab for the fragment, 0 when the intent has none.
            int tabPosition = intent.getIntExtra("tab_position", 0);

            Bundle args = new Bundle();
            args.putParcelable("download_info", downloadInfo);
            args.putInt("tab_position", tabPosition);
            detailsFragment.setArguments(args);
            // After recreation the fragment manager restores the earlier fragment, so a new one is
            // attached only on a fresh start; otherwise the DetailsFragment built above is left
            // unused.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, detailsFragment)
                        .commit();

            }
            final FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.action_details);
            // Sets the first icon from the loaded state before the click listener exists.
            updateActionButton();

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A finished download is offered for deletion and any other is paused or
                    // resumed, matching the icon chosen by updateActionButton.
                    if (downloadInfo.isCompleted()) {
                        showDeleteDialog();
                    } else {
                        togglePause();
                    }
                }
            });
        }else
            this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static class DetailsViewHolder {
        public TextView timeView;
        public TextView summaryView;
        public ImageView stateImage;
        public TextView nameView;
        public ProgressBar progressBar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client receives the header before it binds.
        if(torrentClient!=null) {
            torrentClient.setView(headerView);
            torrentClient.bind();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(torrentClient!=null) {
            // The header is taken from the client before unbinding, the reverse of onStart.
            torrentClient.setView(null);
            torrentClient.unbind();
        }
    }

    @Override
    public void showPlayableTip() {
        SharedPreferences prefs = MainActivity.getPreferences(this);
        boolean firstOpen = prefs.getBoolean("firstPlayableOpen", true);
        if (firstOpen) {
            prefs.edit().putBoolean("firstPlayableOpen", false).apply();
            final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.translate_up);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tipView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            final Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.translate_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    tipView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The Handler posts to the thread that runs these animation callbacks. The
                    // visibility check skips the delayed slide-up once a tap has already hidden
                    // the tip.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tipView.getVisibility() == View.VISIBLE)
                                tipView.startAnimation(slideUp);
                        }
                    }, 7000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            tipView.startAnimation(slideDown);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipView.startAnimation(slideUp);
                }
            });
        }
    }
}
