/*
 * Drives the Albums tab of the launcher, started through the startup-screen setting. The tests
 * check the grid's default order, the artist sort written to Preferences and the album opened from
 * a tile. They also check that a quick double click in edit mode selects the tile only once.
 */
package com.norvemex.ea.eps.musicedgepro.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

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

/** The Albums tab of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;

    @Before
    public void albumsTab() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.make(music, "One", "Zoe", "Apples", "Pop", 1, 2);
        TestSongs.make(music, "Two", "Zoe", "Apples", "Pop", 2, 2);
        TestSongs.make(music, "Three", "Abe", "Pears", "Pop", 1, 2);
        host = new PhoneHost(music);
        // The startup screen is read from the default shared preferences, so it is written and
        // committed before launch; the Ok tap is made before any test runs.
        PreferenceManager.getDefaultSharedPreferences(Common.getInstance()).edit()
                .putString("preference_key_startup_screen", "ALBUMS").commit();
        host.launch();
        host.tap("Ok");
    }

    @Test
    public void gridSortsAndOpensTheAlbum() {
        // The default order puts Apples before Pears; sorting by artist puts Pears (Abe) before
        // Apples (Zoe), and the key is stored as "artist".
        assertTrue(host.describe().matches("(?s).*Apples.*Zoe.*Pears.*Abe.*"));
        host.tap("sort_song");
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.artist));
        host.settle();
        assertEquals("artist", Preferences.getInstance().getString(PreferenceKey.ALBUM_SORT_ORDER, ""));
        assertTrue(host.describe().matches("(?s).*Pears.*Apples.*"));

        // The album screen lists both of the album's songs, One and Two.
        host.tap("Apples");
        assertTrue(host.top() instanceof AlbumActivity);
        assertNotNull(host.find("One"));
        assertNotNull(host.find("Two"));
    }

    @Test
    public void aSecondTapInEditModeBeforeTheGridIsLaidOutIsIgnored() {
        // The long tap puts the grid in edit mode, where a click marks a tile as chosen.
        host.longTap("Apples");
        View pears = host.find("Pears");
        // Climbs from the title to the row view directly inside the RecyclerView, so the clicks
        // land on the whole tile.
        while (!(pears.getParent() instanceof RecyclerView)) {
            pears = (View) pears.getParent();
        }
        // Two taps in one frame: the first refreshes the grid, which is laid out after both.
        pears.performClick();
        pears.performClick();
        host.settle();
        // has_choose is still visible after both clicks, so the second click did not undo the
        // first.
        assertEquals(View.VISIBLE, pears.findViewById(R.id.has_choose).getVisibility());
    }
}
