// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.io.IOException;

/** Compressed data that cannot be inflated. */
public final class ZlibException extends IOException {
    public ZlibException(String message) {
        super(message);
    }
}
