package com.selrerix.tapeer.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One connected peer, built by the native GetPeers: e holds the peer's source bits
 * (1 tracker, 2 DHT, 4 peer exchange, 8 local discovery), f its flags (1024 = seed).
 */
public class Peer implements Parcelable {
    public int e;
    public int f;
    public String ip;
    public String client;
    public int downSpeed;
    public int upSpeed;

    public Peer(String ip, String client, int e, int f, int downSpeed, int upSpeed) {
        this.ip = ip;
        this.client = client;
        this.e = e;
        this.f = f;
        this.downSpeed = downSpeed;
        this.upSpeed = upSpeed;
    }

    public Peer(Parcel in) {
        this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(client);
        dest.writeInt(e);
        dest.writeInt(f);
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
