// Stand-in for the MRAID kit's interstitial listener.
package org.nexage.sourcekit.mraid;

/**
 * Each callback receives the interstitial it concerns.
 */
public interface MRAIDInterstitialListener {

    void mraidInterstitialLoaded(MRAIDInterstitial interstitial);

    void mraidInterstitialNoFill(MRAIDInterstitial interstitial);

    void mraidInterstitialShow(MRAIDInterstitial interstitial);

    void mraidInterstitialHide(MRAIDInterstitial interstitial);
}
