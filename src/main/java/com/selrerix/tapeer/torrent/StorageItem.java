/*
 * Immutable record of a folder path, its label and a primary flag. All three are set once in the
 * constructor and only read back through getters; nothing here checks the path.
 */
package com.selrerix.tapeer.torrent;

/**
 * One entry of the storage popup: a folder path and its label. Primary entries are storage roots
 * (and the default folder), shown bold with their full path.
 */
public class StorageItem {
    private final String path;
    private final String name;
    private final boolean primary;

    public StorageItem(String path, String name, boolean primary) {
        this.path = path;
        this.name = name;
        this.primary = primary;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isPrimary() {
        return primary;
    }
}
