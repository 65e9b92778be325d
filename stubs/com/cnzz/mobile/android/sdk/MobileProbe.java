package com.cnzz.mobile.android.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics SDK, which no package registry serves: it only logs each screen's
 * resume and pause under the tag "MobileProbe" and sends nothing anywhere.
 */
public class MobileProbe {

    public static void onResume(Activity activity) {
        Log.i("MobileProbe", "onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.i("MobileProbe", "onPause " + activity.getClass().getSimpleName());
    }
}
