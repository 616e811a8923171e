/*
 * Drives the playback service through PlaybackController over a four-track album and reads the
 * results from the running MusicService. The tests cover transport controls, shuffle and repeat
 * modes, the repeat count, placing a song next or last, and restoring the queue after the service
 * stops. They also cover the notification's buttons and pausing when a headset is unplugged.
 * Shuffle and repeat settings are written straight into Preferences, which the service reads when
 * a song completes or a queue starts. complete() stands in for a song reaching its end.
 */
package com.norvemex.ea.eps.musicedgepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.playback.PlaybackController;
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
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private ArrayList<Song> songs;
    private final Common app = Common.getInstance();
    /**
     * Taken from the same singleton as app, so its commands reach the service that
     * app.getService() returns.
     */
    private final PlaybackController controller = Common.getInstance().getPlaybackController();

    @Before
    public void library() throws Exception {
        File music = folder.newFolder("music");
        for (int i = 1; i <= 4; i++) {
            // Titles "Song 1" to "Song 4" on one album; the tests rely on the album query listing
            // them in that order.
            TestSongs.make(music, "Song " + i, "Band", "Record", "Rock", i, 2 + i);
        }
        host = new PhoneHost(music);
        // Every song shares one album, so the first song's albumId gives the whole album, in album
        // order.
        songs = MediaQuery.getSongs("ALBUMS", String.valueOf(MediaQuery.getSongs("SONGS", "").get(0).albumId));
    }

    private MusicService service() {
        // Returns whichever service is running now; after stopSelf it is null, and after resume it
        // is a new instance.
        return app.getService();
    }

    private void complete() {
        // Fires the media player's completion listener, as a finished song would, and then lets
        // the service act on it.
        shadowOf(service().getMediaPlayer()).invokeCompletionListener();
        host.settle();
    }

    @Test
    public void playsFromAnIndexAndKeepsTransportState() {
        // Index 1 of the album, so "Song 2" plays and the service is started.
        controller.playQueueAt(songs, 1);
        host.settle();
        assertTrue(app.isServiceRunning());
        assertEquals("Song 2", service().getCurrentSong().title);
        assertTrue(service().isPlaying());

        controller.togglePlayPause();
        assertFalse(service().isPlaying());
        controller.resume();
        assertTrue(service().isPlaying());
        controller.playNext();
        assertEquals("Song 3", service().getCurrentSong().title);
        controller.playPrevious();
        assertEquals("Song 2", service().getCurrentSong().title);
        // Seeks on the media player itself; settling lets the seek finish before the position is
        // read.
        service().getMediaPlayer().seekTo(1500);
        host.settle();
        assertEquals(1500, service().getMediaPlayer().getCurrentPosition());
        controller.stop();
        assertFalse(service().isPlaying());
    }

    @Test
    public void pauseWithTheServiceStoppedDoesNotStartPlayback() {
        // Pause is sent before any queue has played; it must not start playback.
        controller.pause();
        host.settle();
        assertFalse(service().isPlaying());
    }

    @Test
    public void playingAtAnIndexWithShuffleOnShufflesWhetherOrNotTheServiceRuns() {
        // With shuffle on, the chosen song is moved to index 0 of the queue: index 2 ("Song 3")
        // ends up at 0. The second call, made while the service runs, does the same for "Song 2".
        Preferences.getInstance().putInt(PreferenceKey.SHUFFLE_MODE, 1);
        controller.playQueueAt(songs, 2);
        host.settle();
        assertEquals(0, service().getCurrentSongIndex());
        assertEquals("Song 3", service().getCurrentSong().title);
        controller.playQueueAt(songs, 1);
        assertEquals(0, service().getCurrentSongIndex());
        assertEquals("Song 2", service().getCurrentSong().title);
    }

    @Test
    public void shuffleKeepsTheCurrentSongAndOrderComesBack() {
        controller.playQueueAt(songs, 2);
        host.settle();
        // Turning shuffle on mid-play keeps "Song 3" playing, moves it to index 0 and stores mode
        // 1.
        service().enableShuffle();
        assertEquals(0, service().getCurrentSongIndex());
        assertEquals("Song 3", service().getCurrentSong().title);
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        // Turning shuffle off restores album order, which puts "Song 3" back at index 2 and "Song
        // 1" first.
        service().disableShuffle();
        assertEquals(2, service().getCurrentSongIndex());
        assertEquals("Song 1", service().getSongList().get(0).title);
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastSong() {
        // Starts on the last song (index 3, "Song 4") so each repeat mode is tested at the end of
        // the queue.
        controller.playQueueAt(songs, 3);
        host.settle();
        // Mode 2 repeats the song: "Song 4" plays again. Mode 1 below wraps to "Song 1". Mode 0
        // stops after the last song.
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 2);
        complete();
        assertEquals("Song 4", service().getCurrentSong().title);
        assertTrue(service().isPlaying());

        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 1);
        complete();
        assertEquals("Song 1", service().getCurrentSong().title);

        // Back on the last song, so the mode 0 completion happens at the end of the queue.
        service().playSongAt(3);
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 0);
        complete();
        assertFalse(service().isPlaying());
    }

    @Test
    public void repeatCountEndsTheRepeatOfOneSong() {
        controller.playQueueAt(songs, 0);
        host.settle();
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 2);
        Preferences.getInstance().putBoolean(PreferenceKey.NEED_COUNT, true);
        // With counting on and a count of 1, "Song 1" is repeated once and the next completion
        // moves on to "Song 2".
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_COUNT, 1);
        complete();
        assertEquals("Song 1", service().getCurrentSong().title);
        complete();
        assertEquals("Song 2", service().getCurrentSong().title);
    }

    @Test
    public void playNextAndAddToQueuePlaceTheSong() {
        // A queue of "Song 1" and "Song 2", playing "Song 1".
        controller.playQueueAt(new ArrayList<>(songs.subList(0, 2)), 0);
        host.settle();
        controller.insertSong(songs.get(3));
        controller.addSong(songs.get(2));
        assertEquals("Song 4", service().getSongList().get(1).title);
        // insertSong put "Song 4" right after the playing song and addSong appended "Song 3",
        // giving Song 1, Song 4, Song 2, Song 3.
        assertEquals("Song 3", service().getSongList().get(3).title);
    }

    @Test
    public void queueAndPositionAreRestoredByTheNextService() {
        controller.playQueueAt(songs, 2);
        host.settle();
        controller.pause();
        service().stopSelf();
        host.settle();
        // After stopSelf no service is running.
        assertNull(app.getService());

        // Resume with no service starts a new one, which must bring back the whole four-song queue
        // and play from "Song 3".
        controller.resume();
        host.settle();
        assertEquals(4, service().getSongList().size());
        assertEquals("Song 3", service().getCurrentSong().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void notificationButtonsReachTheService() {
        controller.playQueueAt(songs, 0);
        host.settle();
        // The notification reads as its title and artist, then its buttons in order.
        assertEquals("Song 1 | Band [Previous] [Pause] [Next] [Stop]\n", host.notifications());
        // Tapping the title opens NowPlayingActivity with LAUNCHED_FROM_NOTIFICATION set.
        host.tap("Song 1");
        assertTrue(host.top() instanceof NowPlayingActivity);
        assertTrue(host.top().getIntent().getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false));

        host.notifications();
        host.tap("Next");
        assertEquals("Song 2", service().getCurrentSong().title);
        host.notifications();
        host.tap("Pause");
        assertFalse(service().isPlaying());
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        controller.playQueueAt(songs, 0);
        host.settle();
        // In ACTION_HEADSET_PLUG a "state" of 0 means unplugged; the service pauses but keeps its
        // current song.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.settle();
        assertFalse(service().isPlaying());
        assertNotNull(service().getCurrentSong());
    }
}
