/*
 * Reports whether any enabled file in a download's file stack has a name that
 * FormatUtils.isMagnetFile accepts, stopping at the first match and ignoring disabled files.
 */
package com.selrerix.tapeer.torrent.utils;

import com.selrerix.tapeer.bitTorrent.DownloadInfo;

public class MagnetFileChecker {
    public static boolean hasMagnetFile(DownloadInfo downloadInfo) {
        boolean has = false;
        DownloadInfo.FileInfoStack files = downloadInfo.getFileStack();
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getPack(i).isEnabled()) {
                String name = files.getPack(i).getName();
                if (FormatUtils.isMagnetFile(name)) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }
}
