/*
 * Describes one file of a torrent, read from either the single-file info dictionary ("name",
 * "length") or a multi-file entry ("path" list, "length"). The constructor validates each path
 * component and derives the slash-joined name, the last component as baseName, and any leading
 * directories as pathParts. The selected flag starts true and is changed through setSelected or by
 * InfoDictionary matching on getFileName.
 */
package com.selrerix.tapeer.bitTorrent.MetaInfo;

import com.selrerix.tapeer.bitTorrent.BEncoding.BEncodingException;
import com.selrerix.tapeer.bitTorrent.BEncoding.BEncodingValue;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class MetaFile {

    private final String name;
    private final String baseName;
    private final String[] pathParts;
    private final long length;
    private final String md5sum;
    /**
     * Prepended by getFullPath; it is empty unless code in this package assigns it.
     */
    String pathPrefix = "";
    /**
     * Starts true, so every file counts as selected until selections are applied.
     */
    boolean selected = true;

    public MetaFile(Map<String, BEncodingValue> dic) throws BEncodingException, UnsupportedEncodingException {
        // "length" is required; without it dic.get returns null and this throws
        // NullPointerException, which InfoDictionary.parse turns into its error message.
        length = dic.get("length").getLong();
        // Optional key; md5sum stays null when it is absent.
        if(dic.containsKey("md5sum"))
            md5sum = dic.get("md5sum").getString();
        else
            md5sum = null;

        // A "name" key marks the single-file layout, where the name has no directories.
        if (dic.containsKey("name")) {
            name = checkPathPart(dic.get("name").getString());
            baseName = name;
            pathParts = null;
        } else {
            List<BEncodingValue> parts = dic.get("path").getList();
            // A one-element path is a file at the top of the torrent directory, so there are no
            // directory parts.
            if (parts.size()==1)
            {
                name = checkPathPart(parts.get(0).getString());
                baseName = name;
                pathParts = null;
            }
            else
            {
                // Every element but the last is a directory: ["a","b","c.txt"] gives pathParts
                // {"a","b"}, name "a/b/c.txt" and baseName "c.txt".
                pathParts = new String[parts.size()-1];
                String _name = "";
                for(int i=0; i<pathParts.length; i++) {
                    pathParts[i]= checkPathPart(parts.get(i).getString());
                    _name += pathParts[i] + "/";
                }

                baseName = checkPathPart(parts.get(parts.size()-1).getString());
                name = _name + baseName;
            }
        }
    }

    private static String checkPathPart(String part) throws BEncodingException {
        if (part != null && (part.equals(".") || part.equals("..")
                || part.indexOf('/') >= 0 || part.indexOf('\0') >= 0))
            throw new BEncodingException("Invalid path component: " + part);
        return part;
    }

    public int getPathCount()
    {
        return pathParts==null ? 0 : pathParts.length;
    }

    public String getPathPart(int i)
    {
        return pathParts[i];
    }

    public void setSelected(boolean value)
    {
        selected = value;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    /**
     * Joins the directory parts with a trailing slash, for example "a/b/"; it is empty when there
     * are none.
     */
    public String getDirectory()
    {
        String result = "";
        for(int i=0; i<getPathCount(); i++)
            result += getPathPart(i) + "/";
        return result;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getFullPath()
    {
        return pathPrefix + name;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the same value as getName, including directory parts; this is the key InfoDictionary
     * uses to match selections.
     */
    public String getFileName() {
        return name;
    }
}
