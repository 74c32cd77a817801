/*
 * Lists a download's trackers through an ArrayAdapter. When MainActivity.instance is set, three
 * built-in rows for DHT, local service discovery and peer exchange come first. setTrackers
 * rebuilds the entries from a Tracker array. getView fills peer and seed counts for positions 0 to
 * 2 from the download's DHT, LSD and PEX counters, and hides the count area on later rows.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.bitTorrent.DownloadInfo;
import com.selrerix.tapeer.bitTorrent.Tracker;
import com.selrerix.tapeer.torrent.TrackerEntry;

import java.util.List;

public class TrackerListAdapter  extends ArrayAdapter<TrackerEntry>  {

    DownloadInfo downloadInfo;
    final Context context;
    /**
     * downloadInfo must be non-null, because its trackers are read right away to fill the list.
     */
    public TrackerListAdapter(Context context, int resource, int textViewResourceId, List<TrackerEntry> trackers, DownloadInfo downloadInfo) {
        super(context,resource,textViewResourceId, trackers);
        this.downloadInfo = downloadInfo;
        this.context = context;
        setTrackers(this.downloadInfo.getTrackers());
    }

    /**
     * Pseudo-tracker rows carry only a display name and 0. Their counts come from downloadInfo in
     * getView.
     */
    private Tracker peersExchangeTracker(){
        return  new Tracker(MainActivity.instance.getResources().getString(R.string.download_details_peers_exchange),0);
    }

    private Tracker localDiscoveryTracker(){
        return  new Tracker(MainActivity.instance.getResources().getString(R.string.download_details_loc_serv_discovery),0);
    }

    private Tracker dhtTracker(){
        return  new Tracker(MainActivity.instance.getResources().getString(R.string.download_details_dht_exchange),0);
    }

    public void setDownloadInfo(DownloadInfo downloadInfo){
        this.downloadInfo = downloadInfo;
        setTrackers(this.downloadInfo.getTrackers());
        notifyDataSetChanged();
    }

    /**
     * Built-in rows are added in the order getView expects: DHT at 0, local discovery at 1, peer
     * exchange at 2. A null array leaves only those rows.
     */
    public void setTrackers(Tracker[] trackers){
        clear();
        if (MainActivity.instance != null) {
            add(new TrackerEntry(dhtTracker()));
            add(new TrackerEntry(localDiscoveryTracker()));
            add(new TrackerEntry(peersExchangeTracker()));
        }
        if (trackers != null){
            for (Tracker t: trackers) {
                add(new TrackerEntry(t));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, so every view below is reset for this position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tracker_info_item, parent,false);
        }
        TextView tvName = (TextView)convertView.findViewById(R.id.name);
        tvName.setText(getItem(position).tracker.url);
        TextView tvPeers = (TextView)convertView.findViewById(R.id.trackerPeers);
        TextView tvSeeds = (TextView)convertView.findViewById(R.id.trackerSeeds);
        // Rows past position 2 keep counts of 0, and their count area is hidden further down.
        int peers = 0;
        int seeds = 0;
        switch (position) {
            case 0:
                peers = downloadInfo.getDhtPeerCount();
                seeds = downloadInfo.getDhtSeedCount();
                break;
            case 1:
                peers = downloadInfo.getLsdPeerCount();
                seeds = downloadInfo.getLsdSeedCount();
                break;
            case 2:
                peers = downloadInfo.getPexPeerCount();
                seeds = downloadInfo.getPexSeedCount();
                break;
        }
        tvPeers.setText(String.format("%s %s", context.getResources().getString(R.string.download_details_peers), String.valueOf(peers)));
        tvSeeds.setText(String.format("%s %s", context.getResources().getString(R.string.download_details_seeds), String.valueOf(seeds)));
        if (position > 2){
            convertView.findViewById(R.id.trackerInfo).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.trackerInfo).setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
