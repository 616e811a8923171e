package com.norvemex.ea.eps.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.main.now.NowActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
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

@RunWith(RobolectricTestRunner.class)
public class MainBottomFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();

    @Before
    public void library() throws Exception {
        File music = folder.newFolder("music");
        for (int i = 1; i <= 3; i++) {
            TestSongs.make(music, "Song " + i, "Band", "Record", "Rock", i, 3);
        }
        Screens.freshApp();
        host = new PhoneHost(music);
        Preferences.getInstance().putBoolean(PreferenceKey.SORRY_USER, false);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void miniPlayerShowsTheSongDrivesThePlayerAndOpensIt() {
        app.getDatabase().saveQueue(MediaQuery.getSongs("SONGS", ""));
        Preferences.getInstance().putInt(PreferenceKey.CURRENT_SONG_POSITION, 1);
        host.start(new Intent(app, SSmusicActivity.class));
        Screens.wait(host, 500);
        assertEquals("Song 2", text("title_text"));
        assertEquals("Record", text("album_text"));

        Screens.press(host, "main_playpause");
        assertTrue(app.getService().isPlaying());
        assertEquals("Song 2", app.getService().getCurrentSong().title);
        Screens.press(host, "main_next");
        Screens.wait(host, 200);
        assertEquals("Song 3", text("title_text"));
        Screens.press(host, "main_previous");
        Screens.press(host, "main_playpause");
        assertFalse(app.getService().isPlaying());
        Screens.wait(host, 200);
        assertEquals("Song 2", text("title_text"));

        host.tap("now_list");
        assertNotNull(host.find("Song 3"));
        host.back();

        Screens.touch(host, host.find("simple_one"), 0, 50);
        assertTrue(host.top() instanceof NowActivity);
        assertEquals("Song 2", host.top().getIntent().getStringExtra("EXTRA_SONG_NAME"));
    }
}
