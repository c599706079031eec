/*
 * Converts H.264 or HEVC encoder output to Annex B, whether it arrives with start codes or with
 * 4-byte big-endian length prefixes, and returns an empty array for anything it cannot validate.
 * frame() remembers which format a stream used, so ambiguous later buffers are read the same way.
 * config() uses a fresh instance and also accepts a bare parameter-set NAL with no prefix.
 */
package com.caltavio.qgc;

import java.io.ByteArrayOutputStream;

final class NalFraming {
    private static final byte[] START = {0, 0, 0, 1};
    private static final byte[] EMPTY = new byte[0];

    private enum Format { UNKNOWN, ANNEX_B, LENGTH_PREFIXED }

    /**
     * Only frame() updates this, learned from buffers whose format is unambiguous.
     */
    private Format format = Format.UNKNOWN;

    /** Return Annex B data, or an empty array when the input is not a valid frame. */
    byte[] frame(byte[] nal, boolean hevc) {
        return normalize(nal, hevc, true);
    }

    /** Parse a one-shot parameter-set buffer with its own Annex B/length format. */
    static byte[] config(byte[] nal, boolean hevc) {
        return new NalFraming().normalize(nal, hevc, false);
    }

    private byte[] normalize(byte[] nal, boolean hevc, boolean persistent) {
        if (nal == null || nal.length == 0) return EMPTY;
        final int startSize = startCodeSize(nal);
        // Fast path once the stream is known to be Annex B.
        if (persistent && format == Format.ANNEX_B && startSize != 0
                && validHeader(nal, startSize, hevc)) return nal;

        final boolean lengthPrefixed = validLengthPrefixed(nal, hevc);
        // A buffer starting 00 00 00 01 is both a start code and a length of 1, so it is read as
        // Annex B unless the stream is already known to be length-prefixed.
        final boolean lengthPreferred = startSize != 4
                || persistent && format == Format.LENGTH_PREFIXED;
        if (lengthPrefixed && lengthPreferred) {
            // Recorded only when there is no start-code-like prefix, so an ambiguous buffer never
            // decides the format.
            if (persistent && startSize == 0) format = Format.LENGTH_PREFIXED;
            return fromLengthPrefixed(nal);
        }
        if (startSize != 0 && validHeader(nal, startSize, hevc)) {
            if (persistent && !lengthPrefixed) format = Format.ANNEX_B;
            return nal;
        }
        // Reached when the data looks like a start code but its header is invalid, while the
        // length-prefixed reading is valid.
        if (lengthPrefixed) return fromLengthPrefixed(nal);
        // Bare parameter sets (SPS/PPS, or VPS/SPS/PPS for HEVC) get a 4-byte start code
        // prepended.
        if (!persistent && validHeader(nal, 0, hevc) && isParameterSet(nal, hevc)) {
            final ByteArrayOutputStream annexB = new ByteArrayOutputStream(
                    nal.length + START.length);
            annexB.write(START, 0, START.length);
            annexB.write(nal, 0, nal.length);
            return annexB.toByteArray();
        }
        return EMPTY;
    }

    private static int startCodeSize(byte[] nal) {
        int index = 0;
        while (index < nal.length && nal[index] == 0) index++;
        // Needs at least two zeros then 0x01 and returns the whole prefix size. Example: 00 00 01
        // gives 3, 00 00 00 01 gives 4, 00 01 gives 0.
        return index >= 2 && index < nal.length && nal[index] == 1 ? index + 1 : 0;
    }

    private static boolean validLengthPrefixed(byte[] nal, boolean hevc) {
        int offset = 0;
        final int minimumLength = hevc ? 2 : 1;
        while (offset < nal.length) {
            if (nal.length - offset < 4 + minimumLength) return false;
            final int length = readLength(nal, offset);
            offset += 4;
            // A length with its top bit set reads as negative and fails the minimum check; the
            // NALs must consume the buffer exactly.
            if (length < minimumLength || length > nal.length - offset
                    || !validHeader(nal, offset, hevc)) return false;
            offset += length;
        }
        return offset != 0;
    }

    private static byte[] fromLengthPrefixed(byte[] data) {
        // Works on a copy, overwriting each 4-byte length with a start code in place so the size
        // is unchanged; callers check validLengthPrefixed first.
        final byte[] nal = data.clone();
        int offset = 0;
        while (offset < nal.length) {
            final int length = readLength(nal, offset);
            System.arraycopy(START, 0, nal, offset, START.length);
            offset += 4 + length;
        }
        return nal;
    }

    private static int readLength(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static boolean validHeader(byte[] nal, int offset, boolean hevc) {
        // The forbidden zero bit must be clear; HEVC also needs a non-zero temporal id in the
        // second byte, and H.264 needs type 1 to 23.
        if (offset >= nal.length || (nal[offset] & 0x80) != 0) return false;
        if (hevc) return offset + 1 < nal.length && (nal[offset + 1] & 0x07) != 0;
        final int type = nal[offset] & 0x1F;
        return type > 0 && type < 24;
    }

    private static boolean isParameterSet(byte[] nal, boolean hevc) {
        if (hevc) {
            final int type = (nal[0] & 0x7E) >> 1;
            return type >= 32 && type <= 34;
        }
        final int type = nal[0] & 0x1F;
        return type == 7 || type == 8;
    }
}
