/*
 * Turns a string into lowercase hex, two digits per UTF-8 byte: "ab" gives "6162", an empty string
 * gives "", and a negative byte such as 0xc3 prints as "c3".
 */
package org.dradezo.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {

    /**
     * The string's UTF-8 bytes in hex: the server's "enc:" password form.
     */
    public static String utf8HexEncode(String s) {
        StringBuilder hex = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
