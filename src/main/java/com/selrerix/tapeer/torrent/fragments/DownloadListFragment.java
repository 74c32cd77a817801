/*
 * Shows the downloads list in a swipe-menu recycler view fed by the single adapter that
 * MainActivity hands out statically. onCreateView only inflates the layout; onActivityCreated,
 * which runs after the view exists, finds the list and attaches a vertical layout manager, the
 * shared adapter and an item animator.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.adapters.DownloadListAdapter;
import com.tubb.smrv.SwipeMenuRecyclerView;

public class DownloadListFragment extends Fragment {
    DownloadListAdapter downloadsAdapter;
    SwipeMenuRecyclerView downloadsList;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.downloadsAdapter = MainActivity.getDownloadsAdapter();
        this.downloadsList=(SwipeMenuRecyclerView)getView().findViewById(R.id.downloads_list);
        // Adds and removals animate over 500 ms; change animations are off so a row updated in
        // place is not cross-faded.
        com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator mItemAnimator = new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();
        mItemAnimator.setAddDuration(500);
        mItemAnimator.setRemoveDuration(500);
        mItemAnimator.setSupportsChangeAnimations(false);
        this.downloadsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.downloadsList.setAdapter(this.downloadsAdapter);
        this.downloadsList.setItemAnimator(mItemAnimator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.all_list_view, null);
    }
}
