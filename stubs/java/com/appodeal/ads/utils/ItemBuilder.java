// Stand-in for the Appodeal SDK's debug list builder.
package com.appodeal.ads.utils;

import com.appodeal.ads.AdCallback;

import java.util.ArrayList;
import java.util.List;

public class ItemBuilder {

    // Adds one item per network, numbered from startIndex; returns how many were added
    public static int addItems(ArrayList<AdItem> items, List<AdCallback> networks, boolean isPrimary, int startIndex) {
        for (int i = 0; i < networks.size(); i++) {
            items.add(new AdItem(startIndex + i, networks.get(i).getName(), isPrimary));
        }
        return networks.size();
    }
}
