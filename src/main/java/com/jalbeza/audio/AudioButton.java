/*
 * Sets the play button's label and background colour together, one pair per player state, with
 * white text and a neutral background from construction until the first state is shown.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A player's button. The play button shows "Play", "Pause", or "..." while the audio is prepared.
 */
public class AudioButton extends AppCompatButton {

    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#546E7A"));
    }

    public void showPlay() {
        show("Play", "#2E7D32");
    }

    public void showPause() {
        show("Pause", "#EF6C00");
    }

    public void startSpin() {
        show("...", "#757575");
    }

    /**
     * Label and colour change in the same call, so a state never shows with another state's
     * colour.
     */
    void show(String text, String color) {
        setText(text);
        setBackgroundColor(Color.parseColor(color));
    }
}
