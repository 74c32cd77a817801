/*
 * Loads a torrent either from a bencoded stream or from a magnet URI. For a stream, the parser
 * decodes the root dictionary, and parseMap reads the optional metadata and builds the
 * InfoDictionary. If no error is recorded, the info hash is taken from the parser's digest and the
 * info is marked ready. For a magnet link, only the hash is known and the info is never marked
 * ready. Equality and hashing both go through the info hash.
 */
package com.selrerix.tapeer.bitTorrent.MetaInfo;

import com.selrerix.tapeer.bitTorrent.BEncoding.BEncodingException;
import com.selrerix.tapeer.bitTorrent.BEncoding.BEncodingParser;
import com.selrerix.tapeer.bitTorrent.BEncoding.BEncodingValue;
import com.selrerix.tapeer.torrent.utils.MagnetLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class Torrent {
    private InfoDictionary info;
    private Date creationDate;
    private String comment;
    private String createdBy;
    private String encoding;

    private String errorMessage = "";
    MagnetLink source;

    /**
     * If the stream is null and path is not a magnet URI, info stays null.
     */
    public Torrent(String path, InputStream is) throws IOException, BEncodingException {
        if (is != null) {
            BEncodingParser parser = new BEncodingParser(is, true, 0);
            Map<String, BEncodingValue> dic = parser.decode().getMap();
            if (dic == null)
                throw new BEncodingException("No dictionary in root");
            parseMap(dic);
            // On a parse error the constructor returns early, so info has no hash and ready stays
            // false; callers read getError on the info.
            if (errorMessage.length() > 0) return;
            info.setInfoHash(parser.getDigest());
            info.ready = true;
        } else if (MagnetLink.isMagnetUri(path)) {
            source = new MagnetLink(path);
            info = new InfoDictionary(source.getInfoHash());
        }
    }


    private void parseMap(Map<String, BEncodingValue> dic) throws BEncodingException, UnsupportedEncodingException {
        creationDate = null;
        if (dic.containsKey("creation date")) {
            long seconds = dic.get("creation date").getBigInteger().longValue();
            // The value is in seconds, but Date takes milliseconds: 1,000,000 s becomes
            // 1,000,000,000 ms.
            creationDate = new Date(seconds * 1000);
        }

        comment = null;
        if (dic.containsKey("comment")) {
            comment = dic.get("comment").getString();
        }

        createdBy = null;
        if (dic.containsKey("created by")) {
            createdBy = dic.get("created by").getString();
        }

        encoding = null;
        if (dic.containsKey("encoding")) {
            encoding = dic.get("encoding").getString();
        }

        if (dic.containsKey("info") && dic.get("info") != null) {
            info = new InfoDictionary(dic.get("info"));
            if (info.getError().length() > 0) {
                errorMessage = info.getError();
            } else {
                try {
                    // Probes that a name can be produced; if parsing stopped without recording an
                    // error, files may be null and this throws.
                    info.toString();
                } catch (NullPointerException e) {
                    errorMessage = "Invalid torrent file";
                }
            }
        } else
            errorMessage = "Invalid torrent file";
    }

    public byte[] getInfoHash() {
        return info.getInfoHash();
    }

    public String getInfoHashHex() {
        return info.getInfoHashHex();
    }

    public boolean hasSource() {
        return source != null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Torrent)) return false;
        Torrent rhs = (Torrent) o;
        // Both hashes must be non-null, so a torrent without a hash is not even equal to itself.
        return rhs.getInfoHash() != null && getInfoHash() != null && Arrays.equals(getInfoHash(), rhs.getInfoHash());
    }

    @Override
    public int hashCode() {
        // Uses the same array as equals; a null hash gives 0.
        return Arrays.hashCode(getInfoHash());
    }

    public InfoDictionary getInfo() {
        return info;
    }

    public MagnetLink getSource() {
        return source;
    }

    @Override
    public String toString() {
        // A magnet link's display name takes precedence over the parsed name.
        return hasSource() ? source.getDisplayName() : info.toString();
    }
}
