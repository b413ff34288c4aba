/*
 * Grid adapter for weapon types, built on BaseSimpleAdapter with the gun-item layout. createHolder
 * gives each cell a Holder that shares the adapter's quality map. inject then fills in the weapon
 * image, the name and a background picked by the weapon's quality.
 */
package com.evraro.caseopener3.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.ImageProvider;

import java.util.List;
import java.util.Map;

public class WeaponsAdapter extends BaseSimpleAdapter<WeaponType> {

    private static final String TAG = "WeaponsAdapter";
    /**
     * Maps weapon id to its quality. Every weapon shown must have an entry, because inject reads
     * the result's id directly.
     */
    private Map<Long, WeaponQuality> mQualityMap;

    public WeaponsAdapter(Context context, List<WeaponType> weapons,
                          Map<Long, WeaponQuality> qualityMap) {
        super(context, R.layout.layout_grid_gun_item, weapons);
        mQualityMap = qualityMap;
    }

    @Override
    protected BaseHolder<WeaponType> createHolder(View view) {
        return new Holder(view, mQualityMap);
    }

    public static class Holder implements BaseHolder<WeaponType> {
        ImageView image;
        TextView title;
        View soldLayer;
        Map<Long, WeaponQuality> qualityMap;

        Holder(View view, Map<Long, WeaponQuality> qualityMap) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.text);
            soldLayer = view.findViewById(R.id.sold_layer);
            this.qualityMap = qualityMap;
        }

        @Override
        public void inject(WeaponType weaponType) {
            ImageProvider.getInstance().show(image.getContext(), weaponType.image,
                    ImageProvider.TYPE_WEAPONS, image);
            title.setText(weaponType.name);

            // Set item quality
            int backgroundIdx = (int) qualityMap.get(weaponType.id).id - 1;
            // Quality ids start at 1, so id 1 selects BACKS[0]. An id outside 1 to BACKS.length
            // leaves the image's current background untouched.
            if (backgroundIdx >= 0 && backgroundIdx < WeaponQuality.BACKS.length) {
                image.setBackgroundResource(WeaponQuality.BACKS[backgroundIdx]);
            }

            // This grid never marks items as sold, so the overlay is always hidden.
            soldLayer.setVisibility(View.INVISIBLE);
        }
    }
}
