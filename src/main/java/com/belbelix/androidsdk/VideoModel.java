/*
 * Holds one VAST media file's playback settings, tracking URLs and companion ads, plus mutable
 * playback state such as pause, completion, click and reward flags. The main constructor merges
 * the parsed VastDocument with the extra trackers, impression URLs and companion click URLs of a
 * BaseModel, and registers an optional AdData in a static soft cache keyed by its hash code.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 * Only the integer cache key is parceled, so getCachedAd finds the AdData only within the same
 * process and only while it has not been collected.
 */
package com.belbelix.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.belbelix.vastparser.VastDocument;
import com.belbelix.vastparser.model.CompanionAd;
import com.belbelix.vastparser.model.MediaFile;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class holding all the information required for playing a VAST media file.
 */
class VideoModel implements Parcelable, Serializable {
    /**
     * Rebuilds instances through the Parcel constructor when a VideoModel is read back from a
     * Parcel.
     */
    public static final Parcelable.Creator<VideoModel> CREATOR = new Parcelable.Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel parcel) {
            return new VideoModel(parcel);
        }

        @Override
        public VideoModel[] newArray(final int size) {
            return new VideoModel[size];
        }
    };

    /**
     * Shared by all instances; each entry maps an AdData hash code to a soft reference, so the
     * AdData can be reclaimed under memory pressure and getCachedAd then returns null. This class
     * only adds entries.
     */
    static HashMap<Integer, SoftReference<AdData>> modelCache = new HashMap<>();

    final boolean autoPlay;
    final boolean muted;
    final boolean fullscreen;
    final String mediaUrl;

    final String adId;

    final String impressionUrl;
    final String errorUrl;
    final long expiresAt;
    final String creativeId;

    private String clickUrl = null;

    private long loadTime;
    private int width;
    private int height;
    final boolean skippable;
    private boolean paused;
    private boolean completed;
    private boolean clicked;
    private boolean rewarded;
    private boolean ended;
    boolean skipped = false;

    final List<String> startTrackingUrls;
    final List<String> midTrackingUrls;
    final List<String> endTrackingUrls;
    final Map<String, List<String>> eventTrackingUrls;
    /**
     * Stays 0 when no AdData was given to the constructor.
     */
    private int cacheKey;
    /**
     * Ascending offsets for which progressTrackers holds URLs.
     */
    final List<Integer> progressOffsets;

    final SparseArray<List<String>> progressTrackers;


    final String adTag;

    final List<CompanionAd> companionAds;

    private String adMarkup;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be made to
     * the other, or every later field is read from the wrong position. Booleans travel as 1 or 0.
     */
    VideoModel(final Parcel parcel) {
        autoPlay = parcel.readInt() == 1;
        muted = parcel.readInt() == 1;
        fullscreen = parcel.readInt() == 1;
        skippable = parcel.readInt() == 1;
        ended = parcel.readInt() == 1;
        skipped = parcel.readInt() == 1;
        paused = parcel.readInt() == 1;
        completed = parcel.readInt() == 1;
        clicked = parcel.readInt() == 1;
        rewarded = parcel.readInt() == 1;
        width = parcel.readInt();
        height = parcel.readInt();
        mediaUrl = parcel.readString();
        clickUrl = parcel.readString();
        adId = parcel.readString();
        loadTime = parcel.readLong();
        impressionUrl = parcel.readString();
        errorUrl = parcel.readString();
        expiresAt = parcel.readLong();
        creativeId = parcel.readString();
        adMarkup = parcel.readString();
        startTrackingUrls = new ArrayList<>();
        parcel.readStringList(startTrackingUrls);
        midTrackingUrls = new ArrayList<>();
        parcel.readStringList(midTrackingUrls);
        endTrackingUrls = new ArrayList<>();
        parcel.readStringList(endTrackingUrls);
        // readHashMap returns a raw map and needs a class loader for its values.
        eventTrackingUrls = parcel.readHashMap(getClass().getClassLoader());
        adTag = parcel.readString();
        companionAds = new ArrayList<>();
        parcel.readList(companionAds, CompanionAd.class.getClassLoader());
        cacheKey = parcel.readInt();
        progressOffsets = new ArrayList<>();
        parcel.readList(progressOffsets, Integer.class.getClassLoader());

        // The trackers are not parceled; they are rebuilt from the restored fields, while
        // progressOffsets comes from the parcel.
        progressTrackers = AdUtils.createProgressTrackers(this);
    }

    VideoModel(VastDocument doc, String adId, MediaFile mediaFile, boolean autoPlay, boolean fullscreen,
            boolean muted, AdData cachedAd, BaseModel model) {
        this.mediaUrl = mediaFile.getUrl();
        this.clickUrl = model.getFireImpressionEvent();
        this.adId = adId;
        this.autoPlay = autoPlay;
        this.muted = muted;
        this.fullscreen = fullscreen;
        this.skippable = false;
        this.ended = false;

        loadTime = 0;
        rewarded = false;

        impressionUrl = doc.getImpressionUrl();
        errorUrl = doc.getErrorUrl();
        expiresAt = doc.getExpiresAt();
        creativeId = doc.getCreativeId();

        startTrackingUrls = doc.getStartTrackingUrls();
        midTrackingUrls = doc.getMidTrackingUrls();

        // Appends the model's impression URLs to the list object returned by getMidTrackingUrls.
        midTrackingUrls.addAll(model.getImpressionUrls());
        endTrackingUrls = doc.getEndTrackingUrls();
        eventTrackingUrls = doc.getEventTrackingUrls();

        adTag = model.getCtaText();

        companionAds = doc.getCompanionAds();

        adMarkup = model.provider;

        // Each companion ad's own click tracking list gets the model's companion click URLs
        // appended.
        for (final CompanionAd companionAd : companionAds) {
            companionAd.getClickTrackings().addAll(model.getCompanionClickUrls());
        }

        // Add extra trackers
        for (Map.Entry<String, List<String>> entry : model.getExtraTrackers().entrySet()) {
            String eventName = entry.getKey();
            // An event already in the document gets the extra URLs appended to its list; a new
            // event stores the model's list object as it is.
            if (eventTrackingUrls.containsKey(eventName)) {
                eventTrackingUrls.get(eventName).addAll(entry.getValue());
            } else {
                eventTrackingUrls.put(eventName, entry.getValue());
            }
        }


        if (cachedAd != null) {
            // The hash code becomes the cache key; two AdData objects with the same hash code
            // share one entry, the later replacing the earlier.
            cacheKey = cachedAd.hashCode();
            modelCache.put(cacheKey, new SoftReference<>(cachedAd));
        }

        // Runs after all tracking fields are set, since it receives this; collectProgressOffsets
        // must follow because it reads progressTrackers.
        progressTrackers = AdUtils.createProgressTrackers(this);
        progressOffsets = collectProgressOffsets();

        skipped = false;
    }

    boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public String getAdId() {
        return adId;
    }

    public void setLoadTime(long time) {
        loadTime = time;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public boolean isEnded() {
        return ended;
    }

    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }

    /**
     * 0 means the parceled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(autoPlay ? 1 : 0);
        dest.writeInt(muted ? 1 : 0);
        dest.writeInt(fullscreen ? 1 : 0);
        dest.writeInt(skippable ? 1 : 0);
        dest.writeInt(ended ? 1 : 0);
        dest.writeInt(skipped ? 1 : 0);
        dest.writeInt(paused ? 1 : 0);
        dest.writeInt(completed ? 1 : 0);
        dest.writeInt(clicked ? 1 : 0);
        dest.writeInt(rewarded ? 1 : 0);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(mediaUrl);
        dest.writeString(clickUrl);
        dest.writeString(adId);
        dest.writeLong(loadTime);
        dest.writeString(impressionUrl);
        dest.writeString(errorUrl);
        dest.writeLong(expiresAt);
        dest.writeString(creativeId);
        dest.writeString(adMarkup);

        dest.writeStringList(startTrackingUrls);
        dest.writeStringList(midTrackingUrls);
        dest.writeStringList(endTrackingUrls);
        dest.writeMap(eventTrackingUrls);
        dest.writeString(adTag);
        dest.writeList(companionAds);

        // Only the key is written; the AdData itself stays in modelCache.
        dest.writeInt(cacheKey);
        dest.writeList(progressOffsets);
    }

    List<String> getEventTrackingUrls(final String eventName) {
        return eventTrackingUrls.get(eventName);
    }

    public List<Integer> getProgressOffsets() {
        return progressOffsets;
    }

    /**
     * Reads progressTrackers, so it must run only after that field is set. Example: trackers at
     * offsets 75, 25 and 50 give [25, 50, 75].
     */
    List<Integer> collectProgressOffsets() {
        final List<Integer> offsets = new ArrayList<>();

        final int size = progressTrackers.size();
        for (int i = 0; i < size; i++) {
            offsets.add(progressTrackers.keyAt(i));
        }
        Collections.sort(offsets);
        return offsets;
    }

    public List<String> getProgressTrackers(final int offset) {
        return progressTrackers.get(offset);
    }

    /**
     * Returns null when no entry exists for the key or when the soft reference has been cleared.
     */
    public AdData getCachedAd() {
        final SoftReference<AdData> ref = modelCache.get(cacheKey);
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    String getAdMarkup() {
        return adMarkup;
    }

    boolean isSkipped() {
        return skipped;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Width and height stay 0 until the setters are called, so this is false for a model just
     * built from a VastDocument.
     */
    public boolean hasValidSize() {
        return width > 0 && height > 0;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        this.completed = true;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public void markRewarded() {
        this.rewarded = true;
    }
}
