/*
 * Lists channel search results in rows of the search_item layout and grows the list as the user
 * reaches its end. getView binds each ChannelInfo2: query matches in the handle and name are
 * coloured when highlight is on, icon views are shown or hidden from the item's flags, and
 * viewMode and accessRight govern the subscriber count. Each row also gets a type label and a logo
 * loaded by Glide. Binding the last row in highlight mode calls maybeLoadNextPage, which may start
 * a ChannelSearcher with the public query and loadType fields. Its page comes back through
 * showSearchResults, which appends it and refreshes the list, while pageRequestedAt keeps each
 * last row to one pending request.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.callbacks.ChannelsCallback;
import com.telbeto.limekast.models.ChannelInfo2;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.media.ChannelSearcher;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

/**
 * Search results list, paged 50 at a time through ChannelSearcher, which calls back into
 * showSearchResults with each new page.
 */
public class SearchAdapter extends BaseAdapter implements ChannelsCallback
{
    public ArrayList<ChannelInfo2> items = new ArrayList<ChannelInfo2>();
    public Context context;
    public Typeface iconTypeface;
    /**
     * Gates both the match colouring and paging: while it is false, no next page is ever
     * requested.
     */
    public boolean highlight = false;
    public String query;
    public int loadType;
    /**
     * Read from settings once, when the adapter is created; a later change to searchMode does not
     * reach this adapter.
     */
    public int viewMode = LKApp.instance.settings.searchMode;
    /**
     * Scratch span for the row being bound, rebuilt first for the handle and then for the name on
     * every bind.
     */
    SpannableString spannedText;
    /**
     * The last row when the next page was requested; until that page arrives, binding the same last
     * row again requests nothing more. A new search brings new rows, so it can page again.
     */
    ChannelInfo2 pageRequestedAt;

    /**
     * Keeps the caller's list itself, so showSearchResults grows that same list.
     */
    public SearchAdapter(Context context, ArrayList items, boolean highlight)
    {
        this.items = items;
        this.context = context;
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        this.highlight = highlight;
    }

    /**
     * Requests more only at the last row, when that row is not flagged as the last page, the
     * count is a positive multiple of 50 and no page is pending for that row.
     */
    public void maybeLoadNextPage(int position, View view)
    {
        if(((items.size()-1)==position) && !items.get(position).isLastPage && (items.size()%50)==0 && items.size()>=50
                && items.get(position) != pageRequestedAt)
        {
            pageRequestedAt = items.get(position);
            int page;
            // page is the number of full pages already held; for example, 100 rows give page 2,
            // and 120 rows never reach here because 120 is not a multiple of 50.
            page = items.size()/50;
            //last page did a full page load and there may be more results
            new ChannelSearcher().start(page, view, query, loadType, this, null);
        }
    }

