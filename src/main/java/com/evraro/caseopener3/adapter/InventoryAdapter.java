/*
 * Shows inventory items, or Products, in grid rows through BaseSimpleAdapter. Each item's weapon
 * type, quality and optional wear state are resolved from maps supplied by the caller. The Holder
 * draws the image, title, statTrack marker, price, quality background, sold overlay and state.
 * Which of these appear depends on setShowPrice and on whether a states map was given.
 */
package com.evraro.caseopener3.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.Inventory;
import com.evraro.caseopener3.model.Product;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.ImageProvider;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InventoryAdapter<T extends Inventory> extends BaseSimpleAdapter<T> {
    /**
     * Built from the runtime class, so log lines from subclasses carry their own name.
     */
    private final String TAG = "TAG_" + getClass().getSimpleName();
    private boolean isShowPrice = false;

    private Map<Long, WeaponType> mWeaponTypeMap;
    private Map<Long, WeaponQuality> mWeaponQualityMap;
    private Map<Long, WeaponState> mStatesMap;

    /**
     * Without a states map mStatesMap stays null and the state text is hidden on every row.
     */
    public InventoryAdapter(Context context,
                            Map<Long, WeaponType> weaponTypeMap,
                            Map<Long, WeaponQuality> weaponQualityMap,
                            List<T> items) {
        super(context, R.layout.layout_grid_gun_item, items);
        mWeaponTypeMap = weaponTypeMap;
        mWeaponQualityMap = weaponQualityMap;
    }

    public InventoryAdapter(Context context,
                            Map<Long, WeaponType> weaponTypeMap,
                            Map<Long, WeaponQuality> weaponQualityMap,
                            Map<Long, WeaponState> statesMap,
                            List<T> items) {
        this(context, weaponTypeMap, weaponQualityMap, items);
        mStatesMap = statesMap;
    }

    /**
     * Takes effect only as rows are bound again; no change notification is sent here.
     */
    public void setShowPrice(boolean isShowPrice) {
        this.isShowPrice = isShowPrice;
    }

    @Override
    protected BaseHolder<T> createHolder(View convertView) {
        return new Holder(convertView);
    }

    /**
     * Linear scan over the adapter's list comparing keys; a null key returns false and items with
     * no key are skipped.
     */
    public boolean contains(String key) {
        if (key != null) {
            for (T item : getItems()) {
                if (item.getKey() != null) {
                    if (item.getKey().equals(key)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public class Holder implements BaseHolder<T> {
        ImageView image;
        TextView title;
        TextView state;
        TextView price;
        View statTrack;
        View soldLayer;

        Holder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.text);
            state = (TextView) view.findViewById(R.id.text_state);
            price = (TextView) view.findViewById(R.id.text_price);
            statTrack = view.findViewById(R.id.stattrack);
            soldLayer = view.findViewById(R.id.sold_layer);
        }

        @Override
        public void inject(T element) {
            // Both the type map and, further down, the quality map are keyed by gunTypeId. An
            // unknown type is logged and the row is left with whatever it showed before.
            WeaponType weaponType = mWeaponTypeMap.get(element.gunTypeId);
            if (weaponType == null) {
                Log.e(TAG, "NULL weapon type with id " + element.gunTypeId);
                return;
            }

            // image
            ImageProvider.getInstance().show(image.getContext(), weaponType.image, ImageProvider.TYPE_WEAPONS, image);

            float newPrice;
            // A Product shows its market price and a sold overlay when sold; any other item shows
            // its own price and never the overlay.
            if (element instanceof Product) {
                Product product = (Product) element;
                soldLayer.setVisibility(product.isSold ? View.VISIBLE : View.INVISIBLE);
                newPrice = product.marketPrice;
            } else {
                soldLayer.setVisibility(View.INVISIBLE);
                newPrice = element.price;
            }

            // Breaks the name onto two lines at the separator, so "Alpha | Beta" becomes "Alpha"
            // over "Beta".
            title.setText(weaponType.name.replace(" | ", "\n"));

            // stattrack
            statTrack.setVisibility(element.isStatTrack ? View.VISIBLE : View.GONE);

            // price
            if (!isShowPrice) {
                price.setVisibility(View.INVISIBLE);
            } else {
                price.setVisibility(View.VISIBLE);
                // A null Locale applies no localization, so the decimal separator is always a dot:
                // 3.456 becomes "3.46$".
                price.setText(String.format((Locale) null, "%.2f$", newPrice));
            }

            // back
            int level = (int) (mWeaponQualityMap.get(element.gunTypeId).id - 1L);
            // Quality ids start at 1 and map to BACKS index id minus 1, so id 3 uses BACKS[2]; an
            // id outside BACKS leaves the background unchanged.
            if (level >= 0 && level < WeaponQuality.BACKS.length)
                image.setBackgroundResource(WeaponQuality.BACKS[level]);

            // state
            if (mStatesMap != null) {
                // When a states map is given, every item's stateId must be present in it, since
                // its name is read without a null check.
                state.setVisibility(View.VISIBLE);
                WeaponState weaponState = mStatesMap.get(element.stateId);
                state.setText(weaponState.name);
            } else {
                state.setVisibility(View.GONE);
            }
        }
    }
}
