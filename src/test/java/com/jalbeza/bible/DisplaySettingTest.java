/*
 * Checks that the display settings screen changes the page's font size and background when it is
 * left, and that the toolbar hides while scrolling down unless that option is turned off. The
 * WebView is fetched once and then reused across screens.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingTest {

    @Test
    public void settingsApplyToThePageOnReturn() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        WebView page = app.main.findViewById(R.id.verse_web_view);
        app.menu(R.id.menu_background);
        // Progress 14 shows up as a default font size of 24 once the page is back.
        app.seek(14);
        app.tap("Blue");
        app.back();
        assertEquals(24, page.getSettings().getDefaultFontSize());
        assertEquals(0xFFE1EEFA, ((BitmapDrawable) page.getBackground()).getBitmap().getPixel(0, 0));

        // A font_size written straight into the preferences is not applied by a chapter change, so
        // the page keeps 24.
        app.prefs().edit().putInt("font_size", 60).commit();
        app.menu(R.id.navigation_next);
        assertEquals(24, page.getSettings().getDefaultFontSize());

        // Scrolling down to 400 hides the action bar, and scrolling back up to 100 shows it again.
        page.scrollTo(0, 400);
        assertFalse(app.main.getSupportActionBar().isShowing());
        page.scrollTo(0, 100);
        assertTrue(app.main.getSupportActionBar().isShowing());

        app.menu(R.id.menu_background);
        // Tapping this option turns the hiding off, so even a scroll to 800 leaves the bar
        // showing.
        app.tap("Hide toolbar while scrolling");
        app.back();
        page.scrollTo(0, 800);
        assertTrue(app.main.getSupportActionBar().isShowing());
    }
}
