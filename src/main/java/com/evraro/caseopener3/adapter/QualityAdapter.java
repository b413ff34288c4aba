/*
 * Shows each weapon quality as an image that Glide loads from the app's assets at
 * qualities/<iconName>.jpg. The row's Holder is stored in the view's tag and reused when the view
 * is recycled.
 */
package com.evraro.caseopener3.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.WeaponQuality;

import java.util.List;

public class QualityAdapter extends ArrayAdapter<WeaponQuality> {

    public QualityAdapter(Context context, List<WeaponQuality> objects) {
        // Resource 0 is passed because getView inflates layout_quality_item itself.
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Holder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_quality_item, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        WeaponQuality item = getItem(position);

        // Glide replaces any earlier load pending for the same ImageView, so a recycled row shows
        // only the current quality.
        Glide.with(getContext())
                .load("file:///android_asset/qualities/" + item.iconName + ".jpg")
                .into(holder.image);

        return convertView;
    }

    private static class Holder {
        ImageView image;

        Holder(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
        }
    }

}
