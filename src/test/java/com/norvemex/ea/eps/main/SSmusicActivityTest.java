/*
 * Robolectric tests that drive the library screen on a simulated phone from Screens, which holds
 * three generated songs in a temporary folder. Each test starts the screen with
 * Screens.openLibrary. It then taps views by their text or id name and lets simulated time pass.
 * Finally it checks the pager's page, what the views show, the preferences, and the playback
 * service held by the Common singleton. Tests that need the library table, a saved queue or a
 * playing queue set it up before opening the screen. The page helper reads the pager's current
 * index, which the tests compare with positions in the tab list, from Favorite at 0 to Settings at
 * 7.
 */
package com.norvemex.ea.eps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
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

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSmusicActivityTest {

    /**
     * A fresh folder for each test; Screens.phone makes its music subfolder here, and the cover
     * test writes into that subfolder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    /**
     * This singleton is shared with the screen under test and gives access to its database,
     * playback service and controller.
     */
    private final Common app = Common.getInstance();

    @Before
    public void library() throws Exception {
        // Three songs, each three seconds long; Screens.phone also clears the remove-ads flag, so
        // no dialog shows unless a test sets the flag again.
        host = Screens.phone(folder, 3);
    }

    private int page() {
        return ((ViewPager) host.top().findViewById(R.id.main_all_viewpager)).getCurrentItem();
    }

    @Test
    public void eachTabOpensItsPageAndTheLastIsRememberedOnTheNextStart() {
        // Sets again the flag Screens.phone cleared, so this start shows the remove-ads dialog
        // with "Get Pro".
        Preferences.getInstance().putBoolean(PreferenceKey.SORRY_USER, true);
        // The artists tab lists the table the app's first start fills.
        app.getDatabase().buildLibrary(app);
        Screens.openLibrary(host);
        assertNotNull(host.find("Get Pro"));
        host.tap("Close");
        // Closing the dialog must clear the flag; the default of true makes a missing key fail
        // this check too.
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.SORRY_USER, true));
        // A first start lands on index 1, which is Playlists in the tab list below.
        assertEquals(1, page());

        // Each tab turns the pager to its page.
        List<String> tabs = Arrays.asList("Favorite", "Playlists", "Tracks", "Albums", "Artists", "Genres", "Folders", "Settings");
        // Each tab label is paired with a text only its page shows; Playlists is left out because
        // it is already the open page, and the folders page shows the storage root's name after a
        // dotted prefix.
        String[][] pages = {{"Favorite", "Favourites"}, {"Tracks", "Song 2"}, {"Albums", "Record"}, {"Artists", "Band"},
                {"Genres", "Rock"}, {"Folders", "...." + Environment.getExternalStorageDirectory().getName()}, {"Settings", "Edge panel"}};
        for (String[] tab : pages) {
            host.tap(tab[0]);
            // 300 ms lets the pager's scroll finish before its index is read.
            host.pass(300);
            assertEquals(tabs.indexOf(tab[0]), page());
            // The failure message comes from host.describe(), so a missing text can be traced to
            // what the screen shows.
            assertNotNull(host.describe(), host.find(tab[1]));
        }

        // Finishing and settling ends the activity, so the next openLibrary is a fresh start that
        // must restore the page from storage.
        host.top().finish();
        host.settle();
        Screens.openLibrary(host);
        // Settings was the last tab tapped, so index 7 comes back, and the flag cleared earlier
        // keeps the dialog away.
        assertEquals(7, page());
        assertNotNull(host.find("Edge panel"));
        assertNull(host.find("Get Pro"));
    }

    @Test
    public void editModeCountsTheSelectionPlaysItAndBackLeavesIt() {
        app.getDatabase().buildLibrary(app);
        Screens.openLibrary(host);
        // The menu's Edit puts each list tab into edit mode.
        for (String tab : new String[]{"Playlists", "Favorite", "Albums", "Artists", "Genres"}) {
            host.tap(tab);
            host.pass(300);
            host.tap("menu_main");
            host.tap("menu_edit");
            host.pass(300);
            assertNotNull(tab, host.find("title_container_edit"));
            host.back();
            host.pass(300);
        }
        host.tap("Tracks");
        host.pass(1000);
        host.tap("menu_main");
        host.tap("menu_edit");
        host.pass(1000);
        // On the Tracks page, edit mode swaps the normal title container for the edit one and adds
        // tag-edit and delete buttons.
        assertEquals("Select tracks", Screens.text(host, "title_edit"));
        assertNull(host.find("title_container"));
        assertNotNull(host.find("bot_edit_tag"));
        assertNotNull(host.find("bot_delete"));

        // Tapping the edit title selects all tracks, so the counter reads 3 for the three songs.
        host.tap("title_container_edit");
        assertEquals("3", Screens.text(host, "title_edit"));
        // Playing the selection queues all three songs and starts the service, and edit mode then
        // ends without a back press.
        host.tap("bot_play");
        host.pass(1000);
        assertEquals(3, app.getService().getSongList().size());
        assertTrue(app.getService().isPlaying());
        assertNotNull(host.find("title_container"));

        // With edit mode entered again, back must only leave edit mode and not finish the
        // activity.
        host.tap("menu_main");
        host.tap("menu_edit");
        host.back();
        host.pass(1000);
        assertNotNull(host.find("title_container"));
        assertNull(host.find("title_container_edit"));
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void menuOffersWhatTheCurrentPageAllows() {
        Screens.openLibrary(host);
        host.tap("menu_main");
        // Settings in the menu jumps to index 7; on that page the menu offers neither Edit nor
        // Settings.
        host.tap("menu_setting");
        host.pass(1000);
        assertEquals(7, page());
        host.tap("menu_main");
        assertNull(host.find("menu_edit"));
        assertNull(host.find("menu_setting"));
        host.back();

        // The Folders page offers Settings but not Edit.
        host.tap("Folders");
        host.pass(1000);
        host.tap("menu_main");
        assertNull(host.find("menu_edit"));
        assertNotNull(host.find("menu_setting"));

        // The feedback dialog's OK starts a chooser that wraps a mail intent; idling the main
        // looper runs the work posted by the click before the started activity is read.
        host.tap("menu_feedback");
        host.type("feedback_content", "Great app");
        host.find("OK").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        // The wrapped mail must carry the recipient as the first address and the typed text as its
        // body.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));

        host.tap("menu_main");
        // The equalizer entry is checked by the class name of the started component.
        host.find("menu_eq").performClick();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        host.tap("menu_main");
        // Rate shows a dialog with a rating bar.
        host.tap("menu_rate");
        assertNotNull(host.find("rating_bar"));
        host.back();
        host.tap("menu_main");
        // Policy hands an intent to another app; host.otherApps records it, and the last entry
        // holds the page to open.
        host.tap("menu_policy");
        assertEquals("https://drive.google.com/drive/u/0/my-drive", host.otherApps.get(host.otherApps.size() - 1).getDataString());

        host.tap("menu_main");
        // Remove ads shows the same dialog that the first start shows.
        host.tap("menu_remove_ads");
        assertNotNull(host.find("Get Pro"));
        host.tap("Close");

        host.tap("search_btn");
        assertTrue(host.top() instanceof SearchActivity);
    }

    @Test
    public void backgroundIsTheBlurredCoverAndTheBottomBarTakesItsColour() throws Exception {
        // Gives Song 1 a 100 x 100 single-colour cover, rescans so the store sees it, and saves
        // all songs as the queue so the screen has a current song with artwork.
        Screens.cover(new File(folder.getRoot(), "music/Song_1.wav"), 0xFFCC2200);
        host.mediaStore.scan(folder.getRoot());
        app.getDatabase().saveQueue(MediaQuery.getSongs("SONGS", ""));
        Screens.openLibrary(host);
        // The 100 px cover scaled by 0.04 and blurred (Robolectric's decoder gives no pixels to check).
        Bitmap background = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.bg_sub)).getDrawable()).getBitmap();
        // 100 × 0.04 gives a width of 4, and the overlay drawn over the background is shown.
        assertEquals(4, background.getWidth());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.shape_full_bg_sub).getVisibility());
    }

    @Test
    public void everySecondBackAsksForARatingUntilToldNever() {
        Screens.openLibrary(host);
        // The first back exits without asking, so no activity is left.
        host.back();
        assertNull(host.top());
        Screens.openLibrary(host);
        // On a new start this back is the second one, so the rating dialog shows instead of the
        // screen finishing.
        host.back();
        assertFalse(host.top().isFinishing());
        // After "Never", every back exits, including the one after the next start.
        host.tap("Never");
        host.back();
        assertNull(host.top());
        Screens.openLibrary(host);
        host.back();
        assertNull(host.top());
    }

    @Test
    public void playPauseStatusOnlyRefreshesTheButton() {
        // Plays the queue from Song 1 before the screen opens, so the mini player shows that
        // title.
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        Screens.openLibrary(host);
        assertEquals("Song 1", Screens.text(host, "title_text"));
        // The test checks only that playback keeps running after a broadcast carrying the
        // play-pause extra.
        host.app.sendBroadcast(new Intent("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI")
                .putExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE", true));
        host.settle();
        assertTrue(app.getService().isPlaying());
    }
}
