// Stand-in for the Crashlytics kit: started by Fabric.with, which logs it.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
