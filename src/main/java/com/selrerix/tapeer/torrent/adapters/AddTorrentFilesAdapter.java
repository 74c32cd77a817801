/*
 * Builds a flat, indented checklist of a torrent's files for a RecyclerView, with a folder row
 * above each group of files, and turns the user's ticks back into a file stack. setFiles takes the
 * parent paths of the file names, sorts them and adds a final entry for files with no folder. It
 * emits each folder row followed by that folder's files in name order. The code tells folder rows
 * apart through isSizeUnknown. A click in a view holder calls setItemChecked, which changes the
 * shared items list, spreads the change down into folders and up to the folders that contain the
 * item, redraws the list and hands getFileInfoStack to AddTorrentActivity.instance.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrerix.tapeer.AddTorrentActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.FileInfoPackEx;
import com.selrerix.tapeer.torrent.utils.FileSize;
import com.selrerix.tapeer.utils.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddTorrentFilesAdapter extends RecyclerView.Adapter {
    /**
     * Rows in display order: each folder row comes right before the files that sit directly in it.
     * setFiles rebuilds this list, and setItemChecked changes the enabled flags in place.
     */
    private ArrayList<FileInfoPackEx> items;

    public AddTorrentFilesAdapter(DownloadInfo.FileInfoStack fileStack){
        setFiles(fileStack);
        // Stable ids come from FileInfoPackEx.id: folder rows count up from 10000, and each file
        // row uses its index in the input stack.
        setHasStableIds(true);
    }

    /**
     * Uses two passes: the first counts the file rows so the stack can be sized, the second copies
     * them in display order, which is sorted order, not input order. Folder rows are left out.
     */
    public DownloadInfo.FileInfoStack getFileInfoStack(){
        int fileCount = 0;
        for (int i=0;i<getItemCount();i++)
            if (!getItem(i).isSizeUnknown()) fileCount++;

        DownloadInfo.FileInfoStack fileInfoStack = new DownloadInfo.FileInfoStack(fileCount);
        int index = 0;
        for (int i=0;i<getItemCount();i++) {
            FileInfoPackEx item = getItem(i);
            if (!item.isSizeUnknown()) fileInfoStack.setPack(index++, new DownloadInfo.FileInfoPack(item));
        }

        return fileInfoStack;
    }

    public FileInfoPackEx getItem(int pos) {
        return items.get(pos);
    }

    public AddTorrentFilesViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inflate_add_torrent_file_list_item, parent, false);

        return new AddTorrentFilesViewHolder(v, this);
    }

    public void setFiles(DownloadInfo.FileInfoStack files) {
        int folderId = 10000;

        items = new ArrayList<>();

        ArrayList<String> folderPaths = new ArrayList<>();
        for (int i=0;i<files.getCount();i++) {
            // getParent returns null for a name with no separator, so such files land under the
            // null entry added below. A path that repeats is stored once.
            String dir = new File(files.getPack(i).getName()).getParent();
            if (dir!=null && !folderPaths.contains(dir)) folderPaths.add(dir);
        }

        // String order puts a parent before its subfolders ("a" before "a/b"). The level count
        // below and the backward walk in setItemChecked rely on this.
        Collections.sort(folderPaths);

        // The null entry is added last, so files with no folder come after every folder and get no
        // folder row of their own.
        folderPaths.add(null); // files without folder!

        for (int i=0;i<folderPaths.size();i++) {
            int level = 0;

            String str = folderPaths.get(i);

            String folderName = str;
            boolean isFolderEmpty = str==null || str.equals("");

            if (!isFolderEmpty) {
                for (int k=0;k<i;k++) {
                    String outerPath = folderPaths.get(k);

                    // Each earlier folder that contains this one (its path then "/") adds one
                    // indent level. For example, with "a" and "a/b", the entry "a/b" gets level 1
                    // and shows as "b", while "a1" stays at level 0.
                    if (str.indexOf(outerPath+"/")==0) {
                        // Because earlier matches are shallower, the last match is the deepest
                        // ancestor. For example, "a/b/c" with "a" and "a/b" listed ends at level 2
                        // and shows as "c".
                        folderName = str.substring(outerPath.length()+1);
                        level++;
                    }
                }

                // The folder row holds the full path as its name and -1 as its length, and the
                // short folderName as its display name.
                FileInfoPackEx folderItem = new FileInfoPackEx(
                        new DownloadInfo.FileInfoPack(str, -1L, true),
                        folderName,
                        level, folderId++);

                items.add(folderItem);
                // Files inside this folder are indented one level deeper than the folder row.
                level++;
            }

            ArrayList<FileInfoPackEx> itemFiles = new ArrayList<>();

            for (int k=0;k<files.getCount();k++) {
                DownloadInfo.FileInfoPack pack = new DownloadInfo.FileInfoPack(files.getPack(k));

                File f = new File(pack.getName());
                String dir = f.getParent();

                // Matches only files whose parent is exactly this path, or files with no parent
                // when the entry is null, so each file is listed once.
                if ((str==null) ? dir==null : (dir!=null && dir.equals(str))) {
                    String dispName = f.getName();
                    // The file's id is its index k in the input stack.
                    itemFiles.add(new FileInfoPackEx(pack, dispName, level, k));
                }
            }

            // order by file display name
            Collections.sort(itemFiles, new Comparator<FileInfoPackEx>() {
                @Override
                public int compare(FileInfoPackEx o1, FileInfoPackEx o2) {
                    // Uses case-sensitive String order on the shown name only.
                    return o1.displayName.compareTo(o2.displayName);
                }
            });

            for (FileInfoPackEx itemFile : itemFiles) {
                items.add(itemFile);
            }
        }

        // restore state, disable folders that contain disabled files
        for (int i=0;i<items.size();i++)
            if (items.get(i).isSizeUnknown()) {
                // A folder stays enabled only when no disabled file lies inside it, that is has a
                // name starting with the folder's path and "/".
                boolean allEnabled = true;
                // Skips enabled rows and folder rows, so only disabled files count. The match
                // covers any depth: a disabled "a/b/x" disables both "a" and "a/b".
                for (int k=0;k<items.size();k++)
                    if (items.get(k).isEnabled() || items.get(k).isSizeUnknown()) continue;
                    else {
                        if (items.get(k).getName().indexOf(items.get(i).getName()+"/")==0) {
                            allEnabled = false;
                            break;
                        }
                    }
                if (!allEnabled) items.get(i).setEnabled(false);// make it disabled
            }
    }

    /**
     * recursive is true only for the cascade into a folder's contents, so the upward pass runs
     * just once, for the row the user clicked.
     */
    void setItemChecked(FileInfoPackEx item, boolean enabled, boolean recursive) {
        item.setEnabled(enabled);

        if (item.isSizeUnknown()) { // folder
            // enable or disable all files in the folder
            for (int k=0;k<getItemCount();k++) {
                FileInfoPackEx file = items.get(k);
                // Matches direct children only, subfolder rows included. The recursive call
                // carries the change down to deeper levels.
                if (item.getName().equals(new File(file.getName()).getParent())) {
                    setItemChecked(file, enabled, true);
                }
            }
        }

        if (!recursive) {
            if (!enabled) {
                // disable higher
                for (int i=0;i<getItemCount();i++) {
                    FileInfoPackEx fld = items.get(i);
                    // Unchecking one item disables every folder that contains it: its name
                    // starts with the folder's path and "/".
                    if (fld.isSizeUnknown() && item.getName().indexOf(fld.getName()+"/")==0) {
                        // Turns off every folder that contains the item, at any depth, not only
                        // the nearest one.
                        fld.setEnabled(false);
                    }
                }
            } else {
                // enable higher if all folder chunks are enabled; subfolders are listed after
                // their parents, so walking backwards re-enables the deepest folder first
                for (int i=getItemCount()-1;i>=0;i--) {
                    FileInfoPackEx fld = items.get(i);
                    if (fld.isSizeUnknown() && item.getName().indexOf(fld.getName()+"/")==0) {
                        boolean allEnabled = true;
                        // enable folder if all items enabled!
                        for (int k=0;k<getItemCount();k++) {
                            String s = new File(items.get(k).getName()).getParent();
                            // Checks only direct children, subfolder rows included. So a parent is
                            // re-enabled only after its subfolder was, which the backward walk
                            // ensures.
                            if (s!=null && s.equals(fld.getName()))
                                if (!items.get(k).isEnabled()) {
                                    allEnabled = false;
                                    break;
                                }
                        }
                        if (allEnabled) {
                            fld.setEnabled(true);
                        }
                    }
                }
            }
        }

        // Any number of rows may have changed, so the whole list is redrawn.
        notifyDataSetChanged();

        // Runs on every call, recursive ones included, so the activity is given a fresh stack
        // after each change.
        AddTorrentActivity.instance.setFileStack(getFileInfoStack());
    }

    public void bindItemViewHolder(AddTorrentFilesViewHolder holder, int index){
        FileInfoPackEx item = getItem(index);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((AddTorrentFilesViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    static class AddTorrentFilesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AddTorrentFilesAdapter adapter;
        private CheckBox checkBox;
        private TextView fileNameView;
        private TextView sizeView;
        private TextView extView;

        public AddTorrentFilesViewHolder(View v, AddTorrentFilesAdapter adp) {
            super(v);
            adapter = adp;
            fileNameView = (TextView)v.findViewById(R.id.filename);
            sizeView = (TextView)v.findViewById(R.id.size);
            extView = (TextView)v.findViewById(R.id.ext);
            checkBox = (CheckBox)v.findViewById(R.id.checkbox);
        }

        /**
         * Folder rows show only their name. File rows also show a size and an extension, split at
         * the last dot: "movie.part1.mkv" shows "movie.part1" and "mkv".
         */
        void bind(FileInfoPackEx fl) {
            int indentLevel = fl.level;

            if (fl.isSizeUnknown()) {
                fileNameView.setText(fl.displayName);
                sizeView.setVisibility(View.GONE);
                extView.setVisibility(View.GONE);
            } else {
                sizeView.setVisibility(View.VISIBLE);
                extView.setVisibility(View.VISIBLE);

                // Formats the file's length through FileSize; the result is only displayed.
                String sizeText = FileSize.of(fl.getLength(), 3).format();
                sizeView.setText(sizeText);

                int i = fl.displayName.lastIndexOf('.');
                if (i==-1) {
                    fileNameView.setText( fl.displayName );
                    extView.setText("");
                } else {
                    fileNameView.setText( fl.displayName.substring(0,i) );
                    extView.setText( fl.displayName.substring(i+1) );
                }
            }

            checkBox.setChecked(fl.isEnabled());
            // Both the checkbox and the row use this holder as their listener, and onClick finds
            // the clicked row through the tag.
            checkBox.setTag(fl);
            checkBox.setOnClickListener(this);

            itemView.setTag(fl);
            itemView.setOnClickListener(this);

            // Indents each row by 12dp for each level.
            itemView.setPadding(indentLevel* DisplayUtils.dpToPx(12),0,0,0);
        }

        @Override
        public void onClick(View v) {
            FileInfoPackEx fl = (FileInfoPackEx) v.getTag();
            // fl.isEnabled() still holds the old state here, so both lines use its negation to
            // show and apply the new state.
            checkBox.setChecked(!fl.isEnabled());
            adapter.setItemChecked(fl, !fl.isEnabled(), false);
        }
    }
}
