package com.caltavio.qgc;

import android.content.Context;

/** Decides when the renderer is used and how far it turns the camera image. */
final class AiOverlay {
    private AiOverlay() {}

    /** Portrait always needs the renderer; landscape only for the AI overlay setting. */
    static boolean useRenderer(Context context, boolean portrait) {
        return portrait || enabled(context);
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("aiOverlay", false);
    }

    /** Landscape without the renderer sends the sensor image unturned, so 0 matches it. */
    static int rotation(int sensorOrientation, boolean portrait) {
        return portrait ? sensorOrientation : 0;
    }
}
