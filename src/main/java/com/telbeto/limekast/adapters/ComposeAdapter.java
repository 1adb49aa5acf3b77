/*
 * Feeds ComposeItem entries into list rows built from the compose_item layout. The constructor
 * keeps the caller's list, loads the icon font from assets and caches the files directory path.
 * getView inflates a row only when no recycled view is passed, and keeps that row's child views in
 * a ViewHolder tag. On each bind it sets the handle, name, category, a channel type label and the
 * logo. A logo comes from a per-channel file under the files directory when that file exists, and
 * otherwise Glide loads it from logoUrl.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.models.ComposeItem;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.ArrayList;

public class ComposeAdapter extends BaseAdapter
{
    /**
     * The constructor replaces this default with the caller's list, so the adapter reads that same
     * list object.
     */
    public ArrayList<ComposeItem> items = new ArrayList<ComposeItem>();
    public Context context;
    public Typeface iconTypeface;
    String filesDirPath;

    public ComposeAdapter(Context context, ArrayList<ComposeItem> items)
    {
        this.items = items;
        this.context=context;
        // Loaded once per adapter and applied to userType only when a row is inflated; a recycled
        // row already carries it.
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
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
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ComposeItem bindingline = items.get(position);
        ComposeAdapter.ViewHolder holder;
        // A recycled row keeps whatever the previous item set, so every view below is rewritten on
        // each bind.
        if(convertView == null) {
            holder = new ComposeAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.compose_item, parent, false);
            holder.channelName = (TextView) convertView.findViewById(R.id.ci_channelName);
            holder.channelHandle = (TextView) convertView.findViewById(R.id.ci_channelHndle);
            holder.logo = (ImageView) convertView.findViewById(R.id.ci_channelLogo);
            holder.userType = (IconTextView) convertView.findViewById(R.id.ci_usertype);
            holder.userType.setTypeface(iconTypeface);
            holder.channelCategory = (TextView) convertView.findViewById(R.id.ci_channelcat);
            holder.channelType = (TextView) convertView.findViewById(R.id.ci_channelType);
            convertView.setTag(holder);
        } else {
            holder = (ComposeAdapter.ViewHolder) convertView.getTag();
        }

        holder.channelHandle.setText(bindingline.channelHandle);
        holder.channelName.setText(bindingline.channelName);
        holder.channelCategory.setText(bindingline.channelCategory);

        // Types 3, 4 and 5 all show the label of type 2, and 6 and 7 show their own; any other
        // type, 2 included, shows the label of type 1.
        if(bindingline.channelType==4 || bindingline.channelType==5) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(2));
        }
        else if(bindingline.channelType==3) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(2));
        }
        else if(bindingline.channelType==6) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(6));
        }
        else if(bindingline.channelType==7) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(7));
        }
        else
            holder.channelType.setText(AppComponent.getTabTextByChannelType(1));

        // Clearing the image for an empty logoUrl stops a recycled row from showing the previous
        // item's logo.
        if(bindingline.logoUrl.isEmpty())
            holder.logo.setImageBitmap(null);
        else {
            // For channelId 42 this is filesDir + "/LK/42/icon42.png"; the network URL is used
            // only when that file is absent.
            File imgFile = new File(filesDirPath + "/LK/" + bindingline.channelId + "/icon" + Long.toString(bindingline.channelId) + ".png");
            if(imgFile.exists())
                Glide.with(context).fromFile().load(imgFile).into(holder.logo);
            else
                Glide.with(context).load(bindingline.logoUrl).into(holder.logo);
        }
        return convertView;

    }

    private static class ViewHolder {
        ImageView logo;
        TextView channelName;
        TextView channelHandle;
        IconTextView userType;
        TextView channelCategory;
        TextView channelType;
    }
}
