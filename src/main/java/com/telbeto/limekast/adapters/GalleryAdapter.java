/*
 * Feeds a RecyclerView grid of MediaItem thumbnails and tracks which ones the user has selected.
 * Each cell is a ThumbMediaPlayer given the whole list and its own position. When the player
 * reports a selection change, the adapter updates a running count and passes the count and the
 * item to the SelectionListener. clearSelection unflags every item, resets the static
 * ThumbMediaPlayer.selectionMode and zeroes the count, and getSelectedItems collects the flagged
 * items.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbeto.limekast.R;
import com.telbeto.limekast.models.MediaItem;
import com.telbeto.limekast.views.ThumbMediaPlayer;

import java.util.ArrayList;

/**
 * Provides the data and views required to display items in a RecyclerView
 */
public class GalleryAdapter extends RecyclerView.Adapter {


    /**
     * Running count changed only by toggle callbacks and reset by clearSelection. It is never
     * recounted from the items.
     */
    int selectedCount = 0;
    SelectionListener listener;

    Context context;
    ArrayList<MediaItem> items;

    /**
     * Notified after each toggle, first with the new count and then with the toggled item.
     */
    public interface SelectionListener {

        void onItemToggled(MediaItem item);
        void onSelectionCountChanged(int count);
    }

    /**
     * Initializes the viewHolders used to display items in the grid
     */
    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        ThumbMediaPlayer player;

        /**
         * Provides a reference to each view in the grid
         * @param v individual view
         */
        public GalleryViewHolder(View v) {
            super(v);
            // Each cell's player is the view with id country_photo in gallery_cell.
            player = (ThumbMediaPlayer) v.findViewById(R.id.country_photo);

        }

    }

    public GalleryAdapter(Context ctx, ArrayList<MediaItem> listItems, SelectionListener selectListener){

        listener = selectListener;
        context = ctx;
        items = listItems;
    }

    @Override
    public int getItemCount() {

        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {

        return createGalleryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){

        bindViewHolder((GalleryViewHolder) holder, position);
    }


    public void bindViewHolder(final GalleryViewHolder holder, final int i) {

        // The player receives the whole list plus this cell's position.
        holder.player.setMedia(items, null, i, true);

        // The listener is set on every bind, so a recycled cell reports for its current data. The
        // count follows the item's selected flag when the callback runs: true adds one and false
        // removes one.
        holder.player.setSelectionListener(new ThumbMediaPlayer.OnSelectionListener() {
            @Override
            public void onSelectionChanged(int pos) {

                if (items.get(pos).selected) selectedCount++;
                else selectedCount--;

                if (listener != null) {
                    listener.onSelectionCountChanged(selectedCount);
                    listener.onItemToggled(items.get(pos));
                }

            }
        });


    }

    /**
     * Replaces the list and redraws every cell.
     */
    public void setItems(ArrayList<MediaItem> listItems){items = listItems; notifyDataSetChanged();}


    public GalleryViewHolder createGalleryViewHolder(ViewGroup parent, int viewType){

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_cell, parent, false);

        return new GalleryViewHolder(v);
    }

    /**
     * Redraws only the rows whose flag changed. It also leaves selection mode for every player
     * through the static flag.
     */
    public void clearSelection() {

        if(items != null){

            for(int i=0; i<items.size(); i++){

                if(items.get(i).selected){
                    items.get(i).selected = false;
                    notifyItemChanged(i);
                }
            }
        }

        ThumbMediaPlayer.selectionMode = false;
        selectedCount = 0;
    }

    /**
     * Returns null when there is no list and an empty array when nothing is selected. Otherwise
     * the selected items come back in list order.
     */
    public MediaItem[] getSelectedItems(){

        if(items == null) return null;

        ArrayList<MediaItem> selectedItems = new ArrayList<>();

        for(MediaItem it : items){
            if(it.selected)  selectedItems.add(it);
        }

        MediaItem[] marray = new MediaItem[selectedItems.size()];

        for(int i=0; i<selectedItems.size(); i++) {
            marray[i] = selectedItems.get(i);
        }

        return marray;
    }

    public int getSelectedCount(){ return selectedCount;}
}
