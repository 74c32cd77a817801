/*
 * Shows a download's files in a drag-and-drop list. onViewCreated picks the file stack (a saved
 * one first, then the parent's download), builds FilesTabAdapter and wraps it with a
 * RecyclerViewDragDropManager. Between onStart and onStop the service is the adapter's listener
 * and holds this fragment as its trackers listener. setDownloadInfo pushes new data into the
 * adapter and keeps its stack, which onSaveInstanceState writes under files so recreation restores
 * it.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.adapters.FilesTabAdapter;
import com.selrerix.tapeer.torrent.clientservice.FragmentServiceClient;

/**
 * Tab listing a download's files. It reads the download from its parent, so it must be hosted by
 * DetailsFragment.
 */
public class FilesTabFragment extends Fragment {
    private FilesTabAdapter filesAdapter;
    private RecyclerView recyclerView;
    /**
     * Null until onViewCreated; afterwards it follows the latest setDownloadInfo and is what gets
     * saved.
     */
    private DownloadInfo.FileInfoStack fileInfoStack = null;
    /**
     * Taken from the parent's download in onViewCreated; 0 before that.
     */
    private int torrentId;
    /**
     * Static, so one value is shared by every instance. Here it is only logged.
     */
    public static int deletePref = 2;


    public int getTorrentId() {
        return this.torrentId;
    }


    /**
     * Valid only after onViewCreated has created filesAdapter.
     */
    public void setDownloadInfo(DownloadInfo downloadInfo) {
        // The adapter is updated first, then the stack is kept so a recreated tab restores the
        // newest one.
        this.filesAdapter.setDownloadInfo(downloadInfo);
        this.fileInfoStack = downloadInfo.getFileStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_tab_files, container, false);
    }

    /**
     * Drops the scroll listeners and the reference so the destroyed view is not kept.
     */
    @Override
    public void onDestroyView() {
        // Null if onViewCreated never ran for this view.
        if (this.recyclerView != null) {
            this.recyclerView.clearOnScrollListeners();
            this.recyclerView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current file stack so a recreated tab uses it instead of the stack held by the
        // parent's download.
        outState.putParcelable("files", this.fileInfoStack);
    }

    /**
     * The host activity must implement ServiceProvider. Updates arrive only between onStart and
     * onStop, since onStop unregisters both listeners.
     */
    @Override
    public void onStart() {
        super.onStart();
        FragmentServiceClient service = ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService();
        // filesAdapter exists here because onViewCreated runs before onStart.
        this.filesAdapter.setListener(service);
        // This fragment fills the trackers slot, not the downloads slot that DetailsTabFragment
        // uses.
        service.setTrackersListener(this);
        Log.w("delete_file", "pref = " + deletePref);
    }

    @Override
    public void onStop() {
        FragmentServiceClient service = ((FragmentServiceClient.ServiceProvider) this.getActivity()).getService();
        // The adapter listener and the trackers slot are both cleared before super.onStop, so the
        // service no longer refers to this tab.
        this.filesAdapter.setListener(null);
        service.setTrackersListener(null);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A saved stack wins. The download's own stack is used only when none was saved.
        if (savedInstanceState != null) {
            // A missing key yields null, which falls through to the download's stack below.
            this.fileInfoStack = savedInstanceState.getParcelable("files");
        }
        DownloadInfo downloadInfo = ((DetailsFragment) this.getParentFragment()).getDownloadInfo();
        // The id always comes from the parent's download, even when the stack was restored.
        this.torrentId = downloadInfo.getId();
        if (this.fileInfoStack == null) {
            this.fileInfoStack = downloadInfo.getFileStack();
        }
        FragmentActivity activity = this.getActivity();
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        this.recyclerView.setItemAnimator(new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator());
        this.filesAdapter = new FilesTabAdapter(this.fileInfoStack, downloadInfo);
        RecyclerViewDragDropManager dragManager = new RecyclerViewDragDropManager();
        // The cast needs the shadow drawable to be a nine-patch; any other drawable type throws
        // ClassCastException.
        dragManager.setDraggingItemShadowDrawable(((NinePatchDrawable) ContextCompat.getDrawable(activity, R.drawable.material_shadow_z3)));
        // The RecyclerView gets the adapter returned by wrapping filesAdapter, not filesAdapter
        // itself.
        RecyclerView.Adapter wrapper = dragManager.createWrappedAdapter(this.filesAdapter);
        this.recyclerView.setAdapter(wrapper);
        // Attached after the wrapped adapter is set, so the manager hooks into a list that already
        // has its adapter.
        dragManager.attachRecyclerView(this.recyclerView);
    }
}
