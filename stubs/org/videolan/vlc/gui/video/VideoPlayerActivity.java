/*
 * start passes the Uri as intent data, which onCreate reads back to show its path instead of
 * playing it.
 */
package org.videolan.vlc.gui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for VLC's video player (VLC is not served as a package): a plain activity that shows
 * which file it was given to play.
 */
public class VideoPlayerActivity extends Activity {

    public static void start(Context context, Uri uri) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getData().getPath());
        setContentView(text);
    }
}
