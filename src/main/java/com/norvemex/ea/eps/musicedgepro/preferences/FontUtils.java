/*
 * Loads each named font from assets once and returns the same Typeface from a static cache on
 * later calls.
 */
package com.norvemex.ea.eps.musicedgepro.preferences;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * The app's fonts, loaded once each from assets/fonts/NAME.ttf.
 */
public class FontUtils {

    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    /**
     * Synchronized so that two threads asking for an uncached name do not both load it; the cache
     * is never cleared.
     */
    public static synchronized Typeface getTypeface(Context context, String name) {
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            fonts.put(name, typeface);
        }
        return typeface;
    }
}
