/*
 * Checked error for malformed bencoded input or a value read as the wrong type.
 */
package com.selrerix.tapeer.bitTorrent.BEncoding;

import java.io.IOException;

public class BEncodingException extends IOException {
    public BEncodingException(String message) {
        super(message);
    }
}
