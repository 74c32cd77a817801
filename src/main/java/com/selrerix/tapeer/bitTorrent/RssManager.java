/*
 * Holds one feed's URL, a key for the native feed calls, and its title, items and error state;
 * LibTorrent.UpdateRss receives the manager itself.
 */
package com.selrerix.tapeer.bitTorrent;

import java.util.Random;

public class RssManager {
    private static final Random random = new Random();
    private final String url;
    private final int key;
    private String title;
    private String error;
    private boolean failed = false;
    private RssItem[] items;

    public RssManager(String url) {
        this.url = url;

        // XOR of the current time and a random long, narrowed to its low 32 bits.
        key = (int)(System.currentTimeMillis()^random.nextLong());
    }

    public String getTitle() {
        return title;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getUrl() {
        return url;
    }

    public String getError() {
        return error;
    }

    public RssItem[] getItems() {
        return items;
    }

    public int getKey() {
        return key;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Recording an error always marks the feed as failed; clearing the flag takes
     * setFailed(false).
     */
    public void setError(String error) {
        this.error = error;
        setFailed(true);
    }
}
