/*
 * Input stream that inflates compressed data read from an underlying stream, refilling a 512-byte
 * input buffer whenever the zlib stream has used it up. Each read loops until it yields at least
 * one byte, reaches the end, or fails. Result codes other than 0 and 1 raise a ZlibException, and
 * reaching the end of the source with no output returns -1.
 */
package com.evriza.capptain;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InflatingInputStream extends FilterInputStream {
    public InflatingInputStream(InputStream in, final byte FLAG_NOWRAP) {
        this(in);
    }

    private InflatingInputStream(InputStream in) {
        super(in);
        source = in;

        // The inflate state must exist before the first read. Input starts empty so that the first
        // read fills the buffer.
        zStream.inflateState = new InflateState();
        zStream.inflateState.init(zStream);

        zStream.nextIn = inputBuffer;
        zStream.nextInIndex = 0;
        zStream.availIn = 0;
    }

    @Override
    public int read() throws IOException {
        // Masking gives a value in 0..255, so a data byte 0xFF is not confused with the -1 end
        // marker.
        return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }

        zStream.nextOut = buffer;
        zStream.nextOutIndex = offset;
        zStream.availOut = length;

        int err;
        do {
            // The buffer is refilled only after the previous chunk is consumed. A -1 from the
            // source is kept as zero available bytes plus the end flag.
            if (zStream.availIn == 0 && !endOfInput) {
                zStream.nextInIndex = 0;
                zStream.availIn = source.read(inputBuffer, 0, bufferSize);
                if (zStream.availIn == -1) {
                    zStream.availIn = 0;
                    endOfInput = true;
                }
            }

            if (deflating) {
                err = zStream.deflate(flushMode);
            } else {
                err = zStream.inflate(flushMode);
            }

            // Once the source is exhausted, code -5 is treated as the end of the stream.
            if (endOfInput && (err == -5)) {
                return -1;
            }

            if (err != 0 && err != 1) {
                throw new ZlibException((deflating ? "de" : "in") + "flating: "
                        + zStream.message);
            }

            // -1 is returned only if this call produced nothing. Partial output is returned first,
            // and the end is reported on the next read.
            if (endOfInput || (err == 1)) {
                if (zStream.availOut == length) {
                    return -1;
                }
            }
        } while (zStream.availOut == length && err == 0);

        // For example, asking for 100 bytes and finishing with availOut at 40 returns 60.
        return length - zStream.availOut;
    }

    @Override
    public long skip(long n) throws IOException {
        // At most 512 bytes are skipped per call whatever n is, and the result is read's count,
        // which can be -1 at the end.
        int len = 512;
        if (n < len) {
            len = (int) n;
        }
        byte[] tmp = new byte[len];
        return read(tmp);
    }

    public void finish() {
        // Later inflate calls pass flush mode 2 instead of 0.
        flushMode = 2;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private ZlibStream zStream = new ZlibStream();
    private int bufferSize = 512;
    private int flushMode = 0;
    private boolean deflating;

    private byte[] inputBuffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];

    private InputStream source = null;
    private boolean endOfInput = false;
}
