// Stand-in for the Appodeal SDK's banner network entry: a network name and its adapter (null when
// the network's classes are absent).
package com.appodeal.ads;

public class BannerAdapterHolder {

    private final String name;
    private final NetworkAdapter adapter;

    public BannerAdapterHolder(String name, NetworkAdapter adapter) {
        this.name = name;
        this.adapter = adapter;
    }

    // Nothing to set up in the stand-in
    public BannerAdapterHolder initialize() {
        return this;
    }

    public String getName() {
        return name;
    }

    public NetworkAdapter getAdapter() {
        return adapter;
    }
}
