/*
 * Exercises the panel's two pages, the mini player on page 0 and the full player on page 1, by
 * touching their views. Each test checks the playback service, Preferences, the database or the
 * drawables shown. Setup clears statics and makes two songs, with a 100 px cover on Alpha. It then
 * builds the artist table, starts MainService, plays from Alpha and swipes the handle, so every
 * test starts with the panel open. root is the panel's view tree, and fullPlayer switches the
 * pager to page 1. withCover is reused by VisualizerEffectTest.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import static com.norvemex.ea.eps.musicedgepro.edge.service.MainServiceTest.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ServiceViewPagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private Common app;
    private View root;

    @Before
    public void openThePanel() throws Exception {
        MainServiceTest.forgetStatics();
        File music = folder.newFolder("music");
        withCover(TestSongs.make(music, "Alpha", "Zed", "Alpha Rec", "Rock", 1, 200), 100, 100);
        TestSongs.make(music, "Beta", "Amy", "Beta Rec", "Jazz", 1, 200);
        host = new PhoneHost(music);
        app = Common.getInstance();
        // The launcher's first start builds the artist table the panel's artist tab reads.
        app.getDatabase().buildLibrary(host.app);
        ShadowSettings.setCanDrawOverlays(true);
        host.app.startService(new Intent(host.app, MainService.class));
        host.settle();
        // Queue order is Alpha then Beta, starting at Alpha.
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        root = MainService.rootView;
        host.swipe("swipe_container", "left");
    }

    /** Embeds a cover of the given size in the song's tag, as the media store's scan reads it. */
    public static void withCover(File song, int width, int height) throws Exception {
        // The PNG is written next to the song only long enough to be read into the tag; commit
        // writes the tag back into the audio file.
        File png = new File(song.getParentFile(), song.getName() + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        AudioFile audio = AudioFileIO.read(song);
        audio.getTagOrCreateAndSetDefault().setField(ArtworkFactory.createArtworkFromFile(png));
        audio.commit();
        png.delete();
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Unlike MainServiceTest's idle, this also settles the host afterwards.
        host.settle();
    }

    private void press(int id) {
        // A 50 ms touch with no movement.
        host.touch(root.findViewById(id), 0, 0, 50);
    }

    private void fullPlayer() {
        // false switches without the smooth scroll, and 100 ms lets the page settle.
        ServiceViewPager.viewPager.setCurrentItem(1, false);
        idle(100);
    }

    /** The titles a tab's list shows. */
    private List<String> rows(int tab) {
        RecyclerView list = root.findViewById(tab).findViewById(R.id.recyclerView);
        ArrayList<String> titles = new ArrayList<>();
        // Reads only the rows currently laid out as children, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.gridViewTitleText)).getText().toString());
        }
        return titles;
    }

    private void tapRow(int tab, int row) {
        ((ViewGroup) root.findViewById(tab).findViewById(R.id.recyclerView)).getChildAt(row).performClick();
        host.settle();
    }

    @Test
    public void miniPlayerButtonsDriveThePlayer() {
        // Next goes to Beta and back returns to Alpha. Play/pause then pauses and shows the play
        // icon, and shuffle and repeat each move from 0 to 1.
        press(R.id.edge_next);
        assertEquals("Beta", app.getService().getCurrentSong().title);
        press(R.id.edge_back);
        assertEquals("Alpha", app.getService().getCurrentSong().title);
        press(R.id.edge_playpause);
        assertFalse(app.getService().isPlaying());
        assertEquals(R.drawable.music_play, icon(root, R.id.edge_playpause));
        press(R.id.edge_shuffle);
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        assertEquals(R.drawable.shuff_on, icon(root, R.id.edge_shuffle));
        press(R.id.edge_repeat);
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0));
        assertEquals(R.drawable.repeat, icon(root, R.id.edge_repeat));
        // The mini player's favourite button updates the full player's button as well.
        press(R.id.edge_favorite);
        assertTrue(app.getDatabase().isFavorite(app.getService().getCurrentSong().id));
        assertEquals(R.drawable.no_love, icon(root, R.id.edge_favorite));
        assertEquals(R.drawable.no_love, icon(root, R.id.favorite_sv));
        // The cover art opens SSmusicActivity after 700 ms.
        press(R.id.edge_art);
        idle(700);
        assertTrue(host.top() instanceof SSmusicActivity);
    }

    @Test
    public void fullPlayerSeeksAndSetsRepeatFavouriteAndVolume() {
        fullPlayer();
        SeekBar seekBar = root.findViewById(R.id.nowPlayingSeekBar_sv);
        // The player's position equals progress times 1000, so the bar counts seconds.
        PhoneHost.drag(seekBar, 0.5f);
        host.settle();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress() * 1000, app.getService().getMediaPlayer().getCurrentPosition());

        // Repeat steps from 0 through 1 to 2 (repeat_once), and a third press returns to the off
        // icon.
        press(R.id.image_repeat_sv);
        press(R.id.image_repeat_sv);
        assertEquals(2, Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0));
        assertEquals(R.drawable.repeat_once, icon(root, R.id.image_repeat_sv));
        press(R.id.image_repeat_sv);
        assertEquals(R.drawable.repeat_off, icon(root, R.id.image_repeat_sv));

        // Two presses on the full player's favourite add the song and then remove it, and the mini
        // player's button follows.
        press(R.id.favorite_sv);
        assertTrue(app.getDatabase().isFavorite(app.getService().getCurrentSong().id));
        assertEquals(R.drawable.no_love, icon(root, R.id.edge_favorite));
        press(R.id.favorite_sv);
        assertFalse(app.getDatabase().isFavorite(app.getService().getCurrentSong().id));

        press(R.id.id_volume_set);
        idle(100);
        assertEquals(View.VISIBLE, root.findViewById(R.id.sv_volum_dialog).getVisibility());
        // Dragging to the end sets the music stream to its maximum volume.
        PhoneHost.drag((SeekBar) root.findViewById(R.id.volume_seekbar_sv), 1f);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The full player's art also opens SSmusicActivity, and the panel is hidden.
        press(R.id.imageView_sv);
        idle(700);
        assertTrue(host.top() instanceof SSmusicActivity);
        assertEquals(View.GONE, MainService.rootView.getVisibility());
    }

    @Test
    public void tabsListTheLibraryAndATapPlays() {
        // Playlist "Road" holds both songs; the reload sent below is settled by the idle inside
        // fullPlayer.
        long road = MediaUris.createPlaylist(host.app, "Road");
        MediaUris.addToPlaylist(host.app, road, MediaQuery.getSongs("SONGS", ""));
        host.app.startService(new Intent(host.app, MainService.class).setAction("UPDATE_LIST_DATA"));
        fullPlayer();
        assertEquals(Arrays.asList("Alpha - Zed", "Beta - Amy"), rows(R.id.song_tab));
        press(R.id.id_artist_sv);
        idle(100);
        assertEquals(View.VISIBLE, root.findViewById(R.id.artist_tab).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.song_tab).getVisibility());
        // Artists are listed Amy before Zed, and tapping Amy plays Beta with a queue of that
        // artist's single song.
        assertEquals(Arrays.asList("Amy", "Zed"), rows(R.id.artist_tab));
        tapRow(R.id.artist_tab, 0);
        assertEquals("Beta", app.getService().getCurrentSong().title);
        assertEquals(1, app.getService().getSongList().size());
        press(R.id.id_playlist_sv);
        idle(100);
        assertEquals(View.VISIBLE, root.findViewById(R.id.playlist_tab).getVisibility());
        assertEquals(Arrays.asList("Road"), rows(R.id.playlist_tab));
        // The playlist row plays from Alpha with both songs queued, and song row 1 then plays
        // Beta.
        tapRow(R.id.playlist_tab, 0);
        assertEquals("Alpha", app.getService().getCurrentSong().title);
        assertEquals(2, app.getService().getSongList().size());
        press(R.id.id_song_sv);
        idle(100);
        tapRow(R.id.song_tab, 1);
        assertEquals("Beta", app.getService().getCurrentSong().title);
    }

    @Test
    public void bothPagesShowTheSongsCoverBlurred() {
        Bitmap cover = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.edge_bg)).getDrawable()).getBitmap();
        // the 100 px cover scaled down by the blur to 4 px
        assertEquals(4, cover.getWidth());
        assertEquals(4, cover.getHeight());
        fullPlayer();
        // The full player's background shows an equal bitmap to the mini player's.
        assertEquals(cover, ((BitmapDrawable) ((ImageView) root.findViewById(R.id.bg_sub)).getDrawable()).getBitmap());
    }

    @Test
    public void fullPlayerTransportDrivesThePlayerAndASwipeDownCloses() {
        fullPlayer();
        press(R.id.image_next_sv);
        assertEquals("Beta", app.getService().getCurrentSong().title);
        press(R.id.image_back_sv);
        assertEquals("Alpha", app.getService().getCurrentSong().title);
        press(R.id.image_playpause_sv);
        assertFalse(app.getService().isPlaying());
        assertEquals(R.drawable.music_play, icon(root, R.id.image_playpause_sv));
        // the visualizer's bars move only while the song plays
        View bars = root.findViewById(R.id.visualizer);
        // Paused, so no redraw is expected in the next second; after play resumes, a second brings
        // one.
        shadowOf(bars).clearWasInvalidated();
        idle(1000);
        assertFalse(shadowOf(bars).wasInvalidated());
        press(R.id.image_playpause_sv);
        idle(1000);
        assertTrue(shadowOf(bars).wasInvalidated());
        // The full player's shuffle button sets shuffle mode 1.
        press(R.id.image_nextRandom_sv);
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        assertEquals(R.drawable.shuff_on, icon(root, R.id.image_nextRandom_sv));

        // A swipe down closes the panel, brings the handle back and resets the pager to page 0.
        host.swipe("swipe_down_layout", "down");
        assertEquals(View.GONE, MainService.rootView.getVisibility());
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
        assertEquals(0, ServiceViewPager.viewPager.getCurrentItem());
    }
}
