/*
 * Support-library counterpart of the platform redirect fragment. It stores the redirect URL, the
 * trackers and the ad in its arguments, rebuilds a RedirectView from them in onCreateView, removes
 * itself through the support fragment manager when the view finishes, and calls the listener's
 * onDone on detach.
 */
package com.belbelix.androidsdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;
import java.util.List;

public class RedirectFragmentCompat extends Fragment implements RedirectCallback {

    private Callback listener;

    public static RedirectFragmentCompat newInstance(String redirectURL, HashMap<String, List<String>> urlTrackers, BaseModel adObject) {
        final RedirectFragmentCompat fragment = new RedirectFragmentCompat();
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
            // A null bundle or a failed read leaves the defaults in place: an empty URL and null
            // trackers and ad, apart from any values read before the failure.
            Bundle b = getArguments();
            url = b.getString("URL");
            urlTrackers = (HashMap<String, List<String>>) b.getSerializable("urlTrackers");
            adObject = b.getParcelable("AdObject");
        } catch (Exception e) {
        }

        // onFinish is overridden so that the end of the redirect closes this fragment.
        View view = new RedirectView(inflater.getContext(), BaseController.getClickTracker(), url, urlTrackers, adObject) {
            @Override
            void onFinish() {
                closeFragment();
            }
        };

        // Log
        BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG,
                "Funnel|RedirectFragmentCompat onCreateView",
                null,
                "url", url);

        return view;
    }

    /**
     * A plain commit throws after the host activity has saved its state, so the fallback allows
     * state loss; the removal may then be lost on restore. A detached fragment has no activity, so
     * both calls fail and the error is logged.
     */
    void closeFragment() {
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception exception) {
                BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "Could not remove RedirectFragmentCompat", exception);
            }
        }
    }

    /**
     * onDone fires whenever the fragment leaves its activity, including re-creation. A re-created
     * instance has no listener because the listener is kept only in a field.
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
