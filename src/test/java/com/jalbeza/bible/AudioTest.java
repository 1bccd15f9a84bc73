/*
 * Plays chapter audio through AppDriver against the audio host that each test starts. The checks
 * cover the player's URL, status and position, the seek bar, the page's scroll script, the
 * notification and its action, repeat, chapter changes and the paid-version dialog. A separate
 * case checks that a broadcast sent after the screen is rebuilt produces only one toast.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * The play button's label, Play or Pause, is the player state that the user sees.
     */
    static String playButton(AppDriver app) {
        return ((android.widget.TextView) app.main.findViewById(R.id.audioPlay)).getText().toString();
    }

    @Test
    public void chapterAudioPlaysFollowsThePageAndGoesOn() throws Exception {
        String host = AudioHost.start(0);
        AppDriver app = new AppDriver(host);
        AudioPlayer player = AudioPlayer.getInstance();
        app.tap("Audio");
        app.js("selectRow", "9");
        app.tap("Play");
        assertEquals(host + "/kjv/1_1.mp3", player.audioUrl);
        assertEquals(2, player.playerStatus);
        assertEquals("Pause", playButton(app));
        app.wait(2000);
        // After 2000 ms of device time, the position is checked to within 100 ms.
        assertEquals(19100, player.mediaPlayer.getCurrentPosition(), 100);
        assertEquals(19100, ((SeekBar) app.main.findViewById(R.id.music_progress)).getProgress(), 100);
        assertEquals("javascript:scrollToRow(10)", app.lastScript());
        assertEquals("Genesis 1", app.notification().extras.getString(android.app.Notification.EXTRA_TITLE));

        app.tap("Pause");
        app.wait(3000);
        assertEquals("Play", playButton(app));
        app.tap("Play");
        // The position after Pause, 3000 ms and Play is unchanged, so paused time does not advance
        // playback.
        assertEquals(19100, player.mediaPlayer.getCurrentPosition(), 100);
        // The notification action toggles the player: status 3 after the first send and 2 after
        // the second.
        app.notificationAction();
        assertEquals(3, player.playerStatus);
        app.notificationAction();
        assertEquals(2, player.playerStatus);

        app.tap("Repeat chapter");
        // A chapter lasts CHAPTER_AUDIO_MS (60000), so seeking to 30000 and waiting 30000 reaches
        // its end; with repeat on, the title and URL stay on chapter 1.
        app.seek(30000);
        assertEquals(30000, player.mediaPlayer.getCurrentPosition(), 100);
        app.wait(30000);
        assertEquals("Gen 1", app.toolbar().getTitle().toString());
        assertEquals(host + "/kjv/1_1.mp3", player.audioUrl);
        app.wait(5000);
        assertEquals(2, player.playerStatus);
        assertEquals("javascript:scrollToRow(2)", app.lastScript());

        // The second tap turns repeat off, so the same end now moves on to Gen 2.
        app.tap("Repeat chapter");
        app.seek(30000);
        app.wait(30000);
        assertEquals("Gen 2", app.toolbar().getTitle().toString());
        assertEquals(host + "/kjv/1_2.mp3", player.audioUrl);
        assertEquals(2, player.playerStatus);

        app.tap("Stop");
        // A new intent opens book 1, chapter 5; Play there shows the paid-version dialog, and the
        // player stays at status 0.
        app.controller.newIntent(new android.content.Intent().putExtra("book_id", 1).putExtra("chapter_id", 5));
        app.idle();
        app.tap("Play");
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Get Full & Ad Free Version?"));
        assertEquals(0, player.playerStatus);
        assertEquals("Play", playButton(app));
    }

    @Test
    public void playOnAnotherChapterReplacesThePausedOneAndStopResets() throws Exception {
        String host = AudioHost.start(0);
        AppDriver app = new AppDriver(host);
        AudioPlayer player = AudioPlayer.getInstance();
        app.tap("Audio");
        app.tap("Play");
        app.wait(4000);
        app.tap("Pause");
        app.menu(R.id.navigation_next);
        app.tap("Play");
        // Real time lets the app's own threads prepare the new chapter before it is checked.
        Thread.sleep(400);
        app.idle();
        assertEquals(host + "/kjv/1_2.mp3", player.audioUrl);
        assertEquals(2, AudioPlayer.paramMap.get("chapterId"));
        // Under 1000 ms means the new chapter started from its beginning, not from the paused
        // position near 4000.
        assertTrue(player.mediaPlayer.getCurrentPosition() < 1000);

        app.tap("Stop");
        assertEquals(0, player.playerStatus);
        assertEquals("Play", playButton(app));
        assertNull(app.notification());
    }

    @Test
    public void aStartAfterBackingOutDuringPlaybackHandlesEachMessageOnce() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.tap("Audio");
        app.tap("Play");
        // The screen is destroyed during playback, and a second MainNewActivity is built outside
        // the driver, as a new start would build it.
        app.controller.pause().stop().destroy();
        Robolectric.buildActivity(MainNewActivity.class).setup();
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(new Intent("com.jalbeza.audio")
                .putExtra("status", "onAudioError").putExtra("errorMessage", "TextToSpeech not available!"));
        app.idle();
        int shown = 0;
        for (Toast toast : shadowOf(app.app).getShownToasts()) {
            shown += "TextToSpeech not available!".equals(ReflectionHelpers.getField(shadowOf(toast), "text")) ? 1 : 0;
        }
        // Exactly one toast with the error text means the message was handled once, not also by
        // the destroyed screen.
        assertEquals(1, shown);
    }
}
