package com.caltavio.qgc;

/** The bitrates offered for each frame size and rate. */
final class VideoPresets {
    private VideoPresets() {}

    /** Two bitrates in kbps a size; none for a size without presets. */
    static int[] kilobits(int height, int fps, boolean hevc) {
        final int[] base = height == 480 ? new int[] {1200, 2000}
                : height == 720 ? new int[] {2500, 4000}
                : height == 1080 ? new int[] {4000, 6000} : new int[0];
        final int[] result = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            // Above 30 fps half again as high; H.265 needs seven tenths, rounded to 100 kbps.
            double kbps = fps > 30 ? base[i] * 1.5 : base[i];
            if (hevc) kbps = Math.round(kbps * 0.7 / 100) * 100;
            result[i] = (int) kbps;
        }
        return result;
    }
}
