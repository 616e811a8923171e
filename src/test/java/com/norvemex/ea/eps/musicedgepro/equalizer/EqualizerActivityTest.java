/*
 * Plays the first of a two-song album, opens the equalizer screen from the launcher, and checks
 * each band row against the Equalizer kept in EqualizerActivity's static field and against the
 * "equalizer" shared preferences. The band layout holds a label at child 2k and a bar at child
 * 2k+1 for band k. The second test checks that the saved levels follow playback onto a new effect
 * for the next song.
 */
package com.norvemex.ea.eps.musicedgepro.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    /**
     * The application singleton, which is shared with the code under test and used to drive
     * playback.
     */
    private final Common app = Common.getInstance();
    private LinearLayout bands;

    @Before
    public void playAndOpen() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.album(music, 2, 20);
        host = new PhoneHost(music);
        ArrayList<Song> songs = MediaQuery.getSongs("SONGS", "");
        app.getPlaybackController().playQueueAt(songs, 0);
        host.settle();
        host.launch();
        host.tap("Ok");
        host.tap("Equalizer");
        bands = host.top().findViewById(R.id.equalizer_bands);
    }

    /** The equalizer attached to the player's session (Robolectric 4.18 does not list it for SDK 35). */
    private static Equalizer effect() {
        // The field is read by name through reflection, so renaming it in EqualizerActivity breaks
        // both tests.
        return ReflectionHelpers.getStaticField(EqualizerActivity.class, "equalizer");
    }

    @Test
    public void bandsShowAndSetTheEffectAndAreSaved() {
        // Ten children make five label and bar pairs; child 0 is the 60 Hz label and child 8 the
        // 14000 Hz label.
        assertEquals(10, bands.getChildCount());
        assertEquals("60 Hz", ((TextView) bands.getChildAt(0)).getText().toString());
        assertEquals("14000 Hz", ((TextView) bands.getChildAt(8)).getText().toString());
        assertTrue(effect().getEnabled());

        SeekBar treble = (SeekBar) bands.getChildAt(9);
        PhoneHost.drag(treble, 0.75f);
        host.settle();
        // Level equals progress − 1500, so a bar at 0.75 of a 3000-step range gives about 2250 −
        // 1500 = 750; the margin of 100 allows for drag rounding.
        short level = (short) (treble.getProgress() - 1500);
        assertEquals(750, level, 100);
        assertEquals(level, effect().getBandLevel((short) 4));
        // The level is saved under "band4", the key for band index 4, the band behind child 9.
        assertEquals(level, app.getSharedPreferences("equalizer", Context.MODE_PRIVATE).getInt("band4", 0));
    }

    @Test
    public void savedLevelsAreAppliedToTheNextSong() {
        PhoneHost.drag((SeekBar) bands.getChildAt(1), 0.25f);
        host.settle();
        short level = effect().getBandLevel((short) 0);
        Equalizer before = effect();
        // The next song gets a new Equalizer instance, which must be enabled and carry band 0's
        // saved level.
        app.getPlaybackController().playNext();
        host.settle();
        assertEquals("Song 2", app.getService().getCurrentSong().title);
        assertNotSame(before, effect());
        assertEquals(level, effect().getBandLevel((short) 0));
        assertTrue(effect().getEnabled());
    }
}
