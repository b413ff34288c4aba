// Stand-in for the Appodeal SDK's RevMob session helper.
package com.appodeal.ads.networks;

import android.app.Activity;

import com.revmob.RevMob;

public class RevMobSessionHelper {

    // The app sets no user data (age, gender, location), so there is nothing to pass on
    public static void applySettings(Activity activity, RevMob session) {
    }
}
