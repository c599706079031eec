/*
 * Turns three requested camera options (one-shot focus lock, video stabilization, exposure lock)
 * into a Controls object that enables only what the camera's characteristics report as available,
 * then applies those settings to a repeating capture request. Controls.start sets the focus mode
 * and starts the repeating request with stabilization, falling back to a request without it if the
 * camera rejects it. After a delay it locks exposure and fires a single autofocus trigger. A
 * capture callback attached to every repeating request logs measured frame rate, the largest frame
 * gap and the reported stabilization mode about every three seconds.
 */
package com.caltavio.qgc;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Log;

/** Explicit focus, stabilization and exposure controls for camera capture. */
final class CaptureOptions {
    private static final String TAG = "CALTAVIO-Camera2";

    final boolean focusLock;
    final boolean stabilization;
    final boolean exposureLock;

    CaptureOptions(boolean lockAf, boolean stabilizeVideo, boolean lockAe) {
        focusLock = lockAf;
        stabilization = stabilizeVideo;
        exposureLock = lockAe;
    }

    /**
     * Each flag needs both the request and camera support, and a null capability array counts as
     * unsupported. Stabilization is also refused above 30 fps, so controls(chars, 60) never
     * enables it. Continuous video focus is chosen from support alone and is used only when
     * one-shot focus is off.
     */
    Controls controls(CameraCharacteristics cameraCharacteristics, int fps) {
        final int[] focusModes = cameraCharacteristics.get(
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        final int[] stabilizationModes = cameraCharacteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        final boolean lockFocus = focusLock && supports(
                focusModes, CaptureRequest.CONTROL_AF_MODE_AUTO);
        final boolean continuousFocus = supports(
                focusModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        final boolean canDisableEis = supports(
                stabilizationModes,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        // Stabilization is turned on only when the camera also lists OFF, so the fallback path can
        // switch it off explicitly.
        final boolean eis = stabilization && fps <= 30 && canDisableEis && supports(
                stabilizationModes, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        // Boolean.TRUE.equals treats a missing key as false.
        final boolean lockExposure = exposureLock
                && Boolean.TRUE.equals(cameraCharacteristics.get(
                CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE));
        return new Controls(lockFocus, continuousFocus, eis, canDisableEis, lockExposure);
    }

    static final class Controls {
        private final boolean oneShot;
        private final boolean continuous;
        private final boolean stabilize;
        private final boolean canDisableEis;
        private final boolean lockAe;
        /**
         * The timing fields are touched only from this callback, and start() registers it with the
         * same handler on every repeating request.
         */
        private final CameraCaptureSession.CaptureCallback measurements =
                new CameraCaptureSession.CaptureCallback() {
            private long start;
            private long last;
            private int intervals;
            private long largestGap;

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                final Long current = result.get(CaptureResult.SENSOR_TIMESTAMP);
                // Skips missing timestamps and any that do not move forward, so a repeated or
                // reordered result cannot add a zero or negative gap.
                if (current == null || current <= last) return;
                final long timestamp = current;
                if (start == 0) start = timestamp;
                if (last != 0) {
                    intervals++;
                    largestGap = Math.max(largestGap, timestamp - last);
                }
                last = timestamp;
                // Sensor timestamps are in nanoseconds, so a report is logged once at least three
                // seconds have passed since the window began. Example: 90 intervals over
                // 3_000_000_000 ns log fps=30.
                if (timestamp - start < 3_000_000_000L) return;
                final Integer eis = result.get(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE);
                Log.i(TAG, "camera fps=" + Math.round(intervals * 1_000_000_000D
                        / (timestamp - start))
                        + " maxGapMs=" + largestGap / 1_000_000
                        + " eis=" + eis);
                // The window restarts at this frame; last stays set, so the next frame's gap
                // counts in the new window.
                start = timestamp;
                intervals = 0;
                largestGap = 0;
            }
        };

        Controls(boolean lockAf, boolean autoAf, boolean enableEis, boolean disableEis,
                boolean lockExposure) {
            oneShot = lockAf;
            continuous = autoAf;
            stabilize = enableEis;
            canDisableEis = disableEis;
            lockAe = lockExposure;
        }

        void start(CameraCaptureSession session, CaptureRequest.Builder request, Handler handler)
                throws CameraAccessException {
            // One-shot AUTO wins over continuous when both apply; with neither, the template's
            // focus mode is left alone.
            if (oneShot || continuous) request.set(CaptureRequest.CONTROL_AF_MODE,
                    oneShot ? CaptureRequest.CONTROL_AF_MODE_AUTO
                            : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            if (stabilize) {
                try {
                    request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                    session.setRepeatingRequest(request.build(), measurements, handler);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Camera rejected video stabilization; retrying without it", e);
                    repeatWithoutStabilization(session, request, handler);
                }
            } else repeatWithoutStabilization(session, request, handler);
            // The locks are applied 650 ms after the repeating request starts, on the same handler
            // and with the same builder, so the AE lock stays in every later request built from
            // it.
            if (oneShot || lockAe) handler.postDelayed(() -> {
                try {
                    if (lockAe) {
                        request.set(CaptureRequest.CONTROL_AE_LOCK, true);
                        session.setRepeatingRequest(request.build(), measurements, handler);
                    }
                    if (oneShot) {
                        request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CaptureRequest.CONTROL_AF_TRIGGER_START);
                        // The trigger goes out as a single capture rather than a repeating one, so
                        // focus is started once.
                        try {
                            session.capture(request.build(), null, handler);
                        } finally {
                            // Resetting to IDLE in finally keeps later builds from this shared
                            // builder from re-triggering autofocus, even if capture() throws.
                            request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        }
                    }
                } catch (CameraAccessException | RuntimeException e) {
                    Log.w(TAG, "Camera refused delayed focus or exposure lock", e);
                }
            }, 650);
        }

        private void repeatWithoutStabilization(CameraCaptureSession session,
                CaptureRequest.Builder request, Handler handler) throws CameraAccessException {
            // OFF is set only when the camera lists that mode; otherwise the template's value is
            // kept.
            if (canDisableEis) request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            session.setRepeatingRequest(request.build(), measurements, handler);
        }
    }

    /**
     * Linear scan; a null array means the capability is absent and yields false.
     */
    static boolean supports(int[] available, int requested) {
        if (available == null) return false;
        for (int value : available) if (value == requested) return true;
        return false;
    }

    /**
     * Any RuntimeException is logged and swallowed, so teardown can continue past a failed
     * encoder.
     */
    static void releaseCodec(MediaCodec codec) {
        try {
            codec.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to release video encoder", e);
        }
    }

    static void stopCodec(MediaCodec codec) {
        try {
            codec.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "Video encoder had already stopped or failed", e);
        }
    }
}
