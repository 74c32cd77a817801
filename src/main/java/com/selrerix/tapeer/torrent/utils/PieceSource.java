package com.selrerix.tapeer.torrent.utils;

public interface PieceSource {
	public byte[] getBitfield();
	public int findPiece(byte[] infoHash);
}
