/*
 * Shows the download state as a label and background colour. The downloaded flag remembers whether
 * the chapter's file is kept, so stopSpin returns to the right resting label after a spin or a
 * progress display.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A player's download button: "Download", "Downloading..." or a percentage while it runs, and
 * "Downloaded" once the chapter's file is kept.
 */
public class DownloadButton extends AppCompatButton {
    public int tag;
    private boolean downloaded;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        reset();
    }

    /**
     * Clears the kept flag, so the resting label is Download again.
     */
    public void reset() {
        downloaded = false;
        stopSpin();
    }

    public void setDownloadSuccess() {
        downloaded = true;
        stopSpin();
    }

    public void startSpin() {
        show("Downloading...", "#EF6C00");
    }

    public void stopSpin() {
        if (downloaded) {
            show("Downloaded", "#2E7D32");
        } else {
            show("Download", "#1565C0");
        }
    }

    /**
     * The percentage replaces the resting label until stopSpin, reset or setDownloadSuccess
     * restores it.
     */
    public void setProgress(int percent) {
        show(percent + "%", "#EF6C00");
    }

    void show(String text, String color) {
        setText(text);
        setBackgroundColor(Color.parseColor(color));
    }
}
