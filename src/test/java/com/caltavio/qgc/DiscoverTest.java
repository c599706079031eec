/*
 * Checks the profiles that CameraStream.discover offers for the fake devices from Devices.install.
 * Each list is reduced to a short string of modes per codec and compared with the expected one.
 * The first test covers the back camera in landscape and portrait, and the front camera. The
 * second installs narrower frame-rate ranges and a single H.264 encoder, then checks which modes
 * remain. Lists are also read by index, which works because discover returns every H.264 profile
 * before the H.265 ones, in the order the strings show.
 */
package com.caltavio.qgc;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Range;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Each profile as height, rate and bitrate in 100 kbps, e.g. "720p30:25". */
    private static String modes(List<CameraStream.Profile> profiles, String mime) {
        StringBuilder modes = new StringBuilder();
        for (CameraStream.Profile p : profiles) {
            // The bitrate is cut by integer division, so 3,750,000 bps at 720p60 prints as
            // "720p60:37". Profiles of another codec are skipped, and when none match the result
            // is empty.
            if (p.mime.equals(mime)) modes.append(p.mode.height).append('p').append(p.mode.fps)
                .append(':').append(p.mode.bitrate / 100_000).append(' ');
        }
        return modes.toString().trim();
    }

    @Test
    public void backCameraListsSizesAtTheRatesItsSensorAndPresetsAllow() throws Exception {
        Devices.install();
        List<CameraStream.Profile> landscape = CameraStream.discover(context, LENS_FACING_BACK, false);
        // 60 fps needs 16.7 ms frames, which the sensor gives up to 720p; the software encoder
        // and the front camera give nothing.
        assertEquals("480p15:12 480p15:20 480p30:12 480p30:20 480p60:18 480p60:30 720p15:25 720p15:40"
            + " 720p30:25 720p30:40 720p60:37 720p60:60 1080p15:40 1080p15:60 1080p30:40 1080p30:60",
            modes(landscape, "video/avc"));
        assertEquals("480p15:8 480p15:14 480p30:8 480p30:14 480p60:13 480p60:21 720p15:18 720p15:28"
            + " 720p30:18 720p30:28 720p60:26 720p60:42 1080p15:28 1080p15:42 1080p30:28 1080p30:42",
            modes(landscape, CameraStream.HEVC));
        // Index 10 is the eleventh H.264 entry above, 720p60:37, which matches the 3.75 Mbps
        // label.
        CameraStream.Profile fast = landscape.get(10);
        assertEquals("720p · 60 帧 · 3.75 Mbps", fast.mode.toString());
        assertEquals("0 c2.qgc.avc.encoder [60, 60] 1280x720", fast.cameraId + " " + fast.encoder + " "
            + fast.range + " " + fast.outputWidth + "x" + fast.outputHeight);
        // In portrait the encoder gets the turned size.
        List<CameraStream.Profile> portrait = CameraStream.discover(context, LENS_FACING_BACK, true);
        assertEquals(modes(landscape, "video/avc"), modes(portrait, "video/avc"));
        // Index 15 is the last H.264 entry, 1080p30:60; in portrait its width and height come out
        // swapped, 1080x1920, with rotation 90.
        CameraStream.Profile turned = portrait.get(15);
        assertEquals("1080x1920 90", turned.outputWidth + "x" + turned.outputHeight + " " + turned.rotation);
        for (CameraStream.Profile p : CameraStream.discover(context, LENS_FACING_FRONT, false)) {
            assertEquals("1", p.cameraId);
            assertFalse(p.mode.fps > 30);
        }
    }

    @Test
    public void rangesNotEndingAtTheRateAndEncoderBitratesLimitTheModes() throws Exception {
        // [30, 120] contains 60 and 90 but ends at neither, so no mode goes above 30 fps.
        Devices.install(new Range<>(15, 30), new Range<>(30, 30), new Range<>(30, 120));
        ShadowMediaCodecList.reset();
        // With only this encoder and its bitrate bound, no entry above 3 Mbps remains: every 1080p
        // entry and the 4 Mbps ones at 720p go, and the ranges leave no 60 fps mode.
        ShadowMediaCodecList.addCodec(Devices.encoder("c2.qgc.avc.encoder", "video/avc", true, "1-3000000"));
        assertEquals("480p15:12 480p15:20 480p30:12 480p30:20 720p15:25 720p30:25",
            modes(CameraStream.discover(context, LENS_FACING_BACK, false), "video/avc"));
    }
}
