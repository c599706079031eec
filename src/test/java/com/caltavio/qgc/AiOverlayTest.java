/*
 * Robolectric test: the renderer is always used in portrait and in landscape only once aiOverlay
 * is set in the activity's preferences, and the rotation follows the sensor only in portrait.
 */
package com.caltavio.qgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiOverlayTest {
    @Test
    public void rendererFollowsOrientationAndSetting() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The package name must match for getPreferences to use the "MainActivity" file that
        // AiOverlay reads.
        assertEquals("com.caltavio.qgc", activity.getPackageName());
        assertTrue(AiOverlay.useRenderer(activity, true));
        assertFalse(AiOverlay.useRenderer(activity, false));
        // commit writes at once, so the next useRenderer call sees the setting.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("aiOverlay", true).commit();
        assertTrue(AiOverlay.useRenderer(activity, false));
        assertTrue(AiOverlay.useRenderer(activity, true));
        // The setting never turns the image: landscape stays unturned even through the renderer.
        assertEquals(90, AiOverlay.rotation(90, true));
        assertEquals(270, AiOverlay.rotation(270, true));
        // Landscape gives 0 whatever the sensor reports.
        assertEquals(0, AiOverlay.rotation(90, false));
    }
}
