/*
 * Builds the add screen's file list from the static AddTorrentActivity.instance. onCreateView sets
 * up a vertical RecyclerView, records itself in current and calls refresh. refresh picks a file
 * stack, sets a new adapter and reports to checkReadyToStart.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrerix.tapeer.AddTorrentActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.adapters.AddTorrentFilesAdapter;

/**
 * Files tab of AddTorrentActivity: the file checklist with its folder tree. Each change goes from
 * the adapter to the activity. `current` is the last one created.
 */
public class FilesFragment extends Fragment {
    public static FilesFragment current;
    private RecyclerView fileList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_torrent_files, container, false);
        fileList = (RecyclerView) view.findViewById(R.id.add_torrent_file_list);
        fileList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Set before refresh and never cleared in this class, so it still points here after the
        // view is destroyed.
        current = this;
        refresh();
        return view;
    }

    /**
     * Lists the activity's file selection, else the torrent's files. A magnet has none until its
     * metadata arrives; the list counts as loaded all the same.
     */
    public void refresh() {
        AddTorrentActivity activity = AddTorrentActivity.instance;
        DownloadInfo info = activity.getDownloadInfo();
        if (info == null)
            return;
        // The activity's own stack wins; the download info's stack is the fallback.
        DownloadInfo.FileInfoStack files = activity.files != null ? activity.files : info.getFileStack();
        // With no stack, the list keeps whatever adapter it had before, or none.
        if (files != null)
            fileList.setAdapter(new AddTorrentFilesAdapter(files));
        // Only the second flag is set, the counterpart of AddTorrentDetailsFragment's call with
        // only the first.
        activity.checkReadyToStart(false, true, false);
    }
}
