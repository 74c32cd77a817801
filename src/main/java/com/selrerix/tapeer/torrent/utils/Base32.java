package com.selrerix.tapeer.torrent.utils;

/**
 * RFC 4648 base32 decoding (alphabet A-Z, 2-7, no padding), as magnet links carry 20-byte hashes.
 */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String text) {
        byte[] out = new byte[text.length() * 5 / 8];
        int buffer = 0, bits = 0, pos = 0;
        for (int i = 0; i < text.length() && pos < out.length; i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) throw new IllegalArgumentException("Not base32: " + text.charAt(i));
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[pos++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }
}
