package com.caltavio.qgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FrameSenderTest {
    private static final long T = 1_000_000_000L, MS = 1_000_000L;

    @Test
    public void droppedQueuesFlagAndWaitForAKeyFrame() throws Exception {
        final List<Long> sent = new CopyOnWriteArrayList<>();
        final Semaphore busy = new Semaphore(0), gate = new Semaphore(0), done = new Semaphore(0);
        final FrameSender sender = new FrameSender((data, parameters, pts, key) -> {
            busy.release();
            gate.acquireUninterruptibly();
            gate.release();
            sent.add(pts);
            done.release();
        });
        final byte[] small = new byte[100];
        assertEquals(0, sender.offer(small, null, 0, false, T));
        assertEquals(0, sender.offer(small, null, 1, true, T));
        assertTrue(busy.tryAcquire(5, TimeUnit.SECONDS));
        // Frame 1 is in flight; a full queue of 12 is dropped, and a key frame needs no sync.
        for (int i = 0; i < 12; i++) assertEquals(0, sender.offer(small, null, 2, false, T + MS));
        assertEquals(1, sender.offer(small, null, 3, true, T + MS));
        // Too many bytes drop the queue and ask for a sync frame; plain frames then wait.
        assertEquals(3, sender.offer(new byte[2_097_152], null, 4, false, T + 2 * MS));
        assertEquals(0, sender.offer(small, null, 5, false, T + 2 * MS));
        // A frame queued 250 ms ago is stale; 100 ms in flight also flags congestion.
        assertEquals(0, sender.offer(small, null, 6, true, T + 3 * MS));
        assertEquals(3, sender.offer(small, null, 7, false, T + 253 * MS));
        assertEquals(1, sender.offer(small, null, 8, true, T + 254 * MS));
        gate.release();
        assertTrue(done.tryAcquire(2, 5, TimeUnit.SECONDS));
        assertEquals(List.of(1L, 8L), sent);
        // The count follows each send; polled, it adds up to 2 frames of 100 bytes.
        long packed = 0;
        for (int i = 0; i < 500 && packed != (2L << 32 | 200); i++) {
            packed += sender.takeSent();
            Thread.sleep(10);
        }
        assertEquals(2L << 32 | 200, packed);
        assertEquals(0, sender.takeSent());
        sender.close();
    }
}
