/*
 * Packs six blocking conditions into one int and unpacks them again, as an immutable set of flags.
 */
package com.selrerix.tapeer.torrent;

/**
 * What keeps the service from downloading, sent from the service to the main screen as the bits
 * of one int (message 11).
 */
public class ConnectionState {
    public final boolean allPaused, powerBlocked, wifiBlocked, internetBlocked, batteryLow, scheduleActive;

    public ConnectionState(boolean allPaused, boolean powerBlocked, boolean wifiBlocked, boolean internetBlocked,
                           boolean batteryLow, boolean scheduleActive) {
        this.allPaused = allPaused;
        this.powerBlocked = powerBlocked;
        this.wifiBlocked = wifiBlocked;
        this.internetBlocked = internetBlocked;
        this.batteryLow = batteryLow;
        this.scheduleActive = scheduleActive;
    }

    public ConnectionState(int flags) {
        // Bits: 1 allPaused, 2 powerBlocked, 4 wifiBlocked, 8 internetBlocked, 16 batteryLow, 32
        // scheduleActive; higher bits are ignored. Example: 20 is 4 plus 16, so wifiBlocked and
        // batteryLow.
        this((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 16) != 0, (flags & 32) != 0);
    }

    /**
     * The inverse of the int constructor, except that bits above 32 are dropped: 66 round-trips to
     * 2.
     */
    public int toFlags() {
        return (allPaused ? 1 : 0) | (powerBlocked ? 2 : 0) | (wifiBlocked ? 4 : 0) | (internetBlocked ? 8 : 0)
                | (batteryLow ? 16 : 0) | (scheduleActive ? 32 : 0);
    }
}
