/*
 * Configures a MediaCodec encoder, first asking for H.264 High profile at the level the encoder
 * lists for it, and otherwise with the caller's format unchanged. A refused High profile is logged
 * and the codec reset before the second try.
 */
package com.caltavio.qgc;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

/** Configures the encoder, asking for H.264 High profile where the encoder lists it. */
final class AvcQuality {
    private AvcQuality() {}

    static void configure(Context context, MediaCodec codec, MediaFormat format) {
        final String mime = format.getString(MediaFormat.KEY_MIME);
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            // Only the first High entry is tried: success returns, and a refusal breaks out of the
            // loop.
            for (MediaCodecInfo.CodecProfileLevel level
                    : codec.getCodecInfo().getCapabilitiesForType(mime).profileLevels) {
                if (level.profile != MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) continue;
                final MediaFormat high = new MediaFormat(format);
                high.setInteger(MediaFormat.KEY_PROFILE, level.profile);
                high.setInteger(MediaFormat.KEY_LEVEL, level.level);
                try {
                    codec.configure(high, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    return;
                } catch (RuntimeException e) {
                    // The caller's format, as given, is tried next.
                    Log.w("CALTAVIO-Video", "Encoder refused High profile", e);
                    // Returns the codec to its unconfigured state so the second configure call can
                    // be made on it.
                    codec.reset();
                    break;
                }
            }
        }
        // Reached for a non-AVC type, when no High entry is listed, or after a refusal; a failure
        // here goes to the caller.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }
}
