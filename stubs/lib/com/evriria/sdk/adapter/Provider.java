package com.evriria.sdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evriria.sdk.EvriRiaEvent;

import java.util.List;
import java.util.Properties;

import org.json.JSONException;

/**
 * Stand-in for the EvriRia SDK's partner provider (the SDK is not served): the host's part of a
 * partner's ad. A provider is made from the request's Properties: the partner's own keys, and the
 * host's "context" (the app's Activity), "viewGroup" (a banner's container), "debug" and
 * "vcEnabled" ("true" for a rewarded ad). The host initializes the partner once, then for each
 * request loads it and polls its state on the main thread until the provider's timeout, and tells
 * its listener AD_LOADED or AD_FAILED; the partner's own events reach the same listener.
 */
public abstract class Provider {

    public interface Listener {
        void onEvriRiaEvent(EvriRiaEvent event, List<Object> args);
    }

    private final String name;
    private final int timeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Properties properties = new Properties();
    private Listener listener;

    protected Provider(String name, int timeoutMillis) {
        this.name = name;
        this.timeoutMillis = timeoutMillis;
    }

    /** Fails when the partner's SDK is not in the app. */
    protected static void checkDependency(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Partner SDK missing: " + className, e);
        }
    }

    protected void initNewInstance(Properties p) throws JSONException {
        configureRequest(p);
        initializePartnerAd();
    }

    protected void initExistingInstance(Properties p) {
        configureRequest(p);
    }

    protected void configureRequest(Properties p) {
        properties = p;
    }

    protected Context getContext() {
        return (Context) properties.get("context");
    }

    protected boolean isDebug() {
        return Boolean.parseBoolean(properties.getProperty("debug"));
    }

    /** A rewarded ad (virtual currency) rather than a plain interstitial. */
    protected boolean isVcEnabled() {
        return Boolean.parseBoolean(properties.getProperty("vcEnabled"));
    }

    /** The partner's setting; a missing required one fails the provider. */
    protected String getProperty(String key, boolean required) throws JSONException {
        String value = properties.getProperty(key);
        if (value == null && required) {
            throw new JSONException(name + ": missing property " + key);
        }
        return value;
    }

    protected void onEvriRiaEvent(EvriRiaEvent event, List<Object> args) {
        if (listener != null) {
            listener.onEvriRiaEvent(event, args);
        }
    }

    protected boolean hasPartnerAdInitialized() {
        return true;
    }

    protected boolean hasPartnerAdFailedToInitialize() {
        return false;
    }

    protected abstract void initializePartnerAd() throws JSONException;

    protected abstract void loadPartnerAd();

    protected abstract boolean hasPartnerAdLoaded();

    protected abstract boolean hasPartnerAdFailedToLoad();

    protected abstract void terminatePartnerAd();

    /** Loads the partner's ad once it has initialized; the listener hears AD_LOADED or AD_FAILED. */
    public void requestAd(Listener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            private boolean loading = false;
            private long end = SystemClock.uptimeMillis() + timeoutMillis;

            @Override
            public void run() {
                if (loading && hasPartnerAdLoaded()) {
                    onEvriRiaEvent(EvriRiaEvent.AD_LOADED, null);
                } else if (hasPartnerAdFailedToInitialize() || (loading && hasPartnerAdFailedToLoad())
                        || SystemClock.uptimeMillis() >= end) {
                    onEvriRiaEvent(EvriRiaEvent.AD_FAILED, null);
                } else {
                    if (!loading && hasPartnerAdInitialized()) {
                        loading = true;
                        end = SystemClock.uptimeMillis() + timeoutMillis;
                        loadPartnerAd();
                    }
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    public void terminate() {
        terminatePartnerAd();
    }
}
