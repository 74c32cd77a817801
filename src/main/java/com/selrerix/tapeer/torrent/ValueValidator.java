/*
 * One-method check a settings field is given; it returns true to accept the text.
 */
package com.selrerix.tapeer.torrent;

/**
 * Decides whether a typed settings value is acceptable.
 */
public interface ValueValidator {
    boolean isValidValue(String value);
}
