/*
 * Lets a caller ask the implementing activity to show its playable tip.
 */
package com.selrerix.tapeer.torrent.activities;

public interface ActivityCallback {
    void showPlayableTip();
}
