package com.norvemex.ea.eps.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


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
        Preferences.getInstance().putInt(PreferenceKey.CURRENT_SONG_POSITION, 1);
        Screens.openLibrary(host);
        assertEquals("Song 2", text("title_text"));
        assertEquals("Record", text("album_text"));

        host.tap("main_playpause");
        assertTrue(app.getService().isPlaying());
        assertEquals("Song 2", app.getService().getCurrentSong().title);
        host.tap("main_next");
        host.pass(200);
        assertEquals("Song 3", text("title_text"));
        host.tap("main_previous");
        host.tap("main_playpause");
        assertFalse(app.getService().isPlaying());
        host.pass(200);
        assertEquals("Song 2", text("title_text"));

        host.tap("now_list");
        assertNotNull(host.find("Song 3"));
        host.back();

        host.tap("simple_one");
        assertTrue(host.top() instanceof NowActivity);
        assertEquals("Song 2", host.top().getIntent().getStringExtra("EXTRA_SONG_NAME"));
    }
}
