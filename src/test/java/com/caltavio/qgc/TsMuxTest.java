package com.caltavio.qgc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TsMuxTest {
    /** One PES of the video PID as a player reads it. */
    static final class Frame {
        long pts;
        boolean pcr;
        /** The PMT's stream type when PAT and PMT came just before this frame, else -1. */
        int streamType = -1;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** A NAL unit of the given header and size, with a 4-byte start code or length. */
    static byte[] nal(int header, int size, boolean annexB) {
        final byte[] nal = new byte[4 + size];
        for (int i = 5; i < nal.length; i++) nal[i] = (byte) (1 + i % 250);
        nal[2] = (byte) (annexB ? 0 : size >> 8);
        nal[3] = (byte) (annexB ? 1 : size);
        nal[4] = (byte) header;
        return nal;
    }

    static byte[] concat(byte[] a, byte[] b) {
        final byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** Reads a transport stream, checking sync bytes, PIDs, continuity and the PES headers. */
    static List<Frame> read(byte[] ts) {
        final Map<Integer, Integer> counters = new HashMap<>();
        final List<Frame> frames = new ArrayList<>();
        Frame frame = null;
        int streamType = -1;
        for (int p = 0; p + 188 <= ts.length; p += 188) {
            assertEquals(0x47, ts[p]);
            final int pid = (ts[p + 1] & 0x1F) << 8 | ts[p + 2] & 0xFF;
            final Integer last = counters.put(pid, ts[p + 3] & 0x0F);
            if (last != null) assertEquals(last + 1 & 0x0F, ts[p + 3] & 0x0F);
            final boolean field = (ts[p + 3] & 0x20) != 0;
            final int at = p + 4 + (field ? 1 + (ts[p + 4] & 0xFF) : 0);
            if (pid == 0x1000) streamType = ts[at + 13] & 0xFF;
            if (pid == 0 || pid == 0x1000) continue;
            assertEquals(0x100, pid);
            if ((ts[p + 1] & 0x40) != 0) {
                frames.add(frame = new Frame());
                frame.pcr = field && ts[p + 4] > 0 && (ts[p + 5] & 0x10) != 0;
                frame.streamType = streamType;
                streamType = -1;
            }
            frame.data.write(ts, at, p + 188 - at);
        }
        for (Frame f : frames) {
            final byte[] pes = f.data.toByteArray();
            assertArrayEquals(new byte[] {0, 0, 1, (byte) 0xE0}, Arrays.copyOf(pes, 4));
            f.pts = ((long) pes[9] & 0x0E) << 29 | (pes[10] & 0xFF) << 22
                    | (pes[11] & 0xFE) << 14 | (pes[12] & 0xFF) << 7 | (pes[13] & 0xFF) >> 1;
            f.data.reset();
            // Up to the PES length: the last frame may still be arriving.
            final int end = Math.min(pes.length, 6 + ((pes[4] & 0xFF) << 8 | pes[5] & 0xFF));
            f.data.write(pes, 9 + pes[8], end - 9 - pes[8]);
        }
        return frames;
    }

    @Test
    public void keyFrameGetsTablesParametersAndPcrInGroupsOfSevenPackets() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final List<Long> times = new ArrayList<>();
        final TsMux mux = new TsMux(false, (data, time) -> {
            assertTrue(data.length <= 1316 && data.length % 188 == 0);
            out.write(data);
            times.add(time);
        });
        final byte[] parameters = concat(nal(0x67, 8, true), nal(0x68, 4, true));
        final byte[] key = nal(0x65, 3000, true);
        final byte[] plain = nal(0x41, 600, false);
        mux.writeFrame(new byte[] {0, 0, 0}, null, 0, true);
        mux.writeFrame(key, parameters, 1_000_000, true);
        mux.writeFrame(plain, parameters, 1_040_000, false);
        final byte[] ts = out.toByteArray();
        // PAT: one program whose PMT is on PID 0x1000; the CRC is MPEG-2's.
        assertArrayEquals(new byte[] {0x47, 0x40, 0, 0x10, 0, 0, (byte) 0xB0, 13, 0, 1,
                (byte) 0xC1, 0, 0, 0, 1, (byte) 0xF0, 0, 0x2A, (byte) 0xB1, 4, (byte) 0xB2},
                Arrays.copyOf(ts, 21));
        // 2 tables + 17 packets of the key frame, then 4 of the plain frame.
        assertEquals(23 * 188, ts.length);
        assertEquals(List.of(1_000_000L, 1_000_000L, 1_000_000L, 1_040_000L), times);
        final List<Frame> frames = read(ts);
        assertEquals(2, frames.size());
        assertEquals(0x1B, frames.get(0).streamType);
        assertTrue(frames.get(0).pcr);
        assertEquals(90_000, frames.get(0).pts);
        assertArrayEquals(concat(parameters, key), frames.get(0).data.toByteArray());
        // A plain frame gets neither tables nor PCR.
        assertEquals(-1, frames.get(1).streamType);
        assertEquals(false, frames.get(1).pcr);
    }

    @Test
    public void hevcStreamTypeInTablesBeforeFirstFrame() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // HEVC TRAIL_R: type 1, temporal id plus one 1.
        new TsMux(true, (data, time) -> out.write(data))
                .writeFrame(nal(0x02, 100, true), null, 0, false);
        assertEquals(0x24, read(out.toByteArray()).get(0).streamType);
    }

    @Test
    public void failingSinkFailsTheFrame() {
        final TsMux mux = new TsMux(false, (data, time) -> { throw new IOException("down"); });
        assertThrows(IOException.class, () -> mux.writeFrame(nal(0x65, 10, true), null, 0, true));
    }
}
