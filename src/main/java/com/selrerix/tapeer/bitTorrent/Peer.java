/*
 * Holds one peer's address, client name, source and flag bits and its two speed values, and can be
 * written to and read back from a Parcel. The Parcel constructor and writeToParcel must agree on
 * field order, and CREATOR is the entry point the framework uses to rebuild a Peer.
 */
package com.selrerix.tapeer.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One connected peer, built by the native GetPeers: source holds the peer's source bits
 * (1 tracker, 2 DHT, 4 peer exchange, 8 local discovery), flags its flags (1024 = seed).
 */
public class Peer implements Parcelable {
    public int source;
    public int flags;
    public String ip;
    public String client;
    public int downSpeed;
    public int upSpeed;

    public Peer(String ip, String client, int source, int flags, int downSpeed, int upSpeed) {
        this.ip = ip;
        this.client = client;
        this.source = source;
        this.flags = flags;
        this.downSpeed = downSpeed;
        this.upSpeed = upSpeed;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: ip, client, source, flags,
     * down, up. Reordering one side without the other silently mixes up the values.
     */
    public Peer(Parcel in) {
        this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors among the written fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(client);
        dest.writeInt(source);
        // this.flags is needed because the parameter named flags, the Parcel write flags, shadows
        // the field.
        dest.writeInt(this.flags);
        dest.writeInt(downSpeed);
        dest.writeInt(upSpeed);
    }

    public static final Parcelable.Creator<Peer> CREATOR = new Parcelable.Creator<Peer>() {
        @Override
        public Peer createFromParcel(Parcel source) {
            return new Peer(source);
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };
}
