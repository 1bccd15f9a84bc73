/*
 * Checks how up to three chosen versions are shown. It covers the verse rows, the toolbar title
 * and subtitle, the catalog names and the audio panel, as the settings spinners change. The
 * spinners are fetched again each time the settings screen opens, since each opening gives new
 * views.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.jalbeza.stubs.AudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void chosenVersionsAreShownSideBySideOrAlone() throws Exception {
        AppDriver app = new AppDriver(AudioHost.start(0));
        app.menu(R.id.navigation_bible_version);
        app.tap("Second Bible");
        app.tap("Reina-Valera 1909");
        // With two versions, the subtitle shows the second version's book name.
        assertEquals("Génesis", app.toolbar().getSubtitle().toString());
        assertTrue(app.rows().get(0).startsWith("[sync] 1 In the beginning"));
        assertEquals("[sync second] 1 En el principio crió Dios los cielos y la tierra.", app.rows().get(1));
        // Rows alternate between the versions verse by verse, so Genesis 1's 31 verses give 62
        // rows.
        assertEquals(62, app.rows().size());
        app.openDrawer();
        ExpandableListView catalog = app.main.findViewById(R.id.menu_list);
        // Catalog names join the two versions' book names with a newline.
        assertEquals("Genesis\nGénesis", ((com.jalbeza.dto.BookItem) catalog.getExpandableListAdapter().getChild(0, 0)).getName());

        app.menu(R.id.menu_bible_setting);
        Spinner[] spinners = {app.current.findViewById(R.id.first_bible), app.current.findViewById(R.id.second_bible), app.current.findViewById(R.id.third_bible)};
        assertEquals("Reina-Valera 1909", spinners[1].getSelectedItem());
        spinners[2].setSelection(1);
        app.tap("Save");
        ViewGroup audioPanel = app.main.findViewById(R.id.audioLayout);
        // With three versions chosen, the audio panel has 4 children.
        assertEquals(4, audioPanel.getChildCount());

        app.menu(R.id.menu_bible_setting);
        spinners = new Spinner[]{app.current.findViewById(R.id.first_bible), app.current.findViewById(R.id.second_bible), app.current.findViewById(R.id.third_bible)};
        // In the third spinner, position 1 is King James Version.
        assertEquals("King James Version", spinners[2].getSelectedItem());
        spinners[0].setSelection(1);
        spinners[1].setSelection(0);
        app.tap("Save");
        // Setting the second spinner to position 0 leaves one version, Spanish. The subtitle goes
        // away, there are 31 rows and the panel has 2 children.
        assertNull(app.toolbar().getSubtitle());
        assertEquals("Génesis 1", app.toolbar().getTitle().toString());
        assertEquals("[sync] 1 En el principio crió Dios los cielos y la tierra.", app.rows().get(0));
        assertEquals(31, app.rows().size());
        assertEquals(2, audioPanel.getChildCount());
        // Audio views are tagged audio_view_ followed by the version code.
        assertEquals("audio_view_rv1909", audioPanel.getChildAt(0).getTag());
        // With rv1909 chosen third, its audio view becomes child 2 of 4.
        app.menu(R.id.menu_bible_setting);
        ((Spinner) app.current.findViewById(R.id.second_bible)).setSelection(1);
        ((Spinner) app.current.findViewById(R.id.third_bible)).setSelection(2);
        app.tap("Save");
        assertEquals("audio_view_rv1909", audioPanel.getChildAt(2).getTag());
        assertEquals(4, audioPanel.getChildCount());
    }
}
