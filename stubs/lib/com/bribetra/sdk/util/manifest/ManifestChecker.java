package com.bribetra.sdk.util.manifest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.bribetra.sdk.core.exception.IntegrationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BribeTra SDK's manifest check (the SDK is not served): collects what a network
 * needs in the app's manifest, and check() fails with everything that is missing.
 */
public class ManifestChecker {

    private final String network;
    private final Activity activity;
    private final List<String> missing = new ArrayList<>();

    public ManifestChecker(String network, Activity activity) {
        this.network = network;
        this.activity = activity;
    }

    public void requirePermission(String permission) {
        if (activity.getPackageManager().checkPermission(permission, activity.getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
            missing.add("permission " + permission);
        }
    }

    /**
     * The activity must be declared, with at least the given configChanges when they are not null.
     */
    public void requireActivity(String className, Integer configChanges) {
        try {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(new ComponentName(activity, className), 0);
            if (configChanges != null && (info.configChanges & configChanges) != configChanges) {
                missing.add("configChanges of activity " + className);
            }
        } catch (PackageManager.NameNotFoundException e) {
            missing.add("activity " + className);
        }
    }

    public void check() throws IntegrationException {
        if (!missing.isEmpty()) {
            throw new IntegrationException(network + " needs in the manifest: " + missing);
        }
    }
}
