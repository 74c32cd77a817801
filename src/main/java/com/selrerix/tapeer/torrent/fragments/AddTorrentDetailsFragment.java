/*
 * Reads all its data from the static AddTorrentActivity.instance: its download info, files,
 * downloadFolder, requiredSpace and freeSpace. onCreateView finds the views, wires the folder row,
 * hands itself to the activity and calls refresh. The activity can later push new counts or a new
 * folder through setFileCounts and setFolderPath. refresh ends with checkReadyToStart and only its
 * first flag set, while FilesFragment sets only the second.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrerix.tapeer.AddTorrentActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.utils.FileSize;

/**
 * Details tab of AddTorrentActivity: name, size of the selected files, file count, free space, the
 * folder row (opens FileDialogFragment in folder mode, which reports to the activity) and the
 * sequential and one-file-after-another options. It registers itself as the activity's details
 * fragment once its view exists.
 */
public class AddTorrentDetailsFragment extends Fragment {
    public View rootView;
    private TextView nameView;
    private TextView sizeView;
    private TextView fileCountView;
    private TextView freeSpaceView;
    private TextView folderView;
    private CheckBox sequentialBox;
    private CheckBox queueFilesBox;
    private FileDialogFragment folderDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_torrent_details, container, false);
        nameView = (TextView) rootView.findViewById(R.id.torrent_name);
        sizeView = (TextView) rootView.findViewById(R.id.torrent_size);
        fileCountView = (TextView) rootView.findViewById(R.id.torrent_file_count);
        freeSpaceView = (TextView) rootView.findViewById(R.id.free_space);
        folderView = (TextView) rootView.findViewById(R.id.folder_path);
        sequentialBox = (CheckBox) rootView.findViewById(R.id.sequential_checkbox);
        queueFilesBox = (CheckBox) rootView.findViewById(R.id.queue_files_checkbox);
        rootView.findViewById(R.id.select_folder_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The dialog opens at the activity's current download folder, passed under the key
                // path.
                args.putString("path", AddTorrentActivity.instance.downloadFolder);
                // A new dialog is made on each click; the field keeps the latest one, so
                // hasOpenDialog and closeDialog act on it.
                folderDialog = new FileDialogFragment();
                folderDialog.setArguments(args);
                folderDialog.show(getFragmentManager(), "folder_dialog");
            }
        });
        // Registration runs before refresh and each time a view is created, so after recreation
        // the activity holds this fragment with its new views.
        AddTorrentActivity.instance.setDetailsFragment(this);
        refresh();
        return rootView;
    }

    /**
     * Shows the activity's current torrent, folder and space, then reports the sizes as loaded.
     */
    public void refresh() {
        AddTorrentActivity activity = AddTorrentActivity.instance;
        DownloadInfo info = activity.getDownloadInfo();
        // Until the activity has its download info, nothing is filled in and checkReadyToStart is
        // not called.
        if (info == null)
            return;
        nameView.setText(info.toString());
        setFolderPath(activity.downloadFolder);
        // With a file selection, the size is set inside setFileCounts. Without one, only the
        // required size is shown and the count view keeps its layout text.
        if (activity.files != null)
            setFileCounts(activity.files.countEnabled(), activity.files.getCount());
        else
            sizeView.setText(FileSize.of(activity.requiredSpace, 3).format());
        activity.checkReadyToStart(true, false, false);
    }

    /**
     * The required size follows the selection, so it is shown again with the counts.
     */
    public void setFileCounts(int enabled, int all) {
        // Shown as enabled/all; for example, 3 of 5 files selected reads 3/5.
        fileCountView.setText(enabled + "/" + all);
        sizeView.setText(FileSize.of(AddTorrentActivity.instance.requiredSpace, 3).format());
    }

    /**
     * Free space is measured per folder, so it is shown again with the folder.
     */
    public void setFolderPath(String path) {
        folderView.setText(path);
        freeSpaceView.setText(FileSize.of(AddTorrentActivity.instance.freeSpace, 3).format());
    }

    public boolean isSequential() {
        // Reads the checkbox, so it needs onCreateView to have run; before that, the field is
        // null.
        return sequentialBox.isChecked();
    }

    /**
     * The "download files one after another" option, sent as is_queueFiles.
     */
    public boolean isQueueFiles() {
        return queueFilesBox.isChecked();
    }

    public boolean hasOpenDialog() {
        // isAdded turns false once the dialog has been dismissed, so a leftover field does not
        // count as open.
        return folderDialog != null && folderDialog.isAdded();
    }

    public void closeDialog() {
        // Precondition: a dialog was opened. With none, folderDialog is null and this call throws,
        // so hasOpenDialog is checked first.
        folderDialog.dismiss();
        folderDialog = null;
    }
}
