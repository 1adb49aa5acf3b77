/*
 * Binds a list of SettingItem values to rows inflated from item_setting for a list view. Each row
 * keeps its icon and title views in a ViewHolder, stored as the row's tag.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.models.SettingItem;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

/**
 * Rows of the settings screen: an Iconify icon and a title. The row id is the SettingItem id,
 * which the screen's click handler switches on.
 */
public class SettingsListAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<SettingItem> items;

    public SettingsListAdapter(Context context, ArrayList<SettingItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingItem item = items.get(position);
        ViewHolder holder;
        // A new row is inflated and its two child views are looked up once. A recycled row reuses
        // the holder from its tag, so both setText calls below must run on every call to replace
        // the previous item's text.
        if (convertView == null) {
            // Passing false for attachToRoot lets the list view add the row itself, while passing
            // parent still applies the layout's parameters.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false);
            holder = new ViewHolder();
            holder.icon = (IconTextView) convertView.findViewById(R.id.set_icon);
            holder.title = (TextView) convertView.findViewById(R.id.set_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Braces are Iconify's icon markup, e.g. "fa-user" becomes "{fa-user}".
        holder.icon.setText("{" + item.iconKey + "}");
        holder.title.setText(item.title);
        return convertView;
    }

    private static class ViewHolder {
        IconTextView icon;
        TextView title;
    }
}
