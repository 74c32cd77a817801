/*
 * Lists the peers of the download shown in the parent DetailsFragment through a PeerAdapter.
 * onViewCreated takes the DownloadInfo from that parent, keeps its id and builds the adapter;
 * onStart registers this fragment with the host activity's service through setFilesListener and
 * onStop removes it, so it stays registered only while started. setDownloadInfo passes new data to
 * the adapter and so depends on onViewCreated having run. The host activity must implement
 * FragmentServiceClient.ServiceProvider and the parent must be a DetailsFragment.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.adapters.PeerAdapter;
import com.selrerix.tapeer.torrent.clientservice.FragmentServiceClient;

import java.util.ArrayList;

public class PeersTabFragment extends Fragment {

    private PeerAdapter peersAdapter;
    private int torrentId;

    /**
     * Holds 0 until onViewCreated copies the id from the parent's DownloadInfo.
     */
    public int getTorrentId() {
        return this.torrentId;
    }


    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.peersAdapter.setDownloadInfo(downloadInfo);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_tab_peers, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService().setFilesListener(this);
    }

    @Override
    public void onStop() {
        ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService().setFilesListener(null);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // DetailsFragment builds its tabs only when it has a DownloadInfo, so the value read here
        // is the one it took from its arguments.
        DownloadInfo downloadInfo = ((DetailsFragment) this.getParentFragment()).getDownloadInfo();
        this.torrentId = downloadInfo.getId();
        ListView peerList = (ListView) view.findViewById(R.id.peerList);
        this.peersAdapter = new PeerAdapter(this.getActivity(), R.layout.peer_tab_info_item, R.id.peerIp, new ArrayList(), downloadInfo);
        peerList.setAdapter(this.peersAdapter);
        peerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override  // android.widget.AdapterView$OnItemClickListener
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
            }
        });
    }
}
