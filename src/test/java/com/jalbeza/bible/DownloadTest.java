/*
 * Checks chapter audio downloads against the local AudioHost. The checks cover which files a batch
 * keeps, that playback then uses the kept file, and that a cancelled or failed download leaves
 * nothing behind. Each download is started by tapping, then awaitDownload waits for it before the
 * toast, the button text and the download folder are checked.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The download control in the audio panel; its text reads Download or Downloaded in the checks
     * below.
     */
    static TextView button(AppDriver app) {
        return app.main.findViewById(R.id.audioDownload);
    }

    /**
     * A file with the given name in the folder that AudioLink.getLocalFilePath gives for the main
     * activity.
     */
    static File kept(AppDriver app, String name) {
        return new File(AudioLink.getLocalFilePath(app.main), name);
    }

    @Test
    public void aBatchKeepsTheChaptersAndTheyPlayFromTheFile() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.tap("Audio");
        // One batch from Genesis 1 keeps chapters 1 and 2 but not chapter 3, as the file checks
        // below show.
        app.tap("Download");
        app.awaitDownload();
        assertEquals("Batch download complete!", ShadowToast.getTextOfLatestToast());
        // The served bytes are read from the host's files folder, relative to the working
        // directory, and the kept file must match them byte for byte.
        byte[] served = Files.readAllBytes(Paths.get("stubs/audio-host/files/kjv/1_1.mp3"));
        assertArrayEquals(served, Files.readAllBytes(kept(app, "bible_1_1_kjv.mp3").toPath()));
        assertEquals(served.length, kept(app, "bible_1_2_kjv.mp3").length());
        assertFalse(kept(app, "bible_1_3_kjv.mp3").exists());

        // After leaving and coming back, the button reads Downloaded, and Play uses the kept
        // file's path as the audio URL.
        app.menu(R.id.navigation_next);
        app.menu(R.id.navigation_previous);
        assertEquals("Downloaded", button(app).getText().toString());
        app.tap("Play");
        assertEquals(kept(app, "bible_1_1_kjv.mp3").getPath(), AudioPlayer.getInstance().audioUrl);

        app.menu(R.id.menu_audio_setting);
        // With the slow reading chosen, the next download fails and no slow file is kept, while
        // the button still reads Downloaded.
        app.tap("KJV Audio (slow reading)");
        app.back();
        app.tap("Download");
        app.awaitDownload();
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Downloaded", button(app).getText().toString());
        assertFalse(kept(app, "bible_1_2_kjv_slow.mp3").exists());
    }

    @Test
    public void aCancelledOrFailedDownloadKeepsNoFile() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.tap("Audio");
        app.tap("Download");
        // Clicking the button again while the host is still sending its timed pieces cancels the
        // download.
        button(app).performClick();
        app.awaitDownload();
        assertEquals("Download", button(app).getText().toString());
        // The folder must hold no file at all, so no partial file survives the cancel.
        assertEquals(0, new File(AudioLink.getLocalFilePath(app.main)).list().length);

        // With billing set, John 1 is opened and downloaded. That download fails, the button
        // returns to Download and again no file remains.
        app.prefs().edit().putBoolean("billing", true).commit();
        app.controller.newIntent(new android.content.Intent().putExtra("book_id", 43).putExtra("chapter_id", 1));
        app.idle();
        app.tap("Download");
        app.awaitDownload();
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Download", button(app).getText().toString());
        assertEquals(0, new File(AudioLink.getLocalFilePath(app.main)).list().length);
    }
}
