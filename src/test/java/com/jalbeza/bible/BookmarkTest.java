/*
 * Checks verse bookmarks and verse sharing by driving the main screen through its JavaScript
 * bridge calls and menu items. It then reads back the page rows, the bookmark list and the intents
 * the app opened. Each test starts its own AudioHost on a free port and builds a fresh AppDriver
 * on that address before doing anything else.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    @Test
    public void bookmarkedVersesAreMarkedListedAndRemoved() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        // Verse arguments are zero-based row indexes, so row 1 is verse 2 (Genesis 1:2) and row 4
        // is verse 5 (Genesis 1:5).
        app.js("clickBookmark", "1", "true");
        app.js("clickBookmark", "4", "true");
        // Going to the next chapter and back loads Genesis 1 again, so the markers checked below
        // are those of a newly built page.
        app.menu(R.id.navigation_next);
        app.menu(R.id.navigation_previous);
        assertTrue(app.rows().get(1).startsWith("[bookmark sync] 2 "));
        assertTrue(app.rows().get(4).startsWith("[bookmark sync] 5 "));
        assertTrue(app.rows().get(2).startsWith("[sync] 3 "));

        app.menu(R.id.menu_bookmark);
        // The list text begins with a newline and two spaces, so substring(2, 50) starts at the
        // second space and keeps 48 characters of the first entry.
        assertEquals(" - Genesis 1:2 / And the earth was without form,", AppDriver.texts(app.current.findViewById(R.id.list)).substring(2, 50));
        app.tap("Genesis 1:5");
        // Tapping the entry for verse 5 scrolls the page to row 4, one less than the verse number.
        assertEquals("javascript:scrollToRow(4)", app.lastScript());

        // A long click on position 0 removes the first entry, Genesis 1:2, so Genesis 1:5 moves to
        // the top and its row keeps the bookmark marker.
        app.menu(R.id.menu_bookmark);
        ((android.widget.ListView) app.current.findViewById(R.id.list)).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
        assertTrue(AppDriver.texts(app.current.findViewById(R.id.list)).startsWith("\n  - Genesis 1:5 /"));
        app.back();
        assertTrue(app.rows().get(1).startsWith("[sync] 2 "));
        assertTrue(app.rows().get(4).startsWith("[bookmark sync] 5 "));
    }

    @Test
    public void sharingAVerseSendsItsReferenceAndText() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        // Row 2 is verse 3. The shared text is the reference, a newline and the verse, sent
        // through a chooser titled with the same reference.
        app.js("clickShare", "2");
        assertEquals("android.intent.action.CHOOSER | TITLE: Share verse:Genesis 1:3 | TEXT: Genesis 1:3 \n"
                + "And God said, Let there be light: and there was light. | android.intent.action.SEND", app.opened.get(0));
    }
}
