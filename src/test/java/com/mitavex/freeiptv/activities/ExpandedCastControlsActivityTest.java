package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mitavex.freeiptv.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Without Play services (README): no cast session can start, so casting from a player opens no
 * controls and sends nothing, and the controls started by the cast framework close themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandedCastControlsActivityTest {

    @Test
    public void withoutACastSessionNothingIsCastAndTheControlsClose() {
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        App.currentUrl = "";
        App.getInstance().castVideo(player, "https://video.googleusercontent.example/harbor-s1e1.mp4", 0);
        assertNull(shadowOf(player).getNextStartedActivity());
        assertEquals("", App.currentUrl);

        ActivityController<ExpandedCastControlsActivity> controls = Robolectric.buildActivity(ExpandedCastControlsActivity.class);
        // the screen's own catch finishes it when the cast framework fails, and its setup stops there
        controls.create();
        assertTrue(controls.get().isFinishing());
    }
}
