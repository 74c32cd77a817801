/*
 * Shows ConnectionWarning values as colored notification rows, with the icon, title, description,
 * action icon and background picked in getView by warning kind. setNotification keeps each warning
 * in the list at most once. Connection warnings and TeamMessage are inserted at the top, and every
 * other warning is appended at the end. removeListener unregisters notificationListener from
 * MainActivity.instance and drops the TeamMessage row.
 */
package com.selrerix.tapeer.torrent.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrerix.tapeer.MainActivity;
import com.selrerix.tapeer.R;
import com.selrerix.tapeer.torrent.ConnectionWarning;
import com.selrerix.tapeer.torrent.notifications.NotificationListener;

import java.util.ArrayList;

public class NotifyAdapter extends ArrayAdapter<ConnectionWarning> {
    final Context context;
    /**
     * Null until assigned. getListenerState dereferences it, so calling that after removeListener
     * throws a NullPointerException.
     */
    NotificationListener notificationListener;

    public NotifyAdapter(Context context, int layoutResourceId, ArrayList<ConnectionWarning> data) {
        super(context, layoutResourceId, data);
        this.context = context;
    }

    public String getListenerState() {
        return notificationListener.getState();
    }

    /**
     * Resolves both string resources through the adapter's context before binding.
     */
    void bindResourceItem(View homeView, int icon, int titleId, int descriptionId, int actionIconId, int backgroundColorId) {
        this.bindItemView(homeView, icon, context.getString(titleId), context.getString(descriptionId), actionIconId, backgroundColorId);
    }

    /**
     * Title and description go through Html.fromHtml, so markup in them is rendered and a literal
     * "<" must be written as "&lt;".
     */
    void bindItemView(View homeView, int drawableId, String title, String description, int actionIconId, int backgroundColor) {
        // backgroundColor is a color resource id, resolved here through the row's own context.
        homeView.setBackgroundColor(ContextCompat.getColor(homeView.getContext(), backgroundColor));
        ImageView iconView = (ImageView) homeView.findViewById(R.id.icon);
        iconView.setImageResource(drawableId);
        TextView titleView = (TextView) homeView.findViewById(R.id.title);
        titleView.setText(Html.fromHtml(title));
        TextView descriptionView = (TextView) homeView.findViewById(R.id.description);
        descriptionView.setText(Html.fromHtml(description));
        ImageView actionIcon = (ImageView) homeView.findViewById(R.id.action_icon);
        actionIcon.setImageResource(actionIconId);
    }

    public void setNotification(ConnectionWarning item, boolean visible) {
        // Returns without notifying when the list already matches the request. For example,
        // showing PausedByUser while it is listed, or hiding it while it is absent, changes
        // nothing.
        if (visible == containsItem(item))
            return;

        if (visible) {
            // Inserting at 0 puts the newest of these first: showing NoWifiConnection and then
            // TeamMessage gives TeamMessage, then NoWifiConnection, then the appended warnings.
            if (item == ConnectionWarning.NoWifiConnection || item == ConnectionWarning.NoInternetConnection || item == ConnectionWarning.TeamMessage)
                insert(item, 0);
            else
                add(item);
        } else
            remove(item);

        notifyDataSetChanged();
    }

    boolean containsItem(ConnectionWarning reason) {
        boolean contains = false;
        // Linear scan by identity; enum constants are unique, so == matches equals here.
        for (int j = 0; j < getCount(); j++) {
            if (getItem(j) == reason) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public void removeListener() {
        // Unregisters and hides the TeamMessage row before the field is cleared, because the
        // unregister call needs the reference.
        MainActivity.instance.removeNotificationListener(notificationListener);
        setNotification(ConnectionWarning.TeamMessage, false);
        notificationListener = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View notifyItem = convertView;

        ConnectionWarning listItem = getItem(position);

        if (notifyItem == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            notifyItem = inflater.inflate(R.layout.notify_item, parent, false);
        }

        // The two connection warnings share the error background and the wireless action icon.
        // PausedByBattery and NoExternalPower share the warning background and the preferences
        // action icon.
        switch (listItem) {
            case PausedByBattery:
                bindResourceItem(notifyItem, R.drawable.status_paused, R.string.notify_battety_paused_tiitle, R.string.notify_battety_paused_item_description, R.drawable.ic_menu_preferences, R.color.warning_notify_background_color);
                break;
            case NoInternetConnection:
                bindResourceItem(notifyItem, R.drawable.status_warning, R.string.notify_no_internet_title, R.string.notify_no_internet_description, R.drawable.ic_menu_wireless, R.color.error_notify_background_color );
                break;
            case NoWifiConnection:
                bindResourceItem(notifyItem, R.drawable.status_warning, R.string.notify_no_wifi_title, R.string.notify_no_wifi_description, R.drawable.ic_menu_wireless, R.color.error_notify_background_color );
                break;
            case PausedByUser:
                bindResourceItem(notifyItem, R.drawable.status_paused, R.string.notify_paused_title, R.string.notify_paused_description, R.drawable.ic_menu_play, R.color.team_message_background_color );
                break;
            case NoExternalPower:
                bindResourceItem(notifyItem, R.drawable.status_paused, R.string.notify_no_power_title, R.string.notify_no_power_description, R.drawable.ic_menu_preferences, R.color.warning_notify_background_color );
                break;
        }
        return notifyItem;
    }
}
