/*
 * Builds the single notification for the AudioPlayer's track from paramMap and the player's
 * status, and removes it when the player stops. Its one action sends the toggle command to
 * AudioPlayService, which switches the player and calls back here to redraw.
 */
package com.jalbeza.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The media notification of the chapter that plays, with a play/pause action.
 */
public class MediaNotificationManager {
    static final String CHANNEL_ID = "audio";
    static final int NOTIFICATION_ID = 1;
    private static final MediaNotificationManager instance = new MediaNotificationManager();

    public static MediaNotificationManager getInstance() {
        return instance;
    }

    /** Shows the notification for the player's track, or removes it when show is false. */
    public void updatePlayButton(Context context, boolean show) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
        // No bibleCode means no track has started, so there is nothing to show.
        if (!show || bibleCode == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android 8 on. Creating an existing channel again leaves
            // its user settings in place.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Audio", NotificationManager.IMPORTANCE_LOW));
        }
        boolean playing = AudioPlayer.getInstance().isPlaying();
        int bookId = (Integer) AudioPlayer.paramMap.get("bookId");
        // FLAG_UPDATE_CURRENT reuses one pending intent across redraws; Android 12 and later
        // require an explicit mutability flag.
        PendingIntent toggle = PendingIntent.getService(context, 0, new Intent(context, AudioPlayService.class).setAction("toggle"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing only while playing, so a paused notification can be swiped away. The title is
        // the book's name at its list position plus the chapter: bookId 1 and chapter 3 give the
        // first book name followed by 3.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(AudioLink.getBookNameArray(bibleCode)[AudioLink.getBookIndex(bibleCode, bookId)] + " " + AudioPlayer.paramMap.get("chapterId"))
                .setContentText(AudioLink.bibleMap.get(bibleCode).getName())
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play", toggle)
                .build());
    }
}
