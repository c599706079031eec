/*
 * Sets up EGL on an output surface and gives the camera an input Surface backed by a
 * SurfaceTexture. Each draw latches the newest camera frame into an external texture and renders
 * it as a full-view quad whose texture corners are turned by quarter turns. The optional AiOverlay
 * is drawn on top, then the buffer is swapped with the camera's timestamp. open must come before
 * input and draw. close releases in reverse order and resets the fields, so a second call does
 * nothing.
 */
package com.caltavio.qgc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's frames, turned by the rotation, onto an encoder or preview surface. open,
 * draw and close run on one thread; frames arrive on the handler given to open.
 */
final class PortraitSurface {
    /**
     * The vertex shader passes the position through and multiplies the texture coordinate by the
     * SurfaceTexture's transform.
     */
    private static final String VERTEX = "attribute vec4 p; attribute vec4 t; uniform mat4 m;"
            + " varying vec2 v; void main() { gl_Position = p; v = (m * t).xy; }";
    /**
     * The extension directive must stand on its own line, hence the newline.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 v; uniform samplerExternalOES s;"
            + " void main() { gl_FragColor = texture2D(s, v); }";
    private EGLDisplay display; private EGLContext context; private EGLSurface eglSurface;
    private SurfaceTexture frames; private Surface input; private int texture, program;
    private FloatBuffer quad; private AiOverlay overlay;
    private final float[] transform = new float[16];
    /** Set on the handler thread when the camera delivers a frame, cleared by draw. */
    private volatile boolean pending;

    /**
     * Reads the setting once; to take effect it must be called before draw.
     */
    void enableAi(Context context) {
        if (AiOverlay.enabled(context)) overlay = new AiOverlay();
    }

    void open(Surface output, int width, int height, int rotation, Handler handler, Runnable onFrame)
            throws IOException {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version land at indices 0 and 1.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw new IOException("EGL 初始化失败");
        // Recordable, since the output may be an encoder's input surface.
        int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1]; int[] count = new int[1];
        // One matching config is enough; a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1)
            throw new IOException("EGL 无可用配置");
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) throw new IOException("EGL 上下文创建失败");
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], output,
                new int[] { EGL14.EGL_NONE }, 0);
        // Making the context current binds it to this thread, so the later GL and updateTexImage
        // calls must run on the same thread.
        if (eglSurface == null || eglSurface.equals(EGL14.EGL_NO_SURFACE)
                || !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))
            throw new IOException("EGL 输出表面创建失败");
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0); texture = names[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Strip corners bottom-left, bottom-right, top-left, top-right as x, y, u, v. Each
        // corner samples the image corner `rotation` quarter turns further counterclockwise,
        // which turns the image clockwise: at 90 the image's top-left lands at the top-right.
        float[] corners = { 0, 0, 1, 0, 1, 1, 0, 1 }; int[] strip = { 0, 1, 3, 2 };
        float[] vertices = new float[16];
        for (int i = 0; i < 4; i++) {
            // Position corners map 0..1 to clip space -1..1. At 180 the bottom-left vertex samples
            // image corner 2, the top-right, so the image is upside down. A rotation that is not a
            // multiple of 90 is truncated, so 45 acts as 0.
            int from = (strip[i] + rotation / 90) % 4;
            vertices[i * 4] = corners[strip[i] * 2] * 2 - 1; vertices[i * 4 + 1] = corners[strip[i] * 2 + 1] * 2 - 1;
            vertices[i * 4 + 2] = corners[from * 2]; vertices[i * 4 + 3] = corners[from * 2 + 1];
        }
        // 16 floats of 4 bytes; native byte order is what GL reads.
        quad = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        frames = new SurfaceTexture(texture);
        // Camera frames are produced at this size.
        frames.setDefaultBufferSize(width, height);
        // Runs on the handler's thread, hence the volatile flag; onFrame lets the caller schedule
        // a draw.
        frames.setOnFrameAvailableListener(available -> {
            pending = true;
            if (onFrame != null) onFrame.run();
        }, handler);
        input = new Surface(frames);
    }

    Surface input() { return input; }

    void draw(int width, int height) throws IOException {
        // With no new frame nothing is swapped, so the output gets no repeated frame.
        if (!pending) return;
        pending = false;
        frames.updateTexImage();
        frames.getTransformMatrix(transform);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "m"), 1, false, transform, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "s"), 0);
        // Interleaved as x, y, u, v: p starts at float 0 and t at float 2, with a 16-byte stride.
        attribute("p", 0); attribute("t", 2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Drawn into the same buffer after the image, so the outlines reach the encoder or preview
        // too.
        if (overlay != null) overlay.draw(width, height);
        // The camera's timestamp keeps the encoder's timing instead of the time of drawing.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, frames.getTimestamp());
        if (!EGL14.eglSwapBuffers(display, eglSurface)) throw new IOException("EGL 提交画面失败");
    }

    void close() {
        if (input != null) input.release();
        if (frames != null) frames.release();
        // Deleted while the context is still current, before it is unbound below.
        if (texture != 0) GLES20.glDeleteTextures(1, new int[] { texture }, 0);
        if (program != 0) GLES20.glDeleteProgram(program);
        if (display != null) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != null) EGL14.eglDestroySurface(display, eglSurface);
            if (context != null) EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
        input = null; frames = null; texture = program = 0; display = null; eglSurface = null; context = null;
    }

    private void attribute(String name, int offset) {
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        // Positioning the buffer at the offset makes GL read from that float onward.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad.position(offset));
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
