// Stand-in for the Appodeal SDK's interstitial event hub: keeps what each request got, in order.
package com.appodeal.ads;

import java.util.ArrayList;
import java.util.List;

public class AdEvents {

    /**
     * One entry per event: "loaded NETWORK REQUEST POSITION", "failed NETWORK REQUEST POSITION",
     * "shown NETWORK REQUEST", "clicked NETWORK REQUEST", "closed NETWORK REQUEST", "show failed".
     */
    public static final List<String> events = new ArrayList<>();

    public static void onLoaded(int requestId, int adPosition, AdCallback callback) {
        events.add("loaded " + callback.getName() + " " + requestId + " " + adPosition);
    }

    public static void onFailedToLoad(int requestId, int adPosition, AdCallback callback) {
        events.add("failed " + callback.getName() + " " + requestId + " " + adPosition);
    }

    public static void onShown(int requestId, AdCallback callback) {
        events.add("shown " + callback.getName() + " " + requestId);
    }

    public static void onClicked(int requestId, AdCallback callback) {
        events.add("clicked " + callback.getName() + " " + requestId);
    }

    public static void onClosed(int requestId, AdCallback callback) {
        events.add("closed " + callback.getName() + " " + requestId);
    }

    public static void onShowFailed(boolean flag) {
        events.add("show failed");
    }
}
