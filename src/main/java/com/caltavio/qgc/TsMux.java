package com.caltavio.qgc;

import java.io.IOException;

/** PLACEHOLDER: MPEG-TS muxer, written in issue 3. */
final class TsMux {
    interface Sink { void write(byte[] data, long timestampMicros) throws IOException; }

    TsMux(boolean hevc, Sink sink) {}

    static byte[] annexB(byte[] data, boolean hevc) { return NalFraming.config(data, hevc); }

    void writeFrame(byte[] data, byte[] parameters, long ptsUs, boolean keyFrame)
            throws IOException {}
}
