/*
 * Shows one download's details as four swipeable tabs (files, details, peers, trackers) under a
 * tab strip, built from a DownloadInfo and a start tab passed as arguments. onCreate reads the
 * arguments, sends a screen view to the analytics tracker, asks the host activity to show a tip
 * and turns on the options menu. onViewCreated then builds the pager and adapter, letting a saved
 * tab index win over the argument. The peers tab reads the download back through getDownloadInfo,
 * so the arguments must be read before the tab views exist. The delete menu item is passed to
 * whichever of two host activities holds this fragment.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selrerix.tapeer.App;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.activities.ActivityCallback;
import com.selrerix.tapeer.torrent.activities.DownloadDetailsActivity;
import com.selrerix.tapeer.torrent.adapters.TabsPagerAdapter;

public class DetailsFragment extends Fragment  {
    ViewPager viewPager;
    TabsPagerAdapter pagerAdapter;
    DownloadInfo downloadInfo;
    /**
     * Pager position to open on, where 0 is files, 1 details, 2 peers and 3 trackers, following
     * the addFragment order in onViewCreated.
     */
    int currentTab = 0;

    public DownloadInfo getDownloadInfo() {
        return this.downloadInfo;
    }

    public TabsPagerAdapter getPagerAdapter() {
        return this.pagerAdapter;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getActivity() != null) {
            Tracker t = ((App) getActivity().getApplication()).getTracker();
            t.setScreenName("TorrentDetails");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Without arguments downloadInfo stays null and onViewCreated builds no tabs; the cast
        // after this block requires every host activity to implement ActivityCallback.
        if (this.getArguments() != null) {
            this.downloadInfo = this.getArguments().getParcelable("download_info");
            this.currentTab = this.getArguments().getInt("tab_position");
        }
        ((ActivityCallback) getActivity()).showPlayableTip();
        // Without this flag onCreateOptionsMenu is never called and the delete item never appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.details_item_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.fragment_torrent_details, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                // MainActivity is handed the download to delete, while DownloadDetailsActivity is
                // called without it; any other host ignores the item.
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) getActivity()).showDeleteDialog(downloadInfo);

                } else if (activity instanceof DownloadDetailsActivity) {
                    ((DownloadDetailsActivity) getActivity()).showDeleteDialog();
                }
                break;
        }
        // Every item, delete included, ends with the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // On recreation the saved "current_tab" value replaces the tab taken from the
            // arguments in onCreate.
            this.currentTab = savedInstanceState.getInt("current_tab");
        }
        if (this.downloadInfo != null) {

            this.viewPager = (ViewPager) view.findViewById(R.id.pager);
            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            tabLayout.setupWithViewPager(this.viewPager);
            // With four tabs, a limit of 4 keeps all tab fragments alive once created instead of
            // rebuilding them on swipe.
            this.viewPager.setOffscreenPageLimit(4);
            // The child fragment manager nests the tabs in this fragment, which is what lets
            // PeersTabFragment reach it through getParentFragment.
            this.pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());

            this.pagerAdapter.addFragment(new FilesTabFragment(), getString(R.string.tab_files));
            this.pagerAdapter.addFragment(new DetailsTabFragment(), getString(R.string.tab_details));
            this.pagerAdapter.addFragment(new PeersTabFragment(), getString(R.string.tab_peers));
            this.pagerAdapter.addFragment(new TrackersTabFragment(), getString(R.string.tab_trackers));
            this.viewPager.setAdapter(this.pagerAdapter);
            // Page 0 is the pager's default, so only other tabs need a jump, done with false so no
            // scroll animation plays.
            if (this.currentTab != 0) {
                this.viewPager.setCurrentItem(this.currentTab, false);
            }
        }
    }

}
