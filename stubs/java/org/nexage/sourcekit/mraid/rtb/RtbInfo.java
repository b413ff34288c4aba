// Stand-in for the MRAID kit's RTB info (Appodeal's copy): passed to MRAIDInterstitial, which reads
// nothing from it.
package org.nexage.sourcekit.mraid.rtb;

public class RtbInfo {
}
