/*
 * Holds one decoded bencoding value (a BigInteger, byte string, list or string-keyed map) in a
 * single Object field. The typed getters cast it and turn a ClassCastException into a
 * BEncodingException, so callers test with the is methods first or catch that exception.
 */
package com.selrerix.tapeer.bitTorrent.BEncoding;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class BEncodingValue
{
    private final Object	value;
    
    public BEncodingValue(BigInteger v)				{ value = v; }
    public BEncodingValue(List<BEncodingValue> v) 	{ value = v; }
    public BEncodingValue(Map<String, BEncodingValue> v) { value = v; }
    public BEncodingValue(byte[] v) 			{ value = v; }
    
    /**
     * Decodes the byte string as UTF-8; bytes that are not valid UTF-8 become replacement
     * characters rather than an error.
     */
    public String getString() throws BEncodingException
    {
        try {
            return new String(getBytes(), "UTF-8");
        } catch (ClassCastException e) {
            throw new BEncodingException(e.toString());
        } catch (UnsupportedEncodingException e) {
            throw new BEncodingException(e.toString());
        }
    }

    public byte[] getBytes() throws BEncodingException { 
        try {
            return (byte[])value;
        } catch (ClassCastException e) {
            throw new BEncodingException(e.toString());
        }
    }

    public BigInteger getBigInteger() throws BEncodingException {
        try {
            return (BigInteger)value;
        } catch (ClassCastException e) {
            throw new BEncodingException(e.toString());
        }
    }

    /**
     * Keeps only the low 32 bits, so an integer above Integer.MAX_VALUE wraps instead of failing;
     * getLong does the same at 64 bits.
     */
    public int getInt() throws BEncodingException {
        return getBigInteger().intValue();
    }

    /**
     * The cast checks only that the value is a List; element types are not verified here, and
     * getMap behaves the same way.
     */
    public List<BEncodingValue> getList() throws BEncodingException {
        try {
            return (List<BEncodingValue>)value;
        } catch (ClassCastException e) {
            throw new BEncodingException(e.toString());
        }
    }

    public Map<String, BEncodingValue> getMap() throws BEncodingException {
        try {
            return (Map<String, BEncodingValue>)value;
        } catch (ClassCastException e) {
            throw new BEncodingException(e.toString());
        }
    }

    public long getLong() throws BEncodingException {
        return getBigInteger().longValue();
    }

    public boolean isMap() {
        return value instanceof Map;
    }

    public boolean isList() {
        return value instanceof List;
    }

    public boolean isBytes() {
        return value instanceof byte[];
    }

    public boolean isInteger() {
        return value instanceof BigInteger;
    }

    /**
     * Debug rendering: strings are quoted, list items and map entries are concatenated with no
     * separators, and map keys follow HashMap iteration order. A type error anywhere replaces the
     * whole result with a message.
     */
    @Override
    public String toString() {
        String result = "";
        try {
            if (isBytes()) {
                result += "\"" + getString() + "\"";
            } else if (isInteger()) {
                result += getBigInteger().toString();
            } else if (isList()) {
                result += "[";
                for (BEncodingValue e : getList()) {
                    result += e.toString();
                }
                result += "]";
            } else if (isMap()) {
                Map<String, BEncodingValue> map = getMap();
                result += "{";
                for (String key : map.keySet()) {
                    result += key + ": " + map.get(key);
                }
                result += "}";
            }
        } catch (BEncodingException e) {
            result = "InvalidBEncodingException: " + e.getMessage();
            e.printStackTrace();
        }
        return result;
    }
}