    @Override
    public void showSearchResults(ArrayList<ChannelInfo2> channels)
    {
        // Cleared first, even when channels is null, so after a failed or empty load the same last
        // row can request again on its next bind.
        pageRequestedAt = null;
        if(channels!=null)
        {
            // A short, non-empty page flags its final item as the last page so paging stops there;
            // for example, 30 results flag index 29 of that page. A full page of 50 flags nothing,
            // and an empty page adds and flags nothing.
            if(channels.size()<50 && !channels.isEmpty())
                channels.get(channels.size()-1).isLastPage=true;
            items.addAll(channels);
            // notifyDataSetChanged makes the list rebind its rows, which is how the new last row
            // can trigger the next page.
            notifyDataSetChanged();
        }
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
        // Row ids come from serverChannelId, not from the position.
        return items.get(position).serverChannelId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ChannelInfo2 bindingline = items.get(position);
        ViewHolder holder;
        // Recycled rows keep the previous item's text and visibility, so every view below is set
        // on each bind, in both branches.
        if(convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.search_item, parent, false);
            holder.channelName = (TextView) convertView.findViewById(R.id.si_channelName);
            holder.channelDesc = (TextView) convertView.findViewById(R.id.si_channelDesc);
            holder.channelHandle = (TextView) convertView.findViewById(R.id.si_channelHndle);
            holder.subscriberCount = (TextView) convertView.findViewById(R.id.si_subscribercount);
            holder.logo = (ImageView) convertView.findViewById(R.id.si_channelLogo);
            holder.subscribedIcon = (TextView) convertView.findViewById(R.id.si_issubscribed);
            holder.subscribedIcon.setTypeface(iconTypeface);
            holder.mvrIcon = (IconTextView) convertView.findViewById(R.id.si_mvricon);
            holder.mvrIcon.setTypeface(iconTypeface);
            holder.passwordIcon = (IconTextView) convertView.findViewById(R.id.si_pwdicon);
            holder.passwordIcon.setTypeface(iconTypeface);
            holder.approvalIcon = (IconTextView) convertView.findViewById(R.id.si_appricon);
            holder.approvalIcon.setTypeface(iconTypeface);
            holder.hiddenSubCount = (TextView) convertView.findViewById(R.id.si_hidensubcount);
            holder.hiddenSubCount.setTypeface(iconTypeface);
            holder.userIcon = (TextView) convertView.findViewById(R.id.si_usericon);
            holder.userIcon.setTypeface(iconTypeface);
            holder.channelCategory = (TextView) convertView.findViewById(R.id.si_channelcat);
            holder.locationIcon = (IconTextView) convertView.findViewById(R.id.si_loc_icon);
            holder.locationIcon.setTypeface(iconTypeface);
            holder.progressNext = (ProgressBar) convertView.findViewById(R.id.si_progressnext);
            holder.channelType = (TextView) convertView.findViewById(R.id.si_channelType);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //highlight the channel handle text
        spannedText = new SpannableString (bindingline.channelHandle);
        // Matching ignores case and colours every occurrence; each search restarts one character
        // after the previous match, so overlapping matches are all coloured, e.g. "aa" in "aaa" at
        // 0 and 1. A null or empty query highlights nothing.
        if(highlight && query != null && !query.isEmpty()) {
            int last_index = -1;
            while (true) {
                int result = bindingline.channelHandle.toLowerCase().indexOf(query.toLowerCase(),
                        last_index + 1);
                if (result != -1) {
                    spannedText.setSpan(new ForegroundColorSpan(Color.rgb(50, 144, 200)), result,
                            result + query.length(),0);
                    last_index = result;
                } else
                    break;
            }
        }
        holder.channelHandle.setText(spannedText);

        //highlight channel name
        spannedText = new SpannableString (bindingline.channelName);
        // The channel name follows the same case-insensitive, overlapping match rule as the
        // handle.
        if(highlight && query != null && !query.isEmpty()) {
            int last_index = -1;
            while (true) {
                int result = bindingline.channelName.toLowerCase().indexOf(query.toLowerCase(),
                        last_index + 1);
                if (result != -1) {
                    spannedText.setSpan(new ForegroundColorSpan(Color.rgb(50, 144, 200)), result,
                            result + query.length(),0);
                    last_index = result;
                } else
                    break;
            }
        }
        holder.channelName.setText(spannedText);
        holder.channelDesc.setText(bindingline.description);
        holder.channelCategory.setText(bindingline.category);
        // viewMode 2 hides the count, the hidden-count marker and the user icon. Otherwise
        // accessRight 0 shows the number with the user icon, and any other accessRight replaces
        // both with the hiddenSubCount marker.
        if(viewMode!=2) {
            if (bindingline.accessRight == 0) {
                holder.subscriberCount.setText(Integer.toString(bindingline.subscriberCount));
                holder.subscriberCount.setVisibility(View.VISIBLE);
                holder.hiddenSubCount.setVisibility(View.INVISIBLE);
                holder.userIcon.setVisibility(View.VISIBLE);

            } else {
                holder.subscriberCount.setVisibility(View.INVISIBLE);
                holder.hiddenSubCount.setVisibility(View.VISIBLE);
                holder.userIcon.setVisibility(View.INVISIBLE);
            }
        }
        else {
            holder.subscriberCount.setVisibility(View.INVISIBLE);
            holder.hiddenSubCount.setVisibility(View.INVISIBLE);
            holder.userIcon.setVisibility(View.INVISIBLE);
        }
        // subscribedIcon uses INVISIBLE and keeps its slot, while the password, mvr, approval and
        // location icons below use GONE and take no space when hidden.
        if(bindingline.subscribed == 1){
            holder.subscribedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.subscribedIcon.setVisibility(View.INVISIBLE);
        }
        if(bindingline.hasPassword == 1) {
            holder.passwordIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.passwordIcon.setVisibility(View.GONE);
        }
        if(bindingline.hasMvr == 1)
            holder.mvrIcon.setVisibility(View.VISIBLE);
        else
            holder.mvrIcon.setVisibility(View.GONE);


        if(bindingline.requiresApproval == 1)
            holder.approvalIcon.setVisibility(View.VISIBLE);
        else
            holder.approvalIcon.setVisibility(View.GONE);


        if(bindingline.hasLocation == 1)
            holder.locationIcon.setVisibility(View.VISIBLE);
        else
            holder.locationIcon.setVisibility(View.GONE);

        // A null or empty logoUrl clears the image, so a recycled row does not keep the previous
        // logo; only a non-empty URL goes to Glide.
        if(bindingline.logoUrl==null)
            holder.logo.setImageBitmap(null);
        else if(!bindingline.logoUrl.isEmpty())
            Glide.with(context).load(bindingline.logoUrl).into(holder.logo);
        else
            holder.logo.setImageBitmap(null);

        // Unlike the compose list, types 4 and 5 show the label of type 5 and type 3 shows its
        // own; 6 and 7 show their own, and any other type, 2 included, shows the label of type 1.
        if(bindingline.channelType==4 || bindingline.channelType==5 ) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(5));
        }
        else if(bindingline.channelType==3) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(3));
        }
        else if(bindingline.channelType==6) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(6));
        }
        else if(bindingline.channelType==7) {
            holder.channelType.setText(AppComponent.getTabTextByChannelType(7));
        }
        else
            holder.channelType.setText(AppComponent.getTabTextByChannelType(1));



        // Paging is tried only in highlight mode and only for the last row, and the row's progress
        // bar is handed on to ChannelSearcher.
        if(highlight && ((items.size()-1)==position))
            maybeLoadNextPage(position, holder.progressNext);

        return convertView;

    }

    /**
     * Holds the row's child views, found once when the row is inflated, so rebinding skips
     * findViewById.
     */
    private static class ViewHolder {
        ImageView logo;
        TextView channelName;
        TextView channelHandle;
        TextView channelDesc;
        TextView subscriberCount;
        TextView subscribedIcon;
        TextView approvalIcon;
        TextView mvrIcon;
        TextView passwordIcon;
        TextView hiddenSubCount;
        TextView userIcon;
        TextView channelCategory;
        TextView locationIcon;
        ProgressBar progressNext;
        TextView channelType;

    }

}
