package com.selrerix.tapeer.bitTorrent.MetaInfo;

/**
 * Represents a piece's 20-byte SHA1 hash.
 */
public class PieceHash {

    private final byte[] hash = new byte[20];			// SHA1 hash

    /**
     * Copies bytes off to off+19, so data must hold at least off+20 bytes.
     */
    public PieceHash(byte[] data, int off) {
        // Read 20 bytes from offset off
        for(int i=0; i<20; i++)
            hash[i] = data[i+off];
    }

}
