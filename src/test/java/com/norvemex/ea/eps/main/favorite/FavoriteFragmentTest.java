/*
 * Tests the favourites page of the library screen. Setup marks Song 1 as a favourite song and adds
 * favourite items for the artist Band, the genre Jazz and the album Record. It also saves page 0,
 * so the library opens on this page. The test taps each tile to check what it opens, then uses
 * edit mode to play, share and remove items, including after the pager has dropped the page and
 * rebuilt it.
 */
package com.norvemex.ea.eps.main.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
// A phone tall enough to show the four tiles.
@Config(qualifiers = "w360dp-h800dp")
public class FavoriteFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();
    private Song band;

    @Before
    public void favourites() throws Exception {
        // Two artists, so that Song 3 by Solo stays out of the Band and Record items and is the
        // only Jazz song.
        host = Screens.twoArtists(folder);
        Preferences.getInstance().putInt(PreferenceKey.LAST_PAGE_USED, 0);
        // Song 1's artist and album ids make the Band and Record items point at real rows.
        band = MediaQuery.searchSongs("Song 1").get(0);
        app.getDatabase().toggleFavorite(band);
        app.getDatabase().addFavourite(new FavouriteItem("Band", "FROM_ARTIST", String.valueOf(band.artistId), null, null, null, "Artist"));
        app.getDatabase().addFavourite(new FavouriteItem("Jazz", "FROM_GENRES", Screens.genreId("Jazz"), null, null, null, "Genre"));
        app.getDatabase().addFavourite(new FavouriteItem("Record", "AlbumActivity", String.valueOf(band.albumId), null, null, "Band", "Album"));
    }

    @Test
    public void tilesOpenTheirListsAndEditModePlaysAndRemoves() {
        Screens.openLibrary(host);

        // The favourite-songs tile opens the shared list screen with playlist id -2, where only
        // Song 1 was marked.
        host.tap("Favourites");
        assertTrue(host.top() instanceof ActivityCommon);
        assertEquals("c", host.top().getIntent().getStringExtra("CALL_FROM_CLASS"));
        assertEquals("-2", host.top().getIntent().getStringExtra("ADAPTER_VALUE"));
        host.pass(300);
        assertNotNull(host.find("Song 1"));
        assertNull(host.find("Song 2"));
        host.back();
        host.tap("Band");
        assertEquals(String.valueOf(band.artistId), host.top().getIntent().getStringExtra("ADAPTER_VALUE"));
        host.back();
        // An album item opens AlbumActivity with the album id as a long extra, not as the string
        // adapter value.
        host.tap("Record");
        assertTrue(host.top() instanceof AlbumActivity);
        assertEquals(band.albumId, host.top().getIntent().getLongExtra("EXTRA_ALBUM_ID", 0));
        host.back();

        // Jazz's edit mode offers remove but neither add nor delete; playing it starts Song 3, the
        // only Jazz song.
        host.longTap("Jazz");
        host.pass(1000);
        assertEquals("1", Screens.text(host, "title_edit"));
        assertNotNull(host.find("bot_remove"));
        assertNull(host.find("bot_add"));
        assertNull(host.find("bot_delete"));
        host.tap("bot_play");
        assertEquals("Song 3", app.getService().getCurrentSong().title);
        app.getPlaybackController().pause();
        host.pass(1000);

        // Away far enough for the pager to drop the page and back: one receiver still answers.
        host.tap("menu_main");
        host.tap("menu_setting");
        host.pass(1000);
        // tap returns whether the label was found; the tabs move the pager from index 7 to 3 and
        // then to 0.
        assertTrue(host.tap("Albums"));
        host.pass(1000);
        assertTrue(host.tap("Favorite"));
        host.pass(1000);
        // The dialog count is taken first, so sharing must add exactly one dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        host.longTap("Jazz");
        host.pass(1000);
        host.tap("bot_share");
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        host.back();

        host.longTap("Band");
        host.pass(1000);
        // Removing Band leaves 2 of the 3 favourite items, and edit mode ends.
        host.tap("bot_remove");
        host.pass(1000);
        assertEquals(2, app.getDatabase().getFavorites().size());
        assertNull(host.find("Band"));
        assertNotNull(host.find("Jazz"));
        assertNotNull(host.find("title_container"));
    }
}
