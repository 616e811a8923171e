/*
 * Exercises the album screen as the Albums tab would open it. The setup makes two songs on the
 * album Apples by Zoe and one other song, then starts AlbumActivity with that album's id, name,
 * artist and art URI. The tests check the song list, playback from a row and the highlight of the
 * playing row. They also cover the favourite, search and overflow menu actions and the background
 * art when the screen returns.
 */
package com.norvemex.ea.eps.musicedgepro.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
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

/** One album's screen, as the Albums tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();

    @Before
    public void openAlbum() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.make(music, "Intro", "Zoe", "Apples", "Pop", 1, 2);
        TestSongs.make(music, "Finale", "Zoe", "Apples", "Pop", 2, 2);
        TestSongs.make(music, "Other", "Abe", "Pears", "Pop", 1, 2);
        host = new PhoneHost(music);
        // Reads the album id from the scanned library so the intent matches the album actually
        // built from these files.
        Song intro = MediaQuery.getSongs("SONGS", "").stream().filter(s -> s.title.equals("Intro")).findFirst().get();
        // The art URI is built from the same album id as the EXTRA_ALBUM_ID extra.
        host.start(new Intent(app, AlbumActivity.class).putExtra("EXTRA_ALBUM_ID", intro.albumId)
                .putExtra("EXTRA_ALBUM_NAME", "Apples").putExtra("EXTRA_ALBUM_ARTIST", "Zoe")
                .putExtra("EXTRA_IMAGE_URI", "content://media/external/audio/albumart/" + intro.albumId));
    }

    @Test
    public void showsTheAlbumSongsAndTapPlaysFromThere() {
        // The (?s) flag lets the dots match across lines, so the regex checks that name, artist
        // and both songs appear in that order in the host's description.
        assertTrue(host.describe().matches("(?s).*Apples.*Zoe.*Intro.*Finale.*"));
        assertEquals(null, host.find("Other"));
        // Tapping a row plays from that song with only the album's two songs queued; the playing
        // row turns av_orange and the others stay white.
        host.tap("Finale");
        assertEquals("Finale", app.getService().getCurrentSong().title);
        assertEquals(2, app.getService().getSongList().size());
        assertEquals("the playing song is marked", app.getColor(R.color.av_orange), ((TextView) host.find("Finale")).getCurrentTextColor());
        assertEquals(app.getColor(R.color.white), ((TextView) host.find("Intro")).getCurrentTextColor());
        host.tap("back");
        assertNull(host.top());
    }

    @Test
    public void favouriteSearchAndOverflow() {
        host.tap("favorite");
        // Album favourites are keyed by the album name, not an id.
        assertTrue(app.getDatabase().isFavorite("Apples"));
        host.tap("favorite");
        assertFalse(app.getDatabase().isFavorite("Apples"));

        host.tap("search");
        assertTrue(host.top() instanceof SearchActivity);
        host.back();

        host.tap("setting_option");
        // Robolectric's equalizer cannot read a band level, so the screen is only asked for here.
        host.find("menu_eq").performClick();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        host.tap("setting_option");
        // The settings item stores 7 in LAST_PAGE_USED and closes the album screen.
        host.tap("menu_setting");
        assertEquals(7, Preferences.getInstance().getInt(PreferenceKey.LAST_PAGE_USED, 0));
        assertNull(host.top());
    }

    @Test
    public void theQueuedAlbumsArtworkStaysWhenTheScreenComesBack() throws Exception {
        // Queues the album's song with a cover, then leaves for search and comes back so the
        // screen rebuilds its background on return.
        Screens.queueWithCover(host, folder.getRoot(), "Intro");
        host.tap("search");
        host.back();
        ImageView main = host.top().findViewById(R.id.bg_main);
        // the 100 px cover scaled down by the blur to 4 px
        assertEquals(4, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
        // bg_sub hides once the blurred cover is in bg_main.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.bg_sub).getVisibility());

        // The same album again: the cover stays, the plain colour does not cover it.
        host.tap("search");
        host.back();
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.bg_sub).getVisibility());
    }
}
