package com.caltavio.qgc;

import static android.hardware.camera2.CameraMetadata.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Range;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stands in for the phone's devices: a back camera "0" (sensor at 90 degrees) and a front camera
 * "1" (270), each streaming 640x480, 1280x720 and 1920x1080 to MediaCodec and SurfaceTexture, and
 * the encoders a phone lists: hardware H.264 (with High profile) and H.265, software H.264.
 */
final class Devices {
    private Devices() {}

    /** Registers the cameras and encoders; the back camera offers 60 fps where its sensor can. */
    static void install() {
        install(new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60));
    }

    /** As install(), with the back camera's auto-exposure fps ranges given. */
    @SafeVarargs
    static void install(Range<Integer>... backRates) {
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera(LENS_FACING_BACK, 90, backRates));
        shadowOf(cameras).addCamera("1", camera(LENS_FACING_FRONT, 270,
            new Range<>(15, 30), new Range<>(30, 30)));
        ShadowMediaCodecList.addCodec(encoder("c2.qgc.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true, "1-60000000"));
        ShadowMediaCodecList.addCodec(encoder("c2.qgc.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true, "1-40000000"));
        ShadowMediaCodecList.addCodec(encoder("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, false, "1-12000000"));
        ShadowEncoder.resetStatics();
    }

    @SafeVarargs
    private static CameraCharacteristics camera(int facing, int orientation, Range<Integer>... rates) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, rates);
        boolean back = facing == LENS_FACING_BACK;
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back ? new int[] {CONTROL_AF_MODE_OFF,
            CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_CONTINUOUS_PICTURE}
            : new int[] {CONTROL_AF_MODE_OFF});
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, back
            ? new int[] {CONTROL_VIDEO_STABILIZATION_MODE_OFF, CONTROL_VIDEO_STABILIZATION_MODE_ON}
            : new int[] {CONTROL_VIDEO_STABILIZATION_MODE_OFF});
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        // MediaCodec and SurfaceTexture outputs use the implementation-defined format (0x22). Up to
        // 720p the sensor reads out at 60 fps, 1080p only at 30.
        int[][] sizes = {{640, 480}, {1280, 720}, {1920, 1080}};
        StreamConfiguration[] outputs = new StreamConfiguration[3];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[3];
        for (int i = 0; i < 3; i++) {
            outputs[i] = new StreamConfiguration(ImageFormat.PRIVATE, sizes[i][0], sizes[i][1], false);
            durations[i] = new StreamConfigurationDuration(ImageFormat.PRIVATE, sizes[i][0], sizes[i][1],
                i < 2 ? 16_666_666L : 33_333_333L);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
            outputs, durations, new StreamConfigurationDuration[0], null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, false));
        return chars;
    }

    /** An encoder for 1080p60 either way round, with the given bitrate range in bit/s. */
    static MediaCodecInfo encoder(String name, String mime, boolean hardware, String bitrates) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setString("size-range", "64x64-1920x1920");
        format.setString("frame-rate-range", "1-60");
        format.setString("bitrate-range", bitrates);
        format.setString("feature-bitrate-modes", "VBR,CBR");
        boolean avc = MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = avc ? CodecProfileLevel.AVCProfileHigh : CodecProfileLevel.HEVCProfileMain;
        level.level = avc ? CodecProfileLevel.AVCLevel42 : CodecProfileLevel.HEVCMainTierLevel41;
        CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = avc ? CodecProfileLevel.AVCProfileBaseline : level.profile;
        baseline.level = level.level;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
            .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setIsVendor(hardware)
            .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[] {baseline, level})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build())
            .build();
    }
}
