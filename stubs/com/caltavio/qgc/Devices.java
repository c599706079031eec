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
 * Stands in for the phone's cameras and encoders: back camera "0" (sensor at 90 degrees) and front
 * camera "1" (270), each giving MediaCodec and SurfaceTexture 640x480, 1280x720 and 1920x1080, and
 * hardware H.264 (listing High profile) and H.265 encoders beside a software H.264 one.
 */
final class Devices {
    private Devices() {}

    /** Registers cameras and encoders and resets ShadowEncoder; the back camera has 60 fps. */
    static void install() {
        install(new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60));
    }

    /** As install(), with the back camera's auto-exposure fps ranges given. */
    @SafeVarargs
    static void install(Range<Integer>... backRates) {
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera(LENS_FACING_BACK, 90, backRates));
        shadowOf(cameras).addCamera("1", camera(LENS_FACING_FRONT, 270, new Range<>(15, 30), new Range<>(30, 30)));
        ShadowMediaCodecList.addCodec(encoder("c2.qgc.avc.encoder", "video/avc", true, "1-60000000"));
        ShadowMediaCodecList.addCodec(encoder("c2.qgc.hevc.encoder", "video/hevc", true, "1-40000000"));
        ShadowMediaCodecList.addCodec(encoder("c2.android.avc.encoder", "video/avc", false, "1-12000000"));
        ShadowEncoder.resetStatics();
    }

    @SafeVarargs
    private static CameraCharacteristics camera(int facing, int orientation, Range<Integer>... rates) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        boolean back = facing == LENS_FACING_BACK;
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, rates);
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        // The front camera has fixed focus and no stabilization.
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back ? new int[] {
            CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_VIDEO} : new int[1]);
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
            back ? new int[] {CONTROL_VIDEO_STABILIZATION_MODE_OFF, CONTROL_VIDEO_STABILIZATION_MODE_ON} : new int[1]);
        // MediaCodec and SurfaceTexture take the PRIVATE format; the sensor reads out at 60 fps
        // up to 720p, 1080p at 30.
        int[] widths = {640, 1280, 1920}, heights = {480, 720, 1080};
        StreamConfiguration[] outputs = new StreamConfiguration[3];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[3];
        for (int i = 0; i < 3; i++) {
            outputs[i] = new StreamConfiguration(ImageFormat.PRIVATE, widths[i], heights[i], false);
            durations[i] = new StreamConfigurationDuration(ImageFormat.PRIVATE, widths[i], heights[i],
                i < 2 ? 16_666_666 : 33_333_333);
        }
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
            outputs, durations, new StreamConfigurationDuration[0], null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, false));
        return chars;
    }

    /** An encoder taking up to 1920x1080 either way round at up to 60 fps; bitrates in bit/s. */
    static MediaCodecInfo encoder(String name, String mime, boolean hardware, String bitrates) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setString("size-range", "64x64-1920x1920");
        format.setString("frame-rate-range", "1-60");
        format.setString("bitrate-range", bitrates);
        format.setString("feature-bitrate-modes", "VBR,CBR");
        CodecProfileLevel level = new CodecProfileLevel();
        boolean avc = mime.equals("video/avc");
        level.profile = avc ? CodecProfileLevel.AVCProfileHigh : CodecProfileLevel.HEVCProfileMain;
        level.level = avc ? CodecProfileLevel.AVCLevel42 : CodecProfileLevel.HEVCMainTierLevel41;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
            .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
            .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                .setProfileLevels(new CodecProfileLevel[] {level})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
            .build();
    }
}
