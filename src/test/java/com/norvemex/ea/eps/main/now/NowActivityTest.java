/*
 * Drives the now-playing screen end to end: each test builds a five-song library with
 * Screens.phone, usually starts playback of the first song's album through open(), then taps views
 * by id and checks both the screen and the MusicService state. The transport buttons, seek bar,
 * shuffle, repeat, A-B repeat, sleep timer, favourite, equalizer, overflow menu and queue sheet
 * are each checked. Settings are read back through Preferences, which the screen writes when a
 * button is tapped. Popup menus are driven through ShadowPopupMenu because the host cannot tap
 * their items.
 */
package com.norvemex.ea.eps.main.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NowActivityTest {

    /**
     * Gives each test a fresh folder, which Screens.phone fills with the test library.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private ArrayList<Song> songs;
    /**
     * The application singleton, through which the tests reach the playback controller, the
     * database and the running service.
     */
    private final Common app = Common.getInstance();

    @Before
    public void library() throws Exception {
        host = Screens.phone(folder, 5);
        // Looks up the first song of the whole library, then loads every song on that song's album
        // by passing its album id as a string, so songs is the album queue that open() plays.
        songs = MediaQuery.getSongs("ALBUMS", String.valueOf(MediaQuery.getSongs("SONGS", "").get(0).albumId));
    }

    /** Plays the album from the first song and opens the player as the mini player does. */
    private NowActivity open() {
        // The queue must be playing and settled before the screen starts, because the tests assert
        // the pause icon and isPlaying right after open().
        app.getPlaybackController().playQueueAt(songs, 0);
        host.settle();
        // The extras give the title and artist that transportAndSeekDriveThePlayer expects in
        // song_name and sub_name.
        NowActivity screen = (NowActivity) host.start(new Intent(app, NowActivity.class)
                .putExtra("EXTRA_SONG_NAME", "Song 1").putExtra("EXTRA_ARTIST", "Band"));
        host.pass(300);
        return screen;
    }

    private MusicService service() {
        return app.getService();
    }

    private String text(String id) {
        return Screens.text(host, id);
    }

    private int image(String id) {
        // Returns the drawable resource id the ImageView was last set from, so icon checks compare
        // R.drawable ids rather than bitmaps.
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void transportAndSeekDriveThePlayer() {
        NowActivity screen = open();
        assertEquals("Song 1", text("song_name"));
        assertEquals("Band", text("sub_name"));
        // Playback is already running, so the button shows the pause icon; one tap pauses and
        // flips it to the play icon.
        assertEquals(R.drawable.music_pause, image("playPauseButton"));

        host.tap("playPauseButton");
        assertFalse(service().isPlaying());
        assertEquals(R.drawable.music_play, image("playPauseButton"));
        host.tap("playPauseButton");
        assertTrue(service().isPlaying());

        host.tap("nextButton");
        assertEquals("Song 2", service().getCurrentSong().title);
        assertEquals("Song 2", text("song_name"));
        host.tap("previousButton");
        assertEquals("Song 1", text("song_name"));

        // The listener is called around setProgress, as a user drag would, so the screen seeks on
        // stop-tracking; progress 3 lands at 3000 in the player, one progress step per 1000 of
        // player position.
        SeekBar seekBar = screen.findViewById(R.id.nowPlayingSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3);
        listener.onStopTrackingTouch(seekBar);
        host.settle();
        assertEquals(3000, service().getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatStepThroughTheirModes() {
        open();
        host.tap("shuffleButton");
        // Each getInt default is the opposite of the expected value, so a key that was never
        // written fails the check instead of passing by chance.
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        assertEquals(R.drawable.now_shuff_on, image("shuffleButton"));
        assertEquals("Song 1", service().getCurrentSong().title);
        host.tap("shuffleButton");
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 1));
        // After shuffle is turned off the queue starts again with Song 1, the song that was
        // playing when shuffle was turned on.
        assertEquals("Song 1", service().getSongList().get(0).title);

        // Starting from mode 0, three taps go 1, 2, 0 and the icons go repeat-on, repeat-one,
        // plain repeat, one row per tap.
        int[] modes = {1, 2, 0};
        int[] icons = {R.drawable.now_repeat_on, R.drawable.now_repeat_one, R.drawable.now_repeat};
        for (int i = 0; i < modes.length; i++) {
            host.tap("repeatButton");
            assertEquals(modes[i], Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, -1));
            assertEquals(icons[i], image("repeatButton"));
        }

        // Writes repeat one with a count of 3 straight into the preferences, then recreates the
        // top activity so the screen reads them back into title_repeat.
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 2);
        Preferences.getInstance().putBoolean(PreferenceKey.NEED_COUNT, true);
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_COUNT, 3);
        host.top().recreate();
        host.settle();
        assertEquals("Repeat one: 3(times)", text("title_repeat"));
        // Turning the counted repeat off resets both the mode and NEED_COUNT.
        host.tap("on_off_repeat");
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, -1));
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.NEED_COUNT, true));
    }

    @Test
    public void abRepeatIsSetFromTheMenuAndClearedByTheRepeatButton() {
        open();
        host.tap("now_playing_overflow_icon");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the custom repeat item through the shadow's listener, then settles so the A-B
        // dialog is shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.custom_repeat));
        host.settle();
        // Point A is taken at the current position; the seek to 2000 sets where point B is taken,
        // and the count 2 appears in the title as "Repeat AB: 2(times)".
        host.tap("repeat_point_a");
        service().getMediaPlayer().seekTo(2000);
        host.tap("repeat_point_b");
        host.type("repeat_count", "2");
        host.tap("OK");
        assertEquals(3, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0));
        assertEquals("Repeat AB: 2(times)", text("title_repeat"));

        // A tap on the repeat button clears A-B repeat (mode 3) to off; seeking past B to 2500 and
        // letting 500 pass shows the player is not pulled back to A.
        host.tap("repeatButton");
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, -1));
        service().getMediaPlayer().seekTo(2500);
        host.pass(500);
        assertTrue(service().getMediaPlayer().getCurrentPosition() >= 2500);
    }

    @Test
    public void repeatStepsWithThePlayerStopped() {
        // No playback is started here, so the screen opens with A-B repeat stored but nothing
        // playing.
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 3);
        host.start(new Intent(app, NowActivity.class));
        host.tap("repeatButton");
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, -1));
        host.tap("now_playing_overflow_icon");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.custom_repeat));
        host.settle();
        // With nothing playing, the custom repeat item shows no A-B dialog.
        assertNull(host.find("repeat_point_a"));
    }

    @Test
    public void favouriteSleepTimerAndEqualizer() {
        open();
        host.tap("favorite_song");
        // Favourites are looked up by song id, and a second tap removes the mark.
        assertTrue(app.getDatabase().isFavorite(songs.get(0).id));
        host.tap("favorite_song");
        assertFalse(app.getDatabase().isFavorite(songs.get(0).id));

        host.tap("now_sleep");
        ((SeekBar) host.find("seekbar_set_time_sleep")).setProgress(2);
        assertEquals("Set time pause: 2 min", text("title"));
        host.tap("OK");
        assertNotNull(host.service(MainService.class));
        // Two minutes is 120, so the range allows up to 10 to have run down before the check; Stop
        // sets the static remainingTime back to -1.
        assertTrue(MainService.remainingTime > 110 && MainService.remainingTime <= 120);
        host.tap("now_sleep");
        host.tap("Stop");
        assertEquals(-1, MainService.remainingTime);

        host.tap("now_eq");
        assertTrue(host.top() instanceof EqualizerActivity);
    }

    @Test
    public void overflowGoesToTheArtistAndTheAlbum() {
        open();
        host.tap("now_playing_overflow_icon");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The artist item opens ActivityCommon with the artist id as a string in ADAPTER_VALUE;
        // the pass lets its song list fill before Song 3 is looked up.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.go_to_this_artist));
        host.settle();
        assertTrue(host.top() instanceof ActivityCommon);
        assertEquals(String.valueOf(songs.get(0).artistId), host.top().getIntent().getStringExtra("ADAPTER_VALUE"));
        host.pass(500);
        assertNotNull(host.find("Song 3"));
        host.back();

        // The same PopupMenu object is reused after back, so the album item is picked without
        // opening the menu again.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.go_to_this_album));
        host.settle();
        assertTrue(host.top() instanceof AlbumActivity);
        // Unlike the artist screen, the album screen gets its id as a long extra.
        assertEquals(songs.get(0).albumId, host.top().getIntent().getLongExtra("EXTRA_ALBUM_ID", 0));
    }

    @Test
    public void aClosedPlayerStopsItsProgressTicks() {
        // Opens the library first, so back_button returns to it instead of leaving no activity.
        Screens.openLibrary(host);
        NowActivity screen = open();
        SeekBar seekBar = screen.findViewById(R.id.nowPlayingSeekBar);
        host.tap("back_button");
        // The progress is read after the screen closes; music keeps playing for 2000, yet the bar
        // must not move, showing the closed screen stopped updating it.
        int progress = seekBar.getProgress();
        host.pass(2000);
        assertTrue(service().isPlaying());
        assertEquals(progress, seekBar.getProgress());
    }

    @Test
    public void queueSheetAndTheWaysOut() {
        NowActivity screen = open();
        host.tap("now_list");
        // The queue opens as a fragment tagged BOTTOM_SHEET, and its rows list the album songs
        // down to Song 3.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET"));
        assertNotNull(host.find("Song 3"));
        host.back();

        // No library was opened in this test, so leaving the player leaves no activity on top.
        host.tap("back_button");
        assertNull(host.top());

        open();
        // A touch on set_touch, with the arguments shown, also closes the player.
        host.touch(host.find("set_touch"), 0, 400, 100);
        assertNull(host.top());
    }

    @Test
    public void withTheServiceStoppedTheSameQueuedAlbumKeepsItsArtwork() throws Exception {
        // The screen starts without title extras, so it takes what it shows from the queue that
        // queueWithCover set up.
        Screens.queueWithCover(host, folder.getRoot(), "Song 1");
        NowActivity screen = (NowActivity) host.start(new Intent(app, NowActivity.class));
        host.pass(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bg_sub).getVisibility());

        // The broadcast makes the screen refresh for the same album; bg_sub must stay visible
        // after that refresh as it was before it.
        app.sendBroadcast(new Intent("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI"));
        host.pass(1000);
        assertEquals("the cover stays, the plain colour does not cover it",
                View.VISIBLE, screen.findViewById(R.id.bg_sub).getVisibility());
    }
}
