/*
 * Exercises the bencode parser on in-memory bytes. It checks that nested dictionaries, lists,
 * strings and integers decode, that a SHA-1 digest is taken over exactly the bytes of the info
 * dictionary, and that malformed input raises BEncodingException. Each test builds its parser over
 * a fresh stream and reads getDigest only after decode has run.
 */
package com.selrerix.tapeer.bitTorrent.BEncoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import org.junit.Test;

public class BEncodingParserTest {
    private static BEncodingParser parser(String data) {
        // ISO-8859-1 maps each char to one byte, so declared string lengths such as 5:a.txt count
        // the same as the characters written in the test.
        return new BEncodingParser(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)), true, 0);
    }

    @Test
    public void decodesNestedValuesAndHashesTheInfoDictionary() throws Exception {
        String info = "d6:lengthi42e4:name5:a.txte";
        BEncodingParser parser = parser("d8:announce9:http://x/4:info" + info + "5:listsl1:ai-7eee");
        Map<String, BEncodingValue> root = parser.decode().getMap();

        assertEquals("http://x/", root.get("announce").getString());
        Map<String, BEncodingValue> dict = root.get("info").getMap();
        assertEquals(42L, dict.get("length").getLong());
        assertEquals("a.txt", dict.get("name").getString());
        assertEquals("a", root.get("lists").getList().get(0).getString());
        assertEquals(-7, root.get("lists").getList().get(1).getInt());
        // The expected digest covers only the raw info value, from its d to its closing e. The
        // parser must therefore hash those exact bytes, not a re-encoding of them.
        byte[] expected = MessageDigest.getInstance("SHA-1").digest(info.getBytes(StandardCharsets.ISO_8859_1));
        assertArrayEquals(expected, parser.getDigest());
    }

    @Test
    public void skippingThePiecesKeepsTheInfoHash() throws Exception {
        String info = "d6:lengthi42e4:name5:a.txt6:pieces20:0123456789abcdefghije";
        // The fourth constructor argument is the only change from the first test. The 20-byte
        // pieces value must still count towards the digest, because the expected hash is taken
        // over the whole info string.
        BEncodingParser parser = new BEncodingParser(new ByteArrayInputStream(("d4:info" + info + "e")
                .getBytes(StandardCharsets.ISO_8859_1)), true, 0, true);
        Map<String, BEncodingValue> dict = parser.decode().getMap().get("info").getMap();

        assertEquals("a.txt", dict.get("name").getString());
        byte[] expected = MessageDigest.getInstance("SHA-1").digest(info.getBytes(StandardCharsets.ISO_8859_1));
        assertArrayEquals(expected, parser.getDigest());
    }

    @Test
    public void rejectsBrokenInput() {
        // Each case fails in a different way: a dictionary cut off after its key, a non-digit
        // inside an integer, a string declaring 5 bytes with only 2 present, and no input at all.
        assertThrows(BEncodingException.class, () -> parser("d4:name").decode());
        assertThrows(BEncodingException.class, () -> parser("i12x3e").decode());
        assertThrows(BEncodingException.class, () -> parser("5:ab").decode());
        assertThrows(BEncodingException.class, () -> parser("").decode());
    }
}
