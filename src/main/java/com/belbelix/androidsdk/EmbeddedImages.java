package com.belbelix.androidsdk;

import java.io.InputStream;

/**
 * The placeholder images that ship inside the SDK: one for an image that could not be loaded, one
 * default.
 */
class EmbeddedImages {

    static InputStream getEmbeddedImage() {
        return EmbeddedImages.class.getResourceAsStream("placeholder_error.png");
    }

    static InputStream getEmbeddedImageAlt() {
        return EmbeddedImages.class.getResourceAsStream("placeholder_default.png");
    }
}
