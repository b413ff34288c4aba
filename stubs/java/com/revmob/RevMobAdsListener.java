// Stand-in for RevMob's listener: the callbacks the stand-in makes, each doing nothing by default.
package com.revmob;

public abstract class RevMobAdsListener {

    public void onRevMobSessionStarted() {
    }

    public void onRevMobSessionNotStarted(String message) {
    }

    public void onRevMobAdReceived() {
    }

    public void onRevMobAdDisplayed() {
    }

    public void onRevMobAdClicked() {
    }
}
