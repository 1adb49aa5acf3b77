package com.telbeto.limekast.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.media.CircleTransform;
import com.telbeto.limekast.models.ContactItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Subscriber list filled page by page: setItems appends each page and a null page clears the
 * list. The first letters of the names are the sections of the A-Z side selector.
 */
public class ContactListAdapter extends BaseAdapter implements SectionIndexer {

    final String sectionAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public Context context;
    private ArrayList<ContactItem> items = new ArrayList<ContactItem>();
    private String searchText = "";

    /** Section titles in sorted order, and the first position of each. */
    private ArrayList<String> sectionTitles = new ArrayList<String>();
    private HashMap<String, Integer> sectionStarts = new HashMap<String, Integer>();

    public ContactListAdapter(Context context, ArrayList<ContactItem> items) {
        this.context = context;
        setItems(items, "");
    }

    /**
     * Appends a page of contacts, or empties the list when contacts is null. searchText is
     * highlighted in the names.
     */
    public void setItems(ArrayList<ContactItem> contacts, String searchText) {
        this.searchText = searchText;
        if (contacts == null) {
            items.clear();
        } else {
            items.addAll(contacts);
        }
        buildSections();
        notifyDataSetChanged();
    }

    /**
     * One section per first letter, starting at the letter's first row; a name that does not start
     * with a letter goes under "#". The titles are sorted, "#" first.
     */
    void buildSections() {
        sectionTitles.clear();
        sectionStarts.clear();
        for (int i = 0; i < items.size(); i++) {
            String name = items.get(i).name;
            String letter = (name == null || name.isEmpty()) ? "#" : name.substring(0, 1).toUpperCase();
            if (sectionAlphabet.indexOf(letter) == -1) letter = "#";
            if (!sectionStarts.containsKey(letter)) {
                sectionStarts.put(letter, i);
                sectionTitles.add(letter);
            }
        }
        Collections.sort(sectionTitles);
    }

    @Override
    public Object[] getSections() {
        return sectionTitles.toArray(new String[sectionTitles.size()]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionTitles.isEmpty()) return 0;
        return sectionStarts.get(sectionTitles.get(Math.max(0, Math.min(sectionIndex, sectionTitles.size() - 1))));
    }

    /**
     * The section whose first row is the closest one at or before position.
     */
    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        int bestStart = -1;
        for (int i = 0; i < sectionTitles.size(); i++) {
            int start = sectionStarts.get(sectionTitles.get(i));
            if (start <= position && start > bestStart) {
                bestStart = start;
                section = i;
            }
        }
        return section;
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
        ContactItem contact = items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.ct_photo);
            holder.name = (TextView) convertView.findViewById(R.id.ct_name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.ct_subtitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(highlightMatches(contact.name, searchText));
        holder.subtitle.setText(contact.getSubtitle());

        holder.photo.setImageBitmap(null);
        if (contact.photoUrl != null && !contact.photoUrl.isEmpty())
            Glide.with(context).load(contact.photoUrl).transform(new CircleTransform(context)).into(holder.photo);
        return convertView;
    }

    /**
     * Colours every case-insensitive match of find in text, as the search list does.
     */
    SpannableString highlightMatches(String text, String find) {
        SpannableString spanned = new SpannableString(text == null ? "" : text);
        if (text == null || find == null || find.isEmpty()) return spanned;
        String lower = text.toLowerCase();
        String lowerFind = find.toLowerCase();
        int index = lower.indexOf(lowerFind);
        while (index != -1) {
            spanned.setSpan(new ForegroundColorSpan(Color.rgb(50, 144, 200)), index, index + find.length(), 0);
            index = lower.indexOf(lowerFind, index + 1);
        }
        return spanned;
    }

    private static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView subtitle;
    }
}
