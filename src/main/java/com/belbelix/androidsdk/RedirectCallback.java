package com.belbelix.androidsdk;

/**
 * A redirect fragment that tells its host when its RedirectView is done.
 */
public interface RedirectCallback {
    void setListener(Callback listener);
}
