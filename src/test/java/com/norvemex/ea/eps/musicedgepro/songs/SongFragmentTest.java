/*
 * Opens the launcher on its Songs tab over three songs and checks sorting, tapping, play all,
 * shuffle all and the edit-mode actions. By title the list reads "Alpha song", "Bravo", "Charlie";
 * by artist (Amy, Bob, Zed) it reads "Alpha song", "Charlie", "Bravo". Edit-mode actions are
 * started by sending their broadcast action strings while songs are selected. Each action is then
 * checked by the queue, a playlist, the next activity and its extras, or the deleted file.
 */
package com.norvemex.ea.eps.musicedgepro.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import com.norvemex.ea.eps.main.bottom.AddOptionActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.tagEditor.Id3TagEditorActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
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
import java.util.ArrayList;

/** The Songs tab of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class SongFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();
    /**
     * Kept so the delete step can check the file itself is gone.
     */
    private File charlie;

    @Before
    public void songsTab() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.make(music, "Bravo", "Zed", "Alpha", "Rock", 1, 2);
        TestSongs.make(music, "Alpha song", "Amy", "Alpha", "Rock", 2, 3);
        charlie = TestSongs.make(music, "Charlie", "Bob", "Beta", "Jazz", 1, 4);
        host = new PhoneHost(music);
        // Committed before launch so the launcher starts on the Songs tab.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_key_startup_screen", "SONGS").commit();
        host.launch();
        host.tap("Ok");
    }

    private ArrayList<String> queue() {
        ArrayList<String> titles = new ArrayList<>();
        // Reads the running service's queue; the service must already be running.
        for (Song song : app.getService().getSongList()) {
            titles.add(song.title);
        }
        return titles;
    }

    @Test
    public void listSortsAndTapPlaysTheSong() {
        assertTrue(host.describe().matches("(?s).*Alpha song.*Bravo.*Charlie.*"));
        host.tap("sort_song");
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the artist item, as choosing that entry would, and that
        // choice is stored as "artist".
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.song_artist));
        host.settle();
        assertEquals("artist", Preferences.getInstance().getString(PreferenceKey.SONG_SORT_ORDER, ""));
        assertTrue(host.describe().matches("(?s).*Alpha song.*Charlie.*Bravo.*"));

        host.tap("Charlie");
        assertEquals("Charlie", app.getService().getCurrentSong().title);
        // Tapping one song queues the whole list of three.
        assertEquals(3, queue().size());
    }

    @Test
    public void playAllAndShuffleAllQueueTheWholeList() {
        host.tap("song_playall");
        assertEquals("[Alpha song, Bravo, Charlie]", queue().toString());
        assertEquals(0, app.getService().getCurrentSongIndex());

        host.tap("song_shuffall");
        assertEquals(3, queue().size());
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        assertTrue(app.getService().isPlaying());
    }

    @Test
    public void selectedSongsArePlayedAddedEditedAndDeleted() {
        host.longTap("Bravo");
        host.tap("Charlie");
        // The long tap selects "Bravo" and the tap adds "Charlie"; the PLAY broadcast queues just
        // the selection.
        app.sendBroadcast(new Intent("EDIT_MODE_PLAY"));
        host.settle();
        assertEquals("[Bravo, Charlie]", queue().toString());

        long playlist = MediaUris.createPlaylist(app, "Road");
        host.longTap("Bravo");
        // SHARE offers the playlists; choosing "Road" adds the selected song to it.
        app.sendBroadcast(new Intent("EDIT_MODE_SHARE"));
        host.settle();
        host.tap("Road");
        assertEquals("Bravo", MediaQuery.getSongs("PLAYLISTS", String.valueOf(playlist)).get(0).title);

        host.longTap("Alpha song");
        app.sendBroadcast(new Intent("EDIT_MODE_ADD"));
        host.settle();
        assertTrue(host.top() instanceof AddOptionActivity);
        // ADD passes the selection to AddOptionActivity as a SongList in BOTTOM_ADD_DATA.
        SongList added = (SongList) host.top().getIntent().getSerializableExtra("BOTTOM_ADD_DATA");
        assertEquals("Alpha song", added.getSongs().get(0).title);
        host.back();

        host.longTap("Charlie");
        app.sendBroadcast(new Intent("EDIT_MODE_TAG"));
        host.settle();
        assertTrue(host.top() instanceof Id3TagEditorActivity);
        host.back();

        host.longTap("Charlie");
        app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        host.settle();
        // Confirming the delete removes the file, takes the library from 3 songs to 2 and drops
        // the row.
        host.tap("Yes");
        assertFalse(charlie.exists());
        assertEquals(2, MediaQuery.getSongs("SONGS", "").size());
        assertNull(host.find("Charlie"));
    }
}
