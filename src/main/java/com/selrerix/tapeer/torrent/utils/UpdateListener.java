/*
 * Callback interface with a single no-argument onUpdate method.
 */
package com.selrerix.tapeer.torrent.utils;

public interface UpdateListener {
    void onUpdate();
}
