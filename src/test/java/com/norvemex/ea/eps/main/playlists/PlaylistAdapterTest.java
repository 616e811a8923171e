/*
 * Checks that each of the four default playlists on the library screen opens ActivityCommon with
 * its own negative id and lists the right songs. The test first plays, pauses and favourites songs
 * so the playlists differ. Then it opens each one through open() and checks it with listed(),
 * going back to the library in between.
 */
package com.norvemex.ea.eps.main.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();

    @Before
    public void library() throws Exception {
        host = Screens.phone(folder, 3);
    }

    /**
     * Scrolls the RecyclerView first so the row at that position is laid out and can be found by
     * its name before the tap.
     */
    private void open(int position, String name, String id) {
        ((RecyclerView) host.find("default_playlist")).scrollToPosition(position);
        host.pass(100);
        host.tap(name);
        assertTrue(host.top() instanceof ActivityCommon);
        assertEquals(id, host.top().getIntent().getStringExtra("ADAPTER_VALUE"));
        host.pass(300);
    }

    /** Whether the opened list (not the mini player) shows the title. */
    private boolean listed(String title) {
        return listed(host.top().findViewById(R.id.frame_layout), title);
    }

    /**
     * Searches depth first; a TextView with the title returns whether it is shown, so a hidden
     * copy gives false and the search goes on to later siblings.
     */
    private static boolean listed(View view, String title) {
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        // The loop only runs for a ViewGroup; any other view that does not match ends the branch
        // with false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (listed(((ViewGroup) view).getChildAt(i), title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void defaultPlaylistsOpenTheirSongs() {
        // Playing from index 1 makes Song 2 the only song played; it is paused so nothing more is
        // counted, and Song 3 alone is made a favourite.
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 1);
        host.settle();
        app.getPlaybackController().pause();
        app.getDatabase().toggleFavorite(MediaQuery.searchSongs("Song 3").get(0));
        Screens.openLibrary(host);

        // Top played is -3 and Recently played is -4, and each must list Song 2 only among the
        // songs checked.
        open(1, "Top played", "-3");
        assertTrue(listed("Song 2"));
        assertFalse(listed("Song 1"));
        host.back();
        open(2, "Recently played", "-4");
        assertTrue(listed("Song 2"));
        assertFalse(listed("Song 3"));
        host.back();
        // Favorites is -2 and holds Song 3, the favourite set above.
        open(3, "Favorites", "-2");
        assertTrue(listed("Song 3"));
        assertFalse(listed("Song 2"));
        host.back();
        // Recently added, -1 at position 0, lists songs without regard to plays, so Song 1 and
        // Song 3 both show.
        open(0, "Recently added", "-1");
        assertTrue(listed("Song 1"));
        assertTrue(listed("Song 3"));
    }
}
