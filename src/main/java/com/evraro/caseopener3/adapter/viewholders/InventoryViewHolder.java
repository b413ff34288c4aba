/*
 * RecyclerView holder for one inventory grid cell. The constructor finds all child views once.
 * bindInventory fills in the image, the title, a quality background, the condition text, the
 * price, the StatTrak marker, the sold overlay and the selection frame. The shorter overload
 * passes sold as false, and setSelected toggles only the selection frame without rebinding the
 * rest.
 */
package com.evraro.caseopener3.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.tools.ImageProvider;
import com.evraro.caseopener3.tools.StringUtils;

public class InventoryViewHolder extends RecyclerView.ViewHolder {
    ImageView imageView;
    ImageView selectorView;
    TextView titleView;
    TextView stateView;
    TextView priceView;
    View statTrackView;
    View soldLayerView;

    public InventoryViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        selectorView = (ImageView) itemView.findViewById(R.id.selector);
        titleView = (TextView) itemView.findViewById(R.id.text);
        stateView = (TextView) itemView.findViewById(R.id.text_state);
        priceView = (TextView) itemView.findViewById(R.id.text_price);
        statTrackView = itemView.findViewById(R.id.stattrack);
        soldLayerView = itemView.findViewById(R.id.sold_layer);
    }

    public void setSelected(boolean selected) {
        selectorView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public void bindInventory(String imageUrl, String title, long quality, String state,
                              float price, boolean stattrack, boolean selected) {
        bindInventory(imageUrl, title, quality, state, price, stattrack, false, selected);
    }

    public void bindInventory(String imageUrl, String title, long quality, String state,
                              float price, boolean stattrack, boolean sold, boolean selected) {
        ImageProvider.getInstance().show(imageView.getContext(), imageUrl, ImageProvider.TYPE_WEAPONS,
                imageView);
        // Splits a name at " | " into two lines. For example, "AK-47 | Redline" becomes "AK-47"
        // over "Redline".
        titleView.setText(title.replace(" | ", "\n"));

        // Quality 1 selects BACKS[0]. Out-of-range qualities keep whatever background the recycled
        // view already had.
        int backgroundIdx = (int) quality - 1;
        if (backgroundIdx >= 0 && backgroundIdx < WeaponQuality.BACKS.length) {
            imageView.setBackgroundResource(WeaponQuality.BACKS[backgroundIdx]);
        }

        // A null state hides the condition label.
        if (state == null) {
            stateView.setVisibility(View.INVISIBLE);
        } else {
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(state);
        }

        // Only a negative price hides the label, so a price of 0 is still shown.
        if (price < 0) {
            priceView.setVisibility(View.INVISIBLE);
        } else {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(StringUtils.formatMoney(price));
        }

        // GONE lets the StatTrak marker give up its space. The sold overlay uses INVISIBLE and
        // keeps its place in the layout.
        statTrackView.setVisibility(stattrack ? View.VISIBLE : View.GONE);
        soldLayerView.setVisibility(sold ? View.VISIBLE : View.INVISIBLE);

        // The selector drawable is set again on every bind, before its visibility is chosen from
        // selected.
        selectorView.setBackgroundResource(R.drawable.selected_grid_item);
        selectorView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
