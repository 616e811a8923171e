/*
 * Makes three tagged WAVs in two subfolders, two of them on one album, and builds the host over
 * the folder without launching any activity, which is enough for MediaQuery to return them. The
 * tests then check song fields and the album and artist filters. They take a playlist through its
 * whole life via MediaUris and the content resolver. Last, they check that hiding a folder marks
 * its album excluded while album search still finds it.
 */
package com.norvemex.ea.eps.musicedgepro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File hidden;

    @Before
    public void fillStore() throws Exception {
        File music = folder.newFolder("music");
        // Both songs go into the same subfolder and album, with track numbers 2 and 1.
        TestSongs.make(new File(music, "blue"), "River", "Joni", "Blue", "Folk", 2, 2);
        TestSongs.make(new File(music, "blue"), "All I Want", "Joni", "Blue", "Folk", 1, 3);
        hidden = new File(music, "kind");
        TestSongs.make(hidden, "So What", "Miles", "Kind of Blue", "Jazz", 1, 4);
        // The host is not kept: the tests go through static MediaQuery, MediaUris and Preferences
        // calls.
        new PhoneHost(music);
    }

    @Test
    public void songsComeWithTheirFieldsInPlace() {
        ArrayList<Song> songs = MediaQuery.getSongs("SONGS", "");
        assertEquals(3, songs.size());
        Song river = songs.stream().filter(s -> s.title.equals("River")).findFirst().get();
        assertEquals("Joni", river.artist);
        assertEquals("Blue", river.album);
        // The song was made two seconds long, so the duration reads 2000 ms.
        assertEquals(2000, river.duration);
        assertEquals(2, river.trackNumber);

        ArrayList<Song> album = MediaQuery.getSongs("ALBUMS", String.valueOf(river.albumId));
        // The album filter takes the album id as a string; the track-1 song is expected ahead of
        // River, track 2.
        assertEquals("All I Want", album.get(0).title);
        assertEquals(2, MediaQuery.getSongs("ARTIST", String.valueOf(river.artistId)).size());
    }

    @Test
    public void playlistIsMadeFilledRenamedAndEmptied() {
        ArrayList<Song> songs = MediaQuery.getSongs("SONGS", "");
        long id = MediaUris.createPlaylist(Common.getInstance(), "Road");
        MediaUris.addToPlaylist(Common.getInstance(), id, songs);
        // Members come back in the order they were added, the first matching songs.get(0).
        ArrayList<Song> members = MediaQuery.getSongs("PLAYLISTS", String.valueOf(id));
        assertEquals(3, members.size());
        assertEquals(songs.get(0).id, members.get(0).id);
        assertEquals(songs.get(0).id, MediaQuery.getPlaylistFirstSong(String.valueOf(id)).id);

        ContentValues name = new ContentValues();
        name.put(MediaStore.Audio.Playlists.NAME, "Long road");
        // The rename goes straight through the content resolver and is read back through
        // MediaUris.query.
        Common.getInstance().getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(id)});
        android.database.Cursor cursor = MediaUris.query(Common.getInstance(), MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, "_id=?", new String[]{String.valueOf(id)}, null);
        cursor.moveToFirst();
        assertEquals("Long road", cursor.getString(0));
        cursor.close();

        // Removing each member in turn leaves the playlist empty before it is deleted.
        for (Song song : members) {
            MediaUris.removeFromPlaylist(Common.getInstance(), id, song.id);
        }
        assertTrue(MediaQuery.getSongs("PLAYLISTS", String.valueOf(id)).isEmpty());
        MediaUris.deletePlaylist(Common.getInstance(), String.valueOf(id));
    }

    @Test
    public void hiddenFolderExcludesItsAlbumAndSearchFindsTitles() {
        Song miles = MediaQuery.searchSongs("So Wh").get(0);
        assertFalse(MediaQuery.isExcluded("ALBUMS", String.valueOf(miles.albumId)));
        // Hiding is keyed by the folder's path.
        Preferences.getInstance().setFolderVisibility(hidden.getPath(), "hide");
        assertTrue(MediaQuery.isExcluded("ALBUMS", String.valueOf(miles.albumId)));
        // Only the hidden folder's album contains Kind, and it is still found after hiding, so the
        // album search does not apply the exclusion.
        assertEquals(1, MediaQuery.searchAlbums(Common.getInstance(), "Kind").size());
    }
}
