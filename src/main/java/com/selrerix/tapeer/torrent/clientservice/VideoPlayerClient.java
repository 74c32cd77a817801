/*
 * onConnected sends what 28 with the file index. Each what 3 reply is turned into buffer callbacks
 * from the "pieces_for_file" flags, and its "pieces" flags are copied into the shared
 * DownloadInfo. The buffer fraction counts only the unbroken run of downloaded pieces from the
 * file's start. Any fraction above 2% calls onBufferReady and startPlayback again on every such
 * message. onBufferLow is called at most once, on the first message whose fraction is 2% or less,
 * and that includes a message without piece flags, whose fraction stays 0.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.selrerix.tapeer.StreamVideoPlayerActivity;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;

/**
 * Client for streaming playback. It asks the service to follow one file of the download and
 * reports buffer state to the player callbacks.
 */
public class VideoPlayerClient extends FragmentServiceClient {
    private static final String TAG = VideoPlayerClient.class.getSimpleName();
    private DownloadInfo downloadInfo;
    private StreamVideoPlayerActivity.PlayerCallbacks playerCallback;
    private int fileIndex;
    /**
     * Stays true until onBufferLow has been called once.
     */
    private boolean firstCheck = true;

    public VideoPlayerClient(Context context, DownloadInfo downloadInfo, StreamVideoPlayerActivity.PlayerCallbacks callbacks, int fileIndex) {
        super(context);

        Log.i("VideoPlayerClient", "Create");
        this.downloadInfo = downloadInfo;
        replyMessenger = new Messenger(new PieceHandler());
        playerCallback = callbacks;
        this.fileIndex = fileIndex;
    }

    @Override
    void onConnected() {
        // what 28 carries the file index in arg2. unbind sends 29 before super.unbind, while
        // still bound.
        Message msg = obtainMessage(28);
        msg.arg2 = fileIndex;
        sendMessage(msg);
    }

    @Override
    int getTargetId() {
        return downloadInfo.getId();
    }

    @Override
    public void unbind() {
        sendMessage(obtainMessage(29));
        super.unbind();
    }


    class PieceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 3:

                    DownloadInfo info = downloadInfo;
                    Bundle b = msg.getData();


                    boolean paused = info != null && info.isActive();
                    b.setClassLoader(VideoPlayerClient.this.getClass().getClassLoader());

                    double piecesPrec = 0.0;
                    if (b.containsKey("pieces_for_file")) {
                        boolean pieces[] = b.getBooleanArray("pieces_for_file");
                        boolean leading = true;
                        int count = 0;
                        int i = 0;
                        if ((pieces != null) && (pieces.length > 0)) {
                            // share of leading pieces that are already downloaded
                            for (boolean item : pieces) {
                                i++;
                                if (leading && item) {
                                    count++;
                                } else {
                                    leading = false;
                                }
                            }
                            // i ends equal to pieces.length. Flags [true, true, false, true] give
                            // count 2 over 4, so 0.5: the last true is not counted because leading
                            // stays false after the first gap.
                            piecesPrec = (double) count / i;
                            // With 100 pieces the first 3 must be present, since 2 of 100 is
                            // exactly 0.02 and not above it.
                            if (piecesPrec > 0.02) {
                                playerCallback.onBufferReady();
                                playerCallback.startPlayback();

                            }
                            Log.i("VideoPlayerClient", piecesPrec + "");
                            playerCallback.onBufferProgress(piecesPrec);
                        }
                    }
                    if (firstCheck && piecesPrec <= 0.02) {
                        firstCheck = false;
                        playerCallback.onBufferLow();

                    }


                    if (b.containsKey("pieces") && info != null) {
                        // Replaces the download's piece map with the service's full array on each
                        // message that carries it.
                        info.setPieces(b.getBooleanArray("pieces"));
                    }
                    break;

            }
        }
    }
}
