/*
 * Covers the library-building screen: building the tables by hand, and the scan-frequency setting
 * that makes a launch rebuild them once the set count of launches is reached. built() checks for
 * the test artist in the database to tell whether the tables are filled. The launch count and scan
 * setting live in Preferences, and the test writes and reads them directly.
 */
package com.norvemex.ea.eps.main.scanMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ScanMusicLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();

    @Before
    public void library() throws Exception {
        host = Screens.phone(folder, 3);
    }

    private boolean built() {
        // A search for the library's artist "Band" finds nothing until the tables have been built.
        return !app.getDatabase().searchArtists("Band").isEmpty();
    }

    @Test
    public void buildLibraryFillsTheTablesAndRestartsTheApp() {
        Preferences.getInstance().putInt(PreferenceKey.LAST_PAGE_USED, 7);
        Screens.openLibrary(host);
        // The click on lib_layout is made straight on the view, then settled so the scan screen is
        // on top.
        host.top().findViewById(R.id.lib_layout).performClick();
        host.settle();
        assertTrue(host.top() instanceof ScanMusicLibrary);
        assertFalse(built());

        // Building fills the tables and replaces the scan screen with MainActivity, and
        // FIRST_LAUNCH is cleared on the way.
        host.tap("build_lib_layout");
        assertTrue(built());
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.FIRST_LAUNCH, true));
    }

    @Test
    public void scanFrequencySetsEveryHowManyLaunchesTheTablesAreRebuilt() {
        Preferences.getInstance().putInt(PreferenceKey.LAUNCH_COUNT, 2);
        host.start(new Intent(app, ScanMusicLibrary.class));
        host.tap("scan_frequency");
        // check3 is ticked when the dialog opens, which matches 3 as the default of
        // LAUNCH_SCAN_SET.
        assertTrue(((RadioButton) host.find("check3")).isChecked());
        host.tap("num_5");
        host.tap("Ok");
        // Saving 5 also resets the launch count from 2 to 0, so counting starts again from the new
        // setting.
        assertEquals(5, Preferences.getInstance().getInt(PreferenceKey.LAUNCH_SCAN_SET, 3));
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.LAUNCH_COUNT, -1));
        host.back();

        // Launches 1 to 4 leave the tables empty; the fifth finished launch builds them and resets
        // LAUNCH_COUNT to 0.
        for (int launch = 1; launch <= 5; launch++) {
            assertFalse(built());
            host.start(new Intent(app, SSmusicActivity.class));
            host.top().finish();
            host.settle();
        }
        assertTrue(built());
        assertEquals(0, Preferences.getInstance().getInt(PreferenceKey.LAUNCH_COUNT, -1));
    }
}
