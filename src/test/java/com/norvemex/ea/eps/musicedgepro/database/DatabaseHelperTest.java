/*
 * Checks DatabaseHelper, reached through the Common singleton that a new PhoneHost sets up, for
 * favourite songs and items, the saved queue, and play counts. Every assertion on sizes assumes
 * the tables start empty for each test.
 */
package com.norvemex.ea.eps.musicedgepro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvemex.ea.eps.main.favorite.FavouriteItem;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void freshApp() {
        // No music folder is passed: these tests only need the app and its database, not scanned
        // songs.
        new PhoneHost(null);
        db = Common.getInstance().getDatabase();
    }

    private static Song song(long id) {
        // Every field is derived from the id so that a mix-up shows. For example, song(1) has
        // album "Album 1", artist "Artist 1", artistId 201 and path /music/1.mp3.
        return new Song(id, "Title " + id, "Album " + id, 100 + id, "Artist " + id, 200 + id, "/music/" + id + ".mp3", (int) id, 1000 * id);
    }

    private static long[] ids(ArrayList<Song> songs) {
        return songs.stream().mapToLong(s -> s.id).toArray();
    }

    @Test
    public void favouriteSongsAndItemsToggle() {
        // Trace: the toggle adds song 1, then adding songs 2 and 1 leaves two rows, so a song
        // already in favourites is not stored twice.
        db.toggleFavorite(song(1));
        db.addToFavorites(new ArrayList<>(Arrays.asList(song(2), song(1))));
        assertTrue(db.isFavorite(1));
        assertEquals(2, db.getFavoriteSongs().size());
        Song stored = db.getFavoriteSongs().get(0);
        assertEquals("Album 1", stored.album);
        assertEquals("Artist 1", stored.artist);
        assertEquals(201, stored.artistId);
        db.toggleFavorite(song(1));
        assertFalse(db.isFavorite(1));

        // isFavorite on a string looks this item up by its name, "Blue".
        FavouriteItem album = new FavouriteItem("Blue", "AlbumActivity", "7", null, "3 tracks", "Joni", "Album");
        db.toggleFavorite(album);
        assertTrue(db.isFavorite("Blue"));
        assertEquals("7", db.getFavorites().get(0).value);
        db.toggleFavorite(album);
        assertFalse(db.isFavorite("Blue"));
    }

    @Test
    public void savedQueueKeepsOrderAndIsReplaced() {
        // Saved as 3, 1, 2 and read back with 3 first, so the stored order is the insertion order,
        // not id order.
        db.saveQueue(new ArrayList<>(Arrays.asList(song(3), song(1), song(2))));
        assertEquals(3, db.getQueue().size());
        assertEquals(3, db.getQueue().get(0).id);
        // A second save replaces the whole queue rather than appending to it.
        db.saveQueue(new ArrayList<>(Arrays.asList(song(2))));
        assertEquals(1, db.getQueue().size());
    }

    @Test
    public void playCountsOrderMostAndRecentlyPlayed() throws InterruptedException {
        db.addToPlayed(song(1));
        // The sleeps give each play a distinct time, so the recent ordering is decided.
        Thread.sleep(5);
        db.addToPlayed(song(1));
        Thread.sleep(5);
        // Song 1 has two plays and leads most played; song 2 was played last and leads recently
        // played.
        db.addToPlayed(song(2));
        assertEquals(1, ids(db.getMostPlayedSongs())[0]);
        assertEquals(2, ids(db.getRecentlyPlayedSongs())[0]);
        // Removing song 2 leaves only song 1 in the played table.
        db.removePlayed(2);
        assertEquals(1, db.getRecentlyPlayedSongs().size());
    }
}
