/*
 * Wraps the Chartboost SDK as an interstitial provider. getInstance builds one shared instance.
 * initializePartnerAd starts Chartboost on the host Activity and installs both lifecycle
 * forwarding and a delegate. Each request then runs loadPartnerAd, reports its state through the
 * hasPartnerAd methods and ends in showPartnerAd. isVcEnabled picks rewarded video or plain
 * interstitial for caching, checking and showing alike. The delegate callbacks run apart from
 * these methods and talk to them only through the adSuccessfullyInitialized, adFailed and
 * hasImpressionFire flags, and through onEvriRiaEvent, which turns Chartboost callbacks into
 * impression, click, dismiss and video-complete events.
 */
package com.evriria.sdk.adapter.aschartboost;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.adapter.AbstractCustomInterstitialProvider;
import com.evriria.sdk.utils.EvriRiaLog;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.Properties;

import org.json.JSONException;

/**
 * Adapter that runs Chartboost interstitials or rewarded videos behind the EvriRia provider
 * lifecycle. There is one shared instance, so its flags carry over from one request to the next.
 */
public class ASChartboostInterstitialProvider extends AbstractCustomInterstitialProvider {

	private static final String LOG_TAG = ASChartboostInterstitialProvider.class.getName();
	
	/**
	 * The single Chartboost location used for caching, for the has-checks and for showing; all of
	 * them must name the same location or a cached ad would never be found.
	 */
	private static final String cbLocation = "Default";
	
	/**
	 * Lock for getInstance, so two threads calling it at once cannot both create an instance.
	 */
	private static Object monitor = new Object();
	
	private static ASChartboostInterstitialProvider instance = null;
	
	private boolean adFailed = false;
	
	private boolean adSuccessfullyInitialized = false;
	
	/**
	 * Set once an AD_IMPRESSION has been sent for the current load; loadPartnerAd clears it, so
	 * each load reports at most one impression.
	 */
	private boolean hasImpressionFire = false;
	
	private ASChartboostInterstitialProvider() {
		super("Chartboost", 6000);
	}

	/**
	 * Gets the shared instance, creating it on first use
	 * @return the instance
	 * @throws JSONException 
	 */
	public static ASChartboostInterstitialProvider getInstance(Properties p) throws JSONException {
		checkDependency("com.chartboost.sdk.Chartboost");
		synchronized (monitor) {
			// The first call builds and initializes the instance; later calls reuse it and hand
			// the new properties to initExistingInstance, so fields such as adFailed keep their
			// values until loadPartnerAd resets them.
			if (instance == null) {
				instance = new ASChartboostInterstitialProvider();
				instance.initNewInstance(p);
			} else {
				instance.initExistingInstance(p);
			}
		}
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void initializePartnerAd() throws JSONException {
		
		// Application.ActivityLifecycleCallbacks, registered below, exists only from API 14 on, so
		// older devices are rejected up front.
		if (!(android.os.Build.VERSION.SDK_INT >= 14)) {
			throw new IllegalArgumentException(
					"Ad can only be shown on Android Ice Cream Sandwich or later.");
		}
		
		// Chartboost is started with an Activity and its lifecycle is tied to it, so any other
		// Context is rejected.
		if (!(super.getContext() instanceof Activity)) {
			throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
		}
		
		final Activity activity = (Activity) super.getContext();
		
		// Forwards stop, start, resume, pause and destroy to Chartboost, but only for activities
		// that isMyActivity accepts; create and save-state are left empty.
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			
			@Override
			public void onActivityStopped(Activity activity) {
				if (isMyActivity(activity)) {
					Chartboost.onStop(activity);						
				}
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				if (isMyActivity(activity)) {
					Chartboost.onStart(activity);						
				}
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle outState) {
				
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				if (isMyActivity(activity)) {
					Chartboost.onResume(activity);						
				}

			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				if (isMyActivity(activity)) {
					Chartboost.onPause(activity);						
				}
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				if (isMyActivity(activity)) {
					Chartboost.onDestroy(activity);						
				}
			}
			
			@Override
			public void onActivityCreated(Activity activity,
					Bundle savedInstanceState) {
									
			}
		});
		
		// Both the app id and the signature are read with the required flag set to true.
		Chartboost.startWithAppId(activity, super.getProperty("ChartboostAppId", true),
				super.getProperty("ChartboostAppSignature", true));
		
		Chartboost.setDelegate(new ChartboostDelegate() {
			
            @Override
            public void didInitialize() 
            {
            	// hasPartnerAdInitialized reports this flag, so initialization counts as done only
            	// once Chartboost calls back; nothing here resets it.
            	adSuccessfullyInitialized = true;
            }

        	@Override
        	public void didFailToLoadInterstitial(String location,CBError.CBImpressionError error)
        	{
        		super.didFailToLoadInterstitial(location, error);
        		// Once set, this flag stays set until the next loadPartnerAd clears it, so
        		// hasPartnerAdFailedToLoad returns true until then.
        		adFailed = true;
        		EvriRiaLog.d(LOG_TAG, "Partner ad failed to load: " + error.name());
        	}
                
            @Override
            public void didDismissInterstitial(String location) 
            {
            	super.didDismissInterstitial(location);
                onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);
            }

            @Override
            public void didCloseInterstitial(String location) 
            {
            	super.didCloseInterstitial(location);
                onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);
            }
            
