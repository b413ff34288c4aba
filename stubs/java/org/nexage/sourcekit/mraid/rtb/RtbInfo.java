// Stand-in for the MRAID kit's RTB info (Appodeal's copy): which network and request an ad came from.
package org.nexage.sourcekit.mraid.rtb;

public class RtbInfo {

    public final String networkName;
    public final int requestId;

    public RtbInfo(String networkName, int requestId) {
        this.networkName = networkName;
        this.requestId = requestId;
    }
}
