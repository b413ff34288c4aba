// Stand-in for the Appodeal SDK's request registry: the open interstitial requests, each with its
// params and network lists, and the loading of one chosen network.
package com.appodeal.ads;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRegistry {

    public static final Map<Integer, AdRequest> adRequests = new HashMap<>();

    public static class AdRequest {

        public final Activity activity;
        public final JSONObject params;
        public final List<AdCallback> primaryNetworks = new ArrayList<>();
        public final List<AdCallback> secondaryNetworks = new ArrayList<>();

        public AdRequest(Activity activity, JSONObject params) {
            this.activity = activity;
            this.params = params;
        }
    }

    public static void loadPrimaryNetwork(int index, boolean force, int requestId) {
        load(adRequests.get(requestId).primaryNetworks.get(index), index, force, requestId);
    }

    // Secondary networks come after the primary ones in the ad positions
    public static void loadSecondaryNetwork(int index, boolean force, int requestId) {
        AdRequest request = adRequests.get(requestId);
        load(request.secondaryNetworks.get(index), request.primaryNetworks.size() + index, force, requestId);
    }

    // A network without an adapter, or disabled and not forced, fails at once
    private static void load(AdCallback network, int adPosition, boolean force, int requestId) {
        InterstitialAdapter adapter = network.getAdapter();
        try {
            if (adapter != null && (force || !Appodeal.disabledNetworks.contains(network.getName()))) {
                adapter.loadAd(adRequests.get(requestId).activity, requestId, adPosition);
                return;
            }
        } catch (JSONException e) {
            Appodeal.logException(e);
        }
        AdEvents.onFailedToLoad(requestId, adPosition, network);
    }
}
