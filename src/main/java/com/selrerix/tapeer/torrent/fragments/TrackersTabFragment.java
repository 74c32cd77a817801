package com.selrerix.tapeer.torrent.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.adapters.TrackerListAdapter;
import com.selrerix.tapeer.torrent.clientservice.FragmentServiceClient;

import java.util.ArrayList;

/**
 * Tab listing the trackers of the download taken from the parent DetailsFragment, so it must be
 * hosted there.
 */
public class TrackersTabFragment extends Fragment {

    private TrackerListAdapter trackersAdapter;
    private int torrentId;

    public int getTorrentId() {
        return this.torrentId;
    }

    /**
     * Valid only after onViewCreated has created trackersAdapter.
     */
    public void updateInfo(DownloadInfo downloadInfo) {
        this.trackersAdapter.setDownloadInfo(downloadInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_tab_trackers, container, false);
    }

    /**
     * Registered as the service's stats listener only between onStart and onStop. The host must
     * implement ServiceProvider.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService().setStatsListener(this);
    }

    @Override
    public void onStop() {
        ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService().setStatsListener(null);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        DownloadInfo downloadInfo = ((DetailsFragment) this.getParentFragment()).getDownloadInfo();
        this.torrentId = downloadInfo.getId();
        ListView trackerList = (ListView) view.findViewById(R.id.trackerList);
        this.trackersAdapter = new TrackerListAdapter(this.getActivity(), R.layout.tracker_info_item, R.id.name, new ArrayList<>(), downloadInfo);
        trackerList.setAdapter(this.trackersAdapter);
    }
}
