package com.selrerix.tapeer.torrent.notifications;

/**
 * Supplies the text of a notification banner.
 */
public interface NotificationListener {
    String getState();
}
