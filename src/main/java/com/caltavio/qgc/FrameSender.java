/*
 * Queues encoded frames from the caller and hands them to a Consumer on one daemon writer thread,
 * dropping the whole queue when it gets too long, too large or too old. After a drop it refuses
 * frames until the next keyframe. offer() returns flags: bit 1 means latency is high or frames
 * were dropped, bit 2 means dropped frames need a new keyframe. A send failure on the writer
 * thread is stored and rethrown from the next offer(), and takeSent() returns and clears counts of
 * frames and bytes actually sent.
 */
package com.caltavio.qgc;

import java.io.IOException;
import java.util.ArrayDeque;

/** Drops stale video instead of letting bandwidth spikes create latency. */
final class FrameSender {
    interface Consumer {
        void send(byte[] data, byte[] parameters, long ptsUs, boolean keyFrame)
                throws IOException;
    }

    private static final class Frame {
        final byte[] data;
        final byte[] config;
        final long pts;
        final boolean key;
        final long queuedAt;

        Frame(byte[] data, byte[] config, long pts, boolean key, long queuedAt) {
            this.data = data;
            this.config = config;
            this.pts = pts;
            this.key = key;
            this.queuedAt = queuedAt;
        }
    }

    static final long MAX_AGE_NS = 250_000_000L;
    private static final int MAX_FRAMES = 12;
    private static final int MAX_BYTES = 2_097_152;

    private final ArrayDeque<Frame> queue = new ArrayDeque<>();
    private final Consumer consumer;
    private int queuedBytes;
    private boolean closed;
    private boolean needKey = true;
    private IOException failure;
    private int sentBytes;
    private int sentFrames;
    /**
     * Queue time of the frame being sent now, or 0 when idle; lets offer() measure latency while a
     * slow send holds the writer.
     */
    private long inFlightSince;

    FrameSender(Consumer consumer) {
        this.consumer = consumer;
        Thread writer = new Thread(this::run, "CALTAVIO-SRT");
        writer.setDaemon(true);
        writer.start();
    }

    synchronized int offer(byte[] data, byte[] parameters, long pts, boolean key, long now)
            throws IOException {
        if (failure != null) throw failure;
        if (closed) throw new IOException("Sender closed");
        final Frame oldest = queue.peekFirst();
        // Age is in nanoseconds of the caller's clock. Example: a frame queued 120 ms ago and
        // still in flight gives latencyNs 120_000_000, so bit 1 is set.
        final long latencyNs = inFlightSince != 0 ? now - inFlightSince
                : oldest != null ? now - oldest.queuedAt : 0;
        int overloads = latencyNs >= 100_000_000L ? 1 : 0;
        final boolean stale = oldest != null && (now - oldest.queuedAt >= MAX_AGE_NS
                || queuedBytes + data.length > MAX_BYTES);
        // Example: with 12 frames queued, an incoming non-key frame clears the queue, returns 3
        // and is itself dropped; an incoming keyframe returns 1 and is queued.
        if (queue.size() >= MAX_FRAMES || stale) {
            queue.clear();
            queuedBytes = 0;
            needKey = true;
            overloads |= key ? 1 : 3;
        }
        if (needKey && !key) return overloads;
        needKey = false;
        queue.addLast(new Frame(data, parameters, pts, key, now));
        queuedBytes += data.length;
        notifyAll();
        return overloads;
    }

    synchronized long takeSent() {
        // Frames go in the high 32 bits and bytes in the low 32; the mask keeps a negative byte
        // count from spilling into the frame bits.
        final long result = ((long) sentFrames << 32) | (sentBytes & 0xFFFF_FFFFL);
        sentBytes = 0;
        sentFrames = 0;
        return result;
    }

    synchronized void close() {
        closed = true;
        queue.clear();
        queuedBytes = 0;
        notifyAll();
    }

    private void run() {
        try {
            while (true) {
                final Frame frame;
                synchronized (this) {
                    while (!closed && queue.isEmpty()) wait();
                    if (closed) return;
                    frame = queue.removeFirst();
                    queuedBytes -= frame.data.length;
                    inFlightSince = frame.queuedAt;
                }
                // Sending happens outside the lock so offer() is not blocked by a slow consumer.
                consumer.send(frame.data, frame.config, frame.pts, frame.key);
                synchronized (this) {
                    inFlightSince = 0;
                    sentFrames++;
                    sentBytes += frame.data.length;
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                // close() runs while holding the lock (reentrant), so the writer exits and later
                // offers throw this failure instead of the closed message.
                failure = new IOException("Video send failed", e);
                close();
            }
        }
    }
}
