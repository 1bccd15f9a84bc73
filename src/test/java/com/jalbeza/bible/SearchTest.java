/*
 * Checks verse search: typing a phrase and tapping Search fills the result list, a word found
 * nowhere empties it, and picking a result opens its chapter scrolled to that verse.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void pickingAFoundVerseOpensItsChapterAtTheVerse() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.menu(R.id.navigation_search);
        app.type("the light");
        app.tap("Search");
        String results = AppDriver.texts(app.current.findViewById(R.id.list));
        assertTrue(results.contains("Genesis 1:4 / And God saw the light"));
        assertTrue(results.contains("Genesis 1:18 /"));
        assertTrue(results.contains("John 1:4 / In him was life"));
        // "the light" matches 12 verses here, from Genesis 1 and John 1.
        assertEquals(12, ((ListView) app.current.findViewById(R.id.list)).getCount());

        // A word found nowhere leaves the list empty.
        app.type("nowhere-word");
        app.tap("Search");
        assertEquals(0, ((ListView) app.current.findViewById(R.id.list)).getCount());

        // The search is run again so that there are results to pick from.
        app.type("the light");
        app.tap("Search");
        // John 1:7 opens John 1 scrolled to row 6, one less than the verse number.
        app.tap("John 1:7");
        assertEquals("John 1", app.toolbar().getTitle().toString());
        assertEquals("javascript:scrollToRow(6)", app.lastScript());
    }
}
