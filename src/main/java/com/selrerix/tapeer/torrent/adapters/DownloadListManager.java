/*
 * Keeps a download list adapter and a navigation panel's counters in step. Every change to the
 * list (adding, removing, a state change, leaving the queue, selecting all or none) goes to
 * DownloadListAdapter first. Most of these then call updateCounts, which recounts every item and
 * pushes the totals to NavigationExpandableAdapter. addDownload swaps an entry that has the same
 * id in place. Otherwise it inserts the entry sorted and tells the optional DownloadAddedListener.
 * A NotifyAdapter is created alongside and only handed out through its getter.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.util.Log;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;

import java.io.File;
import java.util.ArrayList;

public class DownloadListManager {
  private static final String TAG = DownloadListManager.class.getSimpleName();

  private DownloadListAdapter downloadAdapter;
  private NotifyAdapter notifyAdapter;
  private DownloadAddedListener listener;
  private NavigationExpandableAdapter countsView;

  /**
   * Both adapters start empty; downloads arrive later through setDownloads or addDownload, and
   * navigationAdapter must be non-null because updateCounts writes to it unconditionally.
   */
  public DownloadListManager(Context context, NavigationExpandableAdapter navigationAdapter) {

    downloadAdapter = new DownloadListAdapter(context, new ArrayList<DownloadInfo>());
    notifyAdapter = new NotifyAdapter(context, R.layout.notify_item, new ArrayList<>());
    countsView = navigationAdapter;
  }

  public DownloadListAdapter getDownloadAdapter() { return downloadAdapter; }

  public void removeById(int id) {
    downloadAdapter.removeById(id);
    updateCounts();
  }

  /**
   * The value returned by setState is compared with the requested status, and counts and the list
   * are redrawn only when the two differ; otherwise the call has no visible effect.
   */
  public void refreshInfo(int status, DownloadInfo info) {

    int state = info.setState(status);

    if (state != status) {
      updateCounts();
      downloadAdapter.refresh(true);
    }
  }

  /**
   * Closes the gap left in the queue: with queued positions 0,1,2,3, removing the item at 1 moves
   * 2 to 1 and 3 to 2. A position of -1 marks the item as not queued, so an already unqueued item
   * shifts nothing.
   */
  public void removeFromQueue(DownloadInfo info) {
    //update sort
    if (info.getQueuePosition() > -1L) {

      //refresh other items  position
      for(int i=0; i < downloadAdapter.getSize(); i++) {

        DownloadInfo t = downloadAdapter.getItem(i);

        // The item itself is visited too, but its position is never less than its own, so only
        // items behind it move.
        if (info.getQueuePosition() < t.getQueuePosition())
          t.setQueuePosition(t.getQueuePosition() - 1);
      }
    }

    info.setQueuePosition(-1L);
    info.refreshProgress();
    downloadAdapter.sortItems();

    updateCounts();
  }

  public void updateProgress(DownloadInfo info, float fProgress, long rate) {
    downloadAdapter.updateProgress(info, false, fProgress, rate);
  }

  public void setListener(DownloadAddedListener l) {
    listener = l;
  }

  public void setDownloads(ArrayList<DownloadInfo> items) {
    downloadAdapter.setItems(items);
  }

  public void setSelectionMode(boolean val) {
    downloadAdapter.setAllActive(val);
  }

  public DownloadInfo getDownload(int id) {
    return downloadAdapter.findById(id);
  }

  public void selectAll() { Log.i(TAG, "val: true"); downloadAdapter.selectAll(true); updateCounts(); }

  /**
   * Linear search by id that stops at the first match, which is replaced at the same index so the
   * list order is kept; returns false when no item has that id.
   */
  boolean replaceExisting(DownloadInfo info) {

    for(int i = 0; i < downloadAdapter.getSize(); i++) {
      DownloadInfo t = downloadAdapter.getItem(i);

      if(t.getId() == info.getId()) {

        //move pause state to new
        if (t.isPaused())
          info.setPaused(true);

        downloadAdapter.replaceItem(info, i);
        return true;
      }
    }

    return false;
  }

  public void deselectAll() {

    Log.i(TAG, "val: false");

    downloadAdapter.selectAll(false);
    updateCounts();
  }

  /**
   * The argument is a download id, not a list position; it is translated to an index before
   * notifying, and unknown ids are ignored.
   */
  public void refreshItemAt(int id) {

    if (downloadAdapter.containsId(id)) {
      int index = downloadAdapter.indexOfId(id);
      if(index != -1)
        downloadAdapter.notifyItemChanged(index);
    }
  }

  public void addDownload(DownloadInfo info) {

    // A cached path that no longer exists on disk forces state 10 before the item is placed, and
    // the item is then still added.
    if(info.getCachedPath() != null) {
      File f = new File(info.getCachedPath());
      if(!f.exists())
        info.setState(10);
    }

    //if doesn't replace existing insert sorted
    if(!replaceExisting(info)) {
      // The listener hears only about genuinely new downloads, not replacements, while the counts
      // are refreshed in both cases.
      downloadAdapter.insertSorted(info);

      if (listener != null)
        listener.onDownloadAdded(info);
    }

    updateCounts();
  }

  public NotifyAdapter getNotifyAdapter() { return notifyAdapter; }

  public void updateCounts() {
    int total = downloadAdapter.getSize();
    int downloading = 0;
    int inactive = 0;
    int seeding = 0;
    int finished = 0;
    int active = 0;

    // Each download counts as either finished or downloading, and independently as either active
    // or inactive. Both pairs therefore sum to total, and seeding is a subset of finished.
    for(int i =0; i<total; i++) {

      DownloadInfo info = downloadAdapter.getItem(i);

      // Seeding means completed and not isActive, whereas the active and inactive counts use
      // hasRecentActivity. For example, one completed inactive item, one completed active item and
      // one incomplete item give finished 2, seeding 1 and downloading 1.
      if (info.isCompleted()) {
        finished++;

        if(!info.isActive())
          seeding++;
      } else
          downloading++;

      if(info.hasRecentActivity())
        active++;
      else
        inactive++;
    }

    countsView.setTotalCount(total);
    countsView.setDownloadingCount(downloading);
    countsView.setSeedingCount(seeding);
    countsView.setFinishedCount(finished);
    countsView.setActiveCount(active);
    countsView.setInactiveCount(inactive);
    // Notified once, after all six setters, so the navigation list redraws a single time per
    // recount.
    countsView.notifyDataSetChanged();
  }

  public interface DownloadAddedListener {

    void onDownloadAdded(DownloadInfo item);
  }
}
