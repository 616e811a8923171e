/*
 * Tests the add-to screen, which receives songs in a SongList, and the playlists tab of the
 * library screen, on a phone tall enough to list user playlists under the default ones. songs
 * holds the three library songs in query order. open() starts the add screen with the second and
 * third songs, so each row should add two. The helpers read playlists by name straight from the
 * media store and count their songs through MediaQuery.
 */
package com.norvemex.ea.eps.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
// A phone tall enough to show the user playlists under the default ones.
@Config(qualifiers = "w360dp-h800dp")
public class AddOptionActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();
    private ArrayList<Song> songs;

    @Before
    public void library() throws Exception {
        host = Screens.phone(folder, 3);
        songs = MediaQuery.getSongs("SONGS", "");
    }

    private long playlist(String name) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null)) {
            // Gives -1 when no playlist has that name, which the removal check relies on.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private int size(String name) {
        // For a missing playlist, "-1" is passed as the id.
        return MediaQuery.getSongs("PLAYLISTS", String.valueOf(playlist(name))).size();
    }

    private void open() {
        host.start(new Intent(app, AddOptionActivity.class)
                .putExtra("BOTTOM_ADD_DATA", new SongList(new ArrayList<>(songs.subList(1, 3)))));
        host.pass(300);
    }

    @Test
    public void eachRowAddsTheSongsWhereItSays() {
        // An empty user playlist to add to, and a one-song queue for "Current queue" to extend.
        MediaUris.createPlaylist(app, "Road");
        app.getPlaybackController().playQueueAt(new ArrayList<>(songs.subList(0, 1)), 0);
        host.settle();

        open();
        host.tap("Favorites");
        // Each row finishes the screen once it has added the songs, so no activity is left on top.
        assertNull(host.top());
        assertEquals(2, app.getDatabase().getFavoriteSongs().size());

        open();
        host.tap("Road");
        assertNull(host.top());
        assertEquals(2, size("Road"));

        open();
        host.tap("Current queue");
        assertNull(host.top());
        // One queued song plus the two added gives 3.
        assertEquals(3, app.getService().getSongList().size());

        open();
        // Creating a playlist adds the two songs to it but leaves the add screen open.
        host.tap("Create playlist");
        host.type("edit_text_playlist", "Trip");
        host.tap("OK");
        assertEquals(2, size("Trip"));
        assertTrue(host.top() instanceof AddOptionActivity);
    }

    @Test
    public void playlistsTabSelectsPlaylistsAndActsOnThem() {
        // Road holds Song 1 and 2, and Trip holds Song 3.
        long road = MediaUris.createPlaylist(app, "Road");
        MediaUris.addToPlaylist(app, road, new ArrayList<>(songs.subList(0, 2)));
        MediaUris.addToPlaylist(app, MediaUris.createPlaylist(app, "Trip"), new ArrayList<>(songs.subList(2, 3)));
        Screens.openLibrary(host);

        // A plain tap opens the shared list screen with the playlist's id as the adapter value.
        host.tap("Road");
        assertTrue(host.top() instanceof ActivityCommon);
        assertEquals(String.valueOf(road), host.top().getIntent().getStringExtra("ADAPTER_VALUE"));
        host.back();

        // A long tap selects Road; for playlists, edit mode offers remove instead of delete, and
        // rename is fully opaque while one playlist is selected.
        host.longTap("Road");
        host.pass(1000);
        assertEquals("1", Screens.text(host, "title_edit"));
        assertNotNull(host.find("bot_remove"));
        assertNull(host.find("bot_delete"));
        assertEquals(1f, host.find("bot_rename").getAlpha(), 0);
        host.tap("Trip");
        assertEquals("2", Screens.text(host, "title_edit"));
        // With two playlists selected, rename fades to 0.3; playing them queues 2 + 1 = 3 songs.
        assertEquals(0.3f, host.find("bot_rename").getAlpha(), 0.01);
        host.tap("bot_play");
        assertEquals(3, app.getService().getSongList().size());
        // A song change reloads the playlists and so drops the selection: no song ends from here on.
        app.getPlaybackController().pause();
        host.pass(1000);
        assertNotNull(host.find("title_container"));

        host.longTap("Trip");
        host.pass(1000);
        // With only Trip selected, rename opens the name dialog.
        host.tap("bot_rename");
        assertNotNull(host.find("edit_text_playlist"));
        host.back();

        host.longTap("Road");
        host.pass(1000);
        // Add opens the add screen for Road's two songs, and Favorites then holds both.
        host.tap("bot_add");
        assertTrue(host.top() instanceof AddOptionActivity);
        host.tap("Favorites");
        assertEquals(2, app.getDatabase().getFavoriteSongs().size());

        host.longTap("Road");
        host.pass(1000);
        // Remove deletes the playlist from the media store at once; after 1000 ms the list no
        // longer shows it, while Trip stays.
        host.tap("bot_remove");
        assertEquals(-1, playlist("Road"));
        host.pass(1000);
        assertNull(host.find("Road"));
        assertNotNull(host.find("Trip"));
    }
}
