package com.selrerix.tapeer.torrent.utils;

import org.videolan.libvlc.util.Extensions;

import java.io.File;

public class FormatUtils {
    public static String formatBytes(long bytes) {
        return FileSize.of(bytes, 3).format();
    }

    public static boolean isSamePath(String path, String other) {
        return path != null && other != null && new File(path).equals(new File(other));
    }

    /**
     * The extension keeps its dot and is lower-cased before the lookup, e.g. "Movie.MKV" gives
     * ".mkv". A name with no dot returns false before substring is reached.
     */
    public static boolean isVideoFile(String path) {
        if (!path.contains("."))
            return false;

        String extension;
        try {
            extension = path.toLowerCase().substring(path.lastIndexOf("."));
        } catch (Exception e) {
            return false;
        }
        return Extensions.VIDEO.contains(extension);
    }

    /** A file that holds a magnet link. */
    public static boolean isMagnetFile(String name) {
        return name != null && name.toLowerCase().endsWith(".magnet");
    }
}
