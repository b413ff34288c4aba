/*
 * Provides a debug interstitial that shows no ad. Instead it overlays a full-screen list of the
 * request's primary and secondary networks. Tapping an entry removes the overlay and loads that
 * network for the same request. createInstance builds one shared AdCallback, which holds an
 * adapter only when debug mode is enabled. The list is built from AdRegistry at show time.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.appodeal.ads.AdCallback;
import com.appodeal.ads.AdRegistry;
import com.appodeal.ads.DeviceUtils;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.utils.AdItem;
import com.appodeal.ads.utils.AdItemAdapter;
import com.appodeal.ads.utils.ItemBuilder;

import java.util.ArrayList;

public class DebugNetworkAdapter extends InterstitialAdapter {

    /**
     * Created on the first createInstance call and never reset, so debug mode is checked only
     * once.
     */
    private static AdCallback instance;

    public static AdCallback createInstance() {
        if (instance == null) {
            InterstitialAdapter interstitialAdapter = null;
            if (DeviceUtils.isDebugEnabled()) {
                interstitialAdapter = new DebugNetworkAdapter();
            }
            instance = new AdCallback("debug", getRequiredClasses(), interstitialAdapter);
        }
        return instance;
    }

    /**
     * Empty, since the debug network needs no extra classes.
     */
    private static String[] getRequiredClasses() {
        return new String[0];
    }

    @Override
    public boolean isReusable() {
        return true;
    }

    @Override
    public void showAd(Activity activity, final int requestId) {
        final RelativeLayout relativeLayout = new RelativeLayout(activity);
        ArrayList<AdItem> items = new ArrayList<>();
        // Secondary items are added after the primary ones, with primaryCount as their starting
        // index. This gives one index sequence, which the click handler splits back apart.
        int primaryCount = ItemBuilder.addItems(items, AdRegistry.adRequests.get(requestId).primaryNetworks, true, 0);
        ItemBuilder.addItems(items, AdRegistry.adRequests.get(requestId).secondaryNetworks, false, primaryCount);
        ListView listView = new ListView(activity);
        listView.setAdapter(new AdItemAdapter(activity, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((ViewGroup) relativeLayout.getParent()).removeView(relativeLayout);
                AdItem adItem = (AdItem) adapterView.getAdapter().getItem(position);
                // Items after the primary networks index into the secondary list
                int secondaryIndex = adItem.index - AdRegistry.adRequests.get(requestId).primaryNetworks.size();
                // With 3 primary networks, item index 1 gives -2 and loads primary 1. Item index 4
                // gives 1 and loads secondary 1.
                if (secondaryIndex < 0) {
                    AdRegistry.loadPrimaryNetwork(adItem.index, true, requestId);
                } else {
                    AdRegistry.loadSecondaryNetwork(secondaryIndex, true, requestId);
                }
            }
        });
        // A long press toggles the adapter's mode. Returning true consumes the event, so no click
        // follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((AdItemAdapter) adapterView.getAdapter()).switchMode();
                return true;
            }
        });
        listView.setCacheColorHint(Color.parseColor("#FF555555"));
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(1);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setBackgroundColor(Color.parseColor("#FF555555"));
        relativeLayout.setTag("appodeal");
        // Being clickable, the overlay takes touches instead of letting them reach views beneath
        // it.
        relativeLayout.setClickable(true);
        relativeLayout.addView(listView);
        activity.addContentView(relativeLayout, layoutParams);
    }

    /**
     * Nothing to fetch, because showAd reads the network lists directly from AdRegistry.
     */
    @Override
    public void loadAd(Activity activity, int requestId, int adPosition) {
    }
}
