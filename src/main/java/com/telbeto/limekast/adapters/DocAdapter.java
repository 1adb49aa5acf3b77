package com.telbeto.limekast.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.models.DocItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Documents found by the document browser: file name, size in KB and last-modified date.
 */
public class DocAdapter extends BaseAdapter {

    public Activity activity;
    public ArrayList<DocItem> items;
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public DocAdapter(Activity activity, ArrayList<DocItem> items) {
        this.activity = activity;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocItem doc = items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_doc, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.doc_name);
            holder.details = (TextView) convertView.findViewById(R.id.doc_details);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(doc.name);
        holder.details.setText(activity.getString(R.string.doc_details, doc.sizeKB, dateFormat.format(new Date(doc.lastModified))));
        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView details;
    }
}
