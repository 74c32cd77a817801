/*
 * Six fixed banner kinds; the constants carry no data beyond their names and order.
 */
package com.selrerix.tapeer.torrent;

/**
 * The warning banners of the main screen (NotifyAdapter rows).
 */
public enum ConnectionWarning {
    PausedByBattery, NoInternetConnection, NoWifiConnection, PausedByUser, NoExternalPower, TeamMessage
}
