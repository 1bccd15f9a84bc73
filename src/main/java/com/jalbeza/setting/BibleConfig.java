/*
 * Holds shared constants for the two kinds of audio player and one global switch for how books are
 * named.
 */
package com.jalbeza.setting;

public class BibleConfig {
    /** A player that reads the text aloud with text-to-speech. */
    public static final int AUDIO_TYPE_TTS = 0;
    /** A player for a chapter's recorded audio. */
    public static final int AUDIO_TYPE_REAL = 1;
    /** Books are named by their versions' book numbers rather than by their place 1..66. */
    public static boolean useBookNumber = false;
}
