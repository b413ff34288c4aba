// Stand-in for the Appodeal SDK's rewarded video callbacks: the app uses it only as a type.
package com.appodeal.ads;

public interface RewardedVideoCallbacks {
}
