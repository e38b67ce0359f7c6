// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

/**
 * zlib stream buffers as InflatingInputStream drives them: input window (nextIn, nextInIndex,
 * availIn), output window (nextOut, nextOutIndex, availOut). Codes: 0 progress, 1 stream end, -3
 * data error, -5 no progress possible.
 */
public final class ZlibStream {
    public InflateState inflateState;
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public String message;
    private Deflater deflater;

    public int inflate(int flush) {
        java.util.zip.Inflater inflater = inflateState.inflater;
        if (inflater.finished())
            return 1;
        if (availIn > 0)
            inflater.setInput(nextIn, nextInIndex, availIn);
        int produced;
        try {
            produced = inflater.inflate(nextOut, nextOutIndex, availOut);
        } catch (DataFormatException e) {
            message = e.getMessage();
            return -3;
        }
        if (inflater.needsDictionary()) {
            message = "need dictionary";
            return -3;
        }
        return advance(availIn > 0 ? availIn - inflater.getRemaining() : 0, produced, inflater.finished());
    }

    /** Compresses the input window (flush 4 ends the stream). */
    public int deflate(int flush) {
        if (deflater == null)
            deflater = new Deflater();
        if (availIn > 0)
            deflater.setInput(nextIn, nextInIndex, availIn);
        if (flush == 4)
            deflater.finish();
        long before = deflater.getBytesRead();
        int produced = deflater.deflate(nextOut, nextOutIndex, availOut,
                flush == 0 ? Deflater.NO_FLUSH : Deflater.SYNC_FLUSH);
        return advance((int) (deflater.getBytesRead() - before), produced, deflater.finished());
    }

    private int advance(int consumed, int produced, boolean finished) {
        nextInIndex += consumed;
        availIn -= consumed;
        nextOutIndex += produced;
        availOut -= produced;
        if (finished)
            return 1;
        if (consumed == 0 && produced == 0) {
            message = "no progress possible";
            return -5;
        }
        return 0;
    }
}
