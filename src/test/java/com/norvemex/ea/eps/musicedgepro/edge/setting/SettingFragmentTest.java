/*
 * Robolectric tests of the launcher's settings tab, run with one song in a temporary music folder
 * and MainActivity launched before each test. They cover the switch that asks for overlay
 * permission and then runs MainService with its notification, and the receiver registered while
 * the screen lives. They also cover the edge-settings row that opens only while the panel runs,
 * and a sleep timer that pauses playback. The remaining tests check the rows that open other
 * tools. Intents aimed outside the app are read from host.otherApps to check the permission
 * request, the share text and the policy link.
 */
package com.norvemex.ea.eps.musicedgepro.edge.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.main.scanMusic.ScanMusicLibrary;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainServiceTest;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RecordActivity;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RingdroidSelectActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // Clears MainService statics first; tests read its static window list and remaining time,
        // which would otherwise carry over from an earlier test.
        MainServiceTest.forgetStatics();
        File music = folder.newFolder("music");
        TestSongs.make(music, "Alpha", "Zed", "Alpha Rec", "Rock", 1, 200);
        host = new PhoneHost(music);
        main = (MainActivity) host.launch();
        host.tap("Ok");
    }

    /**
     * Reads a switch's checked state by its view id.
     */
    private boolean checked(String id) {
        return ((SwitchCompat) host.find(id)).isChecked();
    }

    @Test
    public void theSwitchAsksForTheOverlayThenRunsThePanelAndTurnsItOff() {
        // Launching alone writes the panel defaults: right side, 14 wide, 100 tall, and a position
        // of a quarter of the screen height (for example 1920 / 4 = 480).
        assertEquals("right", ShortcutStore.getValue(main, "SET_EDGE_DIRECTION"));
        assertEquals(14, ShortcutStore.getInt(main, "SET_EDGE_WIDTH"));
        assertEquals(100, ShortcutStore.getInt(main, "SET_EDGE_HEIGHT"));
        assertEquals(DensityUtils.getScreenSize(main).y / 4, ShortcutStore.getInt(main, "SET_EDGE_POS"));

        // Without overlay permission, the switch only sends the overlay settings request for this
        // package; it stays off and no service runs.
        host.tap("enable_tools");
        Intent request = host.otherApps.get(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:" + main.getPackageName(), request.getDataString());
        assertFalse(checked("enable_tools"));
        assertNull(host.service(MainService.class));

        // Once permission is granted, both switches turn on, the service runs, SERVICE_ON becomes
        // "true" and three windows are open.
        host.allow();
        assertTrue(checked("enable_tools"));
        assertTrue(checked("noti_btn_switch"));
        MainService service = host.service(MainService.class);
        assertNotNull(service);
        assertEquals("true", ShortcutStore.getValue(main, "SERVICE_ON"));
        assertEquals(3, MainServiceTest.windows().size());

        // The notification switch toggles NOTI_SERVICE and the service's foreground state, while
        // the panel keeps running.
        host.tap("noti_btn_switch");
        assertEquals("false", ShortcutStore.getValue(main, "NOTI_SERVICE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        host.tap("noti_btn_switch");
        assertEquals("true", ShortcutStore.getValue(main, "NOTI_SERVICE"));
        assertFalse(shadowOf(service).isForegroundStopped());

        // Turning the panel off stores "false", unchecks the notification switch, stops the
        // service and leaves no windows.
        host.tap("enable_tools");
        assertEquals("false", ShortcutStore.getValue(main, "SERVICE_ON"));
        assertFalse(checked("noti_btn_switch"));
        assertNull(host.service(MainService.class));
        assertEquals(0, MainServiceTest.windows().size());
    }

    @Test
    public void leavingTheScreenUnregistersTheTabsReceiver() {
        // The receiver is registered while the activity lives, and none remains once it has
        // finished and pending work has run.
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof SettingFragment.SettingUpdateReceiver));
        main.finish();
        host.settle();
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof SettingFragment.SettingUpdateReceiver));
    }

    @Test
    public void edgeSettingsOpenOnlyWhileThePanelIsOn() {
        // With the panel off, the row leaves MainActivity on top; with permission granted up
        // front, enable_tools starts the panel without an allow step.
        host.tap("edge_setting_layout");
        assertTrue(host.top() instanceof MainActivity);
        ShadowSettings.setCanDrawOverlays(true);
        host.tap("enable_tools");
        host.tap("edge_setting_layout");
        assertTrue(host.top() instanceof EdgeCustomSetting);
    }

    @Test
    public void sleepTimerOfThePanelPausesAtZeroAndStopCancelsIt() {
        Common app = Common.getInstance();
        // Playback must be running first so the timer has something to pause.
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        host.tap("sleep_layout");
        // 2 / 120 of the bar gives 2 minutes, as the dialog title shows.
        PhoneHost.drag((SeekBar) host.find("seekbar_set_time_sleep"), 2 / 120f);
        assertEquals("Set time pause: 2 min", ((TextView) host.find("title")).getText().toString());
        host.tap("OK");
        // The expected 119 is one below 2 × 60 seconds; after 60 more seconds it still plays and
        // shows 0:5x, and after another 60 it has paused.
        assertEquals(119, MainService.remainingTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(app.getService().isPlaying());
        host.tap("sleep_layout");
        assertTrue(((TextView) host.find("text_view_timer_dialog")).getText().toString().matches("0:5[0-9]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(app.getService().isPlaying());
        host.back();

        app.getPlaybackController().resume();
        host.tap("sleep_layout");
        // A 1-minute timer is set and then cancelled: Stop sets remainingTime to -1, and playback
        // is still running 70 seconds later.
        PhoneHost.drag((SeekBar) host.find("seekbar_set_time_sleep"), 1 / 120f);
        host.tap("OK");
        host.tap("sleep_layout");
        host.tap("Stop");
        assertEquals(-1, MainService.remainingTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(app.getService().isPlaying());
    }

    @Test
    public void theEdgeTabRowsOpenTheirToolsUnderTheLauncher() {
        host.tap("songcut_layout");
        assertTrue(host.top() instanceof RingdroidSelectActivity);
        host.back();
        host.tap("lib_layout");
        assertTrue(host.top() instanceof ScanMusicLibrary);
        host.back();
        ((ScrollView) host.find("main_scroll_view")).scrollTo(0, main.findViewById(R.id.record_layout).getTop());
        host.tap("record_layout");
        assertTrue(host.top() instanceof RecordActivity);
        host.back();
        host.tap("fade_layout");
        assertNotNull(host.find("button_fade_effect"));
        host.back();
        // the lock-screen layer needs the panel on
        host.tap("lock_layout");
        host.tap("button_lock_screen");
        host.tap("OK");
        // SHOW_ON_LOCK is read with a default of true, so the check fails if the key was never
        // written; with the panel off, confirming leaves it false and shows the lock_need_guide
        // toast.
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.SHOW_ON_LOCK, true));
        assertEquals(main.getString(R.string.lock_need_guide), ShadowToast.getTextOfLatestToast());
        host.tap("full_scroll");
        host.tap("ads_layout");
        assertNotNull(host.find("Remove Ads"));
        host.back();
        host.tap("feedback_layout");
        assertNotNull(host.find("feedback_content"));
        host.back();
        host.tap("rate_layout");
        assertNotNull(host.find("rating_bar"));
        host.back();
        host.tap("share_layout");
        // Sharing sends the store link built from this package name as the text of the latest
        // outside intent.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                host.otherApps.get(host.otherApps.size() - 1).getStringExtra(Intent.EXTRA_TEXT));
        host.tap("policy_layout");
        assertEquals(Intent.ACTION_VIEW, host.otherApps.get(host.otherApps.size() - 1).getAction());
    }
}
