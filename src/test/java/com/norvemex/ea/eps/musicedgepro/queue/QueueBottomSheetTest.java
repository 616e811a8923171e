/*
 * Tests the queue sheet opened from the now-playing screen's search menu item and from
 * SearchActivity's now_list, over a four-song album whose playback starts at Song 2. It covers
 * listing, tap to play, dragging to reorder, clearing and saving as a playlist, both with the
 * service running and after it has been stopped, when the sheet lists the queue saved in the
 * database. queue() reads titles from the live service, and playlist() finds a saved playlist by
 * name and loads its songs.
 */
package com.norvemex.ea.eps.musicedgepro.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QueueBottomSheetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private ArrayList<Song> songs;
    private final Common app = Common.getInstance();
    private NowPlayingActivity screen;

    @Before
    public void library() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.album(music, 4, 20);
        host = new PhoneHost(music);
        songs = MediaQuery.getSongs("ALBUMS", String.valueOf(MediaQuery.getSongs("SONGS", "").get(0).albumId));
        // Index 1 makes Song 2 the playing song at index 1 of a four-song queue.
        app.getPlaybackController().playQueueAt(songs, 1);
        host.settle();
    }

    private void openOnNowPlaying() {
        screen = (NowPlayingActivity) host.start(new Intent(app, NowPlayingActivity.class));
        // On this screen the action_search item is what opens the queue sheet.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        host.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) host.find("recyclerView");
    }

    private ArrayList<String> queue() {
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : app.getService().getSongList()) {
            titles.add(song.title);
        }
        return titles;
    }

    /** Taps the entry of the popup menu now showing. */
    private void choose(int titleId) {
        host.tap(app.getString(titleId));
    }

    @Test
    public void listsTheQueueAndATapPlaysTheSong() {
        openOnNowPlaying();
        RecyclerView list = list();
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 3 is Song 4, so the rows follow queue order.
        assertEquals("Song 4", ((TextView) list.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.listViewTitleText)).getText().toString());
        // A finger on the first row, through the list's frame (the fast scroller sits there too).
        host.touch(list.findViewHolderForAdapterPosition(0).itemView, 0, 0, 50);
        assertEquals("Song 1", app.getService().getCurrentSong().title);
        // Touching the first row plays Song 1 and closes the sheet.
        assertNull("the sheet closes", host.find("recyclerView"));
    }

    @Test
    public void draggingARowReordersTheQueue() {
        openOnNowPlaying();
        RecyclerView list = list();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down at the row's centre, then a long click to start the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.performLongClick();
        // Ten moves, 16 ms apart, cover 2.2 row heights; the main looper is run for 16 ms after
        // each move so the drag's posted work runs between events.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 16, MotionEvent.ACTION_MOVE, x,
                    y + step * row.getHeight() * 2.2f / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y + row.getHeight() * 2.2f, 0));
        host.settle();
        // Song 1 moves from index 0 to index 2, and the other songs shift up one place.
        assertEquals("[Song 2, Song 3, Song 1, Song 4]", queue().toString());
        assertEquals("the playing song keeps playing", "Song 2", app.getService().getCurrentSong().title);
        // Song 2 keeps playing and is now at index 0, and the saved queue in the database takes
        // the same order.
        assertEquals(0, app.getService().getCurrentSongIndex());
        assertEquals("Song 1", app.getDatabase().getQueue().get(2).title);
    }

    @Test
    public void clearEmptiesTheQueueAndClosesTheScreen() {
        openOnNowPlaying();
        host.tap("image_button_overflow");
        choose(R.string.menu_clear_queue);
        // Clearing stops the service, so getService() returns null, and finishes the screen.
        assertNull(app.getService());
        assertTrue(screen.isFinishing());
        assertTrue("the saved queue is emptied too", app.getDatabase().getQueue().isEmpty());
        // The -1 defaults make a missing key fail; clear must store 0 for both values.
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, -1));
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, -1));

        // With the player stopped the sheet lists the saved queue, and clear empties that one.
        app.getPlaybackController().playQueueAt(songs, 1);
        host.settle();
        app.getPlaybackController().pause();
        app.getService().stopSelf();
        host.settle();
        openOnNowPlaying();
        // With no service the sheet still shows the four saved songs.
        assertEquals(4, list().getAdapter().getItemCount());
        host.tap("image_button_overflow");
        choose(R.string.menu_clear_queue);
        assertTrue(app.getDatabase().getQueue().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveMakesAPlaylistOfTheQueue() {
        openOnNowPlaying();
        saveAs("Trip");
        assertEquals(4, playlist("Trip").size());
        // The playlist keeps queue order: entry 3 is the fourth album song.
        assertEquals(songs.get(3).id, playlist("Trip").get(3).id);
        // Saving leaves the live queue as it was.
        assertFalse(app.getService().getSongList().isEmpty());
    }

    /**
     * Overflow, then the save entry, then the name, then OK, on whichever sheet is showing.
     */
    private void saveAs(String name) {
        host.tap("image_button_overflow");
        choose(R.string.menu_save_playlist);
        host.type("edit_text_playlist", name);
        host.tap(app.getString(R.string.ok));
    }

    private ArrayList<Song> playlist(String name) {
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "name=?", new String[]{name}, null);
        // Fails here when no playlist has the name, so a missing save is reported as that and not
        // as a crash later on.
        assertTrue(cursor.moveToFirst());
        ArrayList<Song> members = MediaQuery.getSongs("PLAYLISTS", String.valueOf(cursor.getLong(0)));
        cursor.close();
        return members;
    }

    @Test
    public void withThePlayerStoppedTheSavedQueueIsListedSavedAndPlayed() {
        app.getPlaybackController().pause();
        app.getService().stopSelf();
        host.settle();
        // SearchActivity's now_list opens the same sheet while no service is running.
        host.start(new Intent(app, SearchActivity.class));
        host.tap("now_list");
        RecyclerView sheet = list();
        assertEquals(4, sheet.getAdapter().getItemCount());
        saveAs("Saved");
        assertEquals(4, playlist("Saved").size());

        // Tapping row 2 of the saved queue starts the service again, playing Song 3.
        sheet.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals("Song 3", app.getService().getCurrentSong().title);
        assertTrue(app.getService().isPlaying());
    }
}
