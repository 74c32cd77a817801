/*
 * Holds the parsed "info" part of a torrent: the file list, piece hashes, piece length, private
 * flag and info hash. It is built either from a bencoded dictionary through parse, or from a bare
 * hash, in which case files and pieces stay null. Problems inside parse are recorded in
 * errorMessage rather than thrown, and callers check getError. The ready flag is set from outside
 * (Torrent sets it once the info hash is known), and the file counts and the selected-length total
 * depend on it. Selections flow in through applySelections, which flags matching files and then
 * reloads selectedLength.
 */
package com.selrerix.tapeer.bitTorrent.MetaInfo;

import android.util.Log;

import com.selrerix.tapeer.bitTorrent.BEncoding.BEncodingException;
import com.selrerix.tapeer.bitTorrent.BEncoding.BEncodingValue;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.P2P.Bitfield;
import com.selrerix.tapeer.torrent.utils.LazyValue;
import com.selrerix.tapeer.torrent.utils.HexUtils;
import com.selrerix.tapeer.torrent.utils.ThrowingSupplier;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class InfoDictionary {

    private int pieceLength;
    private PieceHash[] pieces;
    private boolean isPrivate;
    private MetaFile[] files;
    private long totalLength;
    private String torrentName; // null if single file mode
    private byte[] infoHash;
    private String infoHashHex;
    private String errorMessage = "";
    AtomicReference<Integer[]> cachedStates = new AtomicReference<>();
    /**
     * Gates getSelectedCount, getFileCount and the selected-length total; while false, these
     * report 0.
     */
    public boolean ready = false;

    /**
     * Sum of the lengths of selected files, computed by this supplier and handed to LazyValue with
     * 0L as its fallback; it is reloaded by applySelections and refreshLength.
     */
    LazyValue<Long> selectedLength = new LazyValue<Long>(new ThrowingSupplier<Long>() {
        @Override
        public Long get() throws Exception {
            return computeLength();
        }
        private Long computeLength() throws Exception {
            long l = 0;
            if (isReady()) {
                for (int i = 0; i < files.length; i++) {
                    if (getFile(i).isSelected())
                        l += getFile(i).getLength();
                }
                // When ready, having no file selected is an error rather than a total of 0; for
                // example, two files that are both deselected leave l at 0 and throw. When not
                // ready, 0 is returned without throwing.
                if (l == 0) throw new Exception();
            }
            return l;
        }
    }, 0L);

    /**
     * Missing keys and bad path parts are caught inside parse and stored in errorMessage; only an
     * UnsupportedEncodingException escapes parse and is printed here, leaving fields partly set.
     */
    public InfoDictionary(BEncodingValue info) {
        try {
            parse(info);
        } catch (BEncodingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the hash is known here, so files and pieces stay null and getPieceCount and
     * getFileCount report 0.
     */
    public InfoDictionary(byte[] hash) {
        setInfoHash(hash);
    }

    /**
     * Matches on the full slash-joined name, so a pack selects a file only if its name equals that
     * path, and every file with that name gets the flag.
     */
    private void updateSelection(DownloadInfo.FileInfoPack fp) {
        for (MetaFile file : files) {
            if (file.getFileName().equals(fp.getName())) {
                file.selected = fp.isEnabled();
                Log.i("selected",  file.getFileName() + " is seleted: " + file.selected);
            }
        }
    }

    public MetaFile getFile(int index)
    {
        return files[index];
    }

    /**
     * The root map is passed straight to MetaFile in single-file mode, so MetaFile reads "name"
     * and "length" from the root itself.
     */
    void parse(BEncodingValue info) throws BEncodingException, UnsupportedEncodingException {
        Map<String,BEncodingValue> root = info.getMap();

        try
        {
            // Read all files
            if(!root.containsKey("files") )
            {
                // Single file mode
                torrentName = null;

                files = new MetaFile[1];
                files[0] = new MetaFile(root);

                totalLength = files[0].getLength();
                Log.d("metainfo", "single file: " + files[0].getName() + "; length: " + files[0].getLength());
            }
            else
            {
                // Multi file mode
                torrentName = checkPathPart(root.get("name").getString());

                List<BEncodingValue> filesList = root.get("files").getList();
                files = new MetaFile[filesList.size()];
                long total = 0;
                for(int i=0; i<filesList.size(); i++) {
                    files[i] = new MetaFile(filesList.get(i).getMap());
                    Log.d("metainfo", "file no: " + i + " - " + files[i].getName() + "; length: " + files[i].getLength());
                    total += files[i].getLength();
                }
                totalLength = total;
                Log.d("metainfo", "total length: " + totalLength);
            }

            // Read all pieces hashes
            if (root.containsKey("pieces")) {
                byte[] allPieceHashes = root.get("pieces").getBytes();
                // The value is the 20-byte hashes laid end to end: 60 bytes give 3 PieceHash
                // objects at offsets 0, 20 and 40, and any trailing partial bytes are dropped by
                // the division (65 bytes also give 3).
                pieces = new PieceHash[allPieceHashes.length / 20];
                for (int i = 0; i < allPieceHashes.length / 20; i++)
                    pieces[i] = new PieceHash(allPieceHashes, i * 20);
            } else {
                pieces = null;
            }
            // Required key; if it is absent, get returns null and the NullPointerException is
            // caught below.
            pieceLength = root.get("piece length").getInt();
            // The torrent counts as private only when the value is exactly 1.
            isPrivate = root.containsKey("private") && root.get("private").getInt() == 1;


        } catch (NullPointerException | BEncodingException e) {
            // Fields assigned before the failure keep their values; callers must check getError
            // instead of relying on them.
            this.errorMessage ="Invalid file info";
        }
    }

    /**
     * Rejects a component that names the current or parent directory or contains a slash or NUL;
     * null passes through unchanged.
     */
    private static String checkPathPart(String part) throws BEncodingException {
        if (part != null && (part.equals(".") || part.equals("..")
                || part.indexOf('/') >= 0 || part.indexOf('\0') >= 0))
            throw new BEncodingException("Invalid path component: " + part);
        return part;
    }

    public void applySelections(DownloadInfo.FileInfoStack selections)
    {
        for(int i = 0; i < selections.getCount(); i++) {
            updateSelection(selections.getPack(i));
        }
        selectedLength.load();
    }

    public void setInfoHash(byte[] hash) {
        infoHash = hash;
        infoHashHex = HexUtils.bytesToHex(infoHash);
    }

    public byte[] getInfoHash() { return infoHash; }

    public String getInfoHashHex() {
        return infoHashHex;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public String getTorrentName() {
        return torrentName;
    }

    public int getPieceCount() {
        return pieces == null ? 0 : pieces.length;
    }

    /**
     * Reports 0 until ready, even when files were parsed.
     */
    public int getSelectedCount() {
        int selected = 0;
        if (isReady()) {
            if (files == null) return 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].selected) selected++;
            }
        }
        return selected;
    }

    public int getFileCount() {
        return isReady() && files!=null  ? files.length : 0;
    }

    /**
     * One bit per file in file order, set for selected files.
     */
    public Bitfield getBitfield() {
        Bitfield result = new Bitfield(files.length);
        for (int i = 0; i < files.length; i++) {
            result.set(i, getFile(i).isSelected());
        }
        return result;
    }

    public void refreshLength() {
        selectedLength.load();
    }

    public long getSelectedLength() {
        return selectedLength.get();
    }

    public boolean isReady() {
        return ready;
    }

    public String getError() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // In multi-file mode this is the directory name; otherwise it is the single file's name.
        return torrentName == null ? getFile(0).getName() : torrentName;
    }
}
