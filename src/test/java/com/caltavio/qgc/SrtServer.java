package com.caltavio.qgc;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Debian's srt-live-transmit listening on a free loopback port, writing what it gets to a file. */
final class SrtServer implements AutoCloseable {
    private final Process process;
    private final int port;
    private final File output;

    private SrtServer(Process process, int port, File output) {
        this.process = process;
        this.port = port;
        this.output = output;
    }

    /** Starts a listener, with the passphrase unless it is null, and waits until it is bound. */
    static SrtServer start(String passphrase) throws IOException, InterruptedException {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        final int port;
        try (DatagramSocket free = new DatagramSocket(0, loopback)) { port = free.getLocalPort(); }
        final File output = File.createTempFile("srt", ".ts");
        output.deleteOnExit();
        final String uri = "srt://127.0.0.1:" + port + "?mode=listener"
                + (passphrase == null ? "" : "&passphrase=" + passphrase);
        // stdbuf makes its stdout unbuffered, so the file grows as packets arrive.
        final Process process = new ProcessBuilder("stdbuf", "-o0", "srt-live-transmit", "-q",
                uri, "file://con")
                .redirectOutput(output).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Listening shows as the port's entry in the kernel's UDP table.
        final String entry = String.format(":%04X ", port);
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            if (Files.readString(Path.of("/proc/net/udp")).contains(entry)) {
                return new SrtServer(process, port, output);
            }
            Thread.sleep(50);
        }
        process.destroyForcibly();
        throw new IOException("srt-live-transmit did not listen on " + port);
    }

    int port() { return port; }

    /** What the listener received. */
    File output() { return output; }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
