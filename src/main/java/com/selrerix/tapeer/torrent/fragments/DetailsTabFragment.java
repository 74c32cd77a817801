/*
 * Shows one download's details in a tab. onViewCreated takes the DownloadInfo from the parent
 * DetailsFragment, stores its id and fills every view. While the tab is registered between onStart
 * and onStop, the service can push later info, speeds and peer counts through the three update
 * methods. getTorrentId returns the id captured in onViewCreated, and 0 before that.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.clientservice.FragmentServiceClient;
import com.selrerix.tapeer.torrent.utils.FileSize;

/**
 * Tab with the general details of the download taken from the parent DetailsFragment (name,
 * size, folder), its speeds and its peer and seed counts, so it must be hosted there.
 */
public class DetailsTabFragment extends Fragment {

    private int torrentId;
    private TextView nameView;
    private TextView sizeView;
    private TextView folderView;
    private TextView downSpeedView;
    private TextView upSpeedView;
    private TextView peersView;
    private TextView seedsView;

    public int getTorrentId() {
        return this.torrentId;
    }

    /**
     * Valid only after onViewCreated has found the views. Peers and seeds show as connected and,
     * in brackets, all known.
     */
    public void updateInfo(DownloadInfo downloadInfo) {
        this.nameView.setText(downloadInfo.toString());
        this.sizeView.setText(downloadInfo.getProgressText());
        this.folderView.setText(downloadInfo.getDestinationFolder());
        // Example: a range start of 5 and a range end of 40 show as 5 (40).
        this.peersView.setText(downloadInfo.getRangeStart() + " (" + downloadInfo.getRangeEnd() + ")");
        this.seedsView.setText(downloadInfo.getSecondRangeStart() + " (" + downloadInfo.getSecondRangeEnd() + ")");
    }

    public void updateSpeed(long in, long out) {
        this.downSpeedView.setText(FileSize.of(in, 3).format() + "/s");
        this.upSpeedView.setText(FileSize.of(out, 3).format() + "/s");
    }

    public void updatePeers(int peers, int seeds) {
        // Overwrites updateInfo's bracketed text with bare numbers, so the brackets disappear
        // until the next updateInfo.
        this.peersView.setText(String.valueOf(peers));
        this.seedsView.setText(String.valueOf(seeds));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_tab_details, container, false);
    }

    /**
     * Registered as the service's downloads listener only between onStart and onStop. The host
     * must implement ServiceProvider.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService().setDownloadsListener(this);
    }

    @Override
    public void onStop() {
        ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService().setDownloadsListener(null);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A parent that is not a DetailsFragment throws ClassCastException; with no parent at all,
        // the getDownloadInfo call throws NullPointerException.
        DownloadInfo downloadInfo = ((DetailsFragment) this.getParentFragment()).getDownloadInfo();
        this.torrentId = downloadInfo.getId();
        this.nameView = (TextView) view.findViewById(R.id.details_name);
        this.sizeView = (TextView) view.findViewById(R.id.details_size);
        this.folderView = (TextView) view.findViewById(R.id.details_folder);
        this.downSpeedView = (TextView) view.findViewById(R.id.details_down_speed);
        this.upSpeedView = (TextView) view.findViewById(R.id.details_up_speed);
        this.peersView = (TextView) view.findViewById(R.id.details_peers);
        this.seedsView = (TextView) view.findViewById(R.id.details_seeds);
        // The views are found first because updateInfo writes into all of them.
        updateInfo(downloadInfo);
        // The speeds show 0 until the service reports.
        updateSpeed(0, 0);
    }
}
