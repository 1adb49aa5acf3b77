package com.telbeto.limekast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.media.CircleTransform;
import com.telbeto.limekast.models.ChannelItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Share destinations: the user's channels, then their chat threads, each with its image, title
 * and handle.
 */
public class ChannelListAdapter extends BaseAdapter {

    public ArrayList<ChannelItem> items;
    public Context context;
    String filesDirPath;

    public ChannelListAdapter(Context context, ArrayList<ChannelItem> items) {
        this.context = context;
        this.items = items;
        filesDirPath = context.getFilesDir().toString();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelItem item = items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_channel_list, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.cl_image);
            holder.title = (TextView) convertView.findViewById(R.id.cl_title);
            holder.handle = (TextView) convertView.findViewById(R.id.cl_handle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(item.title);
        holder.handle.setText(item.handle);

        // Cleared first so a recycled row never shows the previous destination's image.
        holder.image.setImageBitmap(null);
        if (item.kind == ChannelItem.Kind.KastChat) {
            // Only image kasts have a picture: the downloaded copy in LK/<channelId>/, else the
            // kast's media URL.
            if (item.urlPath == 1) {
                File mediaFile = new File(filesDirPath + "/LK/" + item.channelId + "/" + item.mediaPath);
                if (item.mediaPath != null && !item.mediaPath.isEmpty() && mediaFile.exists())
                    Glide.with(context).load(mediaFile).into(holder.image);
                else if (item.imageUrl != null && !item.imageUrl.isEmpty())
                    Glide.with(context).load(item.imageUrl).into(holder.image);
            }
        } else if (item.kind == ChannelItem.Kind.OnetoOneChat) {
            if (item.imageUrl != null && !item.imageUrl.isEmpty())
                Glide.with(context).load(item.imageUrl).transform(new CircleTransform(context)).into(holder.image);
        } else if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
            // Channels: the stored icon LK/<channelId>/icon<channelId>.png is preferred over the
            // logo URL, as in the compose list.
            File iconFile = new File(filesDirPath + "/LK/" + item.channelId + "/icon" + item.channelId + ".png");
            if (iconFile.exists())
                Glide.with(context).load(iconFile).into(holder.image);
            else
                Glide.with(context).load(item.imageUrl).into(holder.image);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView handle;
    }
}
