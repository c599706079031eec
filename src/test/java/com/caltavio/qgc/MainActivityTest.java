/*
 * Drives MainActivity under Robolectric, using the fake devices from Devices.install and the
 * camera permission granted. It covers the mode list, the preview dialog, streaming, error paths,
 * capture options and saved settings. The Session shadow records every repeating and single
 * capture request in a static list shared by all tests, which assertOptionsRequested inspects and
 * clears. Work that finishes on other threads is awaited with until, which runs the main looper
 * and real time side by side. The streaming test sends to a local listener from SrtServer and
 * checks the file it writes.
 */
package com.caltavio.qgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Session.class)
public class MainActivityTest {
    /** Keeps the requests that the camera is given. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl",
            isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so it outlives a test; tests that read it clear it first. Copy-on-write lets the
         * test stream over the list while requests keep being added.
         */
        static final List<CaptureRequest> requests = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            requests.add(request);
            // Each request is recorded and then passed on, so the session behaves as it would
            // without the shadow.
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            // Single captures are recorded too, since a focus trigger may arrive as one rather
            // than as a repeating request.
            requests.add(request);
            return super.capture(request, callback, handler);
        }
    }

    /**
     * Kept so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void devices() {
        // Each test starts from the default fake cameras and encoders, with the camera permission
        // already granted.
        Devices.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the UI thread, its clock kept with the real one, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 100 ms, about 20 s in all. The looper's clock moves by as much as
        // real time passes, so both main-thread timers and background threads get to run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Checked again after the loop, so a condition that never holds fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> labels(MainActivity app) {
        final List<String> shown = new ArrayList<>();
        for (int i = 0; i < app.modes.getCount(); i++) shown.add((String) app.modes.getItemAtPosition(i));
        return shown;
    }

    private static List<String> distinct(List<CameraStream.Profile> profiles) {
        final List<String> labels = new ArrayList<>();
        for (CameraStream.Profile profile : profiles) {
            // Keeps the first profile with each label, in discover's order, which is what the mode
            // list is expected to show.
            if (!labels.contains(profile.mode.toString())) labels.add(profile.mode.toString());
        }
        return labels;
    }

    private static TextureView texture(View view) {
        // Depth-first search of the view tree for the first TextureView; returns null when there
        // is none.
        if (view instanceof TextureView) return (TextureView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            final TextureView found = texture(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void modeListHasOneEntryPerLabelForCameraAndOrientation() throws Exception {
        final MainActivity app = start();
        final List<String> landscape = labels(app);
        assertFalse(landscape.isEmpty());
        assertEquals(distinct(CameraStream.discover(app, CameraCharacteristics.LENS_FACING_BACK, false)), landscape);
        // Switching to the front camera and to portrait must rebuild the list for that camera and
        // orientation.
        app.front.setChecked(true);
        app.portrait.setChecked(true);
        assertEquals(distinct(CameraStream.discover(app, CameraCharacteristics.LENS_FACING_FRONT, true)), labels(app));
    }

    @Test
    public void previewOpensClosesAndReportsACameraThatCannotOpen() throws Exception {
        final MainActivity app = start();
        app.preview.performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        final TextureView view = texture(dialog.getWindow().getDecorView());
        // The test hands the preview's listener a 640x360 surface itself, as the view would once
        // its surface is ready.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once closed, the camera is free and the next preview may open.
        until(() -> {
            // Clicking is repeated inside the condition until a different dialog shows, since
            // early clicks may come before the closed preview has let the camera go.
            app.preview.performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != dialog;
        });
        final AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, second);
        // Removing the back camera before the surface arrives makes opening fail, which must show
        // the toast and close the dialog.
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        texture(second.getWindow().getDecorView()).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        until(() -> "无法打开取景，请检查相机权限或占用情况。".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> !second.isShowing());
    }

    @Test
    public void streamStartsReportsAndStops() throws Exception {
        final MainActivity app = start();
        // No passphrase; the try block stops the listener process at the end.
        try (SrtServer server = SrtServer.start(null)) {
            app.host.setText("127.0.0.1");
            app.port.setText(String.valueOf(server.port()));
            app.path.setText("live");
            app.live.performClick();
            // The button text changes at once on click, before any connection is made.
            assertEquals("停止直播", app.live.getText().toString());
            // Waits until the status shows a measurement, marked by the 实测 prefix.
            until(() -> app.status.getText().toString().startsWith("实测"));
            // No preview while streaming.
            final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            app.preview.performClick();
            // No new dialog means the preview button did nothing while live.
            assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
            app.live.performClick();
            until(() -> "开始直播".equals(app.live.getText().toString()));
            assertEquals("已停止", app.status.getText().toString());
            final byte[] received = Files.readAllBytes(server.output().toPath());
            // MPEG transport stream packets are 188 bytes and begin with the sync byte 0x47, so
            // the starts of the first two packets are checked.
            assertTrue(received.length > 188 && received[0] == 0x47 && received[188] == 0x47);
        }
    }

    @Test
    public void serverDownGivesRetryAndBadPortNoStart() throws Exception {
        final MainActivity app = start();
        app.host.setText("127.0.0.1");
        // 70000 is above 65535, so start is refused with a message and the button keeps its start
        // text.
        app.port.setText("70000");
        app.live.performClick();
        assertEquals("端口须为 1–65535 的数字。", app.status.getText().toString());
        assertEquals("开始直播", app.live.getText().toString());
        // A listener is started only to obtain a free port and is closed again, leaving nothing to
        // answer there.
        try (SrtServer closed = SrtServer.start(null)) {
            app.port.setText(String.valueOf(closed.port()));
        }
        app.live.performClick();
        until(() -> app.status.getText().toString().startsWith("连接失败，正在重试"));
        // A second click cancels the retrying stream.
        app.live.performClick();
        until(() -> "开始直播".equals(app.live.getText().toString()));
    }

    @Test
    public void failedStreamTurnsButtonBackAndNoModesGiveMessage() throws Exception {
        final MainActivity app = start();
        final CameraManager cameras = app.getSystemService(CameraManager.class);
        // With the back camera gone, starting fails, the button turns back and the status gives
        // the failure.
        shadowOf(cameras).removeCamera("0");
        app.live.performClick();
        until(() -> "开始直播".equals(app.live.getText().toString()));
        assertTrue(app.status.getText().toString().startsWith("无法开播。"));
        // With both cameras gone, choosing the front one leaves an empty mode list and a message
        // instead.
        shadowOf(cameras).removeCamera("1");
        app.front.setChecked(true);
        assertEquals(0, app.modes.getCount());
        assertEquals("此相机没有可用的硬编码画质档位。", app.status.getText().toString());
    }

    /** Focus locked by a trigger, stabilization on, then exposure locked: the switches' options. */
    private static void assertOptionsRequested() throws InterruptedException {
        // Waits for a focus trigger start in any request, since the trigger can come after the
        // first requests.
        until(() -> Session.requests.stream().anyMatch(request -> Integer.valueOf(
                CaptureRequest.CONTROL_AF_TRIGGER_START).equals(
                request.get(CaptureRequest.CONTROL_AF_TRIGGER))));
        // The first request already carries auto focus mode and stabilization on; the exposure
        // lock may come in a later request.
        final CaptureRequest first = Session.requests.get(0);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO,
                (int) first.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                (int) first.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        assertTrue(Session.requests.stream().anyMatch(
                request -> Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))));
        // Cleared so a later call sees only new requests.
        Session.requests.clear();
    }

    @Test
    public void captureOptionsReachTheStreamAndPreviewRequests() throws Exception {
        // The list is static and may still hold requests from earlier tests.
        Session.requests.clear();
        final MainActivity app = start();
        app.focus.setChecked(true);
        app.stabilization.setChecked(true);
        app.exposure.setChecked(true);
        // Only the host is set; the requests are checked while the stream starts, whether or not
        // it connects.
        app.host.setText("127.0.0.1");
        app.live.performClick();
        assertOptionsRequested();
        app.live.performClick();
        until(() -> "开始直播".equals(app.live.getText().toString()));
        app.preview.performClick();
        // The preview, with the same switches on, must send the same options.
        texture(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertOptionsRequested();
    }

    @Test
    public void settingsAreKeptForTheNextStart() {
        MainActivity app = start();
        app.host.setText("example.org");
        app.port.setText("9000");
        app.path.setText("cam");
        app.pass.setText("0123456789ab");
        app.front.setChecked(true);
        app.portrait.setChecked(true);
        app.focus.setChecked(true);
        // Adaptive is turned off and stabilization left untouched, so both must come back
        // unchecked.
        app.adaptive.setChecked(false);
        app.ai.setChecked(true);
        // Destroying the activity and building a new one shows that the values outlive the
        // instance.
        controller.pause().stop().destroy();
        app = start();
        assertEquals("example.org", app.host.getText().toString());
        assertEquals("9000", app.port.getText().toString());
        assertEquals("cam", app.path.getText().toString());
        assertEquals("0123456789ab", app.pass.getText().toString());
        assertTrue(app.front.isChecked() && app.portrait.isChecked() && app.focus.isChecked());
        assertFalse(app.adaptive.isChecked() || app.stabilization.isChecked());
        assertTrue(app.ai.isChecked());
    }
}
