/*
 * Adds to BaseServiceClient four public listener slots for the details screen's tab fragments, and
 * two id-list commands that tabs can send through a ServiceProvider. Subclasses fill the slots
 * through the setters and call them from their own handlers. DownloadDetailsClient checks each
 * slot for null and for a matching torrent id first. Neither command sets replyTo, and the
 * download ids travel only in the "ids" array.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.os.Message;

import com.selrerix.tapeer.torrent.fragments.DetailsTabFragment;
import com.selrerix.tapeer.torrent.fragments.PeersTabFragment;
import com.selrerix.tapeer.torrent.fragments.TrackersTabFragment;
import com.selrerix.tapeer.torrent.fragments.FilesTabFragment;

public abstract class FragmentServiceClient extends BaseServiceClient {
    public DetailsTabFragment downloadsListener;
    public FilesTabFragment trackersListener;
    public PeersTabFragment filesListener;
    public TrackersTabFragment statsListener;

    FragmentServiceClient(Context context) {
        super(context);
    }


    public void setDownloadsListener(DetailsTabFragment downloadsFragment) {
        downloadsListener = downloadsFragment;
    }

    public void setTrackersListener(FilesTabFragment trackersFragment) {
        trackersListener = trackersFragment;
    }

    public void setFilesListener(PeersTabFragment filesFragment) {
        filesListener = filesFragment;
    }

    public void setStatsListener(TrackersTabFragment statsFragment) {
        statsListener = statsFragment;
    }

    public void sendDeleteRequest(int[] ids, int mode) {
        // what 14 with the mode in arg2 and 0 in arg1. With ids null, the message goes out with no
        // "ids" key at all.
        Message msg = Message.obtain(null, 14, 0, mode);

        if (ids != null) {
            msg.getData().putIntArray("ids", ids);
        }

        sendMessage(msg);
    }



    public void sendIds(int command, int[] ids) {
        // what 0 with the command in arg1, the same code as BaseServiceClient.requestShutdown.
        Message msg = Message.obtain(null, 0, command, 0);

        if (ids != null) {
            msg.getData().putIntArray("ids", ids);
        }

        sendMessage(msg);
    }

    public interface ServiceProvider {
        FragmentServiceClient getService();
    }
}
