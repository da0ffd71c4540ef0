// Stand-in for Crashlytics' Crashlytics kit, written for this project; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
