/*
 * Holds one ad's text, creatives, tracking URLs and video state. It can be built from a server
 * JSON object, copied, rebuilt from a Parcel, or round-tripped through Java serialization as a
 * Base64 string. The JSON constructor sorts tracker entries by type into impression, click,
 * companion-click and video-click lists, and groups any other type in extraTrackers. attachVideo
 * later adds a VideoModel from a parsed VAST document and fills empty text and destination fields
 * from it. Equality and hashing use only the id, which joins the placement to the JSON id.
 */
package com.belbelix.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.belbelix.vastparser.VastDocument;
import com.belbelix.vastparser.model.MediaFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseModel implements Parcelable, Serializable {
    /**
     * Read from JSON; handleClick passes provider to AdUtils.openClick.
     */
    String provider;
    String source;
    /**
     * A non-empty tag marks the model as a video ad for rendering and impression rules;
     * clearVastTag removes it.
     */
    protected String vastTag;
    protected CreativeModel image;
    protected CreativeModel icon;
    protected VideoModel video;
    private String id;
    private String placement = "";
    /* Custom Fields for assets */
    private String headline;
    private String subHeadline;
    private String ctaText;
    private String destinationUrl;
    private List<String> impressionUrls;
    private List<String> clickUrls, videoClickUrls, companionClickUrls;
    private Double rating;
    private List<ExtraFieldModel> extraFields;
    /**
     * Tracker URLs of types other than the four known lists, keyed by AdUtils.trackerKey of the
     * type.
     */
    private HashMap<String, List<String>> extraTrackers = new HashMap<>();
    /**
     * Null when the JSON has no video object or no such key.
     */
    private String fireImpressionEvent = null;

    /**
     * Set at JSON parse time and compared by isExpired against the bufferTimeout setting.
     */
    private long createdAt = 0; //millis

    private AdChoices adChoices;

    /**
     * Must read fields in exactly the order writeToParcel writes them. Each list is created first
     * because readStringList and readList fill an existing list.
     */
    public BaseModel(final Parcel source) {
        super();
        id = source.readString();
        placement = source.readString();
        impressionUrls = new ArrayList<>();
        source.readStringList(impressionUrls);
        clickUrls = new ArrayList<>();
        source.readStringList(clickUrls);
        companionClickUrls = new ArrayList<>();
        source.readStringList(companionClickUrls);
        videoClickUrls = new ArrayList<>();
        source.readStringList(videoClickUrls);
        destinationUrl = source.readString();
        headline = source.readString();
        subHeadline = source.readString();
        ctaText = source.readString();
        image = source.readParcelable(getClass().getClassLoader());
        icon = source.readParcelable(getClass().getClassLoader());
        video = source.readParcelable(getClass().getClassLoader());
        rating = source.readDouble();
        extraFields = new ArrayList<>();
        source.readList(extraFields, ExtraFieldModel.class.getClassLoader());
        vastTag = source.readString();
        fireImpressionEvent = source.readString();
        extraTrackers = source.readHashMap(getClass().getClassLoader());
        createdAt = source.readLong();
        provider = source.readString();
        this.source = source.readString();
        adChoices = source.readParcelable(AdChoices.class.getClassLoader());
    }

    /**
     * Copy Constructor from another Model. Lists and nested models are shared with the original.
     */
    public BaseModel(BaseModel original) {
        this.id = original.id;
        this.placement = original.placement;
        this.impressionUrls = original.impressionUrls;
        this.clickUrls = original.clickUrls;
        this.videoClickUrls = original.getVideoClickUrls();
        this.companionClickUrls = original.getCompanionClickUrls();
        this.destinationUrl = original.destinationUrl;
        this.headline = original.headline;
        this.fireImpressionEvent = original.getFireImpressionEvent();
        this.subHeadline = original.subHeadline;
        this.ctaText = original.ctaText;
        this.image = original.image;
        this.icon = original.icon;
        this.video = original.video;
        this.vastTag = original.vastTag;
        this.rating = original.rating;
        this.extraFields = original.extraFields;
        this.extraTrackers = original.extraTrackers;
        this.createdAt = original.createdAt;
        this.provider = original.provider;
        this.source = original.source;
        this.adChoices = original.adChoices;
    }

    /**
     * A null JSON object leaves every field at its default, including a null id.
     */
    BaseModel(JSONObject jsonObject, String placement) {
        // Parse native specific json fields into entries
        if (jsonObject != null) {

            this.placement = placement;
            // Only the local variable is replaced. Example: an empty placement yields an id of a
            // random UUID plus "_" plus the JSON id, while the placement field stays empty.
            if (TextUtils.isEmpty(placement) || placement.equalsIgnoreCase("null")) {
                // re-create for empty placements
                placement = UUID.randomUUID().toString();
            }

            this.headline = jsonObject.optString("headline");
            this.subHeadline = jsonObject.optString("subHeadline");
            this.ctaText = jsonObject.optString("ctaText");
            this.destinationUrl = jsonObject.optString("destinationUrl");
            // -1 marks an unset rating, which makes getRatingImageUrl return null.
            this.rating = jsonObject
                    .optDouble("rating", -1 /* default not set negative number */);
            impressionUrls = new ArrayList<>();
            clickUrls = new ArrayList<>();
            companionClickUrls = new ArrayList<>();
            videoClickUrls = new ArrayList<>();

            JSONArray trackersArray = jsonObject.optJSONArray("trackers");
            if (trackersArray != null) {
                int trackersNum = trackersArray.length();
                JSONObject trackerJSONObject;
                String type;
                for (int i = 0; i < trackersNum; i++) {
                    trackerJSONObject = trackersArray.optJSONObject(i);
                    if (trackerJSONObject != null) {
                        // Types match case-insensitively and empty URLs are skipped; an entry of
                        // type "viewable" goes into extraTrackers under trackerKey("viewable").
                        type = trackerJSONObject.optString("type", "");
                        if ("impression".equalsIgnoreCase(type)) {
                            String url = trackerJSONObject.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                this.impressionUrls.add(url);
                            }
                        } else if ("click".equalsIgnoreCase(type)) {
                            String url = trackerJSONObject.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                this.clickUrls.add(url);
                            }
                        } else if ("companionClick".equalsIgnoreCase(type)) {
                            String url = trackerJSONObject.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                this.companionClickUrls.add(url);
                            }
                        } else if ("videoClick".equalsIgnoreCase(type)) {
                            String url = trackerJSONObject.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                this.videoClickUrls.add(url);
                            }
                        } else {
                            //extra trackers
                            String url = trackerJSONObject.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                List<String> trackersUrls;
                                String trackerType = AdUtils.trackerKey(type);
                                if (extraTrackers.containsKey(trackerType)) {
                                    trackersUrls = extraTrackers.get(trackerType);
                                } else {
                                    trackersUrls = new ArrayList<>();
                                    extraTrackers.put(trackerType, trackersUrls);
                                }

                                trackersUrls.add(url);
                            }
                        }
                    }
                }
            }

            // Both creatives are always created, even when the key is missing; hasValidContent
            // then relies on hasUrl.
            this.image = new CreativeModel(jsonObject.optJSONObject("image"));
            this.icon = new CreativeModel(jsonObject.optJSONObject("iconImage"));
            JSONObject videoJsonObject = jsonObject.optJSONObject("video");
            if (videoJsonObject != null) {
                this.fireImpressionEvent = videoJsonObject.optString("fireImpressionEvent", null);
                this.vastTag = videoJsonObject.optString("vasttag", null);
            }

            // Create ad choices object
            adChoices = new AdChoices(jsonObject.optJSONObject("adChoices"));

            this.provider = jsonObject.optString("provider");
            this.source = jsonObject.optString("source");

            this.extraFields = ExtraFieldModel.parseList(jsonObject.optJSONArray("extra"));

            // Example: placement "home" and JSON id "42" give "home_42"; a missing JSON id gives
            // "home_".
            this.id = placement + "_" + jsonObject.optString("id");
            this.createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Verifies that the model is valid
     *
     * @return true if the model has a headline and an image or icon url
     */
    boolean hasValidContent() {
        // Example: a headline with only an icon URL is valid; an empty headline is invalid
        // whatever the creatives hold.
        return !TextUtils.isEmpty(headline) && ((image != null && image.hasUrl()) || (icon != null
                && icon.hasUrl()));
    }

    public String getId() {
        return id;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubHeadline() {
        return subHeadline;
    }

    public String getCtaText() {
        return ctaText;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public List<String> getCompanionClickUrls() {
        return companionClickUrls;
    }

    public List<String> getVideoClickUrls() {
        return videoClickUrls;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public CreativeModel getImage() {
        return image;
    }

    public CreativeModel getIcon() {
        return icon;
    }

    public VideoModel getVideo() {
        return video;
    }

    public AdChoices getAdChoices() {
        return adChoices;
    }

    public Double getRating() {
        return rating;
    }

    public String getRatingImageUrl() {
        String url = null;
        // Example: rating 3.0 becomes 130, then "30", which replaces ## in the template; the
        // fallback "00" is used only if the conversion throws.
        if (getRating() >= 0) {
            String temp = "00";
            try {
                /*
                * Add +100 so the number always has a leading digit to cut off,
                * e.g. 4.5 -> 145 -> "45"
                */
                temp = Integer.toString((int) (rating * 10 + 100)).substring(1);
            } catch (Exception e) {
                // Noop
            }
            url = "https://assets.example/media/images/ads/ratings/##.png".replace("##", temp);
        }
        return url;
    }

    public List<ExtraFieldModel> getExtraFields() {
        return extraFields;
    }

    /**
     * Elapsed milliseconds since parsing, compared against the bufferTimeout of the placement
     * passed in, not the model's own field.
     */
    boolean isExpired(String placement) {
        return (System.currentTimeMillis() - createdAt) > DynamicConfiguration
                .getIntegerOrDefault(placement, DynamicConfiguration.Settings.bufferTimeout);
    }

    public String getVastTag() {
        return vastTag;
    }

    boolean hasVastTag() {
        return !TextUtils.isEmpty(vastTag);
    }

    public String getFireImpressionEvent() {
        return fireImpressionEvent;
    }

    void clearVastTag() {
        this.vastTag = null;
    }

    /**
     * Builds the VideoModel with autoplay, pausable and mute flags from the "general"
     * configuration. It fills only the text fields that are empty, and appends the VAST
     * click-tracking URLs only when it also takes over the destination URL.
     */
    void attachVideo(VastDocument document, MediaFile mediaFile, String vastTag, AdData adData) {
        this.video = new VideoModel(document, vastTag, mediaFile,
                DynamicConfiguration.getBooleanSetting("general", DynamicConfiguration.Settings.autoplay),
                DynamicConfiguration
                        .getBooleanSetting("general", DynamicConfiguration.Settings.videoPausable),
                DynamicConfiguration.getBooleanSetting("general", DynamicConfiguration.Settings.mute),
                adData, this);

        if (TextUtils.isEmpty(this.headline)) {
            this.headline = document.getTitle();
        }
        if (TextUtils.isEmpty(this.subHeadline)) {
            this.subHeadline = document.getDescription();
        }
        if (TextUtils.isEmpty(this.destinationUrl)) {
            this.destinationUrl = document.getClickThroughUrl();
            this.clickUrls.addAll(document.getClickTrackingUrls());
        }
    }

    public HashMap<String, List<String>> getExtraTrackers() {
        return extraTrackers;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so a subclass instance never equals a plain BaseModel
        // with the same id.
        if (obj != null && getClass() == obj.getClass()) {
            final BaseModel that = (BaseModel) obj;
            return TextUtils.equals(this.id, that.id);
        }
        return false;
    }

    String getProvider() {
        return provider;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * The field order here defines the parcel format and must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(placement);
        dest.writeStringList(impressionUrls);
        dest.writeStringList(clickUrls);
        dest.writeStringList(companionClickUrls);
        dest.writeStringList(videoClickUrls);
        dest.writeString(destinationUrl);
        dest.writeString(headline);
        dest.writeString(subHeadline);
        dest.writeString(ctaText);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(icon, flags);
        dest.writeParcelable(video, flags);
        dest.writeDouble(rating);
        dest.writeList(extraFields);
        dest.writeString(vastTag);
        dest.writeString(fireImpressionEvent);
        dest.writeMap(extraTrackers);
        dest.writeLong(createdAt);
        dest.writeString(provider);
        dest.writeString(source);
        dest.writeParcelable(adChoices, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serializes the whole object graph, so writeObject throws if any non-transient referenced
     * object is not Serializable. The result is Base64 with default flags.
     */
    String serialize() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(this);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reverses serialize; the cast throws if the stream holds another type.
     */
    static BaseModel deserialize(String base64AdModel)
            throws IOException, ClassNotFoundException {
        byte[] adModelBytes = Base64.decode(base64AdModel, Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(adModelBytes);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        return (BaseModel) objectInputStream.readObject();
    }

    /**
     * Parcelable factory that rebuilds models through the Parcel constructor.
     */
    public static final Creator<BaseModel> CREATOR = new Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(final Parcel source) {
            return new BaseModel(source);
        }

        @Override
        public BaseModel[] newArray(final int size) {
            return new BaseModel[size];
        }
    };
}
