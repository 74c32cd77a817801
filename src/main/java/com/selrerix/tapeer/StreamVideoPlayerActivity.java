package com.selrerix.tapeer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.torrent.clientservice.VideoPlayerClient;

/**
 * Plays a video file of an unfinished download while it downloads. VideoPlayerClient follows the
 * pieces of the file; playback starts once enough of its beginning is there.
 */
public class StreamVideoPlayerActivity extends Activity {

    /**
     * Buffer state of the streamed file, reported by VideoPlayerClient.
     */
    public interface PlayerCallbacks {
        void onBufferReady();

        void startPlayback();

        void onBufferProgress(double progress);

        void onBufferLow();
    }

    private VideoPlayerClient client;
    private DownloadInfo downloadInfo;
    private VideoView videoView;
    private View bufferLayout;
    private TextView bufferText;
    private boolean started = false;

    public static void start(Context context, Uri uri, DownloadInfo downloadInfo, int fileIndex) {
        Intent intent = new Intent(context, StreamVideoPlayerActivity.class);
        intent.setData(uri);
        intent.putExtra("download_info", downloadInfo);
        intent.putExtra("file_index", fileIndex);
        context.startActivity(intent);
    }

    private final PlayerCallbacks callbacks = new PlayerCallbacks() {
        @Override
        public void onBufferReady() {
            bufferLayout.setVisibility(View.GONE);
        }

        @Override
        public void startPlayback() {
            // Called again on every status message once the buffer is ready.
            if (!started) {
                started = true;
                videoView.setVideoURI(getIntent().getData());
                videoView.start();
            }
        }

        @Override
        public void onBufferProgress(double progress) {
            bufferText.setText(getString(R.string.stream_buffering, progress * 100));
        }

        @Override
        public void onBufferLow() {
            bufferLayout.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_video_player);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        bufferLayout = findViewById(R.id.buffer_layout);
        bufferText = (TextView) findViewById(R.id.buffer_text);

        downloadInfo = getIntent().getParcelableExtra("download_info");
        client = new VideoPlayerClient(this, downloadInfo, callbacks, getIntent().getIntExtra("file_index", 0));
        client.bind();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Message 32 gives the other files of the download their priorities back.
        client.sendMessage(Message.obtain(null, 32, downloadInfo.getId(), 0));
        client.unbind();
    }
}
