// Stand-in for the Appodeal SDK's banner event hub: keeps what each request got, in order.
package com.appodeal.ads;

import java.util.ArrayList;
import java.util.List;

public class BannerEvents {

    /**
     * One entry per event: "loaded NETWORK REQUEST POSITION", "failed NETWORK REQUEST POSITION",
     * "shown NETWORK REQUEST", "clicked NETWORK REQUEST".
     */
    public static final List<String> events = new ArrayList<>();

    public static void onLoaded(int requestId, int adPosition, BannerAdapterHolder holder) {
        events.add("loaded " + holder.getName() + " " + requestId + " " + adPosition);
    }

    public static void onFailedToLoad(int requestId, int adPosition, BannerAdapterHolder holder) {
        events.add("failed " + holder.getName() + " " + requestId + " " + adPosition);
    }

    public static void onShown(int requestId, BannerAdapterHolder holder) {
        events.add("shown " + holder.getName() + " " + requestId);
    }

    public static void onClicked(int requestId, BannerAdapterHolder holder) {
        events.add("clicked " + holder.getName() + " " + requestId);
    }
}
