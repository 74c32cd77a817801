/*
 * Pairs a tracker URL with its tier and makes it Parcelable; LibTorrent.GetTrackers returns these
 * objects. The Parcel constructor reads the fields in the order writeToParcel writes them: URL,
 * then tier.
 */
package com.selrerix.tapeer.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class Tracker implements Parcelable {
    public String url;
    public int tier;

    public Tracker(String url, int tier) {
        this.url = url;
        this.tier = tier;
    }

    public Tracker(Parcel in) {
        url = in.readString();
        tier = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(tier);
    }

    public static final Parcelable.Creator<Tracker> CREATOR = new Parcelable.Creator<Tracker>() {
        @Override
        public Tracker createFromParcel(Parcel source) {
            return new Tracker(source);
        }

        @Override
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };
}
