/*
 * Connects an encoder's output to an SRT socket: each frame goes through a FrameSender, whose
 * writer thread passes it to a TsMux that sends packets with Srt.send. writeFrame() reads
 * FrameSender's flags to ask the encoder for a keyframe after drops and, when adaptive uplink is
 * on, to feed RateControl and apply the bitrate it returns. It returns FrameSender's packed
 * sent-frame and sent-byte counts.
 */
package com.caltavio.qgc;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/** Sends one encoded video stream over SRT. */
final class MobileUplink {
    private final MediaCodec codec;
    private final RateControl rate;
    private final FrameSender sender;
    private int applied;
    private boolean adaptive;
    private volatile boolean closed;
    private long lastSync;

    MobileUplink(Context context, MediaCodec encoder, int initialBitrate, boolean hevc,
            int socket) {
        codec = encoder;
        applied = initialBitrate;
        // Adaptive bitrate defaults to on when the preference is absent.
        adaptive = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("adaptiveUplink", true);
        rate = new RateControl(initialBitrate, SystemClock.elapsedRealtime());
        // Throwing here fails the FrameSender writer, so the next writeFrame rethrows the error;
        // stop() makes every later send throw too.
        final TsMux.Sink sink = (data, timestampMicros) -> {
            if (closed || !Srt.send(socket, data, timestampMicros)) {
                throw new IOException("SRT send failed");
            }
        };
        final TsMux muxer = new TsMux(hevc, sink);
        sender = new FrameSender(muxer::writeFrame);
        if (adaptive) applyRate(initialBitrate);
    }

    long writeFrame(byte[] data, byte[] parameters, long timestampMicros, boolean key)
            throws IOException {
        final long now = SystemClock.elapsedRealtime();
        final int flags = sender.offer(data, parameters, timestampMicros, key,
                System.nanoTime());
        // Keyframe requests are limited to one per 500 ms of elapsed realtime, even when drops
        // repeat on every frame.
        if ((flags & 2) != 0 && now - lastSync >= 500) {
            lastSync = now;
            requestSync(codec);
        }
        if (adaptive) {
            // Only the overload bit is passed on; the bitrate is reapplied only when the returned
            // target differs from the last accepted one.
            final int target = rate.observe((flags & 1) != 0, now);
            if (target != applied) applyRate(target);
        }
        return sender.takeSent();
    }

    static void requestSync(MediaCodec target) {
        final Bundle sync = new Bundle();
        sync.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            target.setParameters(sync);
        } catch (RuntimeException e) {
            Log.w("CALTAVIO-Video", "Encoder rejected keyframe request", e);
        }
    }

    private void applyRate(int bitrate) {
        final Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        try {
            codec.setParameters(parameters);
            applied = bitrate;
        } catch (RuntimeException e) {
            // A rejected bitrate change turns adaptation off for the rest of this uplink, and
            // applied keeps the last accepted value.
            adaptive = false;
            Log.w("CALTAVIO-Video", "Encoder rejected dynamic bitrate", e);
        }
    }

    void stop() {
        closed = true;
        sender.close();
    }
}
