/*
 * Stores the first version in bibleMap as the first version shown, only while that preference is
 * unset. initBibleConfig must therefore have filled bibleMap before this runs; an empty map throws
 * here.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This build's hooks. The optional ones that the app looks up by name (initCatalog,
 * getContentColumnName, convertVerse, get...Audio) are absent here, so their callers use their
 * defaults.
 */
public class AudioUtil {

    /** On a first run, shows the first configured version. */
    public static void initConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        if (preferences.getString("first_bible_code", null) == null) {
            preferences.edit().putString("first_bible_code", AudioLink.bibleMap.keySet().iterator().next()).commit();
        }
    }
}
