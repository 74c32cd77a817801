/*
 * A file and folder browser dialog whose behaviour is set by arguments: picking a writable
 * destination folder, picking files with a given ending to open in AddTorrentActivity, or picking
 * any entry for torrent creation, with an optional mode for checking several files at once.
 * onCreateDialog reads arguments and saved state, then wires the list, the storage popup, the
 * new-folder and up buttons, and the Select and Cancel callbacks; onStart loads currentPath, since
 * loadDirectory writes into the dialog's own views. Every navigation action goes through
 * loadDirectory, which refills the adapter and path labels. checkedCount tracks checked rows and
 * decides whether the dialog buttons show.
 */
package com.selrerix.tapeer.torrent.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.AddTorrentActivity;
import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.StorageItem;
import com.selrerix.tapeer.torrent.adapters.FileBrowserAdapter;
import com.selrerix.tapeer.torrent.utils.FolderPopup;
import com.selrerix.tapeer.torrent.utils.FontUtils;
import com.selrerix.tapeer.torrent.utils.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;

public class FileDialogFragment extends DialogFragment implements FileBrowserAdapter.ItemCheckListener {
    /**
     * True only when the "activity_add_torrent" argument is true; turns on checkable rows and the
     * long-press listener.
     */
    boolean multiChoice = false;

    /**
     * Starts at "/" and is replaced by the "path" argument, the storage default folder or the
     * saved path; loadDirectory sets it after each listing.
     */
    String currentPath = "/";
    private ListPopupWindow folderPopup;
    /**
     * In fileSelect mode files with the wanted ending are listed and tapping one opens
     * AddTorrentActivity; in createTorrent mode every entry is listed and a tapped file is
     * returned to the host.
     */
    boolean fileSelect = false;
    boolean createTorrent = false;
    boolean hasArguments = false;
    boolean useDefaultFolder = false;
    /**
     * Read from preferences in onCreateDialog and used as the destination for checked files sent
     * to the torrent service.
     */
    String defaultFolder;
    /**
     * Name ending that listed files must have in fileSelect mode, taken from the "ext" argument.
     */
    private String extension = "";
    File selectedFile = null;
    /**
     * Running count of checked rows: each toggle adds or subtracts one and a position of -1 resets
     * it to 0.
     */
    int checkedCount = 0;

    ListView directoryList;
    FileBrowserAdapter directoryAdapter;

    /**
     * Set true when the popup is shown and back to false only by the popup's dismiss listener.
     */
    private boolean popupShowing = false;
    /**
     * A row with this name stands for the parent folder and moves up one level when tapped.
     */
    static String parentDirName = "..";

    /**
     * Uses the MaterialDialog default button ids, so it may only run once getDialog returns the
     * built dialog.
     */
    private void setButtonsVisible(boolean visible) {
        if (visible) {
            this.getDialog().findViewById(R.id.md_buttonDefaultNegative).setVisibility(View.VISIBLE);
            this.getDialog().findViewById(R.id.md_buttonDefaultPositive).setVisibility(View.VISIBLE);
        } else {
            this.getDialog().findViewById(R.id.md_buttonDefaultNegative).setVisibility(View.GONE);
            this.getDialog().findViewById(R.id.md_buttonDefaultPositive).setVisibility(View.GONE);
        }
    }

    private boolean hasCheckedItems() {
        return this.checkedCount > 0;
    }

    /**
     * Dismissing does not clear popupShowing here; the OnDismissListener set in onCreateDialog
     * does that.
     */
    private void togglePopup() {
        Log.d("popubmenu", "showPopupMenu: " + this.popupShowing);
        if (this.popupShowing) {
            this.folderPopup.dismiss();
        } else {
            this.folderPopup.show();
            this.popupShowing = true;
        }
    }

