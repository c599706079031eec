/*
 * Exercises how a stream picks its encoder and how AvcQuality configures H.264, using
 * ShadowEncoder. Its static refuse predicate decides which formats configure rejects, and its
 * format field keeps what was finally configured. firstReport starts a CameraStream on the given
 * candidates and returns its first status message joined with the last one after stop. configured
 * runs AvcQuality.configure on a fresh codec and returns the recorded format.
 */
package com.caltavio.qgc;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel42;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs a stream until its first report, then stops it and returns both reports. */
    private String firstReport(List<CameraStream.Profile> candidates) throws InterruptedException {
        // The report callback fills this queue, and poll lets the test wait for a report with a
        // timeout.
        LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
        CameraStream stream = new CameraStream(context, "127.0.0.1", 8890, "live", "", candidates,
            new CaptureOptions(false, false, false), (message, stopped) -> reports.add(message));
        stream.start();
        String first = reports.poll(5, TimeUnit.SECONDS);
        stream.stop();
        String last = first;
        // After stop, reports are read until the stopped or failure message arrives. When the
        // first report is already a failure it is returned twice, and a null first report skips
        // the loop.
        while (last != null && !last.equals("已停止") && !last.startsWith("无法开播"))
            last = reports.poll(6, TimeUnit.SECONDS);
        return first + " | " + last;
    }

    @Test
    public void streamTakesTheFirstCandidateTheEncoderAccepts() throws Exception {
        Devices.install();
        List<CameraStream.Profile> profiles =
            CameraStream.discover(context, CameraCharacteristics.LENS_FACING_BACK, false);
        // 720p30 at 1.8 Mbps in H.265, then at 2.5 Mbps in H.264.
        List<CameraStream.Profile> candidates = Arrays.asList(profiles.get(24), profiles.get(8));
        // Refusing only H.265 fails the first candidate, so the stream falls back to the H.264 one
        // and reports 2500 kbps.
        ShadowEncoder.refuse = format -> CameraStream.HEVC.equals(format.getString(MediaFormat.KEY_MIME));
        assertEquals("正在连接 127.0.0.1 · 720p · 30 帧/秒 · 2500 kbps | 已停止", firstReport(candidates));
        // Refusing every format leaves no candidate, so the failure message is both the first and
        // the last report.
        ShadowEncoder.refuse = format -> true;
        assertEquals("无法开播。相机或所选硬编码器不支持可用画质档位。 | 无法开播。相机或所选硬编码器不支持可用画质档位。",
            firstReport(candidates));
    }

    private static MediaFormat configured(String encoder, String mime) throws Exception {
        MediaCodec codec = MediaCodec.createByCodecName(encoder);
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1280, 720);
        // Baseline is set here so the test can see whether configure replaced it.
        format.setInteger(MediaFormat.KEY_PROFILE, AVCProfileBaseline);
        AvcQuality.configure(RuntimeEnvironment.getApplication(), codec, format);
        return ((ShadowEncoder) Shadow.extract(codec)).format;
    }

    @Test
    public void avcAsksForHighProfileAndFallsBackToTheFormatAsGiven() throws Exception {
        Devices.install();
        MediaFormat high = configured("c2.qgc.avc.encoder", "video/avc");
        assertEquals(AVCProfileHigh + " " + AVCLevel42,
            high.getInteger(MediaFormat.KEY_PROFILE) + " " + high.getInteger(MediaFormat.KEY_LEVEL));
        // With High refused, configure must end with the format it was handed: the baseline
        // profile and no level key.
        ShadowEncoder.refuse = format -> format.getInteger(MediaFormat.KEY_PROFILE) == AVCProfileHigh;
        MediaFormat given = configured("c2.qgc.avc.encoder", "video/avc");
        assertEquals(AVCProfileBaseline, given.getInteger(MediaFormat.KEY_PROFILE));
        assertFalse(given.containsKey(MediaFormat.KEY_LEVEL));
        // H.265 is configured as given, even by an encoder listing only Main.
        ShadowEncoder.refuse = format -> false;
        assertFalse(configured("c2.qgc.hevc.encoder", "video/hevc").containsKey(MediaFormat.KEY_LEVEL));
    }
}
