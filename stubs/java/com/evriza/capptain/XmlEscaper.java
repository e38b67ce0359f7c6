// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** XML escaping of text and attribute values, and Base64 both ways. */
public final class XmlEscaper {
    private XmlEscaper() {
    }

    public static String escape(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Base64 of the UTF-8 bytes of the text. */
    public static String encodeBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes of a Base64 text (line breaks and spaces allowed); null or empty gives no bytes. */
    public static byte[] decodeBase64(String text) {
        if (text == null)
            return new byte[0];
        return Base64.getMimeDecoder().decode(text.trim());
    }
}
