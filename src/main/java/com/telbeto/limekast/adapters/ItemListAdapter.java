/*
 * Adapts a list of ChannelForm entries for a ListView. Each row is a FormCellView built in code,
 * reused through a holder kept in the view's tag, and bound to its entry with setForm.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telbeto.limekast.models.ChannelForm;
import com.telbeto.limekast.views.FormCellView;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter{

    Context context;
    ArrayList<ChannelForm> items;

    public ItemListAdapter(Context ct, ArrayList<ChannelForm> listItems){

        context = ct;
        items = listItems;

    }

    @Override
    public int getCount() {

        // A null list and an empty list both count as zero rows.
        return (items == null || items.isEmpty()) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {

        // BaseAdapter's isEmpty checks for zero rows, so a null list returns null here instead of
        // throwing.
        return ( isEmpty() ) ? null :  items.get(position);

    }

    @Override
    public long getItemId(int position) {
        return ( isEmpty() ) ? 0 :  items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemViewHolder holder = null;

        if(convertView == null){
            holder = new ItemViewHolder();
            // The row view is created directly in code, with no layout inflated.
            convertView = new FormCellView(context);

            holder.cellView = (FormCellView) convertView;
            convertView.setTag(holder);

        }else{

            holder = (ItemViewHolder) convertView.getTag();
        }

        holder.cellView.setForm(items.get(position));

        return convertView;
    }


    private static class ItemViewHolder {

        FormCellView cellView;
    }
}
