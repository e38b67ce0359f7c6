// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.util.zip.Inflater;

/** The inflating side of a ZlibStream; java.util.zip's Inflater does the work. */
public final class InflateState {
    Inflater inflater;

    /** Starts a new zlib stream (header and checksum expected). */
    public void init(ZlibStream stream) {
        inflater = new Inflater();
        stream.message = null;
    }
}
