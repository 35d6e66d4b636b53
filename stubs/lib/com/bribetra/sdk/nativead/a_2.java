package com.bribetra.sdk.nativead;

/**
 * Stand-in for the BribeTra SDK's native ad layout config (the SDK is not served): the app's layout
 * for a native ad and the ids of its views, made with the builder a_3.
 */
public final class a_2 {

    public final int layout;
    public final int titleId;
    public final int callToActionId;
    public final int descriptionId;
    public final int ratingId;
    public final int iconId;
    public final int coverId;

    a_2(a_3 builder) {
        layout = builder.layout;
        titleId = builder.titleId;
        callToActionId = builder.callToActionId;
        descriptionId = builder.descriptionId;
        ratingId = builder.ratingId;
        iconId = builder.iconId;
        coverId = builder.coverId;
    }

    /** The builder: a title, b call to action, c description, d rating, e icon, f cover; a() builds. */
    public static final class a_3 {

        final int layout;
        int titleId, callToActionId, descriptionId, ratingId, iconId, coverId;

        public a_3(int layout) {
            this.layout = layout;
        }

        public a_3 a(int id) {
            titleId = id;
            return this;
        }

        public a_3 b(int id) {
            callToActionId = id;
            return this;
        }

        public a_3 c(int id) {
            descriptionId = id;
            return this;
        }

        public a_3 d(int id) {
            ratingId = id;
            return this;
        }

        public a_3 e(int id) {
            iconId = id;
            return this;
        }

        public a_3 f(int id) {
            coverId = id;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
