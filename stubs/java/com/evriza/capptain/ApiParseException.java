// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** An answer of the analytics API that cannot be read as expected. */
public final class ApiParseException extends Exception {
    public ApiParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiParseException(Throwable cause) {
        super(cause);
    }
}
