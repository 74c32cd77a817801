/*
 * Decodes a bencoded stream into a tree of BEncodingValue objects by recursive descent. decode
 * calls parseValue, which dispatches on the first byte to the dict, list, integer or string
 * readers; dicts and lists recurse until an 'e' byte yields null. Every byte read through readByte
 * advances the position, is copied into the optional raw buffer while it has room, and feeds the
 * SHA-1 digest while the value of the first "info" key is being read. Call decode once, then
 * getDigest for the info hash. With skipPieces set, the "pieces" value is consumed without being
 * stored.
 */
package com.selrerix.tapeer.bitTorrent.BEncoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BEncodingParser
{
    /**
     * Receives the first bytes of the stream verbatim until full; null when the constructor was
     * given a size of zero.
     */
    final byte[] buffer;
    final BufferedInputStream input;
    /**
     * True until the first "info" key is met, so only that dictionary is hashed even if nested
     * dictionaries repeat the key.
     */
    boolean hashPending;
    /**
     * True while the bytes of the info value are being read. It turns on after the key itself was
     * consumed, so the digest covers only the value's encoding, from its 'd' to its closing 'e'.
     */
    boolean inInfoDict;
    /**
     * Only the first entry is consulted, by parseDict.
     */
    String[] skipKeys = {"pieces"};

    private final MessageDigest sha1;
    private int bufferPos = 0;
    private int position = 0;
    private int depth = 0;

    private boolean	skipPieces;

    public BEncodingParser(InputStream inputStream, boolean hashInfo, int bufferSize)
    {
    	this(inputStream, hashInfo, bufferSize, false);
    }	
    
    public BEncodingParser(InputStream inputStream, boolean hashInfo, int bufferSize,
    		boolean skipPieces)
    {
    	this.skipPieces = skipPieces;
        MessageDigest sha1 = null;
        this.buffer = (bufferSize == 0) ? null : new byte[bufferSize];
        this.input = new BufferedInputStream(inputStream);
        hashPending = hashInfo;
        inInfoDict = false;
        try {
            sha1 = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        this.sha1 = sha1;
    }

    /**
     * Copies bytes into buffer from offset until the end character, which is consumed but not
     * stored, and returns the new fill count. For "12:" with '1' already at index 0 and offset 1,
     * it stores '2' and returns 2. Running out of input or space throws.
     */
    private int readUntil(char[] buffer, char end, int offset) throws IOException {
        while (true) {
            int readed = readByte();

            if (readed == -1)
                throw new BEncodingException("Unexpected end of stream.");

            if (readed == end)
                return offset;

            if (offset >= buffer.length)
                throw new BEncodingException("String is too long: " + new String(buffer));

            buffer[offset++] = (char) readed;
        }
    }


    /**
     * Returns null both for an 'e' byte, which is how parseDict and parseList detect their end,
     * and for end of stream. Any byte other than d, l, i or e starts a string whose length digits
     * begin with that byte.
     */
    private BEncodingValue parseValue(boolean skipStrings) throws IOException
    {
        BEncodingValue value = null;
        int readed = readByte();
        switch(readed)
        {
            case 'd':	++depth; value = parseDict(); break;
            case 'e': break;
            case 'l':	++depth; value = parseList(); break;
            case 'i':	value = parseInteger(); break;
            case -1: {
                if (depth != 0) {
                    throw new BEncodingException("Unexpected end of stream. Opened structures: " + depth);
                }
                break;
            }
            default:
            	if (skipStrings) { skipString(readed); }
            	else			 { value = parseString(readed); }
        }

        return value;
    }

    /**
     * Reads up to 256 characters before the end marker and parses them as a BigInteger, so "i-42e"
     * yields -42. Text BigInteger rejects, such as an empty number, becomes a BEncodingException.
     */
    private BigInteger readNumber(char end) throws IOException
    {
        char[] buffer = new char[256];
        int offset = readUntil(buffer, end, 0);
        String str = new String(buffer, 0, offset);
        BigInteger result = null;
        try {
            result = new BigInteger(str);
        } catch (NumberFormatException e) {
            throw new BEncodingException("Invalid number format: " + str);
        }
        return result;
    }
    
    /**
     * Consumes a string's length prefix and payload without building a value; used for skipped
     * dict entries.
     */
    private void skipString(int c1) throws IOException
    {
        char[] buffer = new char[12];
        buffer[0] = (char)c1;

        int sizeOffset = 1;
        int offset = readUntil(buffer, ':', sizeOffset);

        String str = new String(buffer, 0, offset);
        int size = 0;
        try
        {
        	size = Integer.parseInt(str);
        	// BufferedInputStream.skip may stop at the end of its buffer, so keep skipping. Bytes
        	// that the info hash or the raw buffer still needs go through readByte instead.
        	long remaining = size;
        	while (remaining > 0)
        	{
        		if (inInfoDict || (buffer != null && bufferPos < buffer.length))
        		{
        			if (readByte() == -1)
        				break;
        			remaining--;
        			continue;
        		}
        		long skipped = input.skip(remaining);
        		// skip can return 0 before the end of the stream, so a single read decides whether
        		// input is exhausted or one byte was simply passed over.
        		if (skipped <= 0)
        		{
        			if (input.read() == -1)
        				break;
        			skipped = 1;
        		}
        		position += skipped;
        		remaining -= skipped;
        	}
        }	        
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            throw new BEncodingException("Unable parse string length: " + str);
        }
    }

    /**
     * The length prefix must fit the 12-char buffer (the first digit already read plus up to 11
     * more) and parse as a non-negative int. "4:spam" gives the bytes s, p, a, m, while an
     * overlong or non-numeric prefix throws.
     */
    private BEncodingValue parseString(int c1) throws IOException
    {
    	BEncodingValue value = null;
        char[] buffer = new char[12];
        buffer[0] = (char)c1;

        int sizeOffset = 1;
        int offset = readUntil(buffer, ':', sizeOffset);

        String str = new String(buffer, 0, offset);
        int size = 0;
        try
        {
        	size = Integer.parseInt(str);
        	if (size < 0)
        		throw new BEncodingException("Invalid string length: " + str);
            // The array grows with the bytes actually read, so a declared length longer than the
            // stream ends in "Unexpected end of stream." instead of a huge allocation.
            ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(size, 16384));
            while (size-- > 0)
            {
                int readed = readByte();

                if (readed == -1)
                    throw new BEncodingException("Unexpected end of stream.");

                result.write(readed);
            }
            value = new BEncodingValue(result.toByteArray());
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            throw new BEncodingException("Unable parse string length: " + str);
        }
        
        return value;
    }

    /**
     * Bytes read here are always counted in position, hashed while inside the info value, and
     * captured while the raw buffer has room.
     */
    private int readByte() throws IOException
	{
		int result = input.read();
		if (inInfoDict)
		{
			sha1.update((byte) result);
		}
		if (buffer != null && bufferPos < buffer.length)
		{
			buffer[bufferPos++] = (byte) result;
		}
		position++;
		return result;
	}
    
    private BEncodingValue parseElement() throws IOException, BEncodingException {
        return parseValue( false );
    }

    /**
     * Keys are parsed as values and decoded as UTF-8 strings. A later duplicate key replaces the
     * earlier entry in the HashMap, and an 'e' where a value is expected throws rather than ending
     * the dict.
     */
    private BEncodingValue parseDict() throws IOException
	{
		Map<String, BEncodingValue> result = new HashMap<String, BEncodingValue>();

		while (true)
		{
			BEncodingValue key = parseElement();

			if (key == null)
				break;

			String keyString = key.getString();

			if (hashPending && keyString.equals("info"))
			{
				hashPending = false;
				inInfoDict = true;
			}
			
			BEncodingValue val = null;
			if(skipPieces && keyString.equals(skipKeys[0])) // value is skipped, not stored
			{
				parseValue(true);
			}
			else
			{
				val = parseElement();
				if (val == null)
					throw new BEncodingException("Null value for key " + keyString);
				
				result.put(keyString, val);
				
				// Only the completion of the "info" entry itself ends hashing; keys nested inside
				// it leave the flag set.
				if (inInfoDict && keyString.equals("info"))
				{
					inInfoDict = false;
				}
			}
		}

		return new BEncodingValue(result);
	}

    private BEncodingValue parseList() throws IOException {
        List<BEncodingValue> result = new ArrayList<BEncodingValue>();

        while (true) {
            BEncodingValue element = parseElement();
            if (element == null)
                break;

            result.add(element);
        }

        return new BEncodingValue(result);
    }

    private BEncodingValue parseInteger() throws IOException
    {
        BigInteger val = readNumber('e');
        return new BEncodingValue(val);
    }

    /**
     * MessageDigest.digest resets the digest, so call this once after decode; a second call
     * returns the hash of no input. Returns null when SHA was unavailable.
     */
    public byte[] getDigest() {
        byte[] result = null;
        if (sha1 != null)
            result = sha1.digest();
        return result;
    }

    /**
     * Parses exactly one top-level value and leaves trailing bytes unread. An empty stream or a
     * leading 'e' gives null, which is reported as no data.
     */
    public BEncodingValue decode() throws IOException, BEncodingException {
        BEncodingValue result = parseElement();
        if (result == null)
            throw new BEncodingException("No data.");
        return result;
    }
}
