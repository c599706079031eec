package com.caltavio.qgc;

import java.io.IOException;
import java.util.Arrays;

/** Packs H.264 or HEVC access units into MPEG-TS, one PES per frame. */
final class TsMux {
    interface Sink { void write(byte[] data, long timestampMicros) throws IOException; }

    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;
    /** Seven packets fill one SRT live payload of 1316 bytes. */
    private static final int GROUP = 7 * 188;
    private static final byte[] PAT = {0x00, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0,
            0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID};

    private final boolean hevc;
    private final Sink sink;
    private final byte[] pmt;
    private final NalFraming framing = new NalFraming();
    private final byte[] continuity = new byte[0x2000];
    private final byte[] group = new byte[GROUP];
    private int filled;
    private boolean started;

    TsMux(boolean hevc, Sink sink) {
        this.hevc = hevc;
        this.sink = sink;
        // One program whose PCR and only stream are on the video PID: 0x1B is H.264, 0x24 HEVC.
        pmt = new byte[] {0x02, (byte) 0xB0, 18, 0, 1, (byte) 0xC1, 0, 0,
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                (byte) (hevc ? 0x24 : 0x1B), (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID,
                (byte) 0xF0, 0};
    }

    static byte[] annexB(byte[] data, boolean hevc) { return NalFraming.config(data, hevc); }

    /**
     * Writes one frame. Data that is not a valid frame is dropped. A key frame, and the first
     * frame, is preceded by PAT and PMT, carries the parameter sets and a PCR.
     */
    void writeFrame(byte[] data, byte[] parameters, long ptsUs, boolean keyFrame)
            throws IOException {
        final byte[] frame = framing.frame(data, hevc);
        if (frame.length == 0) return;
        if (keyFrame || !started) {
            started = true;
            table(0, PAT, ptsUs);
            table(PMT_PID, pmt, ptsUs);
        }
        final long pts = ptsUs * 9 / 100 & 0x1_FFFF_FFFFL;
        final int head = keyFrame && parameters != null ? parameters.length : 0;
        final byte[] pes = new byte[14 + head + frame.length];
        pes[2] = 1;
        pes[3] = (byte) 0xE0;
        // The PES length is 0 (unbounded) when it does not fit 16 bits.
        final int length = pes.length - 6;
        if (length <= 0xFFFF) {
            pes[4] = (byte) (length >> 8);
            pes[5] = (byte) length;
        }
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        pes[9] = (byte) (0x21 | pts >> 29 & 0x0E);
        pes[10] = (byte) (pts >> 22);
        pes[11] = (byte) (pts >> 14 | 1);
        pes[12] = (byte) (pts >> 7);
        pes[13] = (byte) (pts << 1 | 1);
        if (head > 0) System.arraycopy(parameters, 0, pes, 14, head);
        System.arraycopy(frame, 0, pes, 14 + head, frame.length);
        for (int offset = 0; offset < pes.length; ) {
            final boolean pcr = keyFrame && offset == 0;
            final int room = pcr ? 176 : 184;
            final int size = Math.min(room, pes.length - offset);
            // The adaptation field carries the PCR and pads the frame's last packet.
            final int at = packet(VIDEO_PID, offset == 0, 184 - size, pcr ? pts : -1, ptsUs);
            System.arraycopy(pes, offset, group, at, size);
            offset += size;
        }
        flush(ptsUs);
    }

    /** One PSI section with pointer field and CRC, padded with 0xFF. */
    private void table(int pid, byte[] section, long ptsUs) throws IOException {
        final int at = packet(pid, true, 0, -1, ptsUs);
        Arrays.fill(group, at, at + 184, (byte) 0xFF);
        group[at] = 0;
        System.arraycopy(section, 0, group, at + 1, section.length);
        final int crc = crc(section);
        for (int i = 0; i < 4; i++) group[at + 1 + section.length + i] = (byte) (crc >> 24 - 8 * i);
    }

    /** Starts a packet in the group; returns where its payload goes. */
    private int packet(int pid, boolean start, int field, long pcr, long ptsUs)
            throws IOException {
        if (filled == GROUP) flush(ptsUs);
        final int at = filled;
        filled += 188;
        group[at] = 0x47;
        group[at + 1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
        group[at + 2] = (byte) pid;
        group[at + 3] = (byte) ((field > 0 ? 0x30 : 0x10) | continuity[pid]);
        continuity[pid] = (byte) (continuity[pid] + 1 & 0x0F);
        if (field > 0) {
            group[at + 4] = (byte) (field - 1);
            Arrays.fill(group, at + 5, at + 4 + field, (byte) 0xFF);
            if (field > 1) group[at + 5] = 0;
            if (pcr >= 0) {
                // Random access and PCR flags; the PCR base equals the PTS, its extension is 0.
                group[at + 5] = 0x50;
                for (int i = 0; i < 4; i++) group[at + 6 + i] = (byte) (pcr >> 25 - 8 * i);
                group[at + 10] = (byte) (pcr << 7 | 0x7E);
                group[at + 11] = 0;
            }
        }
        return at + 4 + field;
    }

    private void flush(long ptsUs) throws IOException {
        if (filled == 0) return;
        final byte[] data = Arrays.copyOf(group, filled);
        filled = 0;
        sink.write(data, ptsUs);
    }

    /** MPEG-2 CRC32: polynomial 0x04C11DB7, initial value all ones, no reflection. */
    static int crc(byte[] data) {
        int crc = -1;
        for (byte b : data) {
            crc ^= b << 24;
            for (int i = 0; i < 8; i++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }
}
