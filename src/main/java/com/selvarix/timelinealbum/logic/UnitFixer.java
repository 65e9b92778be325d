/*
 * Lazily created singleton that caches the display metrics of the first context passed to
 * getInstance and answers screen-size, density and dp-to-pixel questions from that snapshot. Later
 * contexts are ignored, and the static getDisplayMetrics reads the stored context, so getInstance
 * must have run first.
 */
package com.selvarix.timelinealbum.logic;

import android.content.Context;
import android.util.DisplayMetrics;

public class UnitFixer {

    private static UnitFixer instance;

    private static Context context;

    private static DisplayMetrics dm;


    private UnitFixer(Context incontext) {
        context = incontext;
        dm = getDisplayMetrics();
    }

    public static UnitFixer getInstance(Context context) {
        if (instance == null) {
            instance = new UnitFixer(context);
        }

        return instance;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public DisplayMetrics getDm() {
        return dm;
    }

    public int getScreenWidth() {
        return dm.widthPixels;
    }

    public int getScreenHeight() {
        return dm.heightPixels;
    }

    public float getDensity() {
        return dm.density;
    }

    public int dp2px(int dp) { // dp转化为px
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * dm.density + 0.5f);
    }


}
