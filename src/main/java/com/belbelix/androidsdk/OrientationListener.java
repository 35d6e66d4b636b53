/*
 * Reports changes in the configuration orientation rather than raw sensor angles. Each sensor
 * event rereads the orientation from the context's resources, and orientationChanged runs only
 * when that value differs from the stored one. The listener enables itself in the constructor, so
 * it starts receiving events as soon as it is created.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.view.OrientationEventListener;

import java.lang.ref.SoftReference;

public abstract class OrientationListener extends OrientationEventListener
{
    int orientation = 0;
    SoftReference<Context> contextRef;

    public OrientationListener(Context context)
    {
        super(context);
        contextRef = new SoftReference<Context>(context);
        orientation = readOrientation();

        enable();
    }

    @Override
    public void onOrientationChanged(int orientationFloat)
    {
        // read the orientation from the resources config to save the current state
        int currOrientation = readOrientation();

        if (orientation != currOrientation)
        {
            orientation = currOrientation;

            orientationChanged(orientation);
        }
    }

    /**
     * Returns 0 if the soft-referenced context has been cleared or the lookup throws, so a later
     * successful read counts as a change.
     */
    private int readOrientation() {

        int result = 0;
        try {
            result = contextRef.get().getResources().getConfiguration().orientation ;
        } catch (Exception e) {
        }
        return result;
    }

    abstract void orientationChanged(int orientation);
}
