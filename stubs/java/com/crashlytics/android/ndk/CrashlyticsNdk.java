// Stand-in for the Crashlytics NDK kit: started by Fabric.with, which logs it.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
