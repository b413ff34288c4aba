/*
 * RecyclerView holder for one jackpot item row. It shows a coloured quality mark, the item name,
 * its owner and its price formatted by StringUtils.formatMoney.
 */
package com.evraro.caseopener3.adapter.viewholders;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evraro.caseopener3.R;
import com.evraro.caseopener3.tools.StringUtils;

public class JackpotInventoryViewHolder extends RecyclerView.ViewHolder {

    View qualityMarkView;
    TextView itemNameView;
    TextView itemOwnerView;
    TextView itemPriceView;

    public JackpotInventoryViewHolder(View view) {
        super(view);
        qualityMarkView = view.findViewById(R.id.quality_mark);
        itemNameView = (TextView) view.findViewById(R.id.item_name);
        itemOwnerView = (TextView) view.findViewById(R.id.item_owner);
        itemPriceView = (TextView) view.findViewById(R.id.item_price);
    }

    public void bindInventory(String color, String itemName, String itemOwner, float itemPrice) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // a string it cannot parse.
        qualityMarkView.setBackgroundColor(Color.parseColor(color));
        itemNameView.setText(itemName);
        itemOwnerView.setText(itemOwner);
        itemPriceView.setText(StringUtils.formatMoney(itemPrice));
    }
}
