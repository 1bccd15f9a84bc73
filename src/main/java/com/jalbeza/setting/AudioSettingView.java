/*
 * Builds one switch in code and binds it to the audio_repeat flag in the "BIBLE" preferences.
 * BroadcastManager.playNextChapter reads that flag when a chapter's audio ends, to choose between
 * playing the same chapter again and moving on to the next.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * The audio panel's settings row: whether reading repeats the chapter (audio_repeat).
 */
public class AudioSettingView extends LinearLayout {
    public int maxVerseId;

    public AudioSettingView(Activity activity, ViewGroup parent, AttributeSet attrs) {
        super(activity, attrs);
        final SharedPreferences preferences = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        Switch repeat = new Switch(activity);
        repeat.setText("Repeat chapter");
        repeat.setChecked(preferences.getBoolean("audio_repeat", false));
        // Each toggle is written at once with apply, so the next chapter end sees it without any
        // save step.
        repeat.setOnCheckedChangeListener((button, checked) -> preferences.edit().putBoolean("audio_repeat", checked).apply());
        addView(repeat, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
