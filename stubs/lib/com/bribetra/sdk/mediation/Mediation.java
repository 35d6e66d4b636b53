package com.bribetra.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapterListener;
import com.bribetra.sdk.mediation.nativead.NativeAdapter;
import com.bribetra.sdk.mediation.nativead.NativeAdapterListener;
import com.bribetra.sdk.model.UserInfo;

import org.json.JSONObject;

/**
 * Stand-in for the BribeTra SDK's mediation host (the SDK is not served): the host's part with a
 * network, as the SDK does it for each network that its server names for the app. It creates the
 * network from its class, loads the network's app config, initializes it, and loads ads through the
 * adapters that the network creates; the adapters' listeners get the results.
 */
public final class Mediation {

    private Mediation() {
    }

    /** The network of the class, configured from its app config (and told of the user, if known). */
    public static MediationNetwork loadNetwork(Context context, String networkClass, JSONObject appConfig,
                                               UserInfo user) throws Exception {
        MediationNetwork network = (MediationNetwork) Class.forName(networkClass).newInstance();
        network.loadConfig(context, appConfig);
        network.initialize(context);
        if (user != null) {
            network.setUserInfo(user);
        }
        return network;
    }

    /** An interstitial of the placement, loading. */
    public static InterstitialAdapter loadInterstitial(MediationNetwork network, Activity activity,
                                                       JSONObject placementConfig, MediationLoadListener loadListener,
                                                       InterstitialAdapterListener listener) throws Exception {
        InterstitialAdapter adapter = network.createInterstitialAdapter(activity);
        adapter.checkIntegration();
        adapter.setPlacementConfig(placementConfig);
        adapter.setLoadListener(loadListener);
        adapter.setInterstitialListener(listener);
        adapter.loadAd();
        return adapter;
    }

    /** Native ads of the placement for the given position in the app's list, loading. */
    public static NativeAdapter loadNative(MediationNetwork network, Context context, JSONObject placementConfig,
                                           int position, MediationLoadListener loadListener,
                                           NativeAdapterListener listener) throws Exception {
        NativeAdapter adapter = network.createNativeAdapter(context);
        adapter.checkIntegration();
        adapter.setPlacementConfig(placementConfig);
        adapter.setLoadListener(loadListener);
        adapter.setNativeListener(listener);
        adapter.setPosition(position);
        adapter.loadAd();
        return adapter;
    }
}
