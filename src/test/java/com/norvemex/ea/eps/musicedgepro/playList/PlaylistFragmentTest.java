/*
 * Exercises the library screen's Playlists page and the edge panel's playlist tab against a
 * MediaStore holding three songs and one playlist, "Road", with the first two. A long tap on a
 * playlist opens the edit bar, whose buttons rename, add into another playlist or remove. Results
 * are checked in the stored rows through playlistName() and MediaQuery, not only on screen.
 */
package com.norvemex.ea.eps.musicedgepro.playList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.service.tabs.PlayListTab;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** The library screen's Playlists page, on a phone-sized screen (its edit bar needs the room). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class PlaylistFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private ArrayList<Song> songs;
    private final Common app = Common.getInstance();
    private long road;

    @Before
    public void openThePlaylists() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.album(music, 3, 20);
        host = new PhoneHost(music);
        songs = MediaQuery.getSongs("SONGS", "");
        road = MediaUris.createPlaylist(app, "Road");
        // subList(0, 2) is Song 1 and Song 2, copied into an ArrayList for addToPlaylist.
        MediaUris.addToPlaylist(app, road, new ArrayList<>(songs.subList(0, 2)));
        host.start(new Intent(app, SSmusicActivity.class));
        host.tap("Close");
        // Gives the page half a second to load its playlists before the tests tap them.
        host.pass(500);
    }

    /**
     * Looks the playlist up by id and returns null when no row is left, so a deleted playlist
     * reads as null; the cursor is closed before returning.
     */
    private String playlistName(long id) {
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, "_id=?", new String[]{String.valueOf(id)}, null);
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    private int shownSongs() {
        return ((RecyclerView) host.top().findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void smartListOpensItsSongs() {
        // Only Song 3 is marked, so the favourites page must list it and not Song 1.
        app.getDatabase().toggleFavorite(songs.get(2));
        host.tap(app.getString(R.string.favorites));
        assertTrue(host.top() instanceof ActivityCommon);
        host.pass(500);
        assertNotNull(host.find("Song 3"));
        assertNull(host.find("Song 1"));
    }

    @Test
    public void playlistOpensItsSongs() {
        host.tap("Road");
        assertTrue(host.top() instanceof ActivityCommon);
        host.pass(500);
        assertNotNull(host.find("Song 1"));
        assertNotNull(host.find("Song 2"));
        assertNull(host.find("Song 3"));
    }

    @Test
    public void addPlaylistCreatesAnEmptyOne() {
        host.tap("add_playlist");
        // OK with an empty name creates nothing: the list still holds only Road.
        host.tap(app.getString(R.string.ok));
        assertEquals("no name, no playlist", 1, ((RecyclerView) host.find("recyclerView")).getAdapter().getItemCount());
        host.tap("add_playlist");
        host.type("edit_text_playlist", "Night");
        host.tap(app.getString(R.string.ok));
        assertNotNull(host.find("Night"));
        assertNotNull(host.find("Road"));
    }

    @Test
    public void renameFromTheEditBar() {
        host.longTap("Road");
        host.tap("bot_rename");
        // The rename dialog starts filled with the playlist's current name.
        assertEquals("Road", ((TextView) host.find("edit_text_playlist")).getText().toString());
        host.type("edit_text_playlist", "Long road");
        host.tap(app.getString(R.string.rename));
        assertEquals("Long road", playlistName(road));
        assertNotNull(host.find("Long road"));
        assertNull(host.find("Road"));
    }

    @Test
    public void renameButtonFollowsTheTypedName() {
        MediaUris.createPlaylist(app, "Night");
        host.longTap("Road");
        host.tap("bot_rename");
        Button rename = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // Spaces alone count as blank and disable the button.
        host.type("edit_text_playlist", "  ");
        assertFalse("a blank name can't be taken", rename.isEnabled());
        // A name taken by another playlist keeps the button enabled but switches its label to
        // overwrite; the playlist's own name switches it back to rename.
        host.type("edit_text_playlist", "Night");
        assertTrue(rename.isEnabled());
        assertEquals(app.getString(R.string.overwrite), rename.getText().toString());
        host.type("edit_text_playlist", "Road");
        assertEquals(app.getString(R.string.rename), rename.getText().toString());
    }

    @Test
    public void overwriteReplacesTheOtherPlaylistOfThatName() {
        long night = MediaUris.createPlaylist(app, "Night");
        host.longTap("Road");
        host.tap("bot_rename");
        host.type("edit_text_playlist", "Night");
        host.tap(app.getString(R.string.overwrite));
        // Overwrite keeps Road's id with the new name, deletes the other playlist's row and leaves
        // Road's two songs in place.
        assertEquals("Night", playlistName(road));
        assertNull(playlistName(night));
        assertEquals(2, MediaQuery.getSongs("PLAYLISTS", String.valueOf(road)).size());
    }

    @Test
    public void renamingAPlaylistDeletedMeanwhileOpensWithNoName() {
        host.longTap("Road");
        // The playlist is deleted between the long tap and the rename, so the dialog opens with an
        // empty name and still accepts a new one.
        MediaUris.deletePlaylist(app, String.valueOf(road));
        host.tap("bot_rename");
        assertEquals("", ((TextView) host.find("edit_text_playlist")).getText().toString());
        host.type("edit_text_playlist", "Long road");
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void selectAllThenShareAddsEverySelectedSongToTheChosenPlaylist() {
        long night = MediaUris.createPlaylist(app, "Night");
        MediaUris.addToPlaylist(app, night, new ArrayList<>(songs.subList(2, 3)));
        // Lets the page pick up the new playlist before the long tap.
        host.settle();
        host.longTap("Road");
        host.tap("title_container_edit");
        host.tap("bot_share");
        host.tap("Night");
        // Select all takes both playlists, so Night gets Road's 2 songs plus its own 1 song again:
        // 1 + 2 + 1 = 4.
        assertEquals(4, MediaQuery.getSongs("PLAYLISTS", String.valueOf(night)).size());
    }

    @Test
    public void removeFromTheEditBarDeletesThePlaylist() {
        host.longTap("Road");
        host.tap("bot_remove");
        assertNull(playlistName(road));
        assertNull(host.find("Road"));
    }

    @Test
    public void edgePanelListPlaysTheTappedPlaylist() {
        PlayListTab tab = new PlayListTab(host.top());
        host.settle();
        // The tab is not attached to a window, so it is measured and laid out by hand to make the
        // list create its rows.
        tab.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        tab.layout(0, 0, 360, 400);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping Road queues its 2 songs and starts with the first, Song 1.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        assertEquals(2, app.getService().getSongList().size());
        assertEquals("Song 1", app.getService().getCurrentSong().title);
    }
}
