// Stand-in for the MRAID kit's native feature listener: the ad asks to open a link.
package org.nexage.sourcekit.mraid;

public interface MRAIDNativeFeatureListener {

    void mraidNativeFeatureOpenBrowser(String url);
}
