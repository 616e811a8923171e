/*
 * Makes three tagged WAVs, two of them on one album, marks every song a favourite and launches on
 * the Albums tab. The test selects the album, sends the EDIT_MODE_DELETE broadcast and declines
 * the confirmation. It then gives AlbumFragment the result the storage picker returns, and the
 * confirmation comes back for the same two files. Accepting it removes them from disk, from
 * MediaQuery, from the favourites and from the screen.
 */
package com.norvemex.ea.eps.musicedgepro.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.album.AlbumFragment;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Deleting songs from the Albums tab's edit bar, with the answer of the storage picker. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFilesTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Common app = Common.getInstance();
    private PhoneHost host;
    private File one;
    private File two;

    @Before
    public void albumsTab() throws Exception {
        File music = folder.newFolder("music");
        // TestSongs names each file from its title, so these become One.wav and Two.wav, as the
        // confirmation text expects.
        one = TestSongs.make(music, "One", "Zoe", "Apples", "Pop", 1, 2);
        two = TestSongs.make(music, "Two", "Zoe", "Apples", "Pop", 2, 2);
        TestSongs.make(music, "Three", "Abe", "Pears", "Pop", 1, 2);
        host = new PhoneHost(music);
        // All three songs become favourites, so after two are deleted exactly one remains.
        app.getDatabase().addToFavorites(MediaQuery.getSongs("SONGS", ""));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_key_startup_screen", "ALBUMS").commit();
        host.launch();
        host.tap("Ok");
    }

    /**
     * Returns the first AlbumFragment among the top activity's fragments, or null when there is
     * none.
     */
    private AlbumFragment albums() {
        for (Fragment fragment : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlbumFragment) {
                return (AlbumFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void askedSongsAreDeletedAfterTheStorageGrant() {
        host.longTap("Apples");
        app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        host.settle();
        assertTrue(host.describe().contains("\"These files will be deleted permanently:   One.wav. Two.wav. \""));
        // Declining keeps the files on disk.
        host.tap("No");
        assertTrue(one.exists());

        // The storage picker answers with the folder the user granted; the same songs are asked again.
        albums().onActivityResult(29, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        host.settle();
        assertTrue(host.describe().contains("One.wav. Two.wav."));
        // One persisted grant is held for the tree the picker answered with.
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        host.tap("Yes");
        assertFalse(one.exists());
        assertFalse(two.exists());
        assertEquals("[Three]", MediaQuery.getSongs("SONGS", "").stream().map(s -> s.title).toList().toString());
        // 3 favourites less the 2 deleted songs leaves 1.
        assertEquals(1, app.getDatabase().getFavoriteSongs().size());
        // The emptied album is gone from the screen while the other album stays.
        assertNull(host.find("Apples"));
        assertNotNull(host.find("Pears"));
    }
}
