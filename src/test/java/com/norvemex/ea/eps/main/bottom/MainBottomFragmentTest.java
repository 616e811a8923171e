/*
 * Tests the mini player at the foot of the library screen over a saved queue of the three songs.
 * The first test plays, skips and goes back through the buttons, then opens the queue list and the
 * now-playing screen. The second test holds back the background work that blurs artwork, then
 * checks that a queue sheet requested in the meantime is not added to the library screen.
 */
package com.norvemex.ea.eps.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.main.now.NowActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class MainBottomFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();

    @Before
    public void library() throws Exception {
        host = Screens.phone(folder, 3);
    }

    private String text(String id) {
        return Screens.text(host, id);
    }

    @Test
    public void miniPlayerShowsTheSongDrivesThePlayerAndOpensIt() {
        app.getDatabase().saveQueue(MediaQuery.getSongs("SONGS", ""));
        // A saved position of 1 makes Song 2 the current song before anything plays.
        Preferences.getInstance().putInt(PreferenceKey.CURRENT_SONG_POSITION, 1);
        Screens.openLibrary(host);
        assertEquals("Song 2", text("title_text"));
        assertEquals("Record", text("album_text"));

        // Play starts the service on Song 2; next moves to Song 3, and the title follows after 200
        // ms.
        host.tap("main_playpause");
        assertTrue(app.getService().isPlaying());
        assertEquals("Song 2", app.getService().getCurrentSong().title);
        host.tap("main_next");
        host.pass(200);
        assertEquals("Song 3", text("title_text"));
        // Previous returns to Song 2, and the second play-pause pauses playback.
        host.tap("main_previous");
        host.tap("main_playpause");
        assertFalse(app.getService().isPlaying());
        host.pass(200);
        assertEquals("Song 2", text("title_text"));

        // The queue list shows all songs, so Song 3 can be found there.
        host.tap("now_list");
        assertNotNull(host.find("Song 3"));
        host.back();

        // Tapping the mini player opens the now-playing screen with the current title in its
        // intent.
        host.tap("simple_one");
        assertTrue(host.top() instanceof NowActivity);
        assertEquals("Song 2", host.top().getIntent().getStringExtra("EXTRA_SONG_NAME"));
    }

    @Test
    public void aQueueLeftBeforeItsArtworkIsBlurredDoesNotOpen() {
        app.getDatabase().saveQueue(MediaQuery.getSongs("SONGS", ""));
        Screens.openLibrary(host);
        // Opens the Rock genre list on top of the library, so back from it returns to the library
        // screen.
        host.start(new Intent(app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "Rock")
                .putExtra("CALL_FROM_CLASS", "FROM_GENRES").putExtra("ADAPTER_VALUE", Screens.genreId("Rock")));
        // A slow phone: the artwork is still being blurred when the user goes back.
        ArrayList<Runnable> blurring = new ArrayList<>();
        // Tasks are collected instead of run, so the blur ends only after back has been pressed.
        ShadowPausedAsyncTask.overrideExecutor(blurring::add);
        host.tap("now_list");
        host.back();
        blurring.forEach(Runnable::run);
        host.settle();
        // After the late blur the library screen is on top and holds no fragment with the
        // bottom-sheet tag.
        assertTrue(host.top() instanceof SSmusicActivity);
        assertNull(((SSmusicActivity) host.top()).getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET"));
    }
}
