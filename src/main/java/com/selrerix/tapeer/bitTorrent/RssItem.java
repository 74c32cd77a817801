/*
 * Holds one feed entry's title, link, description and 20-byte hash, and passes it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same field
 * order: title, link, hash, description.
 */
package com.selrerix.tapeer.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class RssItem implements Parcelable {
    final String title, link, description;
    byte hash[] = new byte[20];

    public RssItem(String title, String link, String description, byte[] hash) {
        this.title = title;
        this.link = link;
        this.hash = hash;
        this.description = description;
    }

    public RssItem(Parcel in){
        title = in.readString();
        link = in.readString();
        // readByteArray fills the existing 20-byte array, so the parcel must contain an array of
        // exactly that length.
        in.readByteArray(hash);
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeByteArray(hash);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<RssItem> CREATOR = new Parcelable.Creator<RssItem>() {

        @Override
        public RssItem createFromParcel(Parcel source) {
            return new RssItem(source);
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }

    };
}
