package com.mitavex.freeiptv.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a series, cartoon or anime, with the page or stream it plays from.
 */
public class Episode implements Parcelable {

    public String id;
    public String title;
    public String url;
    public String serverId;

    public Episode() {
    }

    protected Episode(Parcel in) {
        id = in.readString();
        title = in.readString();
        url = in.readString();
        serverId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(serverId);
    }

    /** An episode shows as its title in the episode pickers. */
    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
}
