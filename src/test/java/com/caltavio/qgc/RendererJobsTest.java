/*
 * Checks the drawing that CameraStream and FramingPreview put between the camera and the output,
 * by capturing what is drawn. Camera records the surfaces a capture session is given, and frame
 * posts one picture into the first of them. Gl keeps the last textured quad, so assertCorner can
 * tell where the image's top-left corner ends up and whether the image was turned. Detector
 * records the bitmap passed to face detection. The tests also check that the camera's input
 * surface is released when the stream stops or the preview is dismissed.
 */
package com.caltavio.qgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.media.FaceDetector;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowGLES20;

/** The portrait and AI-overlay jobs through CameraStream and FramingPreview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RendererJobsTest.Camera.class, RendererJobsTest.Gl.class, RendererJobsTest.Detector.class })
public class RendererJobsTest {
    /** Keeps the surfaces the camera is asked to draw into. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Camera extends ShadowCameraDeviceImpl {
        /**
         * Static and shared across sessions; frame uses the first surface recorded.
         */
        static final List<Surface> outputs = new CopyOnWriteArrayList<>();
        @Implementation @Override
        protected void createCaptureSession(List<Surface> targets, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // Recorded, then passed on so the session still opens.
            outputs.addAll(targets);
            super.createCaptureSession(targets, callback, handler);
        }
    }
    /** Keeps the last quad drawn, as x, y, u, v per corner. */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        /**
         * Volatile because the drawing thread writes it while the test thread polls it.
         */
        static volatile float[] quad;
        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
            float[] corners = new float[16];
            ((FloatBuffer) data).duplicate().position(0).get(corners);
            quad = corners;
        }
    }
    /** Keeps what the face detector was given; it finds no faces, as Robolectric's own. */
    @Implements(FaceDetector.class)
    public static class Detector {
        static volatile String seen;
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            // For example "320x240 RGB_565 4": the bitmap size, its pixel format and how many
            // faces may be returned.
            seen = bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig() + " " + faces.length;
            return 0;
        }
    }

    @Before
    public void reset() {
        Devices.install();
        // The static captures are cleared so that a test sees only what it caused.
        Camera.outputs.clear(); Gl.quad = null; Detector.seen = null;
    }

    @Test
    public void portraitStreamTurnsTheImageAndClosesTheRenderer() throws Exception {
        stream(true);
        // Sensor at 90 degrees: the image's top-left corner is drawn at the top-right.
        assertCorner(1, 1);
        // The overlay is off, so no bitmap reaches face detection.
        assertNull(Detector.seen);
    }

    @Test
    public void aiOverlayLooksForFacesInLandscape() throws Exception {
        // Turns the overlay on in the activity's preferences before the stream is built; commit
        // writes the value synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putBoolean("aiOverlay", true).commit();
        stream(false);
        // (-1, 1) is the top-left corner of clip space, so in landscape the image is not turned.
        assertCorner(-1, 1);
        // 640x480 drawn, read back and shrunk to 320 wide.
        assertEquals("320x240 RGB_565 4", Detector.seen);
    }

    @Test
    public void portraitPreviewDrawsUntilDismissed() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraStream.Profile profile = CameraStream.discover(activity, CameraCharacteristics.LENS_FACING_BACK, true).get(0);
        FramingPreview preview = new FramingPreview(activity, profile, new CaptureOptions(false, false, false), () -> {});
        // A 480x640 surface, tall like the portrait profile.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        Surface input = frame();
        assertCorner(1, 1);
        preview.dismiss();
        // Idling the main looper lets the dismissal run; the test then waits up to 5 s for the
        // camera's input surface to be released.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && input.isValid(); i++) Thread.sleep(100);
        assertFalse(input.isValid());
    }

    private void stream(boolean portrait) throws Exception {
        List<CameraStream.Profile> profiles = CameraStream.discover(RuntimeEnvironment.getApplication(),
                CameraCharacteristics.LENS_FACING_BACK, portrait);
        CountDownLatch stopped = new CountDownLatch(1);
        // No server listens: the renderer draws while the stream retries.
        CameraStream stream = new CameraStream(RuntimeEnvironment.getApplication(), "127.0.0.1", 9, "live", "",
                profiles.subList(0, 1), new CaptureOptions(false, false, false), (message, end) -> {
                    // Counts down only on the report flagged as the end of the stream.
                    if (end) stopped.countDown();
                });
        stream.start();
        Surface input = frame();
        stream.stop();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // Once the stream has stopped, the surface the camera drew into must be released.
        assertFalse(input.isValid());
    }

    /** Draws a frame into the camera's output, as the camera would, and waits until it is drawn on. */
    private static Surface frame() throws InterruptedException {
        // Waits up to 5 s for a capture session to be created.
        for (int i = 0; i < 50 && Camera.outputs.isEmpty(); i++) Thread.sleep(100);
        Surface input = Camera.outputs.get(0);
        // Posting an empty canvas gives the surface a new frame, as a camera would.
        input.unlockCanvasAndPost(input.lockCanvas(null));
        for (int i = 0; i < 100 && Gl.quad == null; i++) Thread.sleep(100);
        assertNotNull(Gl.quad);
        return input;
    }

    /** Asserts where the image's top-left corner (texture 0, 1) is drawn. */
    private static void assertCorner(float x, float y) {
        float[] q = Gl.quad;
        int i = 0;
        while (q[i + 2] != 0 || q[i + 3] != 1) i += 4;
        assertEquals(x, q[i], 0);
        assertEquals(y, q[i + 1], 0);
    }
}
