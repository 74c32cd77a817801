/*
 * Lists a torrent's peers, wrapping each Peer from DownloadInfo in a ListCallback so that
 * ArrayAdapter can hold it. The constructor and setDownloadInfo both rebuild the rows through
 * setPeers. Each row shows the peer's IP, client name, and down and up speeds formatted by
 * FileSize.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.Peer;
import com.selrerix.tapeer.torrent.ListCallback;
import com.selrerix.tapeer.torrent.utils.FileSize;

import java.util.List;

public class PeerAdapter extends ArrayAdapter<ListCallback> {
    DownloadInfo downloadInfo;
    final Context context;

    public PeerAdapter(Context context, int resource, int textViewResourceId, List<ListCallback> objects, DownloadInfo downloadInfo) {
        super(context, resource, textViewResourceId, objects);
        this.downloadInfo = downloadInfo;
        this.context = context;
        // Fills the list right after super, so the rows reflect the given DownloadInfo from the
        // start.
        this.setPeers(downloadInfo.getPeers());
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        this.setPeers(this.downloadInfo.getPeers());
        this.notifyDataSetChanged();
    }

    public void setPeers(Peer[] peers) {
        // Clears first, so each call replaces the whole list; a null array leaves the list empty.
        clear();
        if (peers != null) {
            for (Peer peer : peers) {
                add(new ListCallback(peer));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.peer_tab_info_item, parent, false);
        }

        TextView peerIp = (TextView) convertView.findViewById(R.id.peerIp);
        TextView peerUpSpeed = (TextView) convertView.findViewById(R.id.peerUpSpeed);
        TextView peerDownSpeed = (TextView) convertView.findViewById(R.id.peerDownSpeed);
        TextView peerClient = (TextView) convertView.findViewById(R.id.peerClient);

        ListCallback peer = getItem(position);

        peerIp.setText(peer.peer.ip);

        // Sets the arrow string, then appends the formatted speed followed by "/S", so the two
        // parts form one text.
        peerDownSpeed.setText(R.string.arrow_down);
        peerDownSpeed.append(FileSize.of(peer.peer.downSpeed, 3).format() + "/S");

        peerUpSpeed.setText(R.string.arrow_up);
        peerUpSpeed.append(FileSize.of(peer.peer.upSpeed, 3).format() + "/S");

        peerClient.setText(peer.peer.client);

        return convertView;
    }
}
