/*
 * Puts two songs in a Rock folder under Music on external storage, sets the startup screen to the
 * directory tab and launches the app. The test then browses into the folder and back up, and plays
 * a file from it.
 */
package com.norvemex.ea.eps.musicedgepro.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The Directory tab of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryFragmentTest {

    private PhoneHost host;

    @Before
    public void directoryTab() throws Exception {
        // The songs go under external storage because the tab opens on the phone's storage.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        TestSongs.make(new File(music, "Rock"), "Loud", "Abe", "Apples", "Rock", 1, 2);
        TestSongs.make(new File(music, "Rock"), "Louder", "Abe", "Apples", "Rock", 2, 2);
        host = new PhoneHost(music);
        // commit() writes the startup choice before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(Common.getInstance()).edit()
                .putString("preference_key_startup_screen", "DIRECTORY").commit();
        host.launch();
        host.tap("Ok");
    }

    @Test
    public void opensOnThePhonesStorageBrowsesUpAndDownAndPlaysAFile() {
        host.tap("Rock");
        // Entering Rock removes its own entry from the list.
        assertNull(host.find("Rock"));
        host.tap("Louder.wav");
        assertEquals("Louder", Common.getInstance().getService().getCurrentSong().title);
        // Playing one file queues both songs from its folder.
        assertEquals(2, Common.getInstance().getService().getSongList().size());

        // The "....Rock" entry goes up a level: Rock is listed again and its files are gone.
        host.tap("....Rock");
        assertNotNull(host.find("Rock"));
        assertNull(host.find("Loud.wav"));
    }
}
