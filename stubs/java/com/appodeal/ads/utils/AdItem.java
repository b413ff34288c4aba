// Stand-in for the Appodeal SDK's debug list entry: one network of a request.
package com.appodeal.ads.utils;

public class AdItem {

    // Position in the request's primary-then-secondary network list
    public final int index;
    public final String name;
    public final boolean isPrimary;

    public AdItem(int index, String name, boolean isPrimary) {
        this.index = index;
        this.name = name;
        this.isPrimary = isPrimary;
    }
}
