/*
 * Checks verse notes in John 1. A note is edited through the JavaScript bridge, saved or
 * cancelled, and shows as an underline once the chapter is loaded again. The note list shows only
 * the saved notes, and tapping one reopens its chapter.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Test
    public void notesUnderlineTheirVersesAndOpenTheirChapter() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.controller.newIntent(new android.content.Intent().putExtra("book_id", 43).putExtra("chapter_id", 1));
        app.idle();
        // clickEdit takes a zero-based row, so 0 is John 1:1 and 13 is John 1:14. The editor
        // starts out holding that reference.
        app.js("clickEdit", "0");
        assertEquals("John 1:1", AppDriver.find(app.window(), EditText.class).getText().toString());
        app.type("The Word");
        app.tap("Save");
        // Saving asks the page to draw the note mark on the same row index.
        assertEquals("javascript:setNoteImage(0)", app.lastScript());
        app.js("clickEdit", "13");
        app.type("Made flesh");
        app.tap("Save");
        app.js("clickEdit", "2");
        app.type("Not kept");
        // Cancel throws the typed note away, so row 2 ends up without an underline.
        app.tap("Cancel");

        // Leaving John 1 and coming back rebuilds it, so the underlines come from the stored
        // notes.
        app.menu(R.id.navigation_previous);
        app.menu(R.id.navigation_next);
        assertTrue(app.rows().get(0).startsWith("[underline] 1 "));
        assertTrue(app.rows().get(13).startsWith("[underline] 14 "));
        assertTrue(app.rows().get(2).startsWith("3 "));
        app.js("clickEdit", "13");
        assertEquals("Made flesh", AppDriver.find(app.window(), EditText.class).getText().toString());
        app.tap("Cancel");

        app.menu(R.id.navigation_next);
        // The list is read after moving on to John 2. It holds only the two saved notes, each
        // shown as reference / note text.
        app.menu(R.id.menu_note);
        assertEquals("\n  - John 1:1 / The Word\n  - John 1:14 / Made flesh", AppDriver.texts(app.current.findViewById(R.id.list)));
        // Tapping an entry reopens that note's chapter, John 1.
        app.tap("John 1:14");
        assertEquals("John 1", app.toolbar().getTitle().toString());
    }
}
