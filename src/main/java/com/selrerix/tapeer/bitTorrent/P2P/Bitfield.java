/*
 * Fixed-size bit set packed most-significant-bit first, so index 0 is the high bit of byte 0; it
 * can be loaded from and written to hex.
 */
package com.selrerix.tapeer.bitTorrent.P2P;

import com.selrerix.tapeer.torrent.utils.HexUtils;

public class Bitfield {
    private final int size;
    private final byte[] bits;

    public Bitfield(int size) {
        this.size = size;
        // Rounds up to whole bytes: a size of 8 gives 1 byte and 9 gives 2; a size of 0 still
        // gives 1 byte.
        bits = new byte[(size - 1) / 8 + 1];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
    }

    public Bitfield(String hex, int size) {
        this.size = size;
        bits = new byte[(size - 1) / 8 + 1];
        // Reads two hex digits per byte and ignores digits beyond the byte array.
        for (int i = 0; i < hex.length(); i += 2) {
            if (i/2 >= bits.length) break;
            bits[i/2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
    }

    public String toHex() {
        return HexUtils.bytesToHex(bits);
    }

    public void set(int index, boolean value) {
        // For example, index 10 touches byte 1 with mask 128 >> 2, which is 32.
        int mask = 128 >> (index % 8);
        if (value)
            bits[index / 8] |= (byte) mask;
        else
            bits[index / 8] &= (byte) ~mask;
    }

    public boolean get(int index) {
        int mask = 128 >> (index % 8);
        return (bits[index / 8] & mask) != 0;
    }
}