    /**
     * Registered only in multiChoice mode: flips the row's checked state, swaps its checkbox icon,
     * then lets onItemChecked update the list and the count; returning true consumes the long
     * press.
     */
    private class DirectoryLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean isChecked = !directoryList.isItemChecked(position);
            ImageView checkBox = (ImageView) view.findViewById(R.id.file_item_image);
            if (!isChecked) {
                checkBox.setImageResource(R.drawable.ic_check_box_outline_blank_grey600_36dp);
            } else {
                checkBox.setImageResource(R.drawable.ic_check_box_grey600_36dp);
            }
            onItemChecked(position, isChecked);
            return true;
        }
    }

    @Override
    public void onItemChecked(int position, boolean isChecked) {
        // Position -1 is the reset signal callers send after navigating: the count drops to 0
        // without touching any row, since callers clear choices themselves.
        if (position != -1) {
            if (isChecked) {
                this.checkedCount++;
            } else {
                this.checkedCount--;
            }
            this.directoryList.setItemChecked(position, isChecked);
        } else this.checkedCount = 0;
        if (this.hasCheckedItems()) {
            this.setButtonsVisible(true);
            // When the last row is checked, selecting it is posted so it runs after the current
            // layout pass and the row ends up in view.
            if (position == this.directoryList.getCount() - 1) {
                this.directoryList.post(new Runnable() {
                    public void run() {
                        directoryList.setSelection(directoryList.getCount() - 1);
                    }
                });
            }
        } else {
            this.setButtonsVisible(false);
        }
    }

    /**
     * Example: "/storage/emulated/0/Download" sets the path label to "/storage/emulated/0/" and
     * the folder label to "Download"; for "/" the parent is null, so the path label gets null and
     * the folder label shows "/".
     */
    protected void loadDirectory(String dirPath) {
        final File dir = new File(dirPath);
        Log.i("path", dirPath + " - to write " + dir.canWrite() + " - to read " + dir.canRead());
        this.directoryAdapter.clear();
        File[] folders;
        // createTorrent lists every entry unfiltered; listFiles returns null for an unreadable
        // folder, which leaves the list empty.
        if (this.createTorrent) {
            folders = dir.listFiles();
            if (folders != null) {
                for (File file : folders) {
                    this.directoryAdapter.add(file);
                }
            }
        } else {
            folders = dir.listFiles();
            if (folders != null) {
                for (File file : folders) {
                    // This pass keeps only folders, and the file pass below skips folders, so no
                    // entry is added twice.
                    if (file.isDirectory()) {
                        this.directoryAdapter.add(file);
                    }
                }
            }
            File[] files;
            if (this.fileSelect) {
                files = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String file) {
                        return file.endsWith(extension);
                    }
                });
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            this.directoryAdapter.add(file);
                        }
                    }
                }
            }
        }
        // Directories first, then case-insensitive by name
        this.directoryAdapter.sort(new Comparator<File>() {
            // Folders sort before files, then names compare ignoring case, so folders "b" and "a"
            // and file "A.torrent" end up as a, b, A.torrent.
            public int compareFiles(File file1, File file2) {
                return file1.isDirectory() == file2.isDirectory() ? file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase()) : file1.isDirectory() ? -1 : 1;
            }

            public int compare(File file1, File file2) {
                return compareFiles(file1, file2);
            }
        });
        if (dir.getParentFile() != null) {
            // Inserted after sorting so the ".." row stays at position 0; left out at the root,
            // where getParentFile is null.
            this.directoryAdapter.insert(new File(".."), 0);
        }
        this.directoryAdapter.notifyDataSetChanged();
        // Set only after the listing is built; Select, new folder and up all work from this value.
        this.currentPath = dirPath;
        String path = dir.getParent();
        if (path != null) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        }
        ((TextView) this.getDialog().findViewById(R.id.currentDir)).setText(path);
        String folderName = path == null ? "/" : dir.getName();
        ((TextView) this.getDialog().findViewById(R.id.currentFolder)).setText(folderName);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.file_dialog, null);
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        final SharedPreferences prefs = MainActivity.getPreferences(getActivity());
        // The fallback is the Download folder on external storage, which the next lines create
        // when it is missing, whatever the preference holds.
        this.defaultFolder = prefs.getString("default_folder", Environment.getExternalStorageDirectory().getPath() + "/Download");
        if (!new File(Environment.getExternalStorageDirectory().getPath(), "Download").exists()) {
            new File(Environment.getExternalStorageDirectory().getPath(), "Download").mkdir();
        }
        this.multiChoice = false;
        int animationStyle = 0;
        final Bundle args = this.getArguments();
        if (args != null) {
            this.hasArguments = true;

            String s = args.getString("path");
            // Without a "path" argument the storage default folder is used; the field keeps "/" if
            // that gives no path.
            if (s != null) this.currentPath = s;
            else {
                s = StorageUtils.getDefaultFolder().getPath();
                if (s != null) this.currentPath = s;
            }

            animationStyle = args.getInt("animationStyle", 0);

            this.fileSelect = args.getBoolean("fileSelect", false);
            this.createTorrent = args.getBoolean("create_torrent", false);
            this.useDefaultFolder = args.getBoolean("def_fold", false);
            this.extension = args.getString("ext");
            if (args.containsKey("action")) builder.title(args.getString("action"));
            if (args.containsKey("activity_add_torrent")) {
                this.multiChoice = args.getBoolean("activity_add_torrent", false);
            }

        }
        // A recreated dialog reopens the path written by onSaveInstanceState, and a saved
        // "selected_files" entry starts AddTorrentActivity for that file with request code 301.
        if (bundle != null) {
            if (bundle.containsKey("path")) this.currentPath = bundle.getString("path");
            if (bundle.containsKey("selected_files")) {
                this.selectedFile = new File(bundle.getString("selected_files"));
                Intent intent = new Intent(getActivity(), AddTorrentActivity.class);
                intent.setData(Uri.parse(this.selectedFile.getPath()));
                getActivity().startActivityForResult(intent, 301);
            }
        }

        Typeface font = FontUtils.getDefaultTypeface(getActivity());
        Typeface bakedBeansFont = FontUtils.getBakedBeansTypeface(getActivity());
        ((TextView) dialogView.findViewById(R.id.currentDir)).setTypeface(font);
        ((TextView) dialogView.findViewById(R.id.currentFolder)).setTypeface(bakedBeansFont);
        // Passing this as listener lets the adapter's rows report toggles through onItemChecked.
        this.directoryAdapter = new FileBrowserAdapter(this.getActivity(), R.layout.directory_item, new ArrayList<File>(), this.multiChoice, this);
        this.directoryList = (ListView) dialogView.findViewById(R.id.directory_list);
        if (this.multiChoice) {
            this.directoryList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            this.directoryList.setLongClickable(true);
            this.directoryList.setOnItemLongClickListener(new DirectoryLongClickListener());
        }
        this.directoryList.setAdapter(this.directoryAdapter);
        this.directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getCheckedItemPositions is null unless a choice mode is set, so this toggle only
                // runs in multiChoice mode.
                if (directoryList.getCheckedItemPositions() != null) {
                    directoryList.setItemChecked(position, !directoryList.getCheckedItemPositions().get(position));
                }
                final File clickedFile = directoryAdapter.getItem(position);
                selectedFile = clickedFile;
                // Navigating up or into a folder clears every checked row and resets the count
                // with -1, because checks belong to the listing being left.
                if (clickedFile.getName().equals(parentDirName)) {

                    loadDirectory(new File(currentPath).getParentFile().getPath());
                    if (multiChoice) {
                        directoryList.clearChoices();
                        onItemChecked(-1, false);
                    }
                } else if (clickedFile.isDirectory()) {
                    loadDirectory(clickedFile.getPath());
                    if (multiChoice) {
                        directoryList.clearChoices();
                        onItemChecked(-1, false);
                    }
                } else {
                    // In fileSelect mode a tapped file opens AddTorrentActivity with request code
                    // 301 and a "from_main" extra, and the return skips the createTorrent branch.
                    if (fileSelect) {
                        Intent intent = new Intent(getActivity(), AddTorrentActivity.class);
                        intent.setData(Uri.parse(clickedFile.getPath()));
                        intent.putExtra("from_main", true);
                        getActivity().startActivityForResult(intent, 301);
                        getActivity().overridePendingTransition(R.anim.scale_in, R.anim.no_animation);
                        return;
                    }
                    // The host activity must implement OnFolderSelectedListener; in plain folder
                    // mode tapping a file does nothing.
                    if (createTorrent) {
                        ((OnFolderSelectedListener) getActivity()).onFolderSelected(clickedFile.getPath());
                        dismiss();
                    }
                }
            }
        });
        ImageView defFolder = (ImageView) dialogView.findViewById(R.id.def_folder);
        // The popup is anchored to the popub_orientire view; choosing a storage entry opens its
        // path, resets checks and dismisses the popup.
        folderPopup = FolderPopup.createFolderPopup(getActivity(), dialogView.findViewById(R.id.popub_orientire));
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String folderPath = ((StorageItem) parent.getAdapter().getItem(position)).getPath();
                loadDirectory(folderPath);
                if (multiChoice) {
                    directoryList.clearChoices();
                    onItemChecked(-1, false);
                }
                folderPopup.dismiss();
            }
        });
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                popupShowing = false;
            }
        });
        defFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePopup();
            }

        });


        // The new-folder button shows only in plain folder-picking mode.
        if(!this.fileSelect && !this.createTorrent){
            ImageView newFolder = (ImageView) dialogView.findViewById(R.id.new_folder);
            newFolder.setVisibility(View.VISIBLE);
            newFolder.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    final EditText input = new EditText(getActivity());
                    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    final MaterialDialog newFolderDialog = new MaterialDialog.Builder(getActivity()).title(R.string.create_new_folder).customView(input, false).positiveText(R.string.ok).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                        public void onNegative(MaterialDialog dialog) {
                            dialog.cancel();
                        }

                        public void onPositive(MaterialDialog dialog) {
                            String folderName = input.getText().toString();
                            // The folder is created under currentPath and the browser moves into
                            // it.
                            File newFolder = new File(currentPath, folderName);
                            newFolder.mkdir();
                            loadDirectory(newFolder.getPath());
                        }
                    }).show();
                    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The keyboard Done action creates the folder, moves into it only when
                            // mkdir succeeds and closes the name dialog; returning false leaves
                            // the event unconsumed.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                File newFolder = new File(currentPath, input.getText().toString());
                                if (newFolder.mkdir()) loadDirectory(newFolder.getPath());
                                newFolderDialog.cancel();
                            }
                            return false;
                        }
                    });
                }

            });
        }
        dialogView.findViewById(R.id.up_dir).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                File parentDir = new File(currentPath).getParentFile();
                // At the root getParentFile is null, so a toast is shown instead of navigating.
                if (parentDir != null) {
                    loadDirectory(parentDir.getPath());
                    directoryList.clearChoices();
                    // Choices are cleared on every move up, but the count is reset only in
                    // multiChoice mode.
                    if (multiChoice) onItemChecked(-1, false);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_parent_folder), Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.positiveText(R.string.select).negativeText(R.string.cancel).customView(dialogView, false).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dismiss();
            }

            public void onPositive(MaterialDialog dialog) {
                // Checked rows take priority: each checked file is sent to the torrent service as
                // message 20 with defaultFolder plus "/" as destination and is_scaned false,
                // checked folders are skipped, and the return skips folder selection.
                if (hasCheckedItems()) {
                    for (int position = 0; position < directoryList.getCount(); position++) {
                        if (directoryList.isItemChecked(position)) {
                            File file = directoryAdapter.getItem(position);
                            if (file.isFile()) {
                                Message msg = Message.obtain(null, 20);
                                msg.getData().putString("torrent_file", file.getAbsolutePath());
                                msg.getData().putString("destinationFolder", defaultFolder + "/");
                                msg.getData().putBoolean("is_scaned", false);
                                MainActivity.instance.torrentClientService.sendMessage(msg);
                            }
                        }
                    }
                    dismiss();
                    return;
                }
                // createTorrent returns the current folder without a write check; the other modes
                // require FolderPopup.isWritableDir to pass and otherwise show a message while the
                // browser stays open.
                if (createTorrent) {
                    ((OnFolderSelectedListener) getActivity()).onFolderSelected(currentPath);
                    dismiss();
                } else {
                    if (FolderPopup.isWritableDir(new File(currentPath))) {
                        ((OnFolderSelectedListener) getActivity()).onFolderSelected(currentPath);
                        dismiss();
                    } else {
                        new MaterialDialog.Builder(getActivity()).content(R.string.not_have_write).positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
                            public void onPositive(MaterialDialog dialog) {
                                dialog.cancel();
                            }
                        }).show();
                    }
                }
            }
        });

        Dialog result = builder.build();
        result.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the storage popup first and is consumed; only when no popup is
                // showing does it reach the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && popupShowing) {
                    togglePopup();
                    return true;
                }
                return false;
            }
        });
        if (animationStyle != 0) {
            // The window animation comes from the "animationStyle" argument; 0 leaves the default.
            result.getWindow().getAttributes().windowAnimations = animationStyle;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so a recreated dialog reopens the same folder, read back in onCreateDialog.
        bundle.putString("path", currentPath);
    }

    @Override
    public void onStart() {
        super.onStart();
        // In fileSelect mode the buttons start hidden; onItemChecked shows them again once a row
        // is checked.
        if (this.fileSelect)
            this.setButtonsVisible(false);
        // Loaded here because loadDirectory writes into the dialog's views, which exist by
        // onStart.
        this.loadDirectory(this.currentPath);
    }
    /**
     * Host activities must implement this to receive the chosen folder, or the chosen file in
     * createTorrent mode.
     */
    public interface OnFolderSelectedListener {
        void onFolderSelected(String folder);

    }


}
