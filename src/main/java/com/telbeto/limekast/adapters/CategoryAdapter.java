package com.telbeto.limekast.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.models.CategoryItem;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

/**
 * Rows of the search screen's category drawer: each category's icon (an Iconify key in its colour,
 * or an image URL) and name. The row id is the category id, 0 for "-All-".
 */
public class CategoryAdapter extends BaseAdapter {

    public ArrayList<CategoryItem> items;
    public Context context;

    public CategoryAdapter(Context context, ArrayList<CategoryItem> items) {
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
        CategoryItem item = items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
            holder = new ViewHolder();
            holder.icon = (IconTextView) convertView.findViewById(R.id.cat_icon);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.cat_icon_image);
            holder.name = (TextView) convertView.findViewById(R.id.cat_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(item.name);
        holder.iconImage.setImageBitmap(null);
        // The "-All-" row has no icon text; its glyph slot stays empty so the names line up.
        if (item.isIconUrl == 1 && !item.iconText.isEmpty()) {
            holder.icon.setVisibility(View.GONE);
            holder.iconImage.setVisibility(View.VISIBLE);
            Glide.with(context).load(item.iconText).into(holder.iconImage);
        } else {
            holder.iconImage.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            if (item.iconText.isEmpty()) {
                holder.icon.setText("");
            } else {
                holder.icon.setText("{" + item.iconText + "}");
                if (!item.iconColor.isEmpty()) {
                    holder.icon.setTextColor(Color.parseColor(item.iconColor));
                }
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        IconTextView icon;
        ImageView iconImage;
        TextView name;
    }
}
