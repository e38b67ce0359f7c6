// Small working replacement of the embedded analytics SDK's Base64 helper.
package com.evriza.capptain.android.sdk.reach.util;

public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text.
     * @return the bytes, or null when the text is not Base64
     */
    public static byte[] decode(String s) {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
