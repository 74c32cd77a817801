package com.selrerix.tapeer.torrent.rss.model;

import android.databinding.BaseObservable;
import android.graphics.drawable.Drawable;

/**
 * Observable row model of one RSS entry for RssItemBinding: title, subtitle and an optional badge;
 * the badge view shows only when a badge is set.
 */
public class RssItem extends BaseObservable {
    private final String title;
    private final String subtitle;
    private final Drawable badge;

    public RssItem(String title, String subtitle, Drawable badge) {
        this.title = title;
        this.subtitle = subtitle;
        this.badge = badge;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Drawable getBadge() {
        return badge;
    }
}
