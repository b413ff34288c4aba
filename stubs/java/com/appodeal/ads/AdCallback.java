// Stand-in for the Appodeal SDK's interstitial network entry: a network name and its adapter
// (null when the network's classes are absent).
package com.appodeal.ads;

public class AdCallback {

    private final String name;
    private final InterstitialAdapter adapter;

    // The stand-in checks no required classes or activities
    public AdCallback(String name, String[] requiredClasses, InterstitialAdapter adapter) {
        this.name = name;
        this.adapter = adapter;
    }

    public String getName() {
        return name;
    }

    public InterstitialAdapter getAdapter() {
        return adapter;
    }
}
