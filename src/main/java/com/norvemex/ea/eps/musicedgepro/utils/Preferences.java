/*
 * Wraps one private SharedPreferences file, music_preferences, in a lazily built singleton made
 * from the Common application instance. Enum keys are stored under their constant names, the
 * string overloads take keys built at run time, and folder visibility is stored under a prefix
 * followed by the folder path. Every write uses apply, so the new value can be read back at once
 * while the disk write happens later.
 */
package com.norvemex.ea.eps.musicedgepro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvemex.ea.eps.musicedgepro.Common;

/**
 * The app's settings, one SharedPreferences file shared by every screen and service.
 */
public class Preferences {

    /**
     * Values are stored under name(), so renaming a constant loses what was saved under the old
     * name.
     */
    public enum PreferenceKey {
        ALBUM_SORT_ORDER, ALBUM_SORT_TYPE, ARTIST_SORT_ORDER, ARTIST_SORT_TYPE,
        GENRE_SORT_ORDER, GENRE_SORT_TYPE, SONG_SORT_ORDER, SONG_SORT_TYPE,
        SONG_SORT_ORDER_FAV, SONG_SORT_ORDER_GENRE,
        CURRENT_SONG_POSITION, SONG_CURRENT_SEEK_DURATION, SONG_TOTAL_SEEK_DURATION,
        SHUFFLE_MODE, REPEAT_MODE, REPEAT_COUNT, NEED_COUNT,
        LAST_PAGE_USED, SORRY_USER, FIRST_LAUNCH, FIST_USER_GUIDE, FADE_VOLUME_EFFECT, SHOW_ON_LOCK,
        LAUNCH_SCAN_SET, LAUNCH_COUNT, RECENTLY_ADDED_WEEKS, RECENT_SEARCH, NUM_SONG_PATH,
        BG_OPA, FLOAT_ALPHA, API_BASE_URL
    }

    /**
     * The folder path is appended to this, e.g. /sdcard/Music is stored as
     * FOLDER_VISIBILITY_/sdcard/Music.
     */
    private static final String FOLDER_PREFIX = "FOLDER_VISIBILITY_";

    private static Preferences instance;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("music_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads racing on the first call still share one instance;
     * Common.getInstance() must already return a context.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences(Common.getInstance());
        }
        return instance;
    }

    public int getInt(PreferenceKey key, int defaultValue) {
        return prefs.getInt(key.name(), defaultValue);
    }

    public void putInt(PreferenceKey key, int value) {
        // apply updates memory at once and writes to disk later without reporting failure.
        prefs.edit().putInt(key.name(), value).apply();
    }

    public boolean getBoolean(PreferenceKey key, boolean defaultValue) {
        return prefs.getBoolean(key.name(), defaultValue);
    }

    public void putBoolean(PreferenceKey key, boolean value) {
        prefs.edit().putBoolean(key.name(), value).apply();
    }

    public float getFloat(PreferenceKey key) {
        // Every float key falls back to 1 when unset.
        return prefs.getFloat(key.name(), 1f);
    }

    public String getString(PreferenceKey key, String defaultValue) {
        return getString(key.name(), defaultValue);
    }

    public void putString(PreferenceKey key, String value) {
        putString(key.name(), value);
    }

    /** For keys built at run time, such as NUM_SONG_PATH followed by a folder's index. */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** "hide" for a folder the user hid from the library, else "show". */
    public String getFolderVisibility(String folder) {
        // Folders never set read as "show"; MediaQuery compares the value to "hide" ignoring case.
        return prefs.getString(FOLDER_PREFIX + folder, "show");
    }

    public void setFolderVisibility(String folder, String visibility) {
        prefs.edit().putString(FOLDER_PREFIX + folder, visibility).apply();
    }
}
