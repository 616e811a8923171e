/*
 * Drives MainService, the edge panel: its handle window, the panel a swipe opens, the foreground
 * notification with Stop, the sleep timer and the screen-off layer. The panel's views sit in
 * static fields of MainService and ServiceViewPager, which the tests read directly. forgetStatics
 * resets those and other classes' statics before each test, so nothing carries over between tests.
 * Setup writes the handle's size, position and side into ShortcutStore before starting the
 * service, and it grants the overlay permission. windows() counts the overlays the tests expect:
 * three while the panel runs, four with the screen-off layer, and none after Stop.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.SetTimePauseDialog;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.tabs.PlayListTab;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private MainService service;

    /** The panel's views, the settings and the database live in static fields, which outlast a test. */
    public static void forgetStatics() throws Exception {
        // These are the classes whose static state is reset, and they are also reused by other
        // test classes.
        for (Class<?> type : new Class<?>[]{MainService.class, ServiceViewPager.class, SetTimePauseDialog.class,
                PlayListTab.class, Preferences.class, DatabaseHelper.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Final statics cannot be set, so only mutable ones are reset.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // Resets int to 0, boolean to false and anything else to null, so it suits
                    // only int, boolean and reference fields; a static of another primitive type
                    // would reject null.
                    field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /** The app's windows other than activities: the panel's overlays. */
    public static List<View> windows() {
        WindowManager manager = (WindowManager) Common.getInstance().getSystemService(Context.WINDOW_SERVICE);
        // A copy, so removeIf leaves the shadow's own list alone.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews());
        // Activity windows have a DecorView at the root; dropping them leaves only the overlays.
        views.removeIf(view -> view.getClass().getName().endsWith("DecorView"));
        return views;
    }

    @Before
    public void startThePanel() throws Exception {
        forgetStatics();
        File music = folder.newFolder("music");
        TestSongs.make(music, "Alpha", "Zed", "Alpha Rec", "Rock", 1, 200);
        TestSongs.make(music, "Beta", "Amy", "Beta Rec", "Jazz", 1, 200);
        host = new PhoneHost(music);
        // Overlay permission lets the service add its windows.
        ShadowSettings.setCanDrawOverlays(true);
        // A handle 20 dp wide and 120 dp tall, at y = 200 px, on the left; the first test checks
        // each of these values.
        ShortcutStore.putInt(host.app, "SET_EDGE_WIDTH", 20);
        ShortcutStore.putInt(host.app, "SET_EDGE_HEIGHT", 120);
        ShortcutStore.putInt(host.app, "SET_EDGE_POS", 200);
        ShortcutStore.putString(host.app, "SET_EDGE_DIRECTION", "left");
        host.app.startService(new Intent(host.app, MainService.class));
        host.settle();
        service = host.service(MainService.class);
    }

    private void send(String action) {
        // Actions reach the service as startService intents, and the host is settled so their
        // effects are visible.
        host.app.startService(new Intent(host.app, MainService.class).setAction(action));
        host.settle();
    }

    private void idle(int millis) {
        // Advances the main looper's clock, running work posted with a delay up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger on the handle: down, then up after the given time and distance. */
    private void swipe(int millis, float dx, float dy) {
        // The handle's container receives the touch, with dx and dy as the travel.
        host.touch(MainService.swipeContainer, dx, dy, millis);
    }

    @Test
    public void theHandleSitsWhereTheSettingsSayAndTheNotificationStopsThePanel() {
        assertEquals(3, windows().size());
        // Width and height are stored in dp and converted, while y is used as stored, in pixels.
        assertEquals(DensityUtils.dpToPx(host.app, 20), MainService.edgeParams.width);
        assertEquals(DensityUtils.dpToPx(host.app, 120), MainService.edgeParams.height);
        assertEquals(200, MainService.edgeParams.y);
        // Direction "left" gives top-start gravity, with the left edge view shown and the right
        // one gone.
        assertEquals(Gravity.TOP | Gravity.START, MainService.edgeParams.gravity);
        assertEquals(View.VISIBLE, MainService.swipeContainer.edgeLeft.getVisibility());
        assertEquals(View.GONE, MainService.swipeContainer.edgeRight.getVisibility());
        assertEquals("true", ShortcutStore.getValue(host.app, "SERVICE_ON"));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("notify-channel", notification.getChannelId());
        assertEquals(SSmusicActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(" Edge panel is on Swipe the handle at the screen edge to open it. [Stop]\n", host.notifications());
        host.tap("Stop");
        // Every looper is idled, not just the main one, so that work queued anywhere by Stop has
        // run before the checks.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        host.settle();
        // After Stop, the service is gone, both flags read "false" and every overlay is removed.
        assertNull(host.service(MainService.class));
        assertEquals("false", ShortcutStore.getValue(host.app, "SERVICE_ON"));
        assertEquals("false", ShortcutStore.getValue(host.app, "NOTI_SERVICE"));
        assertEquals(0, windows().size());
    }

    @Test
    public void aSwipeOpensThePanelAndBackOrATapOutsideClosesIt() {
        // A 40 px sideways swipe opens the panel: root shown, handle hidden, pager shown.
        swipe(0, 40, 2);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
        assertEquals(View.INVISIBLE, MainService.swipeView.getVisibility());
        assertEquals(View.VISIBLE, ServiceViewPager.edgeView.getVisibility());

        // Back on the background view closes the panel; 600 ms lets the close finish, leaving root
        // INVISIBLE and the handle visible again.
        MainService.backgroundView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(600);
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
        // A tap on the handle opens nothing. The service times touches by the wall clock and a touch
        // of exactly 100 ms opens the panel, so the tap comes after the first opening has laid the
        // panel out (which alone can take that long).
        swipe(0, 0, 0);
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());

        swipe(0, 40, 2);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
        ((View) ServiceViewPager.edgeView.getParent().getParent()).performClick();
        idle(900);
        assertEquals(View.GONE, MainService.rootView.getVisibility());
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
    }

    @Test
    public void aTurnOfTheScreenRebuildsThePanelWithoutTheDimLayerInIt() {
        // The same configuration is passed in, so this rebuilds without a real rotation. There are
        // still three windows, and root is now the view pager itself.
        service.onConfigurationChanged(host.app.getResources().getConfiguration());
        host.settle();
        assertEquals(3, windows().size());
        assertEquals(R.id.sv_viewpager, MainService.rootView.getId());
        swipe(0, 40, 2);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
    }

    @Test
    public void openActivityShowsTheFullPlayer() {
        swipe(0, 40, 2);
        // OPEN_ACTIVITY while the panel is open brings up SSmusicActivity after 700 ms and hides
        // the panel.
        send("OPEN_ACTIVITY");
        idle(700);
        host.settle();
        assertTrue(host.top() instanceof SSmusicActivity);
        assertEquals(View.GONE, MainService.rootView.getVisibility());
    }

    @Test
    public void modeAndFavouriteActionsRedrawBothPages() {
        // Mode 1 for both settings is expected to show shuff_on and repeat, on the mini player and
        // the full player alike.
        Preferences.getInstance().putInt(PreferenceKey.SHUFFLE_MODE, 1);
        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 1);
        send("UP_DATE_SV_UI");
        View root = MainService.rootView;
        assertEquals(R.drawable.shuff_on, icon(root, R.id.edge_shuffle));
        assertEquals(R.drawable.shuff_on, icon(root, R.id.image_nextRandom_sv));
        assertEquals(R.drawable.repeat, icon(root, R.id.edge_repeat));
        assertEquals(R.drawable.repeat, icon(root, R.id.image_repeat_sv));

        // UPDATE_FAVORITE_UI carries the state in is_love; both favourite buttons are checked for
        // the same drawable.
        host.app.startService(new Intent(host.app, MainService.class).setAction("UPDATE_FAVORITE_UI").putExtra("is_love", true));
        host.settle();
        assertEquals(R.drawable.no_love, icon(root, R.id.edge_favorite));
        assertEquals(R.drawable.no_love, icon(root, R.id.favorite_sv));
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, as recorded by
     * Robolectric; ServiceViewPagerTest uses it too.
     */
    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePanelFollowsPlaybackAndShowsItsLayerWhenTheScreenGoesOff() {
        Common app = Common.getInstance();
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        View root = MainService.rootView;
        // The mini player shows title and artist joined by " - ".
        assertEquals("Alpha - Zed", ((TextView) root.findViewById(R.id.edge_title)).getText().toString());
        // While a song plays, both play buttons show the pause icon.
        assertEquals(R.drawable.music_pause, icon(root, R.id.edge_playpause));
        assertEquals(R.drawable.music_pause, icon(root, R.id.image_playpause_sv));
        app.getPlaybackController().pause();
        host.settle();
        assertEquals(R.drawable.music_play, icon(root, R.id.edge_playpause));
        assertEquals(R.drawable.music_play, icon(root, R.id.image_playpause_sv));
        // An opacity of 40 becomes an alpha of 0.4 on edge_bg, the value divided by 100.
        host.app.sendBroadcast(new Intent("CUSTOM_ACTION_CHANGE_OPACITY").putExtra("new_opa", 40));
        host.settle();
        assertEquals(0.4f, root.findViewById(R.id.edge_bg).getAlpha(), 0.001f);

        // Show-on-lock is enabled and the panel opened before the screen goes off.
        Preferences.getInstance().putBoolean(PreferenceKey.SHOW_ON_LOCK, true);
        swipe(0, 40, 2);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        // Screen off hides the panel and adds a fourth window, the lock layer, at index 3.
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());
        assertEquals(4, windows().size());
        View layer = windows().get(3);
        assertEquals("Alpha", ((TextView) layer.findViewById(R.id.lock_title)).getText().toString());
        // A touch on the layer's favourite button marks the current song as a favourite and
        // changes the icon.
        host.touch(layer.findViewById(R.id.lock_favorite), 0, 0, 50);
        host.settle();
        assertTrue(app.getDatabase().isFavorite(app.getService().getCurrentSong().id));
        assertEquals(R.drawable.no_love, icon(layer, R.id.lock_favorite));
        // Close and then 400 ms remove the layer, leaving three windows.
        layer.findViewById(R.id.lock_close).performClick();
        idle(400);
        host.settle();
        assertEquals(3, windows().size());
    }

    @Test
    public void panelSleepTimerPausesAtZeroAndStopCancelsIt() {
        Common app = Common.getInstance();
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        View root = MainService.rootView;
        swipe(0, 40, 2);
        // The timer button is on the pager's second page, reached by this swipe.
        host.swipe("sv_viewpager", "left");
        host.touch(root.findViewById(R.id.id_time_set), 0, 0, 50);
        idle(100);
        assertEquals(View.VISIBLE, root.findViewById(R.id.sv_timeset_dialog).getVisibility());
        // Dragging to 1/120 of the bar's range is expected to show "1 min".
        PhoneHost.drag((SeekBar) root.findViewById(R.id.time_pause_seekbar), 1 / 120f);
        assertEquals("1 min", SetTimePauseDialog.timeLabel.getText().toString());
        root.findViewById(R.id.time_pause_ok).performClick();
        host.settle();
        assertEquals(View.GONE, root.findViewById(R.id.sv_timeset_dialog).getVisibility());
        // After OK the countdown holds 59. It shows "0:29" after 30 s, still playing, and pauses
        // after another 30 s.
        assertEquals(59, MainService.remainingTime);
        idle(30000);
        assertEquals("0:29", SetTimePauseDialog.timeLabel.getText().toString());
        assertTrue(app.getService().isPlaying());
        idle(30000);
        assertFalse(app.getService().isPlaying());

        // The timer is set again and then cancelled with Stop, which sets remainingTime to -1; 70
        // s later the song still plays.
        app.getPlaybackController().resume();
        host.touch(root.findViewById(R.id.id_time_set), 0, 0, 50);
        root.findViewById(R.id.time_pause_ok).performClick();
        host.settle();
        host.touch(root.findViewById(R.id.id_time_set), 0, 0, 50);
        root.findViewById(R.id.time_pause_stop).performClick();
        host.settle();
        assertEquals(-1, MainService.remainingTime);
        idle(70000);
        assertTrue(app.getService().isPlaying());
    }

    @Test
    public void listDataActionReloadsThePanelsSongTab() throws Exception {
        RecyclerView songs = MainService.rootView.findViewById(R.id.song_tab).findViewById(R.id.recyclerView);
        assertEquals(2, songs.getAdapter().getItemCount());
        // The new song goes in the folder root, the parent of the music folder, and is scanned
        // before UPDATE_LIST_DATA reloads the tab from two rows to three.
        TestSongs.make(folder.getRoot(), "Gamma", "Amy", "Beta Rec", "Jazz", 2, 3);
        host.mediaStore.scan(folder.getRoot());
        send("UPDATE_LIST_DATA");
        assertEquals(3, songs.getAdapter().getItemCount());
    }
}
