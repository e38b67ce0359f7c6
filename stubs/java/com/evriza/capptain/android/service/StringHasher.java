// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain.android.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes strings into 32 lowercase hex characters (MD5 of the UTF-8 bytes). */
public final class StringHasher {
    private StringHasher() {
    }

    public static String hash(String value) {
	try {
	    byte[] digest = MessageDigest.getInstance("MD5").digest(
		    String.valueOf(value).getBytes(StandardCharsets.UTF_8));
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < digest.length; i++)
		sb.append(String.format("%02x", digest[i] & 0xff));
	    return sb.toString();
	} catch (NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }
}
