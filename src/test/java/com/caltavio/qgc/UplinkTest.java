/*
 * Drives MobileUplink end to end over a real libsrt socket to a local srt-live-transmit listener
 * from SrtServer. The first test reads the listener's output file back through TsMuxTest.read and
 * checks each frame's PTS and payload, and that ffprobe reports an H.264 stream. The second uses
 * the encoders from Devices and reads the bitrate and sync request back from ShadowEncoder.
 */
package com.caltavio.qgc;

import static com.caltavio.qgc.TsMuxTest.concat;
import static com.caltavio.qgc.TsMuxTest.nal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Robolectric supplies the application context and the MediaCodec instances that MobileUplink is
 * built with.
 */
@RunWith(RobolectricTestRunner.class)
public class UplinkTest {
    @Test
    public void framesReachTheServerAsTransportStream() throws Exception {
        final byte[] parameters = concat(nal(0x67, 8, true), nal(0x68, 4, true));
        final byte[][] frames = {nal(0x65, 3000, true), nal(0x41, 600, false),
                nal(0x41, 1000, true)};
        final MediaCodec codec = MediaCodec.createByCodecName("c2.test.avc.encoder");
        try (SrtServer server = SrtServer.start(null)) {
            // The listener was started without a passphrase, so an empty one connects.
            final int socket = Srt.open("127.0.0.1", server.port(), "live", "");
            assertTrue(socket >= 0);
            final MobileUplink uplink = new MobileUplink(RuntimeEnvironment.getApplication(),
                    codec, 2_000_000, false, socket);
            for (int i = 0; i < frames.length; i++) {
                uplink.writeFrame(frames[i], parameters, 1_000_000 + 40_000 * i, i == 0);
            }
            List<TsMuxTest.Frame> received = List.of();
            for (int i = 0; i < 100 && received.size() < 3; i++) {
                Thread.sleep(100);
                received = TsMuxTest.read(Files.readAllBytes(server.output().toPath()));
                // The last frame counts once it is complete.
                if (received.size() == 3 && received.get(2).data.size() < 1004) {
                    // 1004 is the third frame's 1000-byte NAL plus its 4-byte prefix; a shorter
                    // payload is still arriving, so polling goes on.
                    received = List.of();
                }
            }
            uplink.stop();
            Srt.close(socket);
            assertEquals(3, received.size());
            // The key frame carries the parameters; lengths become start codes.
            frames[0] = concat(parameters, frames[0]);
            // Frame 1 was built with a length prefix, so its bytes 2 and 3 held 600 as 0x02 0x58;
            // with a start code they read 0 and 1.
            frames[1][2] = 0;
            frames[1][3] = 1;
            for (int i = 0; i < 3; i++) {
                // 1_000_000 µs times 9/100 is 90_000 ticks of the 90 kHz clock, and each 40_000 µs
                // step adds 3_600.
                assertEquals(90_000 + 3_600 * i, received.get(i).pts);
                assertArrayEquals(frames[i], received.get(i).data.toByteArray());
            }
            final Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_streams",
                    server.output().getPath()).start();
            final String streams = new String(probe.getInputStream().readAllBytes());
            // ffprobe must be on the PATH; the assertion message shows its stream listing when the
            // check fails.
            assertTrue(streams, streams.contains("codec_name=h264"));
        } finally {
            codec.release();
        }
    }

    @Test
    public void congestionLowersTheBitrateAndAQueueDropAsksForAKeyFrame() throws Exception {
        Devices.install();
        final MediaCodec codec = MediaCodec.createByCodecName("c2.qgc.avc.encoder");
        final ShadowEncoder encoder = Shadow.extract(codec);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        try (SrtServer server = SrtServer.start(null)) {
            final int socket = Srt.open("127.0.0.1", server.port(), "live", "");
            final MobileUplink uplink = new MobileUplink(RuntimeEnvironment.getApplication(),
                    codec, 2_000_000, false, socket);
            assertEquals(2_000_000, ShadowEncoder.bitrate);
            // Frames of 1.1 MB, offered at once, outgrow the 2 MB queue long before the first
            // two are sent.
            final byte[] key = nal(0x65, 1_100_000, true), plain = nal(0x41, 1_100_000, true);
            for (int i = 0; i < 4; i++) uplink.writeFrame(i == 0 ? key : plain, null, i, i == 0);
            // 1_500_000 is three quarters of 2_000_000, a single cut.
            assertEquals(1_500_000, ShadowEncoder.bitrate);
            assertTrue(encoder.sync);
            uplink.stop();
            Srt.close(socket);
        } finally {
            // The codec is released even when the server fails to start.
            codec.release();
        }
    }
}
