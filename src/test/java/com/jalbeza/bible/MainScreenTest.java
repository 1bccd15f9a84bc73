/*
 * Checks that the main screen opens the chapter kept in the preferences, with Genesis 1 when
 * nothing is stored. It also checks the toolbar title, the verse rows and the page's HTML.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startOpensTheStoredChapter() throws Exception {
        String host = AudioHost.start(0);
        AppDriver app = new AppDriver(host);
        assertEquals("Gen 1", app.toolbar().getTitle().toString());
        // A row is made of any markers in brackets, then the verse number, then the verse text.
        // The footnote mark [a] stays inside the text.
        assertEquals("[sync] 1 In the beginning[a] God created the heaven and the earth.", app.rows().get(0));
        assertTrue(app.page().contains("<h4>The Creation</h4>"));

        // The stored book 43 and chapter 1 make a new activity open John 1. It shows 51 rows, one
        // per verse, and carries no sync marker.
        app.prefs().edit().putInt("book", 43).putInt("chapter", 1).commit();
        // The first activity is torn down before a second driver is built on the same host
        // address.
        app.controller.pause().stop().destroy();
        app = new AppDriver(host);
        assertEquals("John 1", app.toolbar().getTitle().toString());
        assertEquals("1 In the beginning was the Word, and the Word was with God, and the Word was God.", app.rows().get(0));
        assertEquals(51, app.rows().size());
    }
}
