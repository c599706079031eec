package com.caltavio.qgc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the phone's launcher, run by the README's start command: starts MainActivity on
 * Robolectric's host with the device stand-ins, saves a screenshot and, given a server through
 * -Dqgc.host, -Dqgc.port, -Dqgc.path, -Dqgc.pass and -Dqgc.seconds, streams to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Devices.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity app = controller.get();
        final View screen = app.getWindow().getDecorView();
        final Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(
                System.getProperty("qgc.screenshot", "target/screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("模式: " + app.modes.getSelectedItem() + " · " + app.status.getText());
        final String host = System.getProperty("qgc.host");
        if (host == null) return;
        app.host.setText(host);
        app.port.setText(System.getProperty("qgc.port", "8890"));
        app.path.setText(System.getProperty("qgc.path", "live"));
        app.pass.setText(System.getProperty("qgc.pass", ""));
        app.live.performClick();
        watch(app, Long.getLong("qgc.seconds", 10) * 1000);
        app.live.performClick();
        watch(app, 5_000);
        controller.pause().stop().destroy();
    }

    /**
     * Prints each new status line until the time is up or the stream has stopped. The host's
     * clock is moved on with the real one, as on a phone.
     */
    private static void watch(MainActivity app, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        CharSequence shown = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!app.status.getText().toString().contentEquals(shown)) {
                shown = app.status.getText().toString();
                System.out.println(shown);
            }
            if (app.live.getText().toString().equals("开始直播")) return;
            Thread.sleep(100);
        }
    }
}
