/*
 * Each test writes three tagged WAVs into a Music folder under external storage, split over two
 * subfolders, builds the host over it and drives MainActivity. The tests cover the first and
 * second launch prompts, the tab listings and their sort menus, and folder browsing. They also
 * cover drawer items that open tool and setting screens, the sleep timer, and the feedback,
 * rating, share, policy and purchase flows. Helpers fire toolbar and drawer items and then settle,
 * and read back the visible texts of views with a given id name.
 */
package com.norvemex.musicedgepro.launcherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.VisualizerEffect;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.BillingHelper;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainServiceTest;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.folder.DirectoryFragment;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
import com.norvemex.ea.eps.musicedgepro.setting.SettingsAppearanceFragment;
import com.norvemex.ea.eps.musicedgepro.setting.SettingsMusicLibraryFragment;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RecordActivity;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RingdroidSelectActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PhoneHost host;
    private File music;

    @Before
    public void library() throws Exception {
        MainServiceTest.forgetStatics();
        // The folder sits under external storage, so the Directory tab reaches it as Music.
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Alpha, 30 s long, is the only song in subfolder one; Beta and Gamma share subfolder two
        // and the album Beta Rec, with genres Jazz and Rock.
        TestSongs.make(new File(music, "one"), "Alpha", "Zed", "Alpha Rec", "Rock", 1, 30);
        TestSongs.make(new File(music, "two"), "Beta", "Amy", "Beta Rec", "Jazz", 1, 3);
        TestSongs.make(new File(music, "two"), "Gamma", "Amy", "Beta Rec", "Rock", 2, 3);
        host = new PhoneHost(music);
    }

    /**
     * Launches and taps Ok on the prompt a fresh install shows, which
     * promptsOfTheFirstAndSecondLaunch checks.
     */
    private MainActivity launch() {
        MainActivity main = (MainActivity) host.launch();
        host.tap("Ok");
        return main;
    }

    /** The texts of the views with this id that show, top to bottom. */
    private List<String> shown(String id) {
        ArrayList<String> texts = new ArrayList<>();
        collect(host.screen(), id, texts);
        return texts;
    }

    /**
     * Walks the tree depth first and prunes any view that is not shown or has no visible part on
     * screen, together with its subtree, so pages the pager holds off screen add nothing; texts
     * come in child order.
     */
    private void collect(View view, String id, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Views are matched by their id's resource name as host.idName gives it.
        if (view instanceof TextView && id.equals(host.idName(view))) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    private void menu(MainActivity main, int item) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Asserted first because performIdentifierAction returns false and does nothing for a
        // missing item, which would let the test go on quietly.
        assertNotNull(toolbar.getMenu().findItem(item));
        toolbar.getMenu().performIdentifierAction(item, 0);
        host.settle();
    }

    /** Opens the drawer and taps its item, as NavigationView delivers the tap. */
    private void drawer(MainActivity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        host.settle();
    }

    @Test
    public void promptsOfTheFirstAndSecondLaunch() {
        // First launch: the free-version prompt shows, and Ok turns SORRY_USER off.
        MainActivity main = (MainActivity) host.launch();
        assertNotNull(host.find("This free version shows ads. The paid version has no ads."));
        host.tap("Ok");
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.SORRY_USER, true));
        // The first opening of the settings menu shows a guide; once ok_guide is tapped it does
        // not come back.
        menu(main, R.id.item_setting);
        assertNotNull(host.find("ok_guide"));
        host.tap("ok_guide");
        menu(main, R.id.item_setting);
        assertNull(host.find("ok_guide"));
        host.back();
        assertFalse("back closes the open drawer", main.isFinishing());
        host.back();
        assertTrue(main.isFinishing());
        // The first exit asks for no rating.
        assertNull(host.find("rating_bar"));

        main = (MainActivity) host.launch();
        assertNull(host.find("This free version shows ads. The paid version has no ads."));
        // On the second launch, back shows the rating prompt instead of finishing; Never stores
        // SHOW_NEVER and the next back finishes.
        host.back();
        assertNotNull(host.find("rating_bar"));
        assertFalse(main.isFinishing());
        host.tap("Never");
        assertEquals("true", ShortcutStore.getValue(main, "SHOW_NEVER"));
        host.back();
        assertTrue(main.isFinishing());
        // Both launches are counted under lunch_count.
        assertEquals(2, ShortcutStore.getInt(main, "lunch_count"));
    }

    @Test
    public void theProVersionShowsNoSorryDialog() {
        // The pro flag is stored before launch, so the free-version prompt never shows.
        ShortcutStore.putString(host.app, "norvemex_prover", "true");
        host.launch();
        assertNull(host.find("This free version shows ads. The paid version has no ads."));
    }

    @Test
    public void startupTabComesFromTheSetting() {
        // The value is lower case here and upper case in the other tests; both land on the Albums
        // tab.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("preference_key_startup_screen", "albums").commit();
        launch();
        // Album titles come in A to Z order.
        assertEquals(Arrays.asList("Alpha Rec", "Beta Rec"), shown("gridViewTitleText"));
    }

    @Test
    public void songsTabListsTheLibraryAndShuffleAllPlaysIt() {
        launch();
        host.tap("SONGS");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), shown("listViewTitleText"));
        // Shuffle all queues all three songs, starts playback and sets SHUFFLE_MODE to 1; tapping
        // a row then plays that song and opens NowPlayingActivity.
        host.tap("shuff_all_float_button");
        Common app = Common.getInstance();
        assertTrue(app.getService().isPlaying());
        assertEquals(3, app.getService().getSongList().size());
        assertEquals(1, Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0));
        host.tap("Beta");
        assertEquals("Beta", app.getService().getCurrentSong().title);
        assertTrue(host.top() instanceof NowPlayingActivity);
    }

    @Test
    public void albumsTabSortsByTheMenuChoice() {
        MainActivity main = launch();
        host.tap("ALBUMS");
        assertEquals(Arrays.asList("Alpha Rec", "Beta Rec"), shown("gridViewTitleText"));
        menu(main, R.id.album_sort_artist_name);
        assertEquals("artist", Preferences.getInstance().getString(PreferenceKey.ALBUM_SORT_ORDER, ""));
        // By artist name, Beta Rec comes first, its artist sorting ahead of Alpha Rec's, and the
        // chosen item shows as checked.
        assertEquals(Arrays.asList("Beta Rec", "Alpha Rec"), shown("gridViewTitleText"));
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.album_sort_artist_name).isChecked());
        menu(main, R.id.album_sort_type);
        assertEquals(Arrays.asList("Alpha Rec", "Beta Rec"), shown("gridViewTitleText"));
    }

    @Test
    public void artistsTabSortsByTheMenuChoice() {
        MainActivity main = launch();
        host.tap("ARTISTS");
        assertEquals(Arrays.asList("Amy", "Zed"), shown("listViewTitleText"));
        menu(main, R.id.artist_sort_no_of_songs);
        // The artist listed second has one song and the first has two, so song-count order swaps
        // them; the sort-type item then swaps them back.
        assertEquals(Arrays.asList("Zed", "Amy"), shown("listViewTitleText"));
        menu(main, R.id.artist_sort_type);
        assertEquals(Arrays.asList("Amy", "Zed"), shown("listViewTitleText"));
    }

    @Test
    public void genresTabSortsByTheMenuChoice() {
        MainActivity main = launch();
        host.tap("GENRES");
        assertEquals(Arrays.asList("Jazz", "Rock"), shown("gridViewTitleText"));
        menu(main, R.id.genre_sort_no_of_albums);
        // Rock spans two albums (Alpha Rec, and Beta Rec through Gamma) and Jazz one, so
        // album-count order puts Rock first.
        assertEquals(Arrays.asList("Rock", "Jazz"), shown("gridViewTitleText"));
        menu(main, R.id.genre_sort_type);
        menu(main, R.id.genre_sort_type);
        // Two presses of the sort-type item leave the stored value at ASC with its leading space,
        // and Jazz comes first.
        assertEquals(" ASC", Preferences.getInstance().getString(PreferenceKey.GENRE_SORT_TYPE, ""));
        assertEquals(Arrays.asList("Jazz", "Rock"), shown("gridViewTitleText"));
    }

    @Test
    public void playlistTabShowsTheSmartListsWithItsMenu() {
        MainActivity main = launch();
        host.tap("PLAYLIST");
        // The four smart lists show in this order.
        assertEquals(Arrays.asList("Recently added", "Top played", "Recently played", "Favorites"), shown("title"));
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_search));
        menu(main, R.id.item_search);
        assertTrue(host.top() instanceof SearchActivity);
    }

    @Test
    public void directoryTabBrowsesFoldersAndBackGoesUp() {
        MainActivity main = launch();
        host.tap("DIRECTORY");
        host.tap("Music");
        // Each listing starts with a row for the current folder, its name after four dots, then
        // the subfolders or files.
        assertEquals(Arrays.asList("....Music", "one", "two"), shown("listViewTitleText"));
        host.tap("two");
        assertEquals(Arrays.asList("....two", "Beta.wav", "Gamma.wav"), shown("listViewTitleText"));
        host.tap("Gamma.wav");
        assertEquals("Gamma", Common.getInstance().getService().getCurrentSong().title);
        // Back goes up one folder instead of leaving the activity.
        host.back();
        assertEquals(Arrays.asList("....Music", "one", "two"), shown("listViewTitleText"));
        assertFalse(main.isFinishing());
        // pagerAdapter and viewPager are fields of MainActivity reached from this same package.
        DirectoryFragment folders = (DirectoryFragment) main.pagerAdapter.getFragment(main.viewPager.getCurrentItem());
        // Backs out until the fragment reports the root path.
        while (!folders.getCurrentPath().equals("/")) {
            host.back();
        }
        // Back at the root sends an intent with the home category to another app, and MainActivity
        // keeps running.
        host.back();
        assertTrue(host.otherApps.get(host.otherApps.size() - 1).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void drawerOpensTheToolScreens() {
        MainActivity main = launch();
        // Each tool screen is left with back, so the drawer is opened from MainActivity again.
        drawer(main, R.id.nav_equalizer);
        assertTrue(host.top() instanceof EqualizerActivity);
        // The equalizer shows a 14000 Hz band label.
        assertNotNull(host.find("14000 Hz"));
        host.back();
        drawer(main, R.id.nav_song_cutter);
        assertTrue(host.top() instanceof RingdroidSelectActivity);
        host.back();
        drawer(main, R.id.nav_record);
        assertTrue(host.top() instanceof RecordActivity);
        host.back();
        drawer(main, R.id.nav_effect);
        assertTrue(host.top() instanceof VisualizerEffect);
    }

    @Test
    public void musicLibrarySettingHidesAFolder() {
        MainActivity main = launch();
        host.tap("SONGS");
        drawer(main, R.id.nav_library);
        assertTrue(host.top() instanceof SettingsMusicLibraryFragment);
        // Tapping the folder's path switches it to hide.
        host.tap(new File(music, "two").getPath());
        assertEquals("hide", Preferences.getInstance().getFolderVisibility(new File(music, "two").getPath()));
        host.back();
        // The pager returns to its first page and SONGS is tapped before the list is read; only
        // Alpha, from subfolder one, remains.
        main.viewPager.setCurrentItem(0, false);
        host.tap("SONGS");
        assertEquals(Arrays.asList("Alpha"), shown("listViewTitleText"));
    }

    @Test
    public void appearanceSettingDarkensTheBackgroundOfTheProVersion() {
        MainActivity main = launch();
        drawer(main, R.id.nav_setting_appearance);
        assertTrue(host.top() instanceof SettingsAppearanceFragment);
        // Dragging to 0.3 of the bar stores 30.
        PhoneHost.drag((SeekBar) host.find("appearance_alpha"), 0.3f);
        assertEquals(30, ShortcutStore.getInt(main, "ALPHA_MUSIC_LAYOUT"));
        host.back();
        // In the free version the background keeps 0.5 alpha whatever the slider holds.
        assertEquals(0.5f, main.findViewById(R.id.float_bg).getAlpha(), 0.01f);
        ShortcutStore.putString(main, "norvemex_prover", "true");
        drawer(main, R.id.nav_setting_appearance);
        host.tap("appearance_pick");
        Uri image = Uri.fromFile(new File(music, "cover.png"));
        // Answers the picker request the app sent, the first intent caught in otherApps, with the
        // image's file URI.
        shadowOf(host.top()).receiveResult(host.otherApps.get(0), Activity.RESULT_OK, new Intent().setData(image));
        host.back();
        assertEquals(image.toString(), ShortcutStore.getValue(main, "IMAGE_MUSIC_LAYOUT_URI"));
        // With the pro flag set, the stored image URI is kept and the background takes the
        // slider's 0.3.
        assertEquals(0.3f, main.findViewById(R.id.float_bg).getAlpha(), 0.01f);
    }

    @Test
    public void sleepTimerPausesAtZeroAndStopEndsIt() {
        MainActivity main = launch();
        Common app = Common.getInstance();
        // Playback starts from the first song so the timer has something to pause.
        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        drawer(main, R.id.nav_sleep);
        // Digits 1 and 2 are entered on the timer dialog before done.
        host.tap("1");
        host.tap("2");
        host.tap("done_button");
        assertEquals(main.getString(R.string.pause_timer_is_set), ShadowToast.getTextOfLatestToast());
        drawer(main, R.id.nav_sleep);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the countdown shows between 0:01 and 0:10, a range rather than one
        // exact value.
        assertTrue(((TextView) host.find("text_view_timer_dialog")).getText().toString().matches("0:(0[1-9]|10)"));
        assertTrue(app.getService().isPlaying());
        // Eleven more seconds pass the countdown's end, so playback pauses and the paused-by-timer
        // toast shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(app.getService().isPlaying());
        assertEquals(main.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());

        app.getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        drawer(main, R.id.nav_sleep);
        host.tap("5");
        host.tap("done_button");
        drawer(main, R.id.nav_sleep);
        // Stop on the reopened dialog cancels a timer of 5, so ten seconds later playback goes on.
        host.tap("Stop");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(app.getService().isPlaying());
    }

    @Test
    public void feedbackIsMailedThroughAChooser() {
        MainActivity main = launch();
        drawer(main, R.id.nav_send);
        host.type("feedback_content", "Lovely");
        host.tap("OK");
        Intent chooser = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits inside the chooser as EXTRA_INTENT, carrying the typed text and the
        // feedback recipient.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lovely", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        menu(main, R.id.item_feedback);
        assertNotNull(host.find("feedback_content"));
    }

    @Test
    public void aHighRatingOpensTheStoreAndALowOneTheFeedbackForm() {
        MainActivity main = launch();
        drawer(main, R.id.nav_rate);
        // A full rating sends the store's page for the app to another app.
        PhoneHost.drag((RatingBar) host.find("rating_bar"), 1f);
        host.settle();
        assertEquals("https://play.google.com/store/apps/details?id=com.norvemex.ea.eps.musicedgepro",
                host.otherApps.get(0).getDataString());
        drawer(main, R.id.nav_rate);
        // A rating at 0.3 of the bar opens the feedback form instead.
        PhoneHost.drag((RatingBar) host.find("rating_bar"), 0.3f);
        host.settle();
        assertNotNull(host.find("feedback_content"));
        host.back();
        // The toolbar's rate item shows the same rating bar.
        menu(main, R.id.item_rate);
        assertNotNull(host.find("rating_bar"));
    }

    @Test
    public void fadeAndLockScreenSwitchesAreSavedWithOk() {
        MainActivity main = launch();
        drawer(main, R.id.nav_volume_fade_effect);
        host.tap("button_fade_effect");
        // The fade switch is saved once Ok is tapped.
        host.tap("Ok");
        assertTrue(Preferences.getInstance().getBoolean(PreferenceKey.FADE_VOLUME_EFFECT, false));

        drawer(main, R.id.nav_show_lock_screen);
        host.tap("button_lock_screen");
        host.tap("Ok");
        // Without SERVICE_ON the lock-screen choice ends false and a guide toast shows; with
        // SERVICE_ON set to true the same taps store true.
        assertFalse(Preferences.getInstance().getBoolean(PreferenceKey.SHOW_ON_LOCK, true));
        assertEquals(main.getString(R.string.lock_need_guide), ShadowToast.getTextOfLatestToast());
        ShortcutStore.putString(main, "SERVICE_ON", "true");
        drawer(main, R.id.nav_show_lock_screen);
        host.tap("button_lock_screen");
        host.tap("Ok");
        assertTrue(Preferences.getInstance().getBoolean(PreferenceKey.SHOW_ON_LOCK, false));
    }

    @Test
    public void removingAdsAndDonatingAskTheStoreAndNeverMakeThePro() {
        MainActivity main = launch();
        drawer(main, R.id.nav_remove_ads);
        host.tap("Remove Ads");
        // With no purchase, the store answers that purchases are unavailable and the pro flag
        // stays empty.
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertEquals("", ShortcutStore.getValue(main, "norvemex_prover"));
        drawer(main, R.id.nav_donate);
        host.tap("button1");
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        // Once marked purchased, Remove Ads reports the pro version.
        BillingHelper.markPurchased("norvemex_prover");
        drawer(main, R.id.nav_remove_ads);
        host.tap("Remove Ads");
        assertEquals("You are Pro version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndPolicyGoToOtherAppsAndCommonProblemsShow() {
        MainActivity main = launch();
        drawer(main, R.id.nav_share);
        // The shared text ends with the app's package id.
        assertTrue(host.otherApps.get(0).getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.norvemex.ea.eps.musicedgepro"));
        drawer(main, R.id.nav_policy);
        // The policy item sends a VIEW intent as the second outside request.
        assertEquals(Intent.ACTION_VIEW, host.otherApps.get(1).getAction());
        drawer(main, R.id.nav_common_problem);
        assertNotNull(host.find("Common problems"));
    }
}
