/*
 * Writes debug messages to the Android log under the tag MusicEdge.
 */
package com.norvemex.ea.eps.musicedgepro.utils;

import android.util.Log;

public class Logger {

    public static void log(String message) {
        Log.d("MusicEdge", message);
    }
}
