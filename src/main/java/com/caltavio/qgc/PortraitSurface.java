package com.caltavio.qgc;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;

/** PLACEHOLDER: GLES renderer, written in issue 5. */
final class PortraitSurface {
    void enableAi(Context context) {}
    void open(Surface output, int width, int height, int rotation, Handler handler, Runnable onFrame)
            throws IOException {}
    Surface input() { return null; }
    void draw(int width, int height) throws IOException {}
    void close() {}
}
