/*
 * Wraps one MediaPlayer, mirroring its state in playerStatus and the track's identity in the
 * static paramMap, which the notification and every broadcast read. playNew must start a track
 * before play, pause or stop mean anything. Preparation completes asynchronously, and its listener
 * calls play. While playing, a main-thread Runnable broadcasts progress every PROGRESS_INTERVAL ms
 * and ends itself once the status leaves 2. Every state change also redraws or removes the media
 * notification.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The one player of chapter audio. playerStatus: 0 idle, 1 preparing, 2 playing, 3 paused;
 * paramMap holds the bookId, chapterId and bibleCode of the track, audioUrl its URL or file.
 * It reports through local broadcasts "com.jalbeza.audio": onAudioPlay, onAudioStop,
 * onAudioProgress (currentTime, duration in ms), onAudioComplete and onAudioError.
 */
public class AudioPlayer {
    static final int PROGRESS_INTERVAL = 500;
    public static final Map<String, Object> paramMap = new HashMap<>();
    private static AudioPlayer instance;

    public int playerStatus;
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public String audioUrl;
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself only while playing, so a pause ends the loop at the next tick.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (playerStatus == 2) {
                send(new Intent().putExtra("status", "onAudioProgress")
                        .putExtra("currentTime", mediaPlayer.getCurrentPosition()).putExtra("duration", mediaPlayer.getDuration()));
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    static {
        // Starting at 0 means the notification's int read of bookId never meets null. bibleCode
        // stays null until the first track, which keeps the notification hidden.
        paramMap.put("bookId", 0);
        paramMap.put("chapterId", 0);
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /** Prepares a new track from a URL or a file and plays it from startTime (ms). */
    public void playNew(Context context, String source, int bookId, int chapterId, String bibleCode, final int startTime) {
        // Resetting first drops the previous source and any progress loop; setDataSource only
        // works on a reset player.
        resetMediaPlayer();
        // The application context is kept because the player outlives the screen that started it,
        // and send needs a context later.
        this.context = context.getApplicationContext();
        paramMap.put("bookId", bookId);
        paramMap.put("chapterId", chapterId);
        paramMap.put("bibleCode", bibleCode);
        audioUrl = source;
        mediaPlayer.setOnPreparedListener(player -> {
            if (startTime > 0) {
                player.seekTo(startTime);
            }
            play(this.context);
        });
        // Completion resets to idle, removes the notification, and sends onAudioStop before
        // onAudioComplete.
        mediaPlayer.setOnCompletionListener(player -> {
            resetMediaPlayer();
            MediaNotificationManager.getInstance().updatePlayButton(this.context, false);
            send(new Intent().putExtra("status", "onAudioStop"));
            send(new Intent().putExtra("status", "onAudioComplete"));
        });
        // Returning true marks the error handled, which keeps MediaPlayer from also calling the
        // completion listener.
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            fail();
            return true;
        });
        try {
            mediaPlayer.setDataSource(source);
            // Status 1 is set only once the source is accepted; a rejected source goes straight to
            // fail.
            playerStatus = 1;
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    void fail() {
        stop();
        send(new Intent().putExtra("status", "onAudioError").putExtra("errorMessage", "Cannot play the chapter's audio."));
    }

    /** Plays the prepared or paused track. */
    public void play(Context context) {
        this.context = context.getApplicationContext();
        mediaPlayer.start();
        // The status becomes 2 before the loop is posted, so the first tick already broadcasts
        // progress.
        playerStatus = 2;
        send(new Intent().putExtra("status", "onAudioPlay"));
        // Removing before posting keeps a repeated play from running two progress loops.
        handler.removeCallbacks(progress);
        handler.post(progress);
        MediaNotificationManager.getInstance().updatePlayButton(this.context, true);
    }

    public void pause() {
        // In any other state this does nothing. The notification is not redrawn here, so callers
        // such as the toggle command do that.
        if (playerStatus == 2) {
            mediaPlayer.pause();
            playerStatus = 3;
            send(new Intent().putExtra("status", "onAudioStop"));
        }
    }

    public void stop() {
        resetMediaPlayer();
        // Before any track has played no context is known, so nothing is notified or broadcast.
        if (context != null) {
            MediaNotificationManager.getInstance().updatePlayButton(context, false);
            send(new Intent().putExtra("status", "onAudioStop"));
        }
    }

    public void resetMediaPlayer() {
        handler.removeCallbacks(progress);
        mediaPlayer.reset();
        playerStatus = 0;
    }

    public boolean isPlaying() {
        return playerStatus == 2;
    }

    void send(Intent intent) {
        intent.setAction("com.jalbeza.audio")
                .putExtra("bookId", (Integer) paramMap.get("bookId"))
                .putExtra("chapterId", (Integer) paramMap.get("chapterId"))
                .putExtra("bibleCode", (String) paramMap.get("bibleCode"));
        // Needs context, which playNew and play set before any send.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
