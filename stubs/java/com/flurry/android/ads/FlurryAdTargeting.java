// Stand-in for Flurry's ad targeting: nothing is targeted by the app.
package com.flurry.android.ads;

public class FlurryAdTargeting {
}
