/*
 * Steps RateControl from 1,000,000 bps through congestion and recovery. Each cut keeps three
 * quarters (750,000, then 562,500), at most once per 1,000 ms, down to a floor of 250,000. Calm
 * adds 100,000 per 5 s after the last congestion, up to the initial rate.
 */
package com.caltavio.qgc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RateControlTest {
    @Test
    public void congestionCutsOncePerSecondToTheFloorAndCalmRecovers() {
        final RateControl rate = new RateControl(1_000_000, 0);
        assertEquals(750_000, rate.observe(true, 0));
        assertEquals(750_000, rate.observe(true, 999));
        assertEquals(562_500, rate.observe(true, 1_000));
        assertEquals(421_875, rate.observe(true, 2_000));
        assertEquals(316_406, rate.observe(true, 3_000));
        assertEquals(250_000, rate.observe(true, 4_000));
        assertEquals(250_000, rate.observe(true, 5_000));
        // Recovery counts from the last congestion, a tenth of the initial rate every 5 s.
        assertEquals(250_000, rate.observe(false, 9_999));
        assertEquals(350_000, rate.observe(false, 10_000));
        assertEquals(350_000, rate.observe(false, 14_999));
        // Seven more steps would pass 1,000,000, so the rate is held at the initial value.
        for (long now = 15_000; now <= 50_000; now += 5_000) rate.observe(false, now);
        assertEquals(1_000_000, rate.observe(false, 60_000));
    }
}
