/*
 * Checks the song picker opened from a playlist's page: ticked songs are written to that playlist
 * in the order they were ticked, or to favourites when the page is opened for id -2. library()
 * switches RxJava's io scheduler to the trampoline so the song list loads on the test thread, and
 * resetSchedulers() puts the default back after each test. openAddSongs() starts the playlist page
 * with the same extras its list entry uses and then taps its add button.
 */
package com.norvemex.ea.eps.musicedgepro.playList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class AddSongToPlayListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private ArrayList<Song> songs;
    private final Common app = Common.getInstance();

    @Before
    public void library() throws Exception {
        // The song list loads on RxJava's io threads; here it loads in turn, like the rest.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        File music = folder.newFolder("music");
        TestSongs.album(music, 3, 20);
        host = new PhoneHost(music);
        songs = MediaQuery.getSongs("SONGS", "");
    }

    @After
    public void resetSchedulers() {
        // Without this the trampoline handler would stay in place for later test classes in the
        // same JVM.
        RxJavaPlugins.reset();
    }

    /** Opens the playlist's page, as a tap on it in the Playlists page does, then its add button. */
    private void openAddSongs(long playlistId, String name) {
        host.start(new Intent(app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", name)
                .putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName())
                .putExtra("ADAPTER_VALUE", String.valueOf(playlistId)));
        host.tap("add_song_to_playlist");
        assertTrue(host.top() instanceof AddSongToPlayList);
    }

    @Test
    public void tickedSongsAreAddedToThePlaylistAcrossTheFilter() {
        long road = MediaUris.createPlaylist(app, "Road");
        openAddSongs(road, "Road");
        // Song 3 is ticked before the filter hides it and stays ticked.
        host.tap("Song 3");
        host.type("search_src_text", "2");
        assertNull("the filter hides the other songs", host.find("Song 3"));
        host.tap("Song 2");
        // The filter is cleared before confirming, so the result shows that a hidden tick counts
        // along with the visible one.
        host.type("search_src_text", "");
        host.tap("menu_ok");
        ArrayList<Song> members = MediaQuery.getSongs("PLAYLISTS", String.valueOf(road));
        assertEquals(2, members.size());
        // Ticking order is kept: Song 3 was ticked first, so it comes before Song 2.
        assertEquals("Song 3", members.get(0).title);
        assertEquals("Song 2", members.get(1).title);
        assertFalse(host.top() instanceof AddSongToPlayList);
    }

    @Test
    public void favouritesTakeTheTickedSongs() {
        openAddSongs(-2, "Favorites");
        host.tap("Song 1");
        host.tap("Song 2");
        // A second tap on Song 1 unticks it, so only Song 2 reaches favourites.
        host.tap("Song 1");
        host.tap("menu_ok");
        assertTrue(app.getDatabase().isFavorite(songs.get(1).id));
        assertFalse("a second tap unticks", app.getDatabase().isFavorite(songs.get(0).id));
    }
}
