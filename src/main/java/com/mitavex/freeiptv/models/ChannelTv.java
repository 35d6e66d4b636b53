package com.mitavex.freeiptv.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A live TV channel from a playlist.
 */
public class ChannelTv implements Parcelable {

    public String name;
    public String url;
    public String logoUrl;
    public String groupTitle;
    public boolean worked;
    /** From the JSON channel feed (tv.ChannelsListActivity2): the feed's ids, category, description and player kind. */
    public String id;
    public String categoryId;
    public String categoryName;
    public String description;
    public int playerType;

    public ChannelTv() {
    }

    /** A stream that plays as it is (HLS, TS or MP4), not a page that leads to one. */
    public boolean isDirectLink() {
        return url != null && url.matches("(?i)https?://[^?#]+\\.(m3u8|ts|mp4)([?#].*)?");
    }

    protected ChannelTv(Parcel in) {
        name = in.readString();
        url = in.readString();
        logoUrl = in.readString();
        groupTitle = in.readString();
        worked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(logoUrl);
        dest.writeString(groupTitle);
        dest.writeByte((byte) (worked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChannelTv> CREATOR = new Creator<ChannelTv>() {
        @Override
        public ChannelTv createFromParcel(Parcel in) {
            return new ChannelTv(in);
        }

        @Override
        public ChannelTv[] newArray(int size) {
            return new ChannelTv[size];
        }
    };
}