            @Override
            public void didClickInterstitial(String location)
            {
            	super.didClickInterstitial(location);
            	onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);
            }
            
            @Override
            public void didDisplayInterstitial(String location) 
            {
            	super.didDisplayInterstitial(location);
            	// Whichever of didDisplayInterstitial, willDisplayVideo or didDisplayRewardedVideo
            	// fires first sends the impression; the others see the flag and stay silent until
            	// the next load.
            	if(!hasImpressionFire){
            		onEvriRiaEvent(EvriRiaEvent.AD_IMPRESSION, null);
            		hasImpressionFire = true;
            	}
            }
            
			@Override
			public void willDisplayVideo(String location) 
			{
				super.willDisplayVideo(location);
				if(!hasImpressionFire){
					onEvriRiaEvent(EvriRiaEvent.AD_IMPRESSION, null);
					hasImpressionFire = true;
				}
			}
			
			@Override
			public void didCacheInPlay(String location) 
			{
				super.didCacheInPlay(location);
			}
			
			@Override
			public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) 
			{
				super.didFailToLoadInPlay(location, error);
			}
			
			@Override
			public void didCacheRewardedVideo(String location) 
			{
				super.didCacheRewardedVideo(location);
				EvriRiaLog.v(LOG_TAG, "Partner rewarded video loaded");
			}
			
			@Override
			public void didFailToLoadRewardedVideo(String location,CBError.CBImpressionError error) 
			{
				super.didFailToLoadRewardedVideo(location, error);
				// Uses the same failure flag as interstitials, so hasPartnerAdFailedToLoad covers
				// both ad kinds.
				adFailed = true;
				EvriRiaLog.d(LOG_TAG, "Partner rewarded video failed to load: " + error.name());
			}
			
			@Override
			public void didDismissRewardedVideo(String location) 
			{
				super.didDismissRewardedVideo(location);
				onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);
			}
			
			@Override
			public void didCloseRewardedVideo(String location) {
				super.didCloseRewardedVideo(location);
				onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);}
			
			@Override
			public void didClickRewardedVideo(String location) 
			{
				super.didClickRewardedVideo(location);
				onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);
			}
			
			@Override
			public void didCompleteRewardedVideo(String location, int reward) 
			{
				super.didCompleteRewardedVideo(location, reward);
				// The reward amount is not passed on; only the completion event is reported.
				onEvriRiaEvent(EvriRiaEvent.VIDEO_COMPLETED, null);
			}
			
			@Override
			public void didDisplayRewardedVideo(String location) 
			{
				super.didDisplayRewardedVideo(location);
				if(!hasImpressionFire){
					onEvriRiaEvent(EvriRiaEvent.AD_IMPRESSION, null);
					hasImpressionFire = true;
				}
			}
			
		});
		
		// Short pause before forwarding the lifecycle calls to Chartboost
		try{Thread.sleep(1000);} catch (Exception e) {}
		
		// The calling thread waits one second before this point. The callbacks registered above
		// only see transitions that happen after registration, so the current activity's create,
		// start and resume are replayed to Chartboost here by hand.
		Chartboost.onCreate(activity);
		Chartboost.onStart(activity);
		Chartboost.onResume(activity);
        
	}
	
	@Override
	protected boolean hasPartnerAdInitialized() {
		return adSuccessfullyInitialized;
	}

	@Override
	protected boolean hasPartnerAdFailedToInitialize() {
		// Always false, so a Chartboost startup that never calls didInitialize shows only as
		// hasPartnerAdInitialized staying false.
		return false;
	}
	
	@Override
	protected void loadPartnerAd() {
		// Both flags are cleared before caching starts, so a failure or impression from the
		// previous request cannot carry into this one.
		hasImpressionFire = false;
		adFailed = false;
		// Rewarded video when isVcEnabled is true, plain interstitial otherwise;
		// hasPartnerAdLoaded and showPartnerAd branch on the same test.
		if (isVcEnabled()) {
			Chartboost.cacheRewardedVideo(cbLocation);
		} else {
			Chartboost.cacheInterstitial(cbLocation);
		}

	}

	@Override
	protected boolean hasPartnerAdLoaded() {
		// Asks Chartboost directly whether the chosen kind is cached at cbLocation, instead of
		// keeping a flag.
		return isVcEnabled() ? Chartboost
				.hasRewardedVideo(cbLocation) : Chartboost
				.hasInterstitial(cbLocation);
	}

	@Override
	protected boolean hasPartnerAdFailedToLoad() {
		return adFailed;
	}

	@Override
	protected void showPartnerAd() {
		
		// Shows only if Chartboost still holds a cached ad of the chosen kind; otherwise the call
		// does nothing and no event is sent.
		if (isVcEnabled()) {
			if (Chartboost.hasRewardedVideo(cbLocation)) {
				Chartboost.showRewardedVideo(cbLocation);
			}
		}
		else {
			if (Chartboost.hasInterstitial(cbLocation)) {
				Chartboost.showInterstitial(cbLocation);
			}
		}
	}

	/**
	 * Does nothing; the delegate and lifecycle callbacks set up in initializePartnerAd stay in
	 * place.
	 */
	@Override
	protected void terminatePartnerAd() {

	}

}
