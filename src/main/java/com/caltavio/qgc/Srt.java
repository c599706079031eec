package com.caltavio.qgc;

/** JNI bridge to libsrt: one caller socket per connection, in live mode. */
final class Srt {
    static { System.loadLibrary("qgcsrt"); }

    private Srt() {}

    /** Connects to host:port with stream id "publish:path"; returns the socket, or -1. */
    static native int open(String host, int port, String path, String pass);

    /** Sends one message; true when libsrt took it. */
    static native boolean send(int socket, byte[] data, long timestampMicros);

    /** The current round-trip estimate, or -1 when it can't be read. */
    static native long roundTripMillis(int socket);

    static native void close(int socket);
}
