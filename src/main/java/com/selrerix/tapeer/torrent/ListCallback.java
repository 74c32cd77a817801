/*
 * Wraps one Peer as a list row; the public field can be swapped in place.
 */
package com.selrerix.tapeer.torrent;

import com.selrerix.tapeer.bitTorrent.Peer;

/**
 * One row of the peers tab: the Peer it shows.
 */
public class ListCallback {
    public Peer peer;

    public ListCallback(Peer peer) {
        this.peer = peer;
    }
}
