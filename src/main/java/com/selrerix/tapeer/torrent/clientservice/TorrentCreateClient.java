/*
 * Sends the service one create-torrent request, carrying the source, parent folder, name,
 * trackers, web seeds, comment and piece size in the message bundle. Nothing happens on connect,
 * and no reply messenger is attached. TorrentServiceClient's reply handler handles what 19 by
 * adding the DownloadInfo found under "create_info".
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

public class TorrentCreateClient extends BaseServiceClient
{
    public TorrentCreateClient(Context context)
    {
        super(context);
    }
    
    public void sendCreateTorrent(String source, String parentFolder,
        String name, String[] trackers, String[] webSeeds, String comment,
        int pieceSize)
    {
        Message msg = Message.obtain(null, 19);
        // getData creates an empty bundle when the message has none, so the puts below fill the
        // message's own bundle.
        Bundle bundle = msg.getData();
        // These keys, including "trakers", are what the receiving side must read, so they cannot
        // be renamed on one side only.
        bundle.putString("source", source);
        bundle.putString("parent", parentFolder);
        bundle.putString("comment", comment);
        bundle.putStringArray("trakers", trackers);
        bundle.putStringArray("web_seeds", webSeeds);
        bundle.putString("name", name);
        bundle.putInt("pieces_size", pieceSize);
        sendMessage(msg);
    }
    
    @Override
    void onConnected()
    {
    }
    
    @Override
    int getTargetId()
    {
        return 0;
    }
}
