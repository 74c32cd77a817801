/*
 * Shows a torrent's files as a flat, indented RecyclerView list built from its file stack. Each
 * directory row (view type 1, size unknown) is followed by the files directly inside it, ordered
 * by priority. Checkbox changes go through setItemChecked, which messages the service through
 * FragmentServiceClient, updates the DownloadInfo file pack and cascades the change to child and
 * ancestor directory rows. Tapping a file row opens a completed file or starts streaming an
 * incomplete video. Dragging a file by its handle renumbers priorities and reports the move, and a
 * dragging flag blocks setDownloadInfo refreshes until the drop.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrerix.tapeer.PlayerLauncher;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.StreamVideoPlayerActivity;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.FileInfoPackEx;
import com.selrerix.tapeer.torrent.clientservice.FragmentServiceClient;
import com.selrerix.tapeer.torrent.clientservice.OpenSingleFileActivity;
import com.selrerix.tapeer.torrent.utils.FormatUtils;
import com.selrerix.tapeer.utils.DisplayUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

public class FilesTabAdapter
    extends RecyclerView.Adapter
    implements com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter {

  /**
   * One shared instance for the whole adapter, so at most one row is highlighted after a player is
   * launched.
   */
  private BackgroundScrollListener scrollListener;
  private ArrayList<FileInfoPackEx> items;
  private DownloadInfo downloadInfo;
  private FragmentServiceClient controller;
  /**
   * Set by hitTest when a touch lands on a drag handle, and cleared by onMoveItem or
   * onItemDragFinished.
   */
  private boolean dragging;

  public FilesTabAdapter(DownloadInfo.FileInfoStack info,
      DownloadInfo downloadInfo) {

    this.downloadInfo = downloadInfo;
    buildItems(info);
    scrollListener = new BackgroundScrollListener();
    // Stable ids come from FileInfoPackEx.id: file rows use their index in the file stack, and
    // directory rows are numbered from 10000.
    setHasStableIds(true);
  }

  /**
   * Shows a row's background view after that row has launched a player and hides it again on the
   * first scroll. The row is held through a weak reference, so it does not keep the view
   * reachable.
   */
  private static final class BackgroundScrollListener extends RecyclerView.OnScrollListener {

    private WeakReference<View> backgroundRef;

    private void clearBackground() {
      if (backgroundRef != null) {
        View background = backgroundRef.get();
        if (background != null) {
          background.findViewById(R.id.background).setVisibility(View.GONE);

          this.backgroundRef.clear();
        }
      }
    }

    /**
     * Acts only while the view is attached to a RecyclerView; the previously highlighted row is
     * cleared first.
     */
    private void attachTo(View backgroundView) {

      if (backgroundView.getParent() instanceof RecyclerView) {
        clearBackground();

        //set background
        backgroundRef = new WeakReference<>(backgroundView);
        backgroundView.findViewById(R.id.background).setVisibility(View.VISIBLE);

        //limit background show only in actual list
        RecyclerView list = (RecyclerView) backgroundView.getParent();
        list.addOnScrollListener(this);
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

      // Unregisters itself, so a single scroll event ends the highlight and later scrolls cost
      // nothing.
      recyclerView.removeOnScrollListener(this);
      clearBackground();
    }
  }

  /**
   * The destination path is joined directly to the pack name, so it must already end with a
   * separator; i is a file-stack index, which equals item.id for file rows.
   */
  private String getFilePath(int i) {
    return downloadInfo.getDestinationPath() + downloadInfo.getFileStack().getPack(i).getName();
  }

  private static class FileViewHolder extends BaseViewHolder implements View.OnClickListener {

    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private TextView extView;
    private ProgressBar progressBar;
    private ImageView playButton;
    private View dragHandle;

    FileViewHolder(View view, FilesTabAdapter adapter) {
      super(view, adapter);

      nameView = (TextView) view.findViewById(R.id.filename);
      sizeView = (TextView) view.findViewById(R.id.size);
      extView = (TextView)view.findViewById(R.id.ext);
      progressBar = (ProgressBar) view.findViewById(R.id.file_progress);
      iconView = (ImageView)view.findViewById(R.id.icon);
      playButton = (ImageView) view.findViewById(R.id.file_play_stream);
      dragHandle = view.findViewById(R.id.drag_handle);
      playButton.setOnClickListener(this);

      view.setOnClickListener(this);
    }

    @Override
    void bind(FileInfoPackEx item) {

      // Indents 12dp per nesting level, so a file at level 2 gets 24dp of left padding.
      int paddingLeft = item.level * DisplayUtils.dpToPx(12);
      itemView.setPadding(paddingLeft,0,0,0);

      // Enabled files show progress text (type 1), and disabled ones show their size (type 0).
      sizeView.setText(adapter.getInfoText(item.id, item.isEnabled()? 1 : 0));
      int i = item.displayName.lastIndexOf('.');

      if (i == -1) {
        nameView.setText(item.displayName);
        extView.setText("");
      } else {
        nameView.setText(item.displayName.substring(0, i));
        extView.setText(item.displayName.substring(i + 1));
      }

      if(item.isEnabled() || adapter.isFileComplete(item.id))
        nameView.setTextColor(Color.BLACK);
      else
        nameView.setTextColor(Color.GRAY);

      // The listener is detached before the box is set, so rebinding cannot fire onCheckedChanged
      // and send a spurious message to the service.
      checkBox.setOnCheckedChangeListener(null);

      // Completed files lose their checkbox and show the icon with a full progress bar, so they
      // cannot be toggled.
      if (adapter.isFileComplete(item.id)) {
        checkBox.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
        progressBar.setProgress(progressBar.getMax());
      } else {

        checkBox.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);

        if (item.isEnabled())
          checkBox.setChecked(true);
        else
          checkBox.setChecked(false);

        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(this);
        progressBar.setProgress(adapter.downloadInfo.getFileProgressPercent(item.id));
      }

      //check if file is play able stream
      if(FormatUtils.isVideoFile(item.getName())) {
        // Only one view carries the tag: video rows react through the play button and other rows
        // through a tap on the row, because onClick ignores views with a null tag.
        this.itemView.setTag(null);
        playButton.setTag(item);
        playButton.setVisibility(View.VISIBLE);
      } else {
        this.itemView.setTag(item);
        playButton.setTag(null);
        playButton.setVisibility(View.GONE);
      }
    }

    /**
     * Payload rebinds come through here, and the check keeps completed files showing the icon
     * instead of a checkbox.
     */
    @Override
    void bindCheckbox(FileInfoPackEx item) {

      if (adapter.isFileComplete(item.id)) {
        checkBox.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
      } else
        super.bindCheckbox(item);
    }

    /**
     * Opening a disabled file first enables it. A completed video opens in VideoPlayerActivity,
     * and any other completed file goes to OpenSingleFileActivity with a "path" extra. An
     * incomplete video is prepared for streaming and then played in StreamVideoPlayerActivity. Any
     * other incomplete file is only enabled.
     */
    @Override
    public void onClick(View view) {

      if (view.getTag() != null) {

        FileInfoPackEx packEx = (FileInfoPackEx)view.getTag();

        final boolean isComplete = adapter.isFileComplete(packEx.id);
        final String path = adapter.getFilePath(packEx.id);
        final boolean isVideo = FormatUtils.isVideoFile(path);

        if (!packEx.isEnabled())
          adapter.setItemChecked(packEx, true, false);

        Context context = view.getContext();

        if(isComplete) {

          if (isVideo) {
            VideoPlayerActivity.start(context, Uri.parse("file://" + path));

            // Highlights the row that launched the player until the list is next scrolled.
            adapter.scrollListener.attachTo(itemView);
          } else {
            Intent i = new Intent(context, OpenSingleFileActivity.class);
            i.putExtra("path", path);
            context.startActivity(i);
          }
        } else {
          if (isVideo) {
            PlayerLauncher.prepareStream(view.getContext(), adapter.downloadInfo, path, adapter.controller);
            StreamVideoPlayerActivity.start(context, Uri.parse("file://" + path), adapter.downloadInfo, packEx.id);

            adapter.scrollListener.attachTo(itemView);
          }
        }
      }
    }
  }

  /**
   * Directory rows use the checkbox itself as the label and hide the divider only when the row is
   * first in the list.
   */
  private static class DirViewHolder extends BaseViewHolder {

    private View divider;

    DirViewHolder(View view, FilesTabAdapter adapter) {
      super(view, adapter);

      divider = view.findViewById(R.id.divider);
    }

    @Override
    void bind(FileInfoPackEx item) {
      checkBox.setText(item.displayName);
      checkBox.setTag(item);
      bindCheckbox(item);

      if (getAdapterPosition() == 0)
        divider.setVisibility(View.GONE);
      else
        divider.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Holds the checkbox shared by both row kinds and routes its changes to setItemChecked with
   * child set to false.
   */
  abstract static class BaseViewHolder
      extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
      implements CompoundButton.OnCheckedChangeListener {

    CheckBox checkBox;
    FilesTabAdapter adapter;

    BaseViewHolder(View view, FilesTabAdapter adapter) {
      super(view);

      this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
      this.adapter = adapter;
    }

    abstract void bind(FileInfoPackEx item);

    /**
     * Detaching before setChecked stops the state change from echoing back into setItemChecked.
     */
    void bindCheckbox(FileInfoPackEx item) {

      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(item.isEnabled());
      checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

      // Untagged boxes, such as those on completed files, are ignored.
      if (compoundButton.getTag() != null) {
        FileInfoPackEx info = (FileInfoPackEx)compoundButton.getTag();
        adapter.setItemChecked(info, b, false);
      }
    }
  }

  /**
   * Sets one row's enabled flag and propagates it. Files that are not complete are reported to the
   * service and written back to the DownloadInfo pack. Directories push the value down to the rows
   * directly inside them, which recurse further with child set to true. Only the top-level call
   * then adjusts ancestors.
   */
  private void setItemChecked(FileInfoPackEx item, boolean val, boolean child) {

    item.setEnabled(val);

    // Completed files are never re-sent to the service, and directory rows have no file index to
    // send.
    if(!item.isSizeUnknown() && !isFileComplete(item.id)) {
      final int index = item.id;

      //notify service
      Message msg = Message.obtain(null, 16, downloadInfo.getId(), index);
      msg.getData().putBoolean("download", val);
      if(controller != null)
        controller.sendMessage(msg);

      //update local state
      downloadInfo.getFileStack().getPack(index).setEnabled(val);
      notifyItemChanged(index, new Object());
    }

    if (item.isSizeUnknown()) {
      // Direct children are those whose parent path equals this directory's name, and subdirectory
      // rows also match, so the change reaches every depth.
      for(int i = 0; i < getItemCount(); i++) {

        FileInfoPackEx t1 = items.get(i);
        if(item.getName().equals(new File(t1.getName()).getParent()))
          setItemChecked(t1, val, true);
      }
    }

    //traverse parents
    if(!child) {

      // Unchecking clears every directory that holds this item: its path then a separator is a
      // prefix of this item's path.
      if (!val) { //direct to parents

        for(int i = 0; i < getItemCount(); i++) {

          FileInfoPackEx t1 = items.get(i);

          // The separator is appended so that directory "a" matches "a/b/x" but not "ab/x".
          if (t1.isSizeUnknown() && item.getName().indexOf(t1.getName() + File.separator) == 0) {
            t1.setEnabled(false);
          }
        }
      } else {

        // Checking marks a directory holding this item only once all of its direct children are
        // checked.
        for (int i = 0; i < getItemCount(); i++) {

          FileInfoPackEx t1 = items.get(i);

          //check the parent only when all of its direct children are checked
          if (t1.isSizeUnknown()) {

            // Checking "a/y" enables directory "a" only if every row whose parent is exactly "a"
            // is enabled, which includes subdirectory rows such as "a/b".
            if (item.getName().indexOf(t1.getName() + File.separator) == 0) {

              boolean hasUncheckedChild = false;

              for (int k = 0; k < getItemCount(); k++) {
                File file = new File(items.get(k).getName());
                String path = file.getParent();

                if (path != null && path.equals(t1.getName())) {

                  if (!items.get(k).isEnabled()) {
                    hasUncheckedChild = true;
                    break;
                  }
                }
              }

              if (!hasUncheckedChild)
                t1.setEnabled(true);
            }
          }
        }
      }
    }

    // Runs once per call, including each recursive call, so a cascade triggers several full
    // rebinds.
    notifyDataSetChanged();
  }

  /**
   * Any type other than 0 falls to progress text.
   */
  private String getInfoText(int index, int type) {

    switch (type) {
      case 0:
        return downloadInfo.getFileSizeText(index);
      default:
        return downloadInfo.getFileProgressText(index);
    }
  }

  private boolean isFileComplete(int index) {

    return downloadInfo.isFileComplete(index);
  }

  /**
   * Delegates to createDraggableItem, which returns null.
   */
  @Override
  public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
    return createDraggableItem((BaseViewHolder)holder, position);
  }

  /**
   * Type 1 gives a directory holder; 0 and any other value give a file holder.
   */
  public BaseViewHolder inflateHolder(ViewGroup parent, int viewType) {

    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v;
    BaseViewHolder holder;

    switch (viewType) {
      case 1:
        v = inflater.inflate(R.layout.inflate_dir_list_item, parent, false);
        holder = new DirViewHolder(v, this);
        break;
      case 0:
      default :
        v = inflater.inflate(R.layout.inflate_file_list_item, parent, false);
        holder = new FileViewHolder(v, this);
        break;
    }

    return holder;
  }

  /**
   * Rows are rebuilt only while the list is empty. Otherwise existing rows keep their own enabled
   * and priority values and only rebind against the new DownloadInfo. During a drag even that
   * rebind is skipped, so the moving row is not disturbed.
   */
  public void setDownloadInfo(DownloadInfo item) {
    this.downloadInfo = item;

    if (!dragging) {
      //make full refresh only when necessary
      if (getItemCount() == 0)
        buildItems(item.getFileStack());

      notifyDataSetChanged();
    }
  }

  public void bindItem(BaseViewHolder holder, int i) {
    FileInfoPackEx entry = items.get(i);

    holder.bind(entry);
  }

  /**
   * A non-empty payload, as sent by notifyItemChanged(index, new Object()) in setItemChecked,
   * refreshes only the checkbox instead of the whole row.
   */
  public void bindItemWithPayloads(BaseViewHolder holder, int i, List<Object> payloads) {

    if(payloads.isEmpty())
      bindItem(holder, i);
    else
      holder.bindCheckbox(items.get(i));
  }

  public void setListener(FragmentServiceClient l) {

    controller = l;
  }

  @Override
  public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {

    return hitTest((BaseViewHolder)holder, position, x, y);
  }

  /**
   * Only file rows with a drag handle can start a drag. The touch point is compared with the
   * handle's bounds shifted by its translation, which is rounded to the nearest pixel: a
   * translationX of 2.6 becomes an offset of 3.
   */
  public boolean hitTest(BaseViewHolder holder, int position, int x, int y) {
    if (holder instanceof FileViewHolder) {
      View v = ((FileViewHolder)holder).dragHandle;

      if (v != null) {
        //apply view transformation
        int offsetX = (int) (ViewCompat.getTranslationX(v) + 0.5f);
        int offsetY = (int) (ViewCompat.getTranslationY(v) + 0.5f);

        //work with view point
        int left = offsetX + v.getLeft();
        int right = offsetX + v.getRight();
        int top = offsetY + v.getTop();
        int bottom = offsetY + v.getBottom();

        boolean in = x >= left && x <= right && y >= top && y <= bottom;

        if (in) {
          //suppress refreshes while dragging
          dragging = true;
        }

        return in;
      } else
        return false;
    } else
      return false;
  }

  public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange createDraggableItem(BaseViewHolder holder, int adapterPosition) {
    return null;
  }

  /**
   * toPriority is read before the shift. With priorities 0,1,2,3 at positions 0 to 3, moving from
   * 1 to 3 lowers positions 2 and 3 to 1 and 2 and gives the moved item 3. Directory rows are
   * skipped in the renumbering.
   */
  @Override
  public void onMoveItem(int from, int to) {

    FileInfoPackEx item = items.get(to);
    int toPriority = item.getPriority();

    //recalc orders
    if(to < from)
      for(int i = to; i < from; i++) {

        FileInfoPackEx t = items.get(i);
        if (!t.isSizeUnknown())
          t.setPriority(t.getPriority() + 1);
      }
    else
      for(int i = from + 1; i <= to; i++) {

        FileInfoPackEx t = items.get(i);
        if (!t.isSizeUnknown())
          t.setPriority(t.getPriority() - 1);
      }

    //send to service
    FileInfoPackEx t = items.get(from);
    int fileIndex = t.id;

    // The message carries the moved file's old priority as from_position, because it is read
    // before setPriority below, and its new one as to_position.
    Message msg = Message.obtain(null, 23, downloadInfo.getId(), fileIndex);
    msg.getData().putInt("from_position", t.getPriority());
    msg.getData().putInt("to_position", toPriority);

    t.setPriority(toPriority);
    if(controller != null)
      controller.sendMessage(msg);

    //sort list
    items.remove(t);
    items.add(to, t);
    notifyItemMoved(from, to);

    dragging = false; //forces to hard sync on next refresh
  }

  /**
   * Any drop position is accepted, including between rows of different directories.
   */
  @Override
  public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
    return true;
  }

  @Override
  public void onItemDragStarted(int position) {
  }

  @Override
  public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    // A drop without a move never reaches onMoveItem, so the flag is cleared here too.
    dragging = false;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    return items.get(position).id;
  }

  @Override
  public int getItemViewType(int position) {

    FileInfoPackEx item = items.get(position);

    // Directory rows are the items whose size is unknown (built with -1L); every other item is a
    // file.
    if (item.isSizeUnknown())
      return 1;
    else
      return 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((BaseViewHolder) holder, position);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
    bindItemWithPayloads((BaseViewHolder) holder, position, payloads);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateHolder(parent, viewType);
  }

  /**
   * Builds the flat row list in four steps. It collects and sorts the distinct parent paths, then
   * adds a directory row for each. Each directory row is followed by its files sorted by priority.
   * Root-level files come last. Finally, any directory with a disabled file beneath it is
   * disabled. A null file stack leaves the list empty.
   */
  private void buildItems(DownloadInfo.FileInfoStack info) {

    //we need to construct items array from original filetree

    items = new ArrayList<>();

    if(info != null) {

      ArrayList<String> dirs = new ArrayList<>();

      //get dir paths;
      for(int i=0; i < info.getCount(); i++) {
        File file = new File(info.getPack(i).getName());
        String parent = file.getParent();

        if(parent != null && !dirs.contains(parent))
          dirs.add(parent);
      }

      // Sorting places "a" before "a/b"; the null entry appended afterwards collects the
      // root-level files, so they end up below every directory.
      Collections.sort(dirs);

      //there is always root dir - add it
      dirs.add(null);

      //scan parents
      int id = 10000;

      // Directory ids start at 10000 while files use their stack index k, so ids stay distinct
      // only while there are fewer than 10000 files.
      for (int i = 0; i < dirs.size(); i++) {
        String dirPath = dirs.get(i);

        int level = 0;

        if(dirPath != null && !dirPath.equals("")) {

          int depth = 0;
          String title = dirPath;

          for(int k=0; k < i; k++) {

            String parentDir = dirs.get(k);

            // Depth counts the earlier directories that prefix this one, and the title is what
            // follows the last such prefix. With "a" and "a/b", "a/b" has depth 1 and title "b".
            // Only directories that directly hold files are listed, so "x/y/f" alone yields a
            // depth-0 row titled "x/y".
            if(dirPath.indexOf(parentDir + File.separator) == 0) {

              title = dirPath.substring(parentDir.length() + 1);
              depth++;
            }
          }

          //add folder
          FileInfoPackEx parentPack = new FileInfoPackEx(
              new DownloadInfo.FileInfoPack(dirPath, -1L, true), title,
              depth, id);

          items.add(parentPack);

          //calc child level
          level = depth + 1;

          id++;
        }

        //add children
        ArrayList<FileInfoPackEx> files = new ArrayList<>();
        for(int k=0; k < info.getCount(); k++) {

          // Each row gets a new pack built from the stack entry, so checkbox changes reach the
          // stack only through setItemChecked's write-back.
          DownloadInfo.FileInfoPack pack = new DownloadInfo.FileInfoPack(info.getPack(k));
          File file = new File(pack.getName());

          String parent = file.getParent();

          if((dirPath == null && parent == null) ||
              (dirPath != null && parent != null && parent.equals(dirPath))) {

            String name = file.getName();

             // The id k is the file-stack index used by getFilePath, isFileComplete and the
             // service messages.
             FileInfoPackEx nPack = new FileInfoPackEx(pack, name, level, k);
             files.add(nPack);
          }
        }

        //sort by priority
        Collections.sort(files, new Comparator() {
          @Override
          public int compare(Object object, Object object1) {
            return comparePriority((FileInfoPackEx) object, (FileInfoPackEx) object1);
          }

          private int comparePriority(FileInfoPackEx item, FileInfoPackEx item1) {
            // Ascending priority order; equal priorities keep their file order.
            return Integer.compare(item.getPriority(), item1.getPriority());
          }
        });

        //add to items
        for(FileInfoPackEx item : files)
          items.add(item);
      }

      //uncheck folders that contain unchecked files
      for(int i = 0; i < getItemCount(); i++) {
        // Matching is by path prefix, so one disabled file at any depth below disables the
        // directory; directory rows are otherwise left enabled, as they were created.
        if(items.get(i).isSizeUnknown()) {

          //find children
          boolean closeNode = false;

          for(int k = 0; k < getItemCount(); k++) {

            FileInfoPackEx t1 = items.get(k);
            if(!t1.isEnabled() && !t1.isSizeUnknown() &&
                t1.getName().indexOf(items.get(i).getName() + File.separator) == 0) {
              closeNode = true;
              break;
            }
          }

          if (closeNode)
            items.get(i).setEnabled(false);
        }
      }
    }
  }
}
