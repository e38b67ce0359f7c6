// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Hears of the text written to a TeeWriter. */
public interface WriterListener {
    void onWrite(String text);
}
