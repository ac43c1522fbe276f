/*
 * Computes hex MD5 digests of text.
 */
package com.valriza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyMd5 {
    /** The MD5 of the UTF-8 text as 32 hex digits, upper case when asked. */
    public static String md52Base16(String text, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff gives the byte as 0 to 255, and %02 pads it to two digits, so the byte
                // 10 prints as 0a.
                hex.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
