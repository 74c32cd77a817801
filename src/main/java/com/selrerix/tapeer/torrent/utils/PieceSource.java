/*
 * Declares a piece data source that returns its bytes or reads them into a given buffer.
 */
package com.selrerix.tapeer.torrent.utils;

public interface PieceSource {
	public byte[] getBytes();
	public int read(byte[] buffer);
}
