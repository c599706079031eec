package com.caltavio.qgc;

/** Picks the encoder bitrate from the sender's congestion flags. */
final class RateControl {
    private final int initial;
    private int current;
    private long lastCut;
    private long calmSince;

    RateControl(int initialBitrate, long nowMillis) {
        initial = initialBitrate;
        current = initialBitrate;
        // The first congestion may cut at once.
        lastCut = nowMillis - 1_000;
        calmSince = nowMillis;
    }

    /**
     * Congestion cuts the rate to three quarters, at most once per second and never below a
     * quarter of the initial rate. Every 5 s without congestion adds a tenth of the initial rate,
     * up to the initial rate.
     */
    int observe(boolean congested, long nowMillis) {
        if (congested) {
            calmSince = nowMillis;
            if (nowMillis - lastCut >= 1_000) {
                lastCut = nowMillis;
                current = (int) Math.max(initial / 4, current * 3L / 4);
            }
        } else if (nowMillis - calmSince >= 5_000) {
            calmSince = nowMillis;
            current = Math.min(initial, current + initial / 10);
        }
        return current;
    }
}
