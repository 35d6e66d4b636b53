package com.belbelix.vastparser;

import android.text.TextUtils;

import com.belbelix.vastparser.model.CompanionAd;
import com.belbelix.vastparser.model.InLine;
import com.belbelix.vastparser.model.Linear;
import com.belbelix.vastparser.model.MediaFile;
import com.belbelix.vastparser.model.VastAd;
import com.belbelix.vastparser.model.Wrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST chain: the wrappers in the order they were followed, then the ad that ended it.
 * The InLine gives the media and texts; trackers, impressions and errors are collected from
 * every ad of the chain. Every list returned is a new one that the caller may add to.
 */
public class VastDocument {

    private final List<VastAd> chain;
    private final InLine inLine;
    private final String creativeId;

    VastDocument(List<VastAd> chain, String creativeId) {
        this.chain = chain;
        this.creativeId = creativeId;
        InLine last = null;
        for (VastAd ad : chain) {
            if (ad.getInLine() != null) {
                last = ad.getInLine();
            }
        }
        inLine = last;
    }

    /**
     * A progressive (or undeclared) delivery of one of the supported types, with a URL.
     */
    public static boolean isSupported(MediaFile file, List<String> supportedTypes) {
        return !TextUtils.isEmpty(file.getUrl())
                && supportedTypes.contains(file.getNormalizedType())
                && (file.getDelivery() == null || MediaFile.DEFAULT_DELIVERY.equals(file.getDelivery()));
    }

    /**
     * Without an InLine ad there is nothing to play (NO_ADS); without a supported media file,
     * nothing the device plays (NOT_FOUND_SUPPORTED_MEDIA_FILE).
     */
    public void validate(List<String> supportedTypes) throws BelbelixVastValidationException {
        if (inLine == null) {
            throw new BelbelixVastValidationException("VAST has no InLine ad", ErrorCodes.NO_ADS);
        }
        for (MediaFile file : getMediaFiles()) {
            if (isSupported(file, supportedTypes)) {
                return;
            }
        }
        throw new BelbelixVastValidationException("VAST has no supported MediaFile",
                ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE);
    }

    public List<MediaFile> getMediaFiles() {
        return inLine != null ? inLine.getLinear().getMediaFiles() : new ArrayList<MediaFile>();
    }

    public String getTitle() {
        return inLine != null ? inLine.getAdTitle() : null;
    }

    public String getDescription() {
        return inLine != null ? inLine.getDescription() : null;
    }

    public String getClickThroughUrl() {
        return inLine != null ? inLine.getLinear().getClickTrough() : null;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getImpressionUrl() {
        return inLine != null && !inLine.getImpressions().isEmpty() ? inLine.getImpressions().get(0) : null;
    }

    public String getErrorUrl() {
        return inLine != null ? inLine.getError() : null;
    }

    /**
     * The creative's Duration in milliseconds, the playback time at which the ad ends; 0 when it
     * can't be read.
     */
    public long getExpiresAt() {
        double seconds = 0;
        try {
            for (String part : inLine.getLinear().getDuration().split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
        } catch (RuntimeException unreadable) {
            seconds = 0;
        }
        return Math.round(seconds * 1000);
    }

    /**
     * The Error URLs of every ad in the chain, the top-level VAST Error included.
     */
    public List<String> getErrorUrls() {
        List<String> urls = new ArrayList<>();
        for (VastAd ad : chain) {
            addIfPresent(urls, ad.getError());
            if (ad.getWrapper() != null) {
                addIfPresent(urls, ad.getWrapper().getError());
            }
            if (ad.getInLine() != null) {
                addIfPresent(urls, ad.getInLine().getError());
            }
        }
        return urls;
    }

    public Collection<String> getClickTrackingUrls() {
        List<String> urls = new ArrayList<>();
        for (Linear linear : linears()) {
            addIfPresent(urls, linear.getClickTracking());
        }
        return urls;
    }

    /**
     * The InLine's companions first, then the wrappers'.
     */
    public List<CompanionAd> getCompanionAds() {
        List<CompanionAd> companions = new ArrayList<>();
        if (inLine != null && inLine.getCompanionAds() != null) {
            companions.addAll(inLine.getCompanionAds());
        }
        for (VastAd ad : chain) {
            Wrapper wrapper = ad.getWrapper();
            if (wrapper != null && wrapper.getCompanionAds() != null) {
                companions.addAll(wrapper.getCompanionAds());
            }
        }
        return companions;
    }

    /**
     * Every tracking event of the chain's Linear creatives, by event name.
     */
    public Map<String, List<String>> getEventTrackingUrls() {
        Map<String, List<String>> events = new HashMap<>();
        for (Linear linear : linears()) {
            for (Map.Entry<String, List<String>> entry : linear.getTrackingEvents().entrySet()) {
                if (!events.containsKey(entry.getKey())) {
                    events.put(entry.getKey(), new ArrayList<String>());
                }
                events.get(entry.getKey()).addAll(entry.getValue());
            }
        }
        return events;
    }

    /**
     * Every Impression of the chain, then the start trackers: all fire when playback starts.
     */
    public List<String> getStartTrackingUrls() {
        List<String> urls = new ArrayList<>();
        for (VastAd ad : chain) {
            if (ad.getWrapper() != null) {
                urls.addAll(ad.getWrapper().getImpressions());
            }
            if (ad.getInLine() != null) {
                urls.addAll(ad.getInLine().getImpressions());
            }
        }
        urls.addAll(eventUrls(VideoEvents.start));
        return urls;
    }

    public List<String> getMidTrackingUrls() {
        return eventUrls(VideoEvents.midpoint);
    }

    public List<String> getEndTrackingUrls() {
        return eventUrls(VideoEvents.complete);
    }

    private List<String> eventUrls(VideoEvents event) {
        List<String> urls = getEventTrackingUrls().get(event.name());
        return urls != null ? urls : new ArrayList<String>();
    }

    private List<Linear> linears() {
        List<Linear> linears = new ArrayList<>();
        for (VastAd ad : chain) {
            if (ad.getWrapper() != null) {
                linears.add(ad.getWrapper().getLinear());
            }
            if (ad.getInLine() != null) {
                linears.add(ad.getInLine().getLinear());
            }
        }
        return linears;
    }

    private static void addIfPresent(List<String> urls, String url) {
        if (!TextUtils.isEmpty(url)) {
            urls.add(url);
        }
    }
}
