// Stand-in for the Appodeal SDK's debug list adapter: network names, or with switchMode their
// positions and list.
package com.appodeal.ads.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdItemAdapter extends ArrayAdapter<AdItem> {

    private boolean detailed;

    public AdItemAdapter(Context context, ArrayList<AdItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    public void switchMode() {
        detailed = !detailed;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        AdItem item = getItem(position);
        view.setText(detailed ? item.index + ". " + item.name + (item.isPrimary ? " (primary)" : " (secondary)") : item.name);
        view.setTextColor(Color.WHITE);
        return view;
    }
}
