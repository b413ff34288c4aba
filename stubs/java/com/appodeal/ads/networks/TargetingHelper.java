// Stand-in for the Appodeal SDK's Flurry targeting helper.
package com.appodeal.ads.networks;

import android.app.Activity;

import com.flurry.android.ads.FlurryAdTargeting;

public class TargetingHelper {

    // The app sets no user data (age, gender, location), so the targeting is left empty
    public static FlurryAdTargeting getTargeting(Activity activity) {
        return new FlurryAdTargeting();
    }
}
