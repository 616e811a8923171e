/*
 * Checks that MediaLoadTask, run with each negative default-playlist id, fills a TrackAdapter with
 * the songs of that list. One favourite song and two played songs give the sizes 1, 2 and 2.
 * settle lets each task finish before the count is read.
 */
package com.norvemex.ea.eps.main.media;

import static org.junit.Assert.assertEquals;

import com.norvemex.ea.eps.main.Screens;
import com.norvemex.ea.eps.main.adapter.TrackAdapter;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaLoadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The default playlists' ids mean what they mean everywhere else: -2 favourites, -3 top played, -4 recently played. */
    @Test
    public void defaultPlaylistsReachTheAdapter() throws Exception {
        PhoneHost host = Screens.phone(folder, 3);
        Common app = Common.getInstance();
        ArrayList<Song> songs = MediaQuery.getSongs("SONGS", "");
        // Song 3 becomes the only favourite; Song 1 and 2 are each played once, so top played and
        // recently played both hold two.
        app.getDatabase().toggleFavorite(songs.get(2));
        app.getDatabase().addToPlayed(songs.get(0));
        app.getDatabase().addToPlayed(songs.get(1));
        String[] ids = {"-2", "-3", "-4"};
        int[] sizes = {1, 2, 2};
        for (int i = 0; i < ids.length; i++) {
            // A new adapter each round keeps one list's count from adding to the next.
            TrackAdapter adapter = new TrackAdapter(app);
            new MediaLoadTask(adapter, "PLAYLISTS", ids[i]).execute();
            host.settle();
            // The id is the failure message, so a failure names the list that came out wrong.
            assertEquals(ids[i], sizes[i], adapter.getItemCount());
        }
    }
}
