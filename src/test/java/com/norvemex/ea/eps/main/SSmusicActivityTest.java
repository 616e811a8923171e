package com.norvemex.ea.eps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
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

@RunWith(RobolectricTestRunner.class)
public class SSmusicActivityTest {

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

    private SSmusicActivity open() {
        SSmusicActivity screen = (SSmusicActivity) host.start(new Intent(host.app, SSmusicActivity.class));
        Screens.wait(host, 500);
        return screen;
    }

    private int page() {
        return ((ViewPager) host.top().findViewById(R.id.main_all_viewpager)).getCurrentItem();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void tappedTabOpensItsPageAndIsRememberedOnTheNextStart() {
        Preferences.getInstance().putBoolean(PreferenceKey.SORRY_USER, true);
        open();
        assertNotNull(host.find("Get Pro"));
        host.tap("Close");
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.SORRY_USER, true));
        assertEquals(1, page());

        host.tap("Tracks");
        Screens.wait(host, 1000);
        assertEquals(2, page());
        assertNotNull(host.find("Song 2"));

        host.top().finish();
        host.settle();
        open();
        assertEquals(2, page());
        assertNotNull(host.find("Song 2"));
        assertNull(host.find("Get Pro"));
    }

    @Test
    public void editModeCountsTheSelectionPlaysItAndBackLeavesIt() {
        open();
        host.tap("Tracks");
        Screens.wait(host, 1000);
        host.tap("menu_main");
        host.tap("menu_edit");
        Screens.wait(host, 1000);
        assertEquals("Select tracks", text("title_edit"));
        assertNull(host.find("title_container"));
        assertNotNull(host.find("bot_edit_tag"));
        assertNotNull(host.find("bot_delete"));

        host.tap("title_container_edit");
        assertEquals("3", text("title_edit"));
        Screens.press(host, "bot_play");
        Screens.wait(host, 1000);
        assertEquals(3, app.getService().getSongList().size());
        assertTrue(app.getService().isPlaying());
        assertNotNull(host.find("title_container"));

        host.tap("menu_main");
        host.tap("menu_edit");
        host.back();
        Screens.wait(host, 1000);
        assertNotNull(host.find("title_container"));
        assertNull(host.find("title_container_edit"));
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void menuOffersWhatTheCurrentPageAllows() {
        open();
        host.tap("menu_main");
        host.tap("menu_setting");
        Screens.wait(host, 1000);
        assertEquals(7, page());
        host.tap("menu_main");
        assertNull(host.find("menu_edit"));
        assertNull(host.find("menu_setting"));
        host.back();

        host.tap("Folders");
        Screens.wait(host, 1000);
        host.tap("menu_main");
        assertNull(host.find("menu_edit"));
        assertNotNull(host.find("menu_setting"));

        host.tap("menu_feedback");
        host.type("feedback_content", "Great app");
        host.find("OK").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));

        host.tap("menu_main");
        host.tap("menu_remove_ads");
        assertNotNull(host.find("Get Pro"));
        host.tap("Close");

        host.tap("search_btn");
        assertTrue(host.top() instanceof SearchActivity);
    }

    @Test
    public void everySecondBackAsksForARatingUntilToldNever() {
        open();
        host.back();
        assertNull(host.top());
        open();
        host.back();
        assertFalse(host.top().isFinishing());
        host.tap("Never");
        host.back();
        assertNull(host.top());
        open();
        host.back();
        assertNull(host.top());
    }

    @Test
    public void playPauseStatusOnlyRefreshesTheButton() {
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        open();
        assertEquals("Song 1", text("title_text"));
        host.app.sendBroadcast(new Intent("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI")
                .putExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE", true));
        host.settle();
        assertTrue(app.getService().isPlaying());
    }
}
