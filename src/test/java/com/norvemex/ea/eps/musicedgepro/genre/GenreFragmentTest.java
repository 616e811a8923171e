/*
 * Builds three songs, one Blues and two Rock, sets the startup screen to genres and launches the
 * app. The tests pick sort orders by calling the sort popup's click listener directly through
 * ShadowPopupMenu, then run pending work and read the screen text. They check the stored sort key,
 * the order of the genre grid, a genre's own song list and its sorting. The last test checks that
 * when two sorts are picked before the grid fills, the later one wins.
 */
package com.norvemex.ea.eps.musicedgepro.genre;

import static org.junit.Assert.assertEquals;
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

/** The Genres tab of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class GenreFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;

    @Before
    public void genresTab() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.make(music, "One", "Abe", "Apples", "Blues", 1, 2);
        TestSongs.make(music, "Alpha", "Zoe", "Pears", "Rock", 1, 2);
        TestSongs.make(music, "Beta", "Abe", "Pears", "Rock", 2, 2);
        host = new PhoneHost(music);
        PreferenceManager.getDefaultSharedPreferences(Common.getInstance()).edit()
                .putString("preference_key_startup_screen", "GENRES").commit();
        host.launch();
        host.tap("Ok");
    }

    @Test
    public void gridSortsAndOpensTheGenreSongs() {
        // The default grid is in name order, Blues before Rock, each with its track count.
        assertTrue(host.describe().matches("(?s).*Blues.*1 tracks?.*Rock.*2 tracks?.*"));
        host.tap("sort_song");
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // num_album sorts by song count and stores NO_OF_SONG_IN_GENRE, so Rock (2) moves ahead of
        // Blues (1).
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.num_album));
        host.settle();
        assertEquals("NO_OF_SONG_IN_GENRE", Preferences.getInstance().getString(PreferenceKey.GENRE_SORT_ORDER, ""));
        assertTrue(host.describe().matches("(?s).*Rock.*Blues.*"));

        // Opening Rock lists only its songs; One, the Blues song, is absent.
        host.tap("Rock");
        assertTrue(host.top() instanceof ActivityCommon);
        assertTrue(host.describe().matches("(?s).*Alpha.*Beta.*"));
        assertNull(host.find("One"));
        host.tap("sort_song");
        sort = ShadowPopupMenu.getLatestPopupMenu();
        // Sorting by artist puts Beta (Abe) before Alpha (Zoe).
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.song_artist_child));
        host.settle();
        assertTrue(host.describe().matches("(?s).*Beta.*Alpha.*"));
    }

    @Test
    public void aSecondSortPickedBeforeTheGridFillsIsTheOneShown() {
        host.tap("sort_song");
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.num_album));
        // Both picks happen before pending work runs; the name sort chosen last decides the order,
        // Blues before Rock.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.name));
        host.settle();
        assertTrue(host.describe().matches("(?s).*Blues.*Rock.*"));
    }
}
