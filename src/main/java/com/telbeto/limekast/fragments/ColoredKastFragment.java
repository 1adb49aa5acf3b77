package com.telbeto.limekast.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbeto.limekast.R;

/**
 * Kast page of a directory entry shown in its channel's colour: the title area takes the entry's
 * "icnColor" argument (when the pager gave one) as background, with white text.
 */
public class ColoredKastFragment extends KastFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments().containsKey("icnColor")) {
            TextView titleView = (TextView) view.findViewById(R.id.f_mk_MsgTitle);
            titleView.setBackgroundColor(getArguments().getInt("icnColor"));
            titleView.setTextColor(Color.WHITE);
        }
        return view;
    }
}
