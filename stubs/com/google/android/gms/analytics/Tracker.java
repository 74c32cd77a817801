/*
 * Sends nothing, unlike the library's tracker.
 */
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (Google Play services are not served as a package): it
 * takes screen names and hits and sends nothing.
 */
public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
