/*
 * Writes Android info logs under one tag, but only while the static enabled flag is true; it
 * starts false and nothing here sets it.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model;

import android.util.Log;
import android.view.View;

class DebugLog {

    private static boolean enabled = false;

    public static void logMeasureSpec(int measureSpec) {
        if (enabled) {
            switch (measureSpec) {
                case View.MeasureSpec.UNSPECIFIED:
                    Log.i("ColorSeekBarLib", "UNSPECIFIED");
                    break;
                case View.MeasureSpec.AT_MOST:
                    Log.i("ColorSeekBarLib", "AT_MOST");
                    break;
                case View.MeasureSpec.EXACTLY:
                    Log.i("ColorSeekBarLib", "EXACTLY");
                    break;
                default:
                    // The switch compares the whole value with the mode constants, so a full spec
                    // with a non-zero size lands here: EXACTLY with size 100 prints 1073741924.
                    Log.i("ColorSeekBarLib", String.valueOf(measureSpec));
                    break;
            }
        }
    }

    public static void log(String extra) {
        if (enabled) {
            Log.i("ColorSeekBarLib", extra);
        }
    }
}
