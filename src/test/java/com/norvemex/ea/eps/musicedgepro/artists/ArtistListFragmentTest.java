/*
 * Covers the Artists tab of the launcher, started through the startup-screen setting. The setup
 * gives Abe two songs on two albums and Zoe one. The tests check the album and track counts, the
 * track-count sort and the artist screen opened from a row. They also check that when two sorts
 * are picked before the list fills, the second one is shown.
 */
package com.norvemex.ea.eps.musicedgepro.artists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** The Artists tab of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class ArtistListFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;

    @Before
    public void artistsTab() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.make(music, "One", "Abe", "Apples", "Pop", 1, 2);
        TestSongs.make(music, "Two", "Abe", "Pears", "Pop", 1, 2);
        TestSongs.make(music, "Three", "Zoe", "Plums", "Pop", 1, 2);
        host = new PhoneHost(music);
        // The startup screen is written to the default shared preferences and committed before
        // launch, and the Ok tap is made before any test runs.
        PreferenceManager.getDefaultSharedPreferences(Common.getInstance()).edit()
                .putString("preference_key_startup_screen", "ARTISTS").commit();
        host.launch();
        host.tap("Ok");
    }

    @Test
    public void listSortsAndOpensTheArtist() {
        // The pipes are escaped because the row text "2 albums | 2 tracks" holds a literal "|".
        assertTrue(host.describe().matches("(?s).*Abe.*2 albums \\| 2 tracks.*Zoe.*1 albums \\| 1 tracks.*"));
        host.tap("sort_song");
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // Sorting by track count stores "noOfTracksByArtist" and puts Zoe, with 1 track, before
        // Abe with 2.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.num_track));
        host.settle();
        assertEquals("noOfTracksByArtist", Preferences.getInstance().getString(PreferenceKey.ARTIST_SORT_ORDER, ""));
        assertTrue(host.describe().matches("(?s).*Zoe.*Abe.*"));

        // Zoe's screen lists only her song Three.
        host.tap("Zoe");
        assertTrue(host.top() instanceof ActivityCommon);
        assertNotNull(host.find("Three"));
        assertNull(host.find("One"));
    }

    @Test
    public void aSecondSortPickedBeforeTheListFillsIsTheOneShown() {
        host.tap("sort_song");
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // Both sorts are picked before any settle; the list ends in name order, Abe before Zoe, so
        // the later pick is the one shown.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.num_track));
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.name));
        host.settle();
        assertTrue(host.describe().matches("(?s).*Abe.*Zoe.*"));
    }
}
