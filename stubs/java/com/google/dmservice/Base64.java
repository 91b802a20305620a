/*
 * Small working replacement for the maker's Base64 helper: standard Base64, no line wraps.
 */
package com.google.dmservice;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
