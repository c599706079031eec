package com.caltavio.qgc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Decides when the renderer is used and how far it turns the camera image. An instance is the
 * overlay itself: drawn by PortraitSurface after each frame, it outlines the faces it finds.
 */
final class AiOverlay {
    private final FaceDetector.Face[] faces = new FaceDetector.Face[4];
    /** Outlines in GL pixels (origin bottom-left) as left, bottom, width, height per face. */
    private final int[] boxes = new int[16];
    private int found, frame;
    private FaceDetector detector;
    private ByteBuffer pixels;

    /** Portrait always needs the renderer; landscape only for the AI overlay setting. */
    static boolean useRenderer(Context context, boolean portrait) {
        return portrait || enabled(context);
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("aiOverlay", false);
    }

    /** Landscape without the renderer sends the sensor image unturned, so 0 matches it. */
    static int rotation(int sensorOrientation, boolean portrait) {
        return portrait ? sensorOrientation : 0;
    }

    /** Looks for faces in every 15th drawn frame; outlines the last ones found in every frame. */
    void draw(int width, int height) {
        if (frame++ % 15 == 0) detect(width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(0.2f, 0.9f, 0.4f, 1);
        int band = Math.max(2, width / 240);
        for (int i = 0; i < found * 4; i += 4) {
            int x = boxes[i], y = boxes[i + 1], w = boxes[i + 2], h = boxes[i + 3];
            int[] bands = { x, y, w, band, x, y + h - band, w, band, x, y, band, h, x + w - band, y, band, h };
            for (int b = 0; b < 16; b += 4) {
                GLES20.glScissor(bands[b], bands[b + 1], bands[b + 2], bands[b + 3]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    private void detect(int width, int height) {
        if (pixels == null) pixels = ByteBuffer.allocateDirect(width * height * 4);
        pixels.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawn.copyPixelsFromBuffer(pixels);
        // At most 320 wide and even, as FaceDetector needs; GL rows come bottom-up, so the copy
        // is also flipped upright.
        float scale = (Math.min(320, width) & ~1) / (float) width;
        Matrix shrink = new Matrix();
        shrink.setScale(scale, -scale);
        Bitmap small = Bitmap.createBitmap(drawn, 0, 0, width, height, shrink, true);
        Bitmap rgb = small.copy(Bitmap.Config.RGB_565, false);
        drawn.recycle(); small.recycle();
        if (detector == null) detector = new FaceDetector(rgb.getWidth(), rgb.getHeight(), faces.length);
        found = detector.findFaces(rgb, faces);
        rgb.recycle();
        PointF mid = new PointF();
        for (int i = 0; i < found; i++) {
            // A box two eye distances wide and 2.4 tall, from 0.9 above the eyes to 1.5 below.
            faces[i].getMidPoint(mid);
            float eyes = faces[i].eyesDistance() / scale;
            float x = mid.x / scale, y = height - mid.y / scale;
            boxes[i * 4] = (int) (x - eyes); boxes[i * 4 + 1] = (int) (y - 1.5f * eyes);
            boxes[i * 4 + 2] = (int) (2 * eyes); boxes[i * 4 + 3] = (int) (2.4f * eyes);
        }
    }
}
