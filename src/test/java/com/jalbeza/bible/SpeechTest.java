/*
 * Checks text-to-speech reading of the Spanish version, moving verse by verse, across chapters,
 * repeating and stopping. It also checks that the voice settings reach the engine and that the
 * audio choice sets the download URL. Each step ends an utterance with utteranceDone and then
 * reads what the engine last spoke. The version preferences are written to BIBLE before the driver
 * is built, so the activity starts with them.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.SeekBar;

import com.jalbeza.audio.AudioView;
import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * Puts rv1909 in first_bible_code of the BIBLE preferences before the activity starts.
     */
    static AppDriver startWithSpanishFirst() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", 0).edit().putString("first_bible_code", "rv1909").commit();
        return new AppDriver(AudioHost.start(0));
    }

    /**
     * Returns the last spoken text and clears it, so a later call gives null unless something new
     * was spoken.
     */
    static String spoken(AppDriver app) {
        String text = shadowOf(app.speech()).getLastSpokenText();
        shadowOf(app.speech()).clearLastSpokenText();
        return text;
    }

    @Test
    public void readingGoesVerseByVerseIntoTheNextChapterOrRepeats() throws Exception {
        AppDriver app = startWithSpanishFirst();
        app.tap("Audio");
        app.tap("Read");
        // The engine gets the verse in lower case, without its verse number.
        assertEquals("en el principio crió dios los cielos y la tierra.", spoken(app));
        // Ending the utterance moves the page to row 1 and speaks verse 2.
        app.utteranceDone();
        assertEquals("javascript:scrollToRow(1)", app.lastScript());
        assertEquals("y la tierra estaba desordenada y vacía, y las tinieblas estaban sobre la haz del abismo, y el espíritu de dios se movía sobre la haz de las aguas.", spoken(app));

        app.js("selectRow", "2");
        app.tap("Read");
        assertEquals("y dijo dios  sea la luz  y fué la luz.", spoken(app));
        // Row 30 is the last of Genesis 1's 31 verses, so ending it opens Génesis 2 and speaks its
        // first verse.
        app.js("selectRow", "30");
        app.tap("Read");
        app.utteranceDone();
        assertEquals("Génesis 2", app.toolbar().getTitle().toString());
        assertEquals("y fueron acabados los cielos y la tierra, y todo su ornamento.", spoken(app));

        // With Repeat chapter on, ending row 24, the last verse of Génesis 2, starts that chapter
        // again at verse 1 instead of moving on.
        app.tap("Repeat chapter");
        app.js("selectRow", "24");
        app.tap("Read");
        app.utteranceDone();
        assertEquals("Génesis 2", app.toolbar().getTitle().toString());
        assertEquals("y fueron acabados los cielos y la tierra, y todo su ornamento.", spoken(app));

        // After Stop, ending the utterance starts nothing new, so nothing has been spoken.
        app.tap("Stop");
        app.utteranceDone();
        assertNull(spoken(app));
    }

    @Test
    public void aThirdVersionIsReadOnceTheNewEngineIsReady() throws Exception {
        // Only the third version is Spanish. No engine exists at start, yet Read still speaks the
        // Spanish verse.
        RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", 0).edit().putString("first_bible_code", "kjv")
                .putString("second_bible_code", "kjv").putString("third_bible_code", "rv1909").commit();
        AppDriver app = new AppDriver(AudioHost.start(0));
        assertNull(app.speech());
        app.tap("Audio");
        app.tap("Read");
        assertEquals("en el principio crió dios los cielos y la tierra.", spoken(app));
    }

    @Test
    public void voiceSettingsReachTheEngineAndPickTheAudio() throws Exception {
        AppDriver app = startWithSpanishFirst();
        app.menu(R.id.menu_audio_setting);
        // Rate progress 75 and pitch progress 100 both reach the engine's params as 200.
        app.seek(75);
        ((SeekBar) app.current.findViewById(R.id.tts_pitch)).setProgress(100);
        app.tap("KJV Audio (slow reading)");
        app.back();
        Bundle engine = ReflectionHelpers.getField(app.speech(), "mParams");
        assertEquals(200, engine.getInt("rate"));
        assertEquals(200, engine.getInt("pitch"));

        app.menu(R.id.navigation_bible_version);
        app.tap("First Bible");
        app.tap("King James Version");
        AudioView player = app.main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_kjv");
        // The URL is the audio_host preference followed by /kjv_slow/1_1.mp3 (book 1, chapter 1),
        // and the kept file name gets a _slow suffix.
        assertEquals(app.prefs().getString("audio_host", null) + "/kjv_slow/1_1.mp3", player.downloadUrl);
        assertEquals("bible_1_1_kjv_slow.mp3", player.fileName);
    }
}
