/*
 * Checks the placeholder ads, the purchase flow, the store and feedback links, and the network
 * error toast at start. Purchase results arrive as local broadcasts on com.jalbeza.billing, and
 * only a paid one sets the billing preference. Opened intents are read in order from app.opened as
 * flattened strings.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {

    /**
     * The text of the whole window of the most recent dialog.
     */
    static String dialog() {
        return AppDriver.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void adsShowAsPlaceholders() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        // The main frame holds only the banner text from AdFragment.
        assertEquals("Ad banner (placeholder) ", AppDriver.texts(app.main.findViewById(R.id.main_frame)));
        app.menu(R.id.menu_interstitial);
        assertTrue(dialog().contains("Interstitial ad (placeholder)"));
    }

    @Test
    public void purchaseAnswersUnpaidAndOnlyAPaidResultIsStored() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        // IABUtil.buy always broadcasts paid false, so the toast shows and billing stays false.
        app.menu(R.id.menu_iap);
        app.tap("Remove Ads");
        assertEquals("Purchase not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.prefs().getBoolean("billing", false));
        // A broadcast on the same action with paid true is what stores billing.
        LocalBroadcastManager.getInstance(app.main).sendBroadcast(new Intent("com.jalbeza.billing").putExtra("paid", true));
        app.idle();
        assertTrue(app.prefs().getBoolean("billing", false));
    }

    @Test
    public void proVersionOpensThePaidAppsStorePage() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        // Genesis 4 is opened and played; tapping Pro Version then opens the paid app's store
        // page.
        app.controller.newIntent(new Intent().putExtra("book_id", 1).putExtra("chapter_id", 4));
        app.idle();
        app.tap("Audio");
        app.tap("Play");
        app.tap("Pro Version");
        assertEquals("android.intent.action.VIEW market://details?id=com.jalbeza.bible.pro", app.opened.get(0));
    }

    @Test
    public void feedbackAndPrivacyOpenTheirPages() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.menu(R.id.menu_feedback);
        // Both menu items open pages outside the app, recorded in call order: first the feedback
        // mail chooser, with an empty text, then the privacy page.
        app.menu(R.id.privacy_policy);
        assertEquals("android.intent.action.CHOOSER | TITLE: Send feedback | SUBJECT: [Android]Suggestions for Maori Bible | TEXT:  "
                + "| android.intent.action.SENDTO mailto:feedback@bibleapp.example", app.opened.get(0));
        assertEquals("android.intent.action.VIEW http://www.bibleapp.example/bible/privacy_policy.html", app.opened.get(1));
    }

    @Test
    public void withoutNetworkTheStartSaysSo() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        // Waits up to 100 rounds of 100 ms each, about ten seconds, idling between rounds, until a
        // toast has shown. The latest toast must then be the network error.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(100);
            app.idle();
        }
        assertEquals("network error, please check network!", ShadowToast.getTextOfLatestToast());
    }
}
