package com.jalbeza.bible;

/**
 * The build's flags, read by name through Util.getBuildConfigValue; an absent flag reads as
 * null (false).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jalbeza.bible";
    public static final boolean HAS_TTS = true;
    public static final boolean MENU_BIBLE_SETTING = true;
    public static final boolean HAS_PAID = true;
    public static final boolean NO_ADS = false;
    public static final boolean NEED_ENGLISH = false;
}
