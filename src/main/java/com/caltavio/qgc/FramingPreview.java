/*
 * Shows a dialog with a camera preview so the user can frame the shot before streaming. A private
 * handler thread runs every camera step: the TextureView's surface triggers open(), which feeds
 * the camera either straight into the view or through a PortraitSurface that redraws on each
 * frame, then opens the camera, creates a session and starts Controls at 30 fps. Dismissing the
 * dialog sets closing, and each asynchronous step checks it and closes what it just created. The
 * thread quits and onClosed runs on the UI thread only after resources are released and the camera
 * has reported closed.
 */
package com.caltavio.qgc;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;

/** Framing preview dialog shown before streaming starts. */
final class FramingPreview implements TextureView.SurfaceTextureListener {
    private final Activity owner;
    private final CameraStream.Profile profile;
    private final HandlerThread thread = new HandlerThread("CALTAVIO-Framing");
    private final Handler handler;
    private final AlertDialog dialog;
    private final Runnable onClosed;
    private final CaptureOptions options;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private Surface window;
    private PortraitSurface portraitSurface;
    /**
     * True from openCamera until the camera reports onClosed; finishWhenReady waits on it so the
     * thread is not quit while camera callbacks are still pending.
     */
    private boolean opening;
    /**
     * Written from the UI thread and read on the handler thread, hence volatile.
     */
    private volatile boolean closing;
    /**
     * Set and read only on the handler thread.
     */
    private boolean released;

    FramingPreview(Activity activity, CameraStream.Profile selected, CaptureOptions captureOptions,
            Runnable dismissed) {
        owner = activity;
        profile = selected;
        options = captureOptions;
        onClosed = dismissed;
        thread.start();
        handler = new Handler(thread.getLooper());
        final TextureView texture = new TextureView(activity);
        texture.setSurfaceTextureListener(this);
        final FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(0xFF111D28);
        final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The view keeps the output aspect: width is the smaller of 80% of screen width and 62% of
        // screen height times the aspect. Example: a 1080x2400 screen and 1920x1080 output give
        // min(864, 2645) = 864 wide and 486 high.
        final float videoAspect = profile.outputWidth / (float) profile.outputHeight;
        final int width = Math.min((int) (screenWidth * 0.8f),
                (int) (screenHeight * 0.62f * videoAspect));
        final int height = Math.round(width / videoAspect);
        content.addView(texture, new FrameLayout.LayoutParams(
                width, height, Gravity.CENTER));
        dialog = new AlertDialog.Builder(activity)
                .setTitle("开播前取景").setView(content)
                .setPositiveButton("完成", null).create();
        // Release is posted to the handler thread so it runs after any camera step already queued
        // there, never alongside it.
        dialog.setOnDismissListener(stopped -> {
            closing = true;
            handler.post(() -> {
                release();
                released = true;
                finishWhenReady();
            });
        });
        dialog.show();
    }

    void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture bound, int width, int height) {
        handler.post(() -> {
            // Opening runs on the handler thread and is skipped if the dialog closed before the
            // surface arrived.
            if (!closing) open(bound, width, height);
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture bound, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture bound) {
        closing = true;
        // Returning true lets the TextureView release the SurfaceTexture itself; closing stops
        // later frame draws and opens.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture bound) {
    }

    private void open(SurfaceTexture bound, int width, int height) {
        final CameraManager manager = owner.getSystemService(CameraManager.class);
        try {
            // Portrait output sizes the buffer to the output size; otherwise the camera mode size
            // is used, since the camera writes into it directly.
            bound.setDefaultBufferSize(profile.portrait ? profile.outputWidth : profile.mode.width,
                    profile.portrait ? profile.outputHeight : profile.mode.height);
            window = new Surface(bound);
            final Surface input;
            // With the renderer, the camera targets the renderer's input surface and the renderer
            // draws into window; a draw error is reported through failed().
            if (AiOverlay.useRenderer(owner, profile.portrait)) {
                portraitSurface = new PortraitSurface();
                portraitSurface.enableAi(owner);
                portraitSurface.open(window, profile.mode.width, profile.mode.height,
                        AiOverlay.rotation(profile.rotation, profile.portrait), handler,
                        () -> {
                            if (closing) return;
                            try {
                                portraitSurface.draw(profile.outputWidth, profile.outputHeight);
                            } catch (IOException | RuntimeException e) {
                                failed();
                            }
                        });
                input = portraitSurface.input();
            } else input = window;
            final CaptureOptions.Controls controls =
                    options.controls(manager.getCameraCharacteristics(profile.cameraId), 30);
            // Set before openCamera so a dismiss arriving meanwhile still waits for onClosed.
            opening = true;
            manager.openCamera(profile.cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // Stored before the closing check so release() can close it if it runs later.
                    camera = opened;
                    if (closing) {
                        opened.close();
                        return;
                    }
                    try {
                        opened.createCaptureSession(Collections.singletonList(input),
                                new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession active) {
                                // A dismiss during session setup closes the new session here,
                                // since release() may already have run without seeing it.
                                if (closing) {
                                    active.close();
                                    return;
                                }
                                session = active;
                                try {
                                    final CaptureRequest.Builder request =
                                            opened.createCaptureRequest(
                                                    CameraDevice.TEMPLATE_PREVIEW);
                                    request.addTarget(input);
                                    controls.start(active, request, handler);
                                } catch (CameraAccessException | RuntimeException e) {
                                    failed();
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession failedSession) {
                                failedSession.close();
                                failed();
                            }
                        }, handler);
                    } catch (CameraAccessException | RuntimeException e) {
                        failed();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    // The device is recorded and closed; its onClosed callback then clears
                    // opening.
                    camera = disconnected;
                    disconnected.close();
                    failed();
                }

                @Override
                public void onError(CameraDevice failed, int error) {
                    camera = failed;
                    failed.close();
                    failed();
                }

                @Override
                public void onClosed(CameraDevice closed) {
                    // Final camera callback; clearing opening lets a pending teardown finish.
                    camera = null;
                    opening = false;
                    finishWhenReady();
                }
            }, handler);
        } catch (CameraAccessException | IOException | RuntimeException e) {
            // The camera open never started, so no onClosed will arrive and opening must be
            // cleared here.
            opening = false;
            failed();
        }
    }

    private void finishWhenReady() {
        // Needs both the dismiss-side release and the camera's close; whichever happens second
        // completes the teardown.
        if (!released || opening) return;
        thread.quitSafely();
        owner.runOnUiThread(onClosed);
    }

    private void failed() {
        owner.runOnUiThread(() -> {
            // Skipped while closing so a failure caused by teardown shows no message.
            if (closing) return;
            Toast.makeText(owner, "无法打开取景，请检查相机权限或占用情况。",
                    Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
    }

    /**
     * Closes in dependency order: session, camera, renderer, then the view surface it draws into.
     */
    private void release() {
        if (session != null) session.close();
        if (camera != null) camera.close();
        if (portraitSurface != null) portraitSurface.close();
        if (window != null) window.release();
    }
}
