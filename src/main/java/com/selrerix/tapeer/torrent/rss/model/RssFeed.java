package com.selrerix.tapeer.torrent.rss.model;

import android.databinding.BaseObservable;

/**
 * Observable row model of one RSS feed for RssFeedBinding: its title and the number of its items
 * (the service's "rss_name" and "rss_size").
 */
public class RssFeed extends BaseObservable {
    private final String title;
    private final int count;

    public RssFeed(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
