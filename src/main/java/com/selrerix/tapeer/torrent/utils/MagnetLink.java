package com.selrerix.tapeer.torrent.utils;

import android.net.Uri;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * magnet: URI representation.
 */
public class MagnetLink {

	private final byte[] infoHash;
	private final String displayName;
	private final String[] trackers;
	String magnetUri;
	/**
	 * Checks if provided string is a magnet: URI.
	 *
	 * @param uri URI to check
	 * @return true when provided string starts with <code>magnet:</code> scheme
	 */
	public static boolean isMagnetUri(String uri) {
		// Only a lowercase "magnet:" at position 0 counts.
		return (uri != null) && (uri.indexOf("magnet:") == 0);
	}

	/**
	 * Creates a new Magnet link representation from its URI.
	 *
	 * @param magnetUri Magnet link URI.
	 * @throws java.lang.IllegalArgumentException in case an argument provided is incorrect.
	 */
	public MagnetLink(String magnetUri) throws IllegalArgumentException {
		this.magnetUri = magnetUri;

		// Make the URI hierarchical so that its query parameters can be read.
		Uri uri = Uri.parse(magnetUri.replace("magnet:", "magnet:/"));

		// Validating scheme
		if (uri.getScheme() == null) {
			throw new IllegalArgumentException("No scheme, MUST be magnet.");
		}
		if (!uri.getScheme().equals("magnet")) {
			throw new IllegalArgumentException("Illegal scheme: " + uri.getScheme());
		}

		// Retrieving and validating info hash (MUST be)
		String xt;
		try {
			// getQueryParameter throws UnsupportedOperationException for opaque URIs; that case is
			// reported as a missing hash.
			xt = uri.getQueryParameter("xt");
		} catch (UnsupportedOperationException uoe) {
			throw new IllegalArgumentException("No info hash parameter.");
		}

		if (xt == null) {
			throw new IllegalArgumentException("No info hash parameter.");
		}

		// Accepts a 40-digit hex hash or a 32-character base32 hash; both decode to 20 bytes. Any
		// other urn type, or extra text after the hash, is rejected.
		Pattern p = Pattern.compile("^urn:btih:([a-fA-F0-9]{40})$");
		Pattern p32 = Pattern.compile("^urn:btih:([a-zA-Z2-7]{32})$");
		Matcher m = p.matcher(xt);
		Matcher m32 = p32.matcher(xt);

		if (!m.matches() && !m32.matches()) {
			throw new IllegalArgumentException("Illegal info hash parameter: " + xt);
		}
		// Base32 input is uppercased and hex input lowercased before decoding, so either case is
		// accepted.
		if (m32.matches()) infoHash = Base32.decode(m32.group(1).toUpperCase());
		else infoHash = HexUtils.hexToBytes(m.group(1).toLowerCase());

		// Parsing display name (optional)
		// getQueryParameter has already decoded the value, so it is not decoded again.
		String dn = "unknown";
		String rawDn = uri.getQueryParameter("dn");
		if (rawDn != null) {
			dn = rawDn;
		}
		displayName = dn;

		// Parsing trackers list (optional)
		List<String> trList = uri.getQueryParameters("tr");
		// The array is sized to the number of tr parameters; getQueryParameters has already
		// decoded each one.
		trackers = new String[trList.size()];
		int trIdx = 0;
		for (String tr : trList) {
			trackers[trIdx++] = tr;
		}
	}

	/**
	 * Gets SHA-1 hash of the torrent info
	 *
	 * @return SHA-1 hash of torrent's info
	 */
	public byte[] getInfoHash() {
		return infoHash;
	}

	/**
	 * Gets display name of the torrent (optional), if specified
	 *
	 * @return Display name of the torrent
	 */
	public String getDisplayName() {
		return displayName;
	}

	public String getMagnetUri() {
		return this.magnetUri;
	}

	/**
	 * String representation of the magnet link
	 *
	 * @return String information
	 */
	@Override
	public String toString() {
		// Renders as "<name>; #<UPPERCASE HEX HASH>; [tr1, tr2]".
		String str = "";
		for (String tr : trackers) {
			if (str.length() > 0) str += ", ";
			str += tr;
		}
		return getDisplayName() + "; #" + HexUtils.bytesToHex(getInfoHash()).toUpperCase() + "; [" + str + "]";
	}
}
