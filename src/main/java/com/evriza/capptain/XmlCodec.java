package com.evriza.capptain;

import java.io.Reader;
import java.io.Writer;

/**
 * A single transform method that processes a request by writing to w and reading from r.
 */
public interface XmlCodec {

    /**
     * Processes the given request using the given writer and reader.
     */
    ParseResult transform(ParseRequest p, Writer w, Reader r);
}
