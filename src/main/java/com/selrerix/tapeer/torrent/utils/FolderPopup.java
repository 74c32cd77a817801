/*
 * Builds a dropdown of download-folder choices anchored to a view. buildFolderList puts the saved
 * default folder first, then the primary external storage with four standard subfolders, then each
 * other storage root that getExternalStorageDirs finds in environment variables. A root that
 * passes the isWritableDir probe gets the same five entries. Otherwise an app-specific folder
 * under that root is created and offered alone if it is writable.
 */
package com.selrerix.tapeer.torrent.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.StorageItem;
import com.selrerix.tapeer.torrent.adapters.StorageAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FolderPopup {
    private static final Pattern SLASH_PATTERN = Pattern.compile("/");
    /**
     * The popup is returned without being shown.
     */
    public static ListPopupWindow createFolderPopup(Context context, View anchor) {
        ListPopupWindow folderPopup = new ListPopupWindow(context);
        folderPopup.setAnchorView(anchor);
        folderPopup.setAdapter(new StorageAdapter(context, buildFolderList(context)));
        folderPopup.setAnimationStyle(R.style.PopubAnimation);

        return folderPopup;
    }

    private static ArrayList<StorageItem> buildFolderList(Context context) {
        ArrayList<StorageItem> items = new ArrayList<>();
        SharedPreferences sPref = MainActivity.getPreferences(context);

        // Without a saved "default_folder" preference, the default is the Download folder in
        // primary external storage.
        String defaultPath = sPref.getString("default_folder", Environment.getExternalStorageDirectory().getPath()+"/Download");
        String defaultFolderTitle = context.getString(R.string.default_folder_title);

        items.add(new StorageItem(defaultPath, defaultFolderTitle, true));

        File appPath = context.getExternalFilesDir(null);
        String allPath;
        String allFilesTitle;
        String path;
        String pathTitle;

        // getExternalStorageDirs fills its result from a HashSet, so the order of the other
        // storages, and therefore which one gets which number, is not fixed.
        String[] storageDirs = getExternalStorageDirs();

        File externalStorage = Environment.getExternalStorageDirectory();

        path = Environment.getExternalStorageDirectory().getAbsolutePath();
        pathTitle = context.getString(R.string.external_storage_title);

        addFolderEntries(path, pathTitle, items);


        if (null != storageDirs && storageDirs.length > 0) {
            // storageNumber rises only when an entry is actually added, so titles are numbered 1,
            // 2, and so on without gaps.
            int storageNumber = 1;
            for ( String storage : storageDirs) {
                Log.d("ext_storage", "storege : "+storage);
                // The primary storage was already added above, so a root whose string exactly
                // equals its absolute path is skipped.
                if (null == externalStorage || !externalStorage.getAbsolutePath().equals(storage)) {
                    appPath = new File(storage);
                    if (isWritableDir(appPath)) {
                        path = appPath.getAbsolutePath();
                        pathTitle = context.getString(R.string.media_storage_title, storageNumber);
                        addFolderEntries(path, pathTitle, items);
                        storageNumber++;
                    } else {
                        // Used when the root itself is not writable: a folder inside the package
                        // data directory, created if missing. If mkdirs fails, the isWritableDir
                        // check below drops this storage.
                        allPath = storage+"/Android/data/ru.selrerix.tapeer.torrent/files/allfiles";
                        appPath = new File(allPath);
                        if (!appPath.exists()) {
                            appPath.mkdirs();
                        }
                        if (isWritableDir(appPath)) {
                            allPath = appPath.toString();
                            allFilesTitle = context.getString(R.string.media_storage_title, storageNumber);
                            items.add(new StorageItem(allPath, allFilesTitle, true));
                            storageNumber++;
                        }
                    }
                }

            }
        }

        return items;
    }

    /**
     * Adds the root as one entry flagged true and four subfolders flagged false, each subfolder
     * title indented by three spaces.
     */
    private static void addFolderEntries(String path, String pathTitle, ArrayList<StorageItem> items) {
        items.add(new StorageItem(path, pathTitle, true));
        items.add(new StorageItem(path + "/Download","   /Downloads", false));
        items.add(new StorageItem(path + "/Music", "   /Music", false));
        items.add(new StorageItem(path + "/Video", "   /Video",false));
        items.add(new StorageItem(path + "/Images", "   /Images", false));
    }

    /**
     * canWrite is not relied on alone: a probe file is created and then deleted. createNewFile
     * returns false when the file already exists, so a leftover probe makes this method return
     * false.
     */
    public static boolean isWritableDir(File f) {
        if (!f.isDirectory() || !f.canWrite())
            return false;
        File file = new File(f, "testFile.aTorrent");
        try {
            if (!file.createNewFile())
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        file.delete();
        return true;
    }
    

    /**
     * Returns all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    public static String[] getExternalStorageDirs() {
        Set<String> availableDirectoriesSet = new HashSet<String>();
        // EMULATED_STORAGE_TARGET decides which branch fills the primary entry; SECONDARY_STORAGE
        // only adds to it.
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
         // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; fall back to default.
                availableDirectoriesSet.add("/storage/sdcard0");
            } else {
                availableDirectoriesSet.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            String rawUserId = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rawUserId = "";
            } else {
                // The last segment of the primary storage path counts as the user id only if it
                // parses as an integer. For example "/storage/emulated/0" gives "0", so the entry
                // becomes the target plus "/0"; a non-numeric segment leaves the bare target.
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = SLASH_PATTERN.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorageTarget);
            } else {
                availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs splited into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
        }
        // The set drops duplicates between the primary and secondary entries.
        String[] storageDirectories = new String[availableDirectoriesSet.size()];
        return availableDirectoriesSet.toArray(storageDirectories);
    }

}
