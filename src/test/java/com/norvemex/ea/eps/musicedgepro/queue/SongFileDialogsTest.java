/*
 * Indexes a generated album and opens the "Rock" genre's song page in ActivityCommon before each
 * test, then drives two file actions from that page. The delete test selects one song by long tap,
 * confirms the dialog and checks that the file, its library row, its favorite mark and its list
 * row are gone while the other files stay. The ringtone test switches the WRITE_SETTINGS app-op
 * between errored and allowed through Robolectric's AppOpsManager shadow. It checks that the
 * denied case sends the user to the system write-settings screen, and that the allowed case sets
 * the default ringtone directly.
 */
package com.norvemex.ea.eps.musicedgepro.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.genre.GenreAdapter;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistItem;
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

import java.io.File;
import java.util.ArrayList;

/** Deleting songs and setting a ringtone, from a genre's song page (its edit bar needs the room). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class SongFileDialogsTest {

    /**
     * A fresh music folder per test, deleted afterwards, so a file deleted by one test is present
     * again for the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private ArrayList<Song> songs;
    /**
     * The application singleton, the same object whose database and resources the screens under
     * test use.
     */
    private final Common app = Common.getInstance();

    @Before
    public void openTheGenre() throws Exception {
        File music = folder.newFolder("music");
        // The delete test expects two songs left after removing one, so this album puts three
        // songs in the library.
        TestSongs.album(music, 3, 20);
        host = new PhoneHost(music);
        app.getDatabase().buildLibrary(app);
        // Snapshot taken before any test action, so songs.get(1) still holds the deleted song's
        // path and id after it is removed.
        songs = MediaQuery.getSongs("SONGS", "");
        // get(0) throws if no "Rock" genre was indexed. The page is opened by the genre's id,
        // passed as a string in ADAPTER_VALUE, with CALL_FROM_GENRES telling the page what kind of
        // id that is.
        PlaylistItem rock = app.getDatabase().searchGenres("Rock").get(0);
        host.start(new Intent(app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "Rock")
                .putExtra("CALL_FROM_CLASS", GenreAdapter.CALL_FROM_GENRES)
                .putExtra("ADAPTER_VALUE", String.valueOf(rock.id)));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsEntries() {
        Song second = songs.get(1);
        // Marking the song as a favorite first lets the later isFavorite check prove that deleting
        // also clears its favorites entry.
        app.getDatabase().toggleFavorite(second);
        // The long tap starts selection mode with "Song 2" selected, which shows the edit bar
        // holding bot_delete.
        host.longTap("Song 2");
        host.tap("bot_delete");
        // The dialog text is the warning string, then a newline, a space and another newline, then
        // the file's name followed by a period and a newline.
        assertNotNull("the file is named before deleting", host.find(
                app.getString(R.string.these_files_will_be_deleted_permanently) + "\n \n" + new File(second.path).getName() + ".\n"));
        host.tap(app.getString(R.string.yes));
        assertFalse(new File(second.path).exists());
        // Three songs before the delete, two after.
        assertEquals(2, MediaQuery.getSongs("SONGS", "").size());
        assertFalse(app.getDatabase().isFavorite(second.id));
        assertNull("the page drops it", host.find("Song 2"));
        // Only the selected song is deleted; the first song's file is untouched.
        assertTrue(new File(songs.get(0).path).exists());
    }

    @Test
    public void ringtoneNeedsTheWriteSettingsGrantFirst() {
        // MediaUris.setRingtone is given the visible activity, on which it can show its dialog.
        AppCompatActivity page = (AppCompatActivity) host.top();
        // The URI expected as the new default: the external audio content URI with the song's id
        // appended.
        Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(1).id);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app-op check for WRITE_SETTINGS report that the grant is missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        MediaUris.setRingtone(page, songs.get(1).id);
        host.settle();
        // Tapped without PhoneHost.settle, which passes intents for other apps by.
        host.find(app.getString(R.string.ok)).performClick();
        // Idling the main looper runs the click's work without the host filtering out the intent
        // it starts, so it stays for getNextStartedActivity to read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package alone, as a "package:" URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // While the grant is missing, the default ringtone is not changed.
        assertFalse(song.equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With the op allowed, the call sets the ringtone with no dialog and no settling, and the
        // change can be read straight away.
        MediaUris.setRingtone(page, songs.get(1).id);
        assertEquals(song, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
