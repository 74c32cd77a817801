package com.selrerix.tapeer.torrent.tasks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.selrerix.tapeer.torrent.adapters.TorrentListAdapter.TorrentItem;

/**
 * Loads the thumbnail of an item's video file off the main thread and hands it to the item, which
 * notifies its binding. A file without a frame to show keeps the default icon.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final TorrentItem item;

    public ThumbnailLoadTask(TorrentItem item) {
        this.item = item;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            item.setIcon(new BitmapDrawable(Resources.getSystem(), bitmap));
        }
    }
}
