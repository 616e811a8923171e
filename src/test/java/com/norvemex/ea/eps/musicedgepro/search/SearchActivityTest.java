/*
 * Tests the search screen against four songs that put "rain" into a different field each: a song
 * title, an artist, an album and a genre. A query therefore yields one result under each of the
 * four group headers. Helper methods type a query and wait for the background search, then read
 * the result rows by adapter position, scrolling each into view so the RecyclerView binds it. The
 * tests check the grouped results, the empty query, and that the last query is kept in preferences
 * and run again when the screen reopens. They also check what tapping and long-pressing each kind
 * of row does, and that a repeated now-playing update keeps the same artwork.
 */
package com.norvemex.ea.eps.musicedgepro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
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

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();
    private SearchActivity screen;

    @Before
    public void library() throws Exception {
        File music = folder.newFolder("music");
        // "Rain" matches by title only; the next two songs share the artist "Rainbow" and album
        // "Rainy Days", and the last matches by its genre "Rainwave".
        TestSongs.make(music, "Rain", "Ana Sol", "Neon", "Pop", 1, 20);
        TestSongs.make(music, "Sun", "Rainbow", "Rainy Days", "Rock", 1, 20);
        TestSongs.make(music, "Cloud", "Rainbow", "Rainy Days", "Rock", 2, 20);
        TestSongs.make(music, "Moon", "Zed", "Space", "Rainwave", 1, 20);
        host = new PhoneHost(music);
        app.getDatabase().buildLibrary(app);
        // Kept so views can be looked up on this screen; reassigned when the test reopens the
        // search.
        screen = (SearchActivity) host.start(new Intent(app, SearchActivity.class));
    }

    /** Types the text; the search runs 175 ms after the last keystroke, on another thread. */
    private void search(String text) throws InterruptedException {
        host.type("edit_text_search", text);
        // Waits at most 3000 ms for the delayed search and its results.
        host.waitForWork(3000);
    }

    private RecyclerView results() {
        return screen.findViewById(R.id.recyclerview);
    }

    /** The row at the position, scrolled into view. */
    private View row(int position) {
        // The RecyclerView binds only rows near the visible area, so scrolling first keeps
        // findViewHolderForAdapterPosition from returning null for far positions.
        results().scrollToPosition(position);
        host.settle();
        return results().findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(View row) {
        TextView title = row.findViewById(R.id.gridViewTitleText);
        // Rows use one of two layouts with different title ids, so whichever title view the row
        // has is read.
        return String.valueOf((title != null ? title : (TextView) row.findViewById(R.id.listViewTitleText)).getText());
    }

    private ArrayList<String> shown() {
        ArrayList<String> titles = new ArrayList<>();
        // Walks every adapter position, group headers included, so the list reads headers and
        // matches in display order.
        for (int i = 0; i < results().getAdapter().getItemCount(); i++) {
            titles.add(title(row(i)));
        }
        return titles;
    }

    @Test
    public void typingSearchesSongsAlbumsArtistsAndGenres() throws InterruptedException {
        search("rain");
        // Positions used by the other tests: 0 Songs, 1 Rain, 2 Albums, 3 Rainy Days, 4 Artists, 5
        // Rainbow, 6 Genres, 7 Rainwave.
        assertEquals("[Songs, Rain, Albums, Rainy Days, Artists, Rainbow, Genres, Rainwave]", shown().toString());
        search("");
        // An empty query leaves no rows at all, not even headers.
        assertEquals(0, results().getAdapter().getItemCount());
        search("clo");
        screen.finish();
        host.settle();
        assertEquals("the last search is kept", "clo",
                Preferences.getInstance().getString(PreferenceKey.RECENT_SEARCH, ""));
        // A new screen with no query typed: it must take "clo" from preferences and search again,
        // which matches only "Cloud".
        screen = (SearchActivity) host.start(new Intent(app, SearchActivity.class));
        host.waitForWork(3000);
        assertEquals("and searched again on the next visit", "[Songs, Cloud]", shown().toString());
    }

    @Test
    public void tappingAResultPlaysOrOpensIt() throws InterruptedException {
        search("rain");
        // Position 1 is the song "Rain"; tapping it plays it.
        row(1).performClick();
        host.settle();
        assertEquals("Rain", app.getService().getCurrentSong().title);

        // Position 5 is the artist "Rainbow", whose songs include "Cloud"; back removes that page
        // and leaves the search screen on top.
        row(5).performClick();
        host.settle();
        assertNotNull("the artist's songs are pushed over the results", host.find("Cloud"));
        host.back();
        assertNull(host.find("Cloud"));
        assertTrue(host.top() instanceof SearchActivity);

        // Position 7 is the genre "Rainwave", whose one song is "Moon".
        row(7).performClick();
        host.settle();
        assertNotNull("the genre's songs are pushed over the results", host.find("Moon"));
        host.back();

        // Position 3 is the album "Rainy Days", which opens in its own AlbumActivity.
        row(3).performClick();
        host.settle();
        assertTrue(host.top() instanceof AlbumActivity);
    }

    @Test
    public void longPressAddsTheAlbumToAPlaylistAfterTheCardGrant() throws InterruptedException {
        // The returned id is what the playlist query below reads the members by.
        long road = MediaUris.createPlaylist(app, "Road");
        search("rain");
        row(3).performLongClick();
        host.settle();
        // The first add asks for storage access: "Yes" leads to a document-tree picker, recorded
        // in host.otherApps, which host.allow answers.
        host.tap(app.getString(R.string.yes));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.otherApps.get(host.otherApps.size() - 1).getAction());
        host.allow();
        host.tap("Road");
        ArrayList<Song> members = MediaQuery.getSongs("PLAYLISTS", String.valueOf(road));
        // The album holds "Sun" and "Cloud", so two members are added, with "Sun" first.
        assertEquals(2, members.size());
        assertEquals("Sun", members.get(0).title);

        row(1).performLongClick();
        host.settle();
        // With the grant kept, neither the dialog nor the picker appears, and the song "Rain"
        // takes the count from 2 to 3.
        host.tap("Road");
        assertEquals("with the grant kept, the song goes straight in", 3,
                MediaQuery.getSongs("PLAYLISTS", String.valueOf(road)).size());
    }

    @Test
    public void aNowPlayingUpdateForTheSameQueuedAlbumKeepsItsArtwork() throws Exception {
        Screens.queueWithCover(host, folder.getRoot(), "Rain");
        Intent update = new Intent("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        app.sendBroadcast(update);
        host.pass(1000);
        ImageView main = screen.findViewById(R.id.bg_main);
        // After the first update the main background holds a bitmap 4 pixels wide and the second
        // background layer stays invisible.
        assertEquals(4, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bg_sub).getVisibility());

        // A second update for the same queued album must not make the second layer visible.
        app.sendBroadcast(update);
        host.pass(1000);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bg_sub).getVisibility());
    }
}
