package com.evriria.sdk.adapter;

import android.view.ViewGroup;

import java.util.Properties;

/**
 * Stand-in for the EvriRia SDK's base of a partner's banner (the SDK is not served): the host part of
 * Provider, with the app's container (the "viewGroup" of the request) that the banner goes into.
 */
public abstract class AbstractCustomBannerProvider extends Provider {

    protected ViewGroup viewGroup;

    protected AbstractCustomBannerProvider(String name, int timeoutMillis) {
        super(name, timeoutMillis);
    }

    @Override
    protected void configureRequest(Properties p) {
        super.configureRequest(p);
        viewGroup = (ViewGroup) p.get("viewGroup");
    }
}
