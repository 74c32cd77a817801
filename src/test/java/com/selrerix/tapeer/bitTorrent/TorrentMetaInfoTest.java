/*
 * Checks the Java side of torrent metadata using small hand-built bencoded torrents written to
 * temporary files. It covers info hashes, names, lengths, file selection, piece counts, equality,
 * rejection of broken or cut-off input, magnet parsing, parcelling of DownloadInfo and the hex
 * form of Bitfield. The info dictionaries are kept as constants so that each expected hash is
 * taken over exactly the bytes embedded in the torrent.
 */
package com.selrerix.tapeer.bitTorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import org.robolectric.RuntimeEnvironment;
import com.selrerix.tapeer.bitTorrent.P2P.Bitfield;
import com.selrerix.tapeer.torrent.utils.HexUtils;
import com.selrerix.tapeer.torrent.utils.MagnetLink;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorrentMetaInfoTest {
    /**
     * Twenty bytes, the size of one SHA-1 hash, so this pieces value describes exactly one piece.
     */
    private static final String PIECES = "6:pieces20:" + "0123456789abcdefghij";
    private static final String SINGLE_INFO = "d6:lengthi300e4:name5:a.mkv12:piece lengthi16384e" + PIECES + "e";
    /**
     * Two files of 100 and 250 bytes, the first under sub, giving a total of 350.
     */
    private static final String MULTI_INFO = "d5:filesld6:lengthi100e4:pathl3:sub5:b.txteed6:lengthi250e4:pathl5:c.mkveee"
            + "4:name4:pack12:piece lengthi16384e" + PIECES + "e";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private TorrentMetaInfo load(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return TorrentMetaInfo.load(new DownloadInfo("file://" + file.getAbsolutePath()), context);
    }

    private static String sha1Hex(String info) throws Exception {
        return HexUtils.bytesToHex(MessageDigest.getInstance("SHA-1").digest(info.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void singleFileTorrentGivesHashNameAndLength() throws Exception {
        TorrentMetaInfo torrent = load("d8:announce14:http://t/a/ann4:info" + SINGLE_INFO + "e");

        assertEquals(sha1Hex(SINGLE_INFO), torrent.getInfoHashHex());
        // A single-file torrent has no torrent name of its own, yet toString still gives the
        // file's name.
        assertNull(torrent.getInfo().getTorrentName());
        assertEquals("a.mkv", torrent.toString());
        assertEquals(300, torrent.getInfo().getTotalLength());
        assertEquals(300, torrent.getInfo().getSelectedLength());
    }

    @Test
    public void multiFileSelectionChangesSelectedLength() throws Exception {
        TorrentMetaInfo torrent = load("d4:info" + MULTI_INFO + "e");
        assertEquals(sha1Hex(MULTI_INFO), torrent.getInfoHashHex());
        assertEquals("pack", torrent.getInfo().getTorrentName());
        assertEquals(350, torrent.getInfo().getSelectedLength());

        DownloadInfo info = new DownloadInfo(torrent);
        DownloadInfo.FileInfoStack stack = info.getFileStack();
        assertEquals("sub/b.txt", stack.getPack(0).getName());
        stack.getPack(0).setEnabled(false);
        // Selection reaches the torrent by disabling the first pack in a DownloadInfo stack and
        // applying the stack back: 350 - 100 leaves 250 selected.
        torrent.applyFileInfoStack(stack);

        assertFalse(torrent.getInfo().getFile(0).isSelected());
        assertEquals(250, torrent.getInfo().getSelectedLength());
    }

    @Test
    public void brokenTorrentIsRejected() {
        // Forty characters end inside the 5:b.txt string, so the input stops mid-value with the
        // outer dictionaries still open.
        assertThrows(IOException.class, () -> load("d4:info" + MULTI_INFO.substring(0, 40)));
        // A negative declared string length is a parse error like any other.
        assertThrows(IOException.class, () -> load("d7:comment-5:abcde4:info" + SINGLE_INFO + "e"));
    }

    @Test
    public void torrentsCompareByHashAndCountNoPiecesWithoutHashes() throws Exception {
        TorrentMetaInfo torrent = load("d4:info" + SINGLE_INFO + "e");
        assertFalse(torrent.equals("a.mkv"));
        // Two separate loads of the same content collapse into one set entry, so equals and
        // hashCode agree for torrents with equal info.
        assertEquals(1, new HashSet<>(Arrays.asList(torrent, load("d4:info" + SINGLE_INFO + "e"))).size());
        assertEquals(1, torrent.getInfo().getPieceCount());

        // Without a pieces key the count is 0, even though 300 bytes at 16384 per piece would need
        // one piece. The count therefore follows the hashes, not the length.
        assertEquals(0, load("d4:infod6:lengthi300e4:name5:a.mkv12:piece lengthi16384eee").getInfo().getPieceCount());
        // A magnet placeholder has no metadata yet and likewise counts no pieces.
        assertEquals(0, new TorrentMetaInfo(new DownloadInfo("magnet:?xt=urn:btih:C12FE1C06BBA254A9DC9F519B335AA7C1367A88A"))
                .getInfo().getPieceCount());
    }

    @Test
    public void linkWhoseConnectionDropsMidwayFailsToLoad() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Uses a loopback server with a backlog of 1 on a port chosen by the system, and serves a
        // single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // The response announces a chunk of 0x100, which is 256 bytes, but sends only
                    // seven. Closing the socket then ends the body in the middle of that chunk.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\nd4:info")
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // the test fails on its own
                }
            });
            thread.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.torrent";
            // A daemon thread keeps a hung load from holding the JVM open after the test ends.
            ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            Future<TorrentMetaInfo> loading = loader.submit(() -> TorrentMetaInfo.load(new DownloadInfo(url), context));
            // If the load hangs for more than 20 seconds, get throws TimeoutException instead, and
            // this assertion fails.
            ExecutionException failure = assertThrows(ExecutionException.class, () -> loading.get(20, TimeUnit.SECONDS));
            assertTrue(failure.getCause() instanceof IOException);
        }
    }

    @Test
    public void hexAndBase32MagnetsGiveTheSameHash() {
        // The same hash is given as 40 hex digits and as 32 base32 characters, and both must
        // produce identical 20-byte arrays. A 4-digit hash is rejected.
        byte[] hex = new MagnetLink("magnet:?xt=urn:btih:C12FE1C06BBA254A9DC9F519B335AA7C1367A88A&dn=x").getInfoHash();
        byte[] base32 = new MagnetLink("magnet:?xt=urn:btih:YEX6DQDLXISUVHOJ6UM3GNNKPQJWPKEK").getInfoHash();
        assertEquals(20, hex.length);
        assertArrayEquals(hex, base32);
        assertThrows(IllegalArgumentException.class, () -> new MagnetLink("magnet:?xt=urn:btih:1234"));
        // The query is decoded once: %25 and %2B give a percent and a plus sign.
        assertEquals("100% a+b", new MagnetLink("magnet:?xt=urn:btih:YEX6DQDLXISUVHOJ6UM3GNNKPQJWPKEK&dn=100%25+a%2Bb")
                .getDisplayName());
    }

    @Test
    public void downloadInfoSurvivesParcel() throws Exception {
        DownloadInfo info = new DownloadInfo(load("d4:info" + MULTI_INFO + "e"));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading, because writing leaves the position at the end
        // of the data.
        parcel.setDataPosition(0);
        DownloadInfo copy = DownloadInfo.CREATOR.createFromParcel(parcel);

        assertEquals(info.getId(), copy.getId());
        assertEquals("pack", copy.getDisplayName());
        assertEquals(info.getHash(), copy.getHash());
        assertArrayEquals(info.getHashBytes(), copy.getHashBytes());
        // The copy keeps the whole file stack, checked here through the second pack: c.mkv with
        // 250 bytes.
        assertEquals(2, copy.getFileStack().getCount());
        assertEquals("c.mkv", copy.getFileStack().getPack(1).getName());
        assertEquals(250, copy.getFileStack().getPack(1).getLength());
    }

    @Test
    public void bitfieldHexRoundTrip() {
        Bitfield bits = new Bitfield(11);
        bits.set(0, true);
        bits.set(9, true);
        bits.set(10, true);
        // Rebuilding from hex needs the bit count. Eleven bits fill two bytes, and the hex alone
        // cannot tell how many bits of the last byte count.
        Bitfield copy = new Bitfield(bits.toHex(), 11);
        // Bits run from the high end of each byte. Bit 0 gives 0x80 in the first byte, and bits 9
        // and 10 give 0x40 and 0x20, together 0x60, in the second.
        assertEquals("8060", bits.toHex());
        for (int i = 0; i < 11; i++) {
            assertEquals(i == 0 || i == 9 || i == 10, copy.get(i));
        }
        assertTrue(copy.get(9));
    }
}
