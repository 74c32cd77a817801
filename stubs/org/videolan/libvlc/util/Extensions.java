/*
 * Callers match a lower-case extension, dot included, against this fixed set.
 */
package org.videolan.libvlc.util;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Stand-in for VLC's media extension lists (VLC is not served as a package): the video file
 * extensions, lower-case with their dot.
 */
public class Extensions {
    public static final HashSet<String> VIDEO = new HashSet<>(Arrays.asList(
            ".3g2", ".3gp", ".3gpp", ".asf", ".avi", ".divx", ".flv", ".m2ts", ".m4v", ".mkv", ".mov",
            ".mp4", ".mpeg", ".mpg", ".mts", ".ogm", ".ogv", ".rm", ".rmvb", ".ts", ".vob", ".webm", ".wmv"));
}
