package com.mitavex.freeiptv.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A stream found for a title: its URL and the label shown for it (quality, host). Two sources with
 * the same URL are the same source, so a list keeps each URL once. Lists of sources go to the
 * players as Parcelable extras.
 */
public class VideoSource implements Parcelable {

    public String url;
    public CharSequence label;
    public boolean debrid;
    public boolean direct;
    public boolean isEmbed;
    public boolean resolved;
    public boolean selected;
    public boolean highlighted;

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoSource && url != null && url.equals(((VideoSource) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    public VideoSource() {
    }

    protected VideoSource(Parcel in) {
        url = in.readString();
        label = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        debrid = flags[0];
        direct = flags[1];
        isEmbed = flags[2];
        resolved = flags[3];
        selected = flags[4];
        highlighted = flags[5];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        TextUtils.writeToParcel(label, dest, flags);
        dest.writeBooleanArray(new boolean[]{debrid, direct, isEmbed, resolved, selected, highlighted});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoSource> CREATOR = new Creator<VideoSource>() {
        @Override
        public VideoSource createFromParcel(Parcel in) {
            return new VideoSource(in);
        }

        @Override
        public VideoSource[] newArray(int size) {
            return new VideoSource[size];
        }
    };
}
