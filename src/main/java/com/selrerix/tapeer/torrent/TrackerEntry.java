/*
 * Wraps one Tracker as a list row; the public field can be replaced in place.
 */
package com.selrerix.tapeer.torrent;

import com.selrerix.tapeer.bitTorrent.Tracker;

/**
 * One row of the trackers tab: the Tracker it shows.
 */
public class TrackerEntry {
    public Tracker tracker;

    public TrackerEntry(Tracker tracker) {
        this.tracker = tracker;
    }
}
