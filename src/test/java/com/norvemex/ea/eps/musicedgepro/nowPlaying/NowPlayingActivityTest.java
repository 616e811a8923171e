/*
 * Drives the now-playing screen through a simulated phone over a three-song album written to a
 * temporary folder, and checks that each control moves the player service, the stored preferences
 * and the page together. Most tests start playback through the playback controller and then open
 * the screen through open(), which replays the posted notification's content intent the way a
 * notification tap would. Clock time passes through wait() and host.settle(), so timers, tap
 * windows and playback positions can be asserted exactly. Assertions read back the shared Common
 * singleton's service, database and preferences.
 */
package com.norvemex.ea.eps.musicedgepro.nowPlaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so songs written
     * for one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private ArrayList<Song> songs;
    private final Common app = Common.getInstance();
    private NowPlayingActivity screen;

    @Before
    public void library() throws Exception {
        // The last argument shows up as the song's length in seconds: Song 2 gets 20 + 2 = 22,
        // which the page shows as "0:22".
        File music = folder.newFolder("music");
        for (int i = 1; i <= 3; i++) {
            TestSongs.make(music, "Song " + i, "Band", "Record", "Rock", i, 20 + i);
        }
        host = new PhoneHost(music);
        // Looks up the first song's album and then loads all of that album's songs, so indexes 0,
        // 1 and 2 here are Song 1, Song 2 and Song 3, which is what open(index) relies on.
        songs = MediaQuery.getSongs("ALBUMS", String.valueOf(MediaQuery.getSongs("SONGS", "").get(0).albumId));
    }

    /** Plays the album from the index and opens the screen as the notification's tap does. */
    private void open(int index) {
        // Queues the whole album and starts at the index, so next, previous, shuffle and repeat
        // all have neighbours to move to.
        app.getPlaybackController().playQueueAt(songs, index);
        // Lets the service finish starting and post its notification before the notification is
        // read.
        host.settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted, which here is the playback notification because
        // nothing else posts one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent is the one behind the notification's PendingIntent, so the screen
        // starts with the same extras a real tap would give it.
        screen = (NowPlayingActivity) host.start(shadowOf(notification.contentIntent).getSavedIntent());
        // Gives the page a second to bind to the service and show the song before the test reads
        // it.
        wait(1000);
    }

    private void wait(int ms) {
        host.pass(ms);
    }

    private MusicService service() {
        return app.getService();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Returns the drawable resource id the view was built from, so icons can be compared against
     * R.drawable ids instead of bitmaps.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageShowsTheCurrentSong() {
        open(1);
        assertEquals("Song 2", text("songName"));
        assertEquals("Band", text("artistAlbumName"));
        assertNotNull(host.find("coverArt"));
        assertEquals("0:22", text("duration_text_now_sum"));
        host.back();
        assertTrue("opened from the notification, back leads to the library", host.top() instanceof MainActivity);
    }

    @Test
    public void playPauseTogglesThePlayer() {
        open(0);
        View button = screen.findViewById(R.id.playPauseButton);
        // open() left the player running, so the first click pauses it and the second click
        // resumes it.
        button.performClick();
        wait(500);
        assertFalse(service().isPlaying());
        assertEquals(R.drawable.music_play, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        button.performClick();
        wait(500);
        assertTrue(service().isPlaying());
        assertEquals(R.drawable.music_pause, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousMoveThePageAndThePlayer() {
        open(0);
        View next = screen.findViewById(R.id.nextButton);
        // The first next tap is accepted: Song 1 becomes Song 2, on the player and on the page.
        next.performClick();
        wait(500);
        assertEquals("Song 2", service().getCurrentSong().title);
        assertEquals("Song 2", text("songName"));
        next.performClick();
        wait(500);
        assertEquals("a second tap within 1.5 s is dropped", "Song 2", service().getCurrentSong().title);
        // Taps come at 0 and 500 ms, and after this wait the third tap lands at 2000 ms, past the
        // 1.5 s window, so it goes through.
        wait(1000);
        next.performClick();
        wait(500);
        assertEquals("Song 3", service().getCurrentSong().title);
        // Previous is not held back by the window counted from the third tap, and the page follows
        // the player back.
        screen.findViewById(R.id.previousButton).performClick();
        wait(500);
        assertEquals("Song 2", service().getCurrentSong().title);
        assertEquals("Song 2", text("songName"));
    }

    @Test
    public void sleepTimerPausesAtZeroAndCanBeStopped() {
        open(0);
        shadowOf(screen).clickMenuItem(R.id.action_sleep);
        host.settle();
        // Picks the option labelled "5" in the timer dialog, and done starts the countdown and
        // shows the toast.
        host.tap("5");
        host.tap("done_button");
        assertEquals(app.getString(R.string.pause_timer_is_set), ShadowToast.getTextOfLatestToast());
        // The player is still playing 2 s after done and has been paused by the timer after 4.1 s.
        wait(2000);
        assertTrue(service().isPlaying());
        wait(2100);
        assertFalse(service().isPlaying());
        assertEquals(app.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());

        // The first timer paused the player, so playback is resumed before the second timer is
        // set.
        app.getPlaybackController().resume();
        shadowOf(screen).clickMenuItem(R.id.action_sleep);
        host.settle();
        host.tap("9");
        host.tap("done_button");
        // With a timer running, the same menu item shows the countdown dialog instead of the
        // picker.
        shadowOf(screen).clickMenuItem(R.id.action_sleep);
        wait(1000);
        assertEquals("a running timer shows its countdown", "0:06", text("text_view_timer_dialog"));
        host.tap(app.getString(R.string.stop));
        // Stop cancels the timer, so waiting well past its length still leaves the player playing.
        wait(9000);
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleReordersTheQueueAroundTheCurrentSong() {
        open(1);
        // Turning shuffle on stores SHUFFLE_MODE 1 and moves the playing song to index 0 of the
        // reordered queue, so the page still shows Song 2.
        host.tap("shuffleButton");
        wait(500);
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        assertEquals(0, service().getCurrentSongIndex());
        assertEquals("Song 2", text("songName"));
        assertEquals(R.drawable.shuff_on, icon(R.id.shuffleButton));
        // Turning shuffle off stores 0 and puts the album order back with Song 1 first, while Song
        // 2 keeps playing.
        host.tap("shuffleButton");
        wait(500);
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        assertEquals("Song 1", service().getSongList().get(0).title);
        assertEquals("Song 2", text("songName"));
    }

    @Test
    public void repeatCyclesOffAllOneAndTheLastSongFollowsIt() {
        open(2);
        // On the last song with repeat off, next stays on Song 3 and only shows a toast.
        host.tap("nextButton");
        wait(500);
        assertEquals("Song 3", service().getCurrentSong().title);
        assertEquals(app.getString(R.string.no_songs_to_skip_to), ShadowToast.getTextOfLatestToast());
        int[] icons = {R.drawable.repeat, R.drawable.repeat_once, R.drawable.repeat_off};
        // Each tap moves REPEAT_MODE one step: taps 1, 2 and 3 store 1, 2 and 3 % 3 = 0, with the
        // repeat, repeat_once and repeat_off icons.
        for (int mode = 1; mode <= 3; mode++) {
            host.tap("repeatButton");
            assertEquals(mode % 3, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, -1));
            assertEquals(icons[mode - 1], icon(R.id.repeatButton));
        }
        // One more tap sets mode 1 again (repeat all), and the 1.5 s wait clears the window left
        // by the earlier next tap.
        host.tap("repeatButton");
        wait(1500);
        host.tap("nextButton");
        wait(500);
        assertEquals("repeat all wraps to the first song", "Song 1", service().getCurrentSong().title);
    }

    @Test
    public void abRepeatFromThePageMenuShowsItsCountAndTheRepeatButtonEndsIt() {
        open(0);
        host.tap("now_playing_overflow_icon");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the custom repeat item, as picking that entry
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.custom_repeat));
        host.settle();
        host.tap("repeat_point_a");
        wait(1000);
        // Point B is read from the player one second after point A, so the later position check
        // has a fixed reference.
        int pointB = service().getMediaPlayer().getCurrentPosition();
        host.tap("repeat_point_b");
        host.type("repeat_count", "2");
        host.tap(app.getString(R.string.ok));
        wait(100);
        // Setting an A-B part stores REPEAT_MODE 3, shows the repeat_once icon and puts the count
        // in the title.
        assertEquals(3, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0));
        assertEquals(R.drawable.repeat_once, icon(R.id.repeatButton));
        assertEquals("Repeat AB: 2(times)", text("title_repeat"));

        // Ending the part removes its bar, clears NEED_COUNT and sets repeat back to 0 (off).
        host.tap("on_off_repeat");
        wait(600);
        assertNull(host.find("repeat_layout"));
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.NEED_COUNT, true));
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, -1));
        assertEquals(R.drawable.repeat_off, icon(R.id.repeatButton));
        wait(3000);
        // After 3 s more the position must be over pointB + 2000 ms, which only holds if the
        // player did not jump back to A at B.
        assertTrue("the part no longer loops", service().getMediaPlayer().getCurrentPosition() > pointB + 2000);
    }

    @Test
    public void seekBarMovesThePlayer() {
        open(2);
        SeekBar bar = screen.findViewById(R.id.nowPlayingSeekBar);
        // Song 3 lasts 23 s, so half-way is 11.5 s, or 11500 ms, within a second.
        PhoneHost.drag(bar, 0.5f);
        host.settle();
        assertEquals(11500, service().getMediaPlayer().getCurrentPosition(), 1000);
        // The bar counts whole seconds, and the seek sets the player to exactly progress × 1000
        // ms.
        assertEquals(bar.getProgress() * 1000, service().getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void favouriteMarksThePageSong() {
        open(1);
        View heart = host.find("favorite_song");
        host.tap("favorite_song");
        // Only the song on the page (songs.get(1)) is marked, not the first song of the queue.
        assertTrue(app.getDatabase().isFavorite(songs.get(1).id));
        assertFalse(app.getDatabase().isFavorite(songs.get(0).id));
        assertEquals(R.drawable.favorite_no, shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeSliderSetsTheMusicVolume() {
        open(0);
        shadowOf(screen).clickMenuItem(R.id.action_volume);
        host.settle();
        SeekBar bar = (SeekBar) host.find("volume_seekbar_sv");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The slider's range is the music stream's own maximum, so one step on the bar is one
        // volume step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        PhoneHost.drag(bar, 0.25f);
        host.settle();
        assertEquals(bar.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A quarter drag gives about max / 4, and the delta of 1 allows for the integer rounding
        // of the bar.
        assertEquals(bar.getMax() / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
    }

    @Test
    public void fullStyleIsChosenButShownOnlyWhenPaid() {
        open(0);
        shadowOf(screen).clickMenuItem(R.id.action_style);
        host.settle();
        // The circle style is selected when no style has been stored.
        assertTrue(((RadioButton) host.find("radio_circle")).isChecked());
        host.tap("style_full");
        host.tap("next_button");
        // Choosing full and pressing next stores STYLE_NOW = 1 and closes the screen so it reopens
        // in the new style.
        assertEquals(1, ShortcutStore.getInt(app, "STYLE_NOW"));
        assertTrue(screen.isFinishing());

        open(0);
        // With STYLE_NOW = 1 but no flag stored, the cover keeps a non-zero width (circle layout).
        assertNotEquals("unpaid: the circle page", 0, screen.findViewById(R.id.coverArt).getLayoutParams().width);
        ShortcutStore.putString(app, "norvemex_prover", "true");
        open(0);
        // Once the flag string is stored, the same stored style gives the full layout, whose cover
        // width is 0.
        assertEquals("paid: the full page", 0, screen.findViewById(R.id.coverArt).getLayoutParams().width);
    }

    @Test
    public void withThePlayerStoppedTheSavedSongShowsAndResumesWhereItWas() {
        open(1);
        // Five seconds of playback, then pause, stop and finish, should save a position over 5000
        // ms in the preferences.
        wait(5000);
        app.getPlaybackController().pause();
        service().stopSelf();
        screen.finish();
        host.settle();
        int saved = Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
        assertTrue(saved > 5000);

        // A plain intent with no extras, and no service running, so the page can only fill itself
        // from what was saved.
        screen = (NowPlayingActivity) host.start(new Intent(app, NowPlayingActivity.class));
        wait(1000);
        assertEquals("Song 2", text("songName"));
        assertEquals(Common.formatTime(saved), text("duration_text_now"));
        assertEquals("the bottom bar shows the saved queue", 3,
                ((RecyclerView) host.find("recycler_view")).getAdapter().getItemCount());
        // Song 2 lasts 22 s, so three quarters is 16.5 s; with the player stopped the drag only
        // updates the saved position, in ms.
        PhoneHost.drag((SeekBar) screen.findViewById(R.id.nowPlayingSeekBar), 0.75f);
        host.settle();
        int dragged = Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
        assertEquals("kept in ms", 16500, dragged, 1000);
        // Play restarts the service on the saved song and seeks to the dragged position.
        screen.findViewById(R.id.playPauseButton).performClick();
        wait(500);
        assertTrue(service().isPlaying());
        assertEquals("Song 2", service().getCurrentSong().title);
        assertEquals(dragged, service().getMediaPlayer().getCurrentPosition(), 1000);
    }

    @Test
    public void bottomBarStripAndButtonControlThePlayer() {
        open(0);
        // The bottom bar's button toggles the player right away, with no wait between tap and
        // assertion.
        host.tap("fab");
        assertFalse(service().isPlaying());
        host.tap("fab");
        assertTrue(service().isPlaying());
        RecyclerView strip = (RecyclerView) host.find("recycler_view");
        strip.smoothScrollToPosition(2);
        // Gives the strip time to finish scrolling and settle, and the settled song is played and
        // shown on the page.
        wait(1500);
        assertEquals("the strip settles on a song and plays it", "Song 3", service().getCurrentSong().title);
        assertEquals("Song 3", text("songName"));
        // A tap on the strip asks the controller (code 232) for this screen; the phone brings it to the top.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Only the started intent's target class is checked, as the existing note says the phone
        // brings the screen forward.
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageMenuShowsTheSongsAlbumAndArtistOverTheScreen() {
        open(1);
        // Album and artist entries, with the header each should show: the album is "Record" and
        // the artist is "Band".
        int[] items = {R.id.go_to_this_album, R.id.go_to_this_artist};
        String[] headers = {"Record", "Band"};
        for (int i = 0; i < items.length; i++) {
            host.tap("now_playing_overflow_icon");
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
            host.settle();
            assertEquals(headers[i], text("header_title"));
            // All three songs share that album and artist, so each list has 3 rows.
            assertEquals(3, ((RecyclerView) host.find("recyclerView")).getAdapter().getItemCount());
            // Back closes only the overlaid list and leaves the now-playing screen under it.
            host.back();
            assertNull("back closes the list", host.find("recyclerView"));
        }
        // With the lists closed, one more back leaves the now-playing screen.
        host.back();
        assertFalse(host.top() instanceof NowPlayingActivity);
    }
}
