/*
 * Robolectric tests of ActivityCommon, the list screen that takes a title, a caller tag and a
 * value from its intent extras. Before each test, Screens.twoArtists builds a library in a
 * temporary folder and returns the PhoneHost that starts screens, taps views and finds them by
 * name. Each test opens the screen for a genre, an artist, a playlist or the favourites. It then
 * checks which songs are listed, the heart and its favourites row, the add-songs button, edit mode
 * and where taps lead. The tests share the Common singleton, its database and Preferences.
 */
package com.norvemex.ea.eps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.norvemex.ea.eps.main.favorite.FavouriteItem;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.playList.AddSongToPlayList;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityCommonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();
    private Song band;

    @Before
    public void library() throws Exception {
        host = Screens.twoArtists(folder);
        // The first search hit for "Song 1" supplies the artist and album ids that the artist
        // tests open.
        band = MediaQuery.searchSongs("Song 1").get(0);
    }

    private void open(String title, String callFrom, String value) {
        // The three extras choose the screen's content: the title shown, the caller tag that picks
        // the mode, and the genre, artist or playlist id as a string.
        host.start(new Intent(app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", title)
                .putExtra("CALL_FROM_CLASS", callFrom).putExtra("ADAPTER_VALUE", value));
        host.pass(500);
    }

    private int heart() {
        // Reads which drawable resource the heart image was created from, so its state can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) host.find("favorite")).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void genreListsItsSongsAndTheHeartAddsItToFavourites() {
        open("Rock", "FROM_GENRES", Screens.genreId("Rock"));
        assertNotNull(host.find("Song 1"));
        assertNotNull(host.find("Song 2"));
        // Only Song 1 and Song 2 belong to the Rock genre, and a genre list offers no add-songs
        // button.
        assertNull(host.find("Song 3"));
        assertNull(host.find("add_song_to_playlist"));
        assertEquals(R.drawable.favorite_yes, heart());

        host.tap("favorite");
        // Tapping the heart swaps the drawable and stores one favourites row with the genre's
        // title, caller tag, id and the label "Genre".
        assertEquals(R.drawable.favorite_no, heart());
        FavouriteItem item = app.getDatabase().getFavorites().get(0);
        assertEquals("Rock", item.title);
        assertEquals("FROM_GENRES", item.type);
        assertEquals(Screens.genreId("Rock"), item.value);
        assertEquals("Genre", item.label);

        // A genre's songs are tracks: their edit bar offers the tag editor.
        host.tap("setting_option");
        host.tap("menu_edit");
        host.pass(1000);
        assertNotNull(host.find("bot_edit_tag"));
        host.back();
        host.tap("search");
        // Leaving edit mode with back keeps the screen open, so the search button still leads to
        // SearchActivity.
        assertTrue(host.top() instanceof SearchActivity);
    }

    @Test
    public void artistShowsItsTracksAndAlbums() {
        open("Band", "FROM_ARTIST", String.valueOf(band.artistId));
        assertNotNull(host.find("Song 2"));
        assertNull(host.find("Song 3"));
        assertNull(host.find("add_song_to_playlist"));
        host.tap("favorite");
        // The heart on an artist stores its favourite with the label "Artist" instead of "Genre".
        assertEquals("Artist", app.getDatabase().getFavorites().get(0).label);

        ((ViewPager) host.top().findViewById(R.id.artist_vp)).setCurrentItem(1, false);
        host.pass(300);
        assertNull(host.find("Alone"));
        host.tap("Record");
        assertTrue(host.top() instanceof AlbumActivity);
        assertEquals(band.albumId, host.top().getIntent().getLongExtra("EXTRA_ALBUM_ID", 0));
        assertEquals("Record", host.top().getIntent().getStringExtra("EXTRA_ALBUM_NAME"));

        // Hiding the music/live folder and reopening the artist drops Song 2 from its list while
        // Song 1 stays.
        Preferences.getInstance().setFolderVisibility(new File(folder.getRoot(), "music/live").getPath(), "hide");
        open("Band", "FROM_ARTIST", String.valueOf(band.artistId));
        assertNotNull(host.find("Song 1"));
        assertNull(host.find("Song 2"));
    }

    @Test
    public void addSongsOpensForPlaylistsAndFavouritesOnly() {
        long road = MediaUris.createPlaylist(app, "Road");
        open("Road", "PlaylistFragment", String.valueOf(road));
        // A playlist screen shows no heart, but its add-songs button opens AddSongToPlayList with
        // the playlist id.
        assertNull(host.find("favorite"));
        host.tap("add_song_to_playlist");
        assertTrue(host.top() instanceof AddSongToPlayList);
        assertEquals(road, host.top().getIntent().getLongExtra("ID_PLAYLIST", 0));

        open("Top played", "PlaylistFragment", "-3");
        // The most-played list (-3) offers no add-songs button.
        assertNull(host.find("add_song_to_playlist"));

        app.getDatabase().toggleFavorite(band);
        // Favourites (-2) list only the toggled song, and their add-songs button passes -2 as
        // ID_PLAYLIST.
        open("Favourites", "c", "-2");
        assertNotNull(host.find("Song 1"));
        assertNull(host.find("Song 2"));
        host.tap("add_song_to_playlist");
        assertEquals(-2, host.top().getIntent().getLongExtra("ID_PLAYLIST", 0));
    }

    @Test
    public void editModeRemovesChosenSongsFromThePlaylist() {
        long road = MediaUris.createPlaylist(app, "Road");
        // The playlist gets every library song, so removing one of them leaves two.
        MediaUris.addToPlaylist(app, road, MediaQuery.getSongs("SONGS", ""));
        open("Road", "PlaylistFragment", String.valueOf(road));
        host.tap("setting_option");
        host.tap("menu_edit");
        host.pass(1000);
        // Edit mode titles the bar "Select tracks" until something is chosen, then shows the
        // count; a playlist offers remove, not delete.
        assertEquals("Select tracks", Screens.text(host, "title_edit"));
        assertNotNull(host.find("bot_remove"));
        assertNull(host.find("bot_delete"));

        host.tap("Song 2");
        assertEquals("1", Screens.text(host, "title_edit"));
        host.tap("bot_remove");
        host.pass(1000);
        ArrayList<Song> left = MediaQuery.getSongs("PLAYLISTS", String.valueOf(road));
        assertEquals(2, left.size());
        assertNull(host.find("Song 2"));
        assertNotNull(host.find("tool_bar"));

        host.tap("setting_option");
        host.tap("menu_edit");
        // Back leaves edit mode without finishing the activity, so the tool bar returns.
        host.back();
        assertNotNull(host.find("tool_bar"));
        assertFalse(host.top().isFinishing());

        host.tap("setting_option");
        host.tap("menu_setting");
        assertTrue(host.top() instanceof SSmusicActivity);
        host.pass(500);
        // The settings menu opens SSmusicActivity on page 7 of its pager.
        assertEquals(7, ((ViewPager) host.top().findViewById(R.id.main_all_viewpager)).getCurrentItem());
    }
}
