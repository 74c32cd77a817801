/*
 * Lists StorageItem entries. Every row shows the name, and primary storage additionally shows its
 * full path in gray with a bold name. Typefaces and the gray color are resolved once in the
 * constructor and reused for every row. Item ids are simply positions.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.StorageItem;
import com.selrerix.tapeer.torrent.utils.FontUtils;

import java.util.ArrayList;

public class StorageAdapter extends BaseAdapter {
    private final Context context;
    private final int dimTextColor;
    private final Typeface normalTypeface;
    private final Typeface boldTypeface;
    private final ArrayList<StorageItem> storages;

    public StorageAdapter(Context context, ArrayList<StorageItem> storages) {
        this.context = context;
        this.storages = storages;
        normalTypeface = FontUtils.getNormalTypeface(context);
        boldTypeface = FontUtils.getBoldTypeface(context);
        dimTextColor = ActivityCompat.getColor(context, android.R.color.darker_gray);
    }

    @Override
    public int getCount() {
        return storages.size();
    }

    @Override
    public Object getItem(int position) {
        return storages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.storage_item, parent, false);
        }

        TextView nameView = (TextView) rowView.findViewById(R.id.storage_name);
        TextView fullPathView = (TextView) rowView.findViewById(R.id.storage_full_path);
        // Path styling is applied on every bind, not only at inflation. Rows are recycled, so a
        // row must not keep styling from a different item.
        fullPathView.setTypeface(normalTypeface);
        fullPathView.setTextColor(dimTextColor);

        StorageItem item = (StorageItem)getItem(position);
        // Both branches set the name typeface and the path visibility, so a recycled row from a
        // primary item cannot stay bold or keep showing its path. A hidden path keeps its old
        // text, but GONE frees its space.
        if (item.isPrimary()) {
            nameView.setTypeface(boldTypeface);

            fullPathView.setVisibility(View.VISIBLE);
            fullPathView.setText(item.getPath());
        } else {
            nameView.setTypeface(normalTypeface);

            fullPathView.setVisibility(View.GONE);
        }

        nameView.setText(item.getName());

        return rowView;
    }
}
