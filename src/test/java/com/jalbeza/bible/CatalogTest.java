/*
 * Checks the book and chapter drawer and the previous and next chapter moves, including the
 * crossing from one book to the next and the stops at both ends of the Bible. The drawer's
 * expandable list is read straight from its adapter. Chapter changes are made with new intents
 * carrying book_id and chapter_id, and each one is followed by idle before the next check.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Test
    public void drawerOpensAChapterOfABook() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.openDrawer();
        ExpandableListAdapter catalog = ((ExpandableListView) app.main.findViewById(R.id.menu_list)).getExpandableListAdapter();
        // Before anything is expanded there are two groups, the testaments, holding 39 and 27
        // books.
        assertEquals(2, catalog.getGroupCount());
        assertEquals(39, catalog.getChildrenCount(0));
        assertEquals(27, catalog.getChildrenCount(1));
        // Tapping Genesis adds one child row to group 0 (39 becomes 40). That extra row, child 1,
        // holds the chapter numbers and ends with Genesis's last chapters, 49 and 50.
        app.tap("Old Testament (39)");
        app.tap("Genesis");
        assertEquals(40, catalog.getChildrenCount(0));
        assertTrue(AppDriver.texts(catalog.getChildView(0, 1, false, null, null)).endsWith(" 49 50 "));
        // Tapping chapter 3 opens it, titles the toolbar with the short book name and closes the
        // drawer.
        app.tap("3");
        assertEquals("Gen 3", app.toolbar().getTitle().toString());
        assertTrue(app.rows().get(0).contains("Now the serpent was more subtil"));
        assertFalse(((DrawerLayout) app.main.findViewById(R.id.drawer)).isDrawerOpen(Gravity.START));

        app.openDrawer();
        // Tapping Genesis a second time removes its chapter row, so the count falls back to 39.
        app.tap("Genesis");
        assertEquals(39, catalog.getChildrenCount(0));
    }

    @Test
    public void chaptersFollowAcrossBooksAndStopAtTheEnds() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        // From Genesis 1 there is no previous chapter, so a toast shows and the title stays the
        // same.
        app.menu(R.id.navigation_previous);
        assertEquals("No Previous Chapter!", ShadowToast.getTextOfLatestToast());
        assertEquals("Gen 1", app.toolbar().getTitle().toString());

        // The extras are one-based: book 1, chapter 50 is Gen 50, the last chapter of Genesis, so
        // the next move crosses into Exod 1.
        app.controller.newIntent(new Intent().putExtra("book_id", 1).putExtra("chapter_id", 50));
        app.idle();
        app.menu(R.id.navigation_next);
        assertEquals("Exod 1", app.toolbar().getTitle().toString());
        // A left swipe goes back a chapter and a right swipe goes forward. After returning to
        // Exodus, the stored book preference is 2.
        app.js("onSwipeLeft");
        assertEquals("Gen 50", app.toolbar().getTitle().toString());
        app.js("onSwipeRight");
        assertEquals(2, app.prefs().getInt("book", 0));

        // Book 66, chapter 22 is Rev 22, the last chapter, so the next move only shows a toast.
        app.controller.newIntent(new Intent().putExtra("book_id", 66).putExtra("chapter_id", 22));
        app.idle();
        app.menu(R.id.navigation_next);
        assertEquals("No Next Chapter!", ShadowToast.getTextOfLatestToast());
        assertEquals("Rev 22", app.toolbar().getTitle().toString());
    }
}
