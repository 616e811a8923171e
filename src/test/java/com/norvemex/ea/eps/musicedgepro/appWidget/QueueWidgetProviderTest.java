/*
 * Tests the home-screen widget bound as id 7 and the list its QueueWidgetService fills. The setup
 * puts three songs on one album, each by its own artist, and starts playback of all songs at the
 * first one. Button presses go through the views Robolectric keeps for the widget and are settled
 * before reading. Row taps are sent as the STOP broadcast with an INDEX extra.
 */
package com.norvemex.ea.eps.musicedgepro.appWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.norvemex.ea.eps.main.now.NowActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.services.QueueWidgetService;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The home-screen widget and its queue list. */
@RunWith(RobolectricTestRunner.class)
public class QueueWidgetProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private final Common app = Common.getInstance();
    private AppWidgetManager manager;

    @Before
    public void widgetOnTheHomeScreen() throws Exception {
        File music = folder.newFolder("music");
        for (int i = 1; i <= 3; i++) {
            TestSongs.make(music, "Song " + i, "Band " + i, "Record", "Rock", i, 3);
        }
        host = new PhoneHost(music);
        manager = AppWidgetManager.getInstance(app);
        // Binding id 7 to the provider lets the shadow manager hold the widget's views for text()
        // and press().
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(app, QueueWidgetProvider.class));
        // Starts playback before any test, so the widget already shows Song 1 by Band 1.
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
    }

    private String text(int id) {
        return String.valueOf(((TextView) shadowOf(manager).getViewFor(7).findViewById(id)).getText());
    }

    private void press(int id) {
        // Clicks the widget view, then settles so the action it sends has run before the next
        // check.
        shadowOf(manager).getViewFor(7).findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void showsTheSongAndItsButtonsControlPlayback() {
        assertEquals("Song 1", text(R.id.songName5));
        assertEquals("Band 1", text(R.id.artistName));

        // Play toggles between pause and play, and next then previous returns to Song 1.
        press(R.id.notification_expanded_base_play);
        assertFalse(app.getService().isPlaying());
        press(R.id.notification_expanded_base_play);
        assertTrue(app.getService().isPlaying());
        press(R.id.notification_expanded_base_next);
        assertEquals("Song 2", text(R.id.songName5));
        press(R.id.notification_expanded_base_previous);
        assertEquals("Song 1", text(R.id.songName5));

        // The album art opens the now-playing screen.
        press(R.id.widget_album_art);
        assertTrue(host.top() instanceof NowActivity);
    }

    @Test
    public void listShowsTheQueueAndARowPlaysItsSong() {
        // Builds the service and asks for the row factory of widget 7, the same id bound in the
        // setup.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(QueueWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // onDataSetChanged loads the queue, so the count and rows are only read after it.
        rows.onDataSetChanged();
        assertEquals(3, rows.getCount());
        // Position 2 is the third row, Song 3.
        View row = rows.getViewAt(2).apply(app, null);
        assertEquals("Song 3", ((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());

        // A row's tap sends the list's STOP template filled in with the row's INDEX.
        app.sendBroadcast(new Intent("com.norvemex.ea.eps.musicedgepro.action.STOP").setPackage(app.getPackageName())
                .putExtra("INDEX", 2));
        host.settle();
        // INDEX 2 plays the third queued song, and MusicService is then running.
        assertEquals("Song 3", app.getService().getCurrentSong().title);
        assertTrue(host.service(MusicService.class) != null);
    }
}
