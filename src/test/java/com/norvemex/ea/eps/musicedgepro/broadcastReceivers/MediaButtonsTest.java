/*
 * Drives playback through broadcasts shaped the way a phone's headset and media keys send them,
 * then reads the result back from the music service held by the Common singleton. The fixture
 * builds a four-song album in a temporary folder and starts a PhoneHost on it. It then plays the
 * queue from index 0, so every test begins with "Song 1" playing. The press helper sends a down
 * and up pair and then moves the clock 600 ms. That keeps consecutive presses further apart than
 * the 300 ms gap that aQuickSecondPressSkips treats as a double press.
 */
package com.norvemex.ea.eps.musicedgepro.broadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** Media and headset buttons, the headset plug, and the notification receiver's rules. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {

    /**
     * Each test gets its own folder, which JUnit deletes afterwards, so the song files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();

    @Before
    public void playing() throws Exception {
        File music = folder.newFolder("music");
        // The titles asserted later, "Song 1" and "Song 2", are the first two songs of this album.
        TestSongs.album(music, 4, 10);
        host = new PhoneHost(music);
        // The phone has been on for a while.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Starting at index 0 is what makes current() return "Song 1" before any press.
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
    }

    private void press(int keyCode) {
        // setPackage limits delivery to the app's own receivers.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        app.sendBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // The up event rides on a copy of the intent, so the down intent already sent keeps its
        // own extra.
        app.sendBroadcast(new Intent(intent).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        host.settle();
        // Without this gap, two presses in a row could be read as a quick double press, which
        // skips a song instead.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
    }

    private String current() {
        // Needs a running service; the playing fixture guarantees one, so this never sees null
        // here.
        return app.getService().getCurrentSong().title;
    }

    @Test
    public void mediaButtonsControlPlayback() {
        // Trace: play/pause takes playing to paused, the headset hook toggles back to playing,
        // PAUSE and PLAY then set the state outright, NEXT moves Song 1 to Song 2, PREVIOUS
        // returns to Song 1, and STOP leaves nothing playing.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(app.getService().isPlaying());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(app.getService().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(app.getService().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(app.getService().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Song 2", current());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Song 1", current());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(app.getService().isPlaying());
    }

    @Test
    public void aQuickSecondPressSkips() {
        // A phone hands each broadcast to a new instance of a receiver from the manifest.
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Each press goes to a new receiver instance, so the memory of the first press has to live
        // outside the instance for the second to count.
        new HeadsetNotificationBroadcast().onReceive(app, hook);
        // 300 ms apart counts as a quick second press, which skips to Song 2 and keeps playing
        // instead of pausing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        new HeadsetNotificationBroadcast().onReceive(app, hook);
        host.settle();
        assertEquals("Song 2", current());
        assertTrue(app.getService().isPlaying());
    }

    @Test
    public void pluggingBackInResumesOnlyWhatTheUnplugPaused() {
        // State 0 is an unplug, which pauses; state 1 is a plug, and it resumes here because the
        // unplug was what paused.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.settle();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.settle();
        assertTrue(app.getService().isPlaying());

        // The user pauses first, so the unplug finds nothing playing and the plug that follows
        // must leave playback paused.
        app.getPlaybackController().pause();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.settle();
        assertFalse(app.getService().isPlaying());
    }

    @Test
    public void notificationReceiverStopsAndIgnoresActionsWithoutTheService() {
        // STOP while the service runs must clear both the Common reference and the host's running
        // service.
        Intent stop = new Intent("com.norvemex.ea.eps.musicedgepro.action.STOP").setPackage(app.getPackageName());
        app.sendBroadcast(stop);
        host.settle();
        assertNull(app.getService());
        assertNull(host.service(MusicService.class));

        // Once the service is gone, neither NEXT nor a STOP that carries an INDEX extra may bring
        // it back.
        app.sendBroadcast(new Intent("com.norvemex.ea.eps.musicedgepro.action.NEXT").setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(stop).putExtra("INDEX", 1));
        host.settle();
        assertNull(app.getService());
    }
}
