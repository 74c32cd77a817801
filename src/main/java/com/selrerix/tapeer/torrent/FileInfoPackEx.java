/*
 * Extends a file pack with three display values: the shown name, the indent level and the row id,
 * all final and fixed at construction.
 */
package com.selrerix.tapeer.torrent;

import com.selrerix.tapeer.bitTorrent.DownloadInfo;

/**
 * A row of a file tree: a copy of a file's pack (or a folder's, with length -1) plus the name
 * shown, the indent level and the row id (a file's index in its stack).
 */
public class FileInfoPackEx extends DownloadInfo.FileInfoPack {
    public final String displayName;
    public final int level;
    public final int id;

    public FileInfoPackEx(DownloadInfo.FileInfoPack pack, String displayName, int level, int id) {
        // The pack's state is taken through the superclass constructor; only the three row fields
        // are set here.
        super(pack);
        this.displayName = displayName;
        this.level = level;
        this.id = id;
    }
}
