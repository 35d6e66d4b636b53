/*
 * Shows a RedirectView for an ad click inside a platform fragment. newInstance puts the URL, the
 * tracker map and the ad into the arguments bundle so they survive re-creation. onCreateView reads
 * them back and builds the view, whose onFinish removes the fragment. Removal triggers onDetach,
 * which tells the listener given to setListener that the redirect is done.
 */
package com.belbelix.androidsdk;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;
import java.util.List;

@TargetApi(11)
public class RedirectFragment extends Fragment implements RedirectCallback {

    private Callback listener;

    public static RedirectFragment newInstance(String redirectURL, HashMap<String, List<String>> urlTrackers, BaseModel adObject) {
        final RedirectFragment fragment = new RedirectFragment();
        final Bundle b = new Bundle();
        b.putString("URL", redirectURL);
        b.putSerializable("urlTrackers", urlTrackers);
        b.putParcelable("AdObject", adObject);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = "";
        HashMap<String, List<String>> urlTrackers = null;
        BaseModel adObject = null;
        try {
            // If the arguments are missing or cannot be read, the view is still built with the
            // values read before the failure, with defaults of an empty URL and null trackers and
            // ad.
            Bundle b = getArguments();
            url = b.getString("URL");
            urlTrackers = (HashMap<String, List<String>>) b.getSerializable("urlTrackers");
            adObject = b.getParcelable("AdObject");
        } catch (Exception e) {
        }

        // Anonymous subclass so that finishing the redirect removes this fragment.
        View view = new RedirectView(inflater.getContext(), BaseController.getClickTracker(), url, urlTrackers, adObject) {
            @Override
            void onFinish() {
                closeFragment();
            }
        };

        // Log
        BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG,
                "Funnel|RedirectFragment onCreateView",
                null,
                "url", url);

        return view;
    }

    /**
     * commit throws once the activity has saved its state. The fallback commitAllowingStateLoss
     * still removes the fragment, but that removal can be lost if the activity is restored. If the
     * fragment is already detached, getActivity returns null and both attempts fail into the log.
     */
    void closeFragment() {
        try {
            getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            try {
                getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception exception) {
                BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "Could not remove RedirectFragment", e);
            }
        }
    }

    /**
     * Runs on any detach, not only one caused by closeFragment. The listener is not stored in the
     * arguments, so a re-created fragment has none until setListener is called again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.onDone();
        }
    }

    @Override
    public void setListener(Callback listener) {
        this.listener = listener;
    }
}
