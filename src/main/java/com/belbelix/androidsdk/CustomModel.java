package com.belbelix.androidsdk;

/**
 * A native ad as CustomAdController hands it to the app, which binds its texts and images itself.
 */
public class CustomModel extends BaseModel {

    CustomModel(BaseModel model) {
        super(model);
    }
}
