// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** How reading a stream ended: the error, or null when the server ended it; and the packets read. */
public final class ParseResult {
    private final Exception error;
    private final int packetCount;

    public ParseResult(Exception error, int packetCount) {
        this.error = error;
        this.packetCount = packetCount;
    }

    public Exception getError() {
        return error;
    }

    public int getPacketCount() {
        return packetCount;
    }
}
