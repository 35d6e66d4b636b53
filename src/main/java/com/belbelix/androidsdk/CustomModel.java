package com.belbelix.androidsdk;

/**
 * A native ad as CustomAdController hands it to the app, which binds its texts and images itself.
 */
public class CustomModel extends BaseModel {

    CustomModel(BaseModel model) {
        super(model);
    }

    /** The url of the ad's cover image, empty when it has none. */
    public String getImageUrl() {
        return getImage().getUrl();
    }

    /** The url of the ad's icon, empty when it has none. */
    public String getIconUrl() {
        return getIcon().getUrl();
    }
}
