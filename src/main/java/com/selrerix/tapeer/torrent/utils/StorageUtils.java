package com.selrerix.tapeer.torrent.utils;

import android.os.Environment;

import java.io.File;

/**
 * The folders the app keeps its files in, and free space.
 */
public class StorageUtils {
    /** The app's own folder on external storage: cached .torrent files and the default save folder of a new torrent. */
    public static File getStorageDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Tapeer");
        dir.mkdirs();
        return dir;
    }

    /** Where downloads go when no folder was chosen, and where the folder dialog starts. */
    public static File getDefaultFolder() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    public static long getFreeSpace(String path) {
        return new File(path).getUsableSpace();
    }

    /** A torrent's number as a file name: unsigned hex, so negative numbers stay safe. */
    public static String formatId(int id) {
        return Integer.toHexString(id);
    }
}
