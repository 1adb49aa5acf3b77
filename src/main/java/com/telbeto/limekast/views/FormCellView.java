/*
 * Lays out one form-chooser row: view_form_cell is inflated into a horizontal, vertically centred
 * row padded by twice vw_padding, and setForm fills its title and icon from a ChannelForm.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.telbeto.limekast.R;
import com.telbeto.limekast.models.ChannelForm;

/**
 * A row of the form chooser: a form icon and the form's title (the "no form" entry, id 0, shows
 * a crossed icon).
 */
public class FormCellView extends LinearLayout {

    TextView titleView;
    IconTextView iconView;

    public FormCellView(Context context) {
        this(context, null);
    }

    public FormCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.vw_padding);
        setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        // attachToRoot true makes the title and icon children of this row, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_form_cell, this, true);
        titleView = (TextView) findViewById(R.id.fc_title);
        iconView = (IconTextView) findViewById(R.id.fc_icon);
    }

    public void setForm(ChannelForm form) {
        titleView.setText(form.title);
        // Only id 0 gets the ban icon; any other id, negative ones included, shows the document
        // icon.
        iconView.setText(form.id == 0 ? "{fa-ban}" : "{fa-file-text-o}");
    }
}
