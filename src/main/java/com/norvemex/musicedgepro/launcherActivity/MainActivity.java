/*
 * Hosts the main library screen: a seven-page pager with tabs, a sliding navigation drawer that
 * shrinks the content beside it, an options menu rebuilt for whichever tab is showing, and a stack
 * of fragments laid over the pages. Back presses unwind in a fixed order: fragments pushed over
 * the pages, then folder navigation in the directory tab, then the drawer, then a launch-counted
 * rating prompt. Drawer items open other screens or small settings dialogs that write to
 * Preferences or ShortcutStore. A sleep timer shares one Handler, a seconds counter and an
 * optional countdown label between the picker callback, the timer dialog and a self-rescheduling
 * Runnable. onResume fills the background either from images stored in ShortcutStore or from a
 * blurred copy of the system wallpaper built on an AsyncTask.
 */
package com.norvemex.musicedgepro.launcherActivity;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.FeedbackDialogView;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.RateDialogBuilder;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.activities.ActivityFragment;
import com.norvemex.ea.eps.musicedgepro.album.AlbumFragment;
import com.norvemex.ea.eps.musicedgepro.artists.ArtistListFragment;
import com.norvemex.ea.eps.musicedgepro.callbacks.MainActivityCallback;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.VisualizerEffect;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.BillingHelper;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.folder.DirectoryFragment;
import com.norvemex.ea.eps.musicedgepro.fragments.DismissableFragment;
import com.norvemex.ea.eps.musicedgepro.genre.GenreFragment;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment2;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
import com.norvemex.ea.eps.musicedgepro.setting.SettingsAppearanceFragment;
import com.norvemex.ea.eps.musicedgepro.setting.SettingsMusicLibraryFragment;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RecordActivity;
import com.norvemex.ea.eps.musicedgepro.songCutter.activities.RingdroidSelectActivity;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as its own drawer item listener, as the receiver of the hours-minutes-seconds picker result
 * through onDialogHmsSet, and as the MainActivityCallback that child lists use to report that
 * playback started.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        HmsPickerDialogFragment.HmsPickerDialogHandler, MainActivityCallback {

    private android.support.v7.widget.Toolbar toolbar;
    public MainPagerAdapter pagerAdapter;
    /**
     * Public so other code can read the current page; onPrepareOptionsMenu and onBackPressed both
     * key their behaviour off its current item.
     */
    public ViewPager viewPager;
    private Resources resources;
    private TabLayout tabLayout;
    private AppBarLayout appBarLayout;
    /**
     * Holds the menu last passed to onPrepareOptionsMenu, which clears and refills this same
     * object every time it runs.
     */
    private Menu menu;
    private ImageView proBackground;
    /**
     * Shared with the user guide's button listener, which dismisses whatever dialog this field
     * holds when it is clicked; showUserGuide assigns it before showing.
     */
    AlertDialog dialog;
    private Common app;
    private Context context;
    DrawerLayout drawerLayout;
    /**
     * Created in onCreate on the main thread, so the timer Runnable and its Toasts also run on the
     * main thread.
     */
    private Handler handler;
    /**
     * Sleep timer remaining seconds; a value above zero is what makes showSleepTimerDialog show
     * the countdown instead of the picker.
     */
    private int timerSeconds;
    /**
     * Null until a countdown dialog has been shown; the timer Runnable writes the remaining time
     * into it only when it is set.
     */
    private TextView timerTextView;
    /**
     * Fragments added over the pager by pushFragment, last one on top; onBackPressed pops from the
     * end.
     */
    private ArrayList<Fragment> fragmentStack;
    /**
     * The container both for pushed fragments and for the drawer slide transform, so scaling it
     * also scales anything pushed over the pages.
     */
    RelativeLayout mainParent;
    final int sentinelCode = 3846;
    View floatBackground;

    /**
     * Matches the stored startup screen name against the tab titles without regard to case, so
     * "albums" selects index 2. If nothing matches, the pager keeps its current item; the default
     * "EDGE" resolves to index 0.
     */
    private void selectStartupTab(String[] titles) {
        // Reads the app-wide default SharedPreferences, not the Preferences wrapper used elsewhere
        // in this class.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Common.getInstance());

        String defaultTitle = "EDGE";
        String startupTab = prefs.getString("preference_key_startup_screen", defaultTitle);
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equalsIgnoreCase(startupTab)) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }

    private String[] createTabNames() {
        final String[] titles = {"EDGE", "SONGS", "ALBUMS", "ARTISTS", "PLAYLIST", "GENRES", "DIRECTORY"};
        // The same array is returned after setTabTitles, so the pager and the startup lookup see
        // whatever it holds afterwards.
        MediaQuery.setTabTitles(titles);
        return titles;
    }

    /**
     * Returns true only when it shows the prompt, which tells onBackPressed to keep the activity
     * open. The count goes up once per call, and the prompt appears on even counts: a stored 3
     * becomes 4 and shows it, and 4 becomes 5 and does not. Once the SHOW_NEVER value reads
     * "true", the counter stops changing and the method always returns false.
     */
    private boolean showPeriodicPrompt() {
        if (!ShortcutStore.getValue(this, "SHOW_NEVER")
                .equalsIgnoreCase("true")) {
            int lunchCount = 0;
            lunchCount = ShortcutStore.getInt(this, "lunch_count");

            // Clamps a negative stored value, so the first increment always yields at least 1.
            if (lunchCount < 0)
                lunchCount = 0;

            //Increment the Counter
            lunchCount++;
            ShortcutStore.putInt(this, "lunch_count", lunchCount);

            // Show the prompt on every second launch count
            if (lunchCount % 2 == 0) {
                showDonateDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the user to the launcher home screen without finishing this activity, so the library
     * stays in the back stack.
     */
    private void goToHome() {
        Intent homeIntent = new Intent();
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeIntent);
    }

    /**
     * Shows only while the ShortcutStore flag is not "true" and the SORRY_USER preference is still
     * at its default true. Pressing Ok clears that preference, so the dialog appears at most until
     * it has been acknowledged once.
     */
    private void showSorryDialog() {
        if (!ShortcutStore.getValue(this, "norvemex_prover").equalsIgnoreCase("true")) {
            if (Preferences.getInstance().getBoolean(Preferences.PreferenceKey.SORRY_USER, true)) {
                LayoutInflater inflater = LayoutInflater.from(this);

                View view = inflater.inflate(
                        R.layout.sorry_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(
                        "Ok",
                        (dialog, which) -> {

                            Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SORRY_USER, false);

                            dialog.dismiss();

                        });

                // Create and show your dialog
                builder.setView(view);
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * Shows the guide dialog until its button is pressed once, because the click both dismisses
     * the dialog and sets FIST_USER_GUIDE to false.
     */
    private void showUserGuide() {

        if (Preferences.getInstance().getBoolean(Preferences.PreferenceKey.FIST_USER_GUIDE, true)) {

            LayoutInflater inflater = LayoutInflater.from(this);

            View view = inflater.inflate(
                    R.layout.user_guide_dialog, null);
            final Button button = (Button) view.findViewById(R.id.ok_guide);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Preferences.getInstance().putBoolean(Preferences.PreferenceKey.FIST_USER_GUIDE, false);

                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);

            // Create and show your dialog
            builder.setView(view);
            dialog = builder.create();
            // The window background is made transparent so only the inflated layout is visible;
            // requireNonNull throws if the dialog has no window.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(
                    android.R.color.transparent);
            dialog.show();

        }
    }

    private void showCommonProblemDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(
                R.layout.common_problem_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setPositiveButton(
                        "Ok",
                        (dialog, which) -> dialog.dismiss());

        // Create and show your dialog
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * Public and reached from the drawer's remove-ads item. The "Remove Ads" button builds a fresh
     * BillingHelper per click, then either starts a purchase for the product key that the rest of
     * this class reads as an unlock flag, or shows a Toast if the helper reports it as already
     * bought.
     */
    public void showRemoveAdsDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(
                R.layout.sorry_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder
                .setNegativeButton(
                        "Remove Ads",
                        (dialog, which) -> {


                            BillingHelper helper = new BillingHelper(MainActivity.this);
                            helper.setActivity(MainActivity.this);
                            helper.startSetup();

                            if (!helper.isPurchased("norvemex_prover")) {
                                helper.purchase("norvemex_prover");
                            } else {
                                Toast.makeText(MainActivity.this, "You are Pro version", Toast.LENGTH_LONG).show();
                            }

                            dialog.dismiss();

                        });
        builder
                .setPositiveButton(
                        "No",
                        (dialog, which) -> dialog.dismiss());

        // Create and show your dialog
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * Shows a switch seeded from SHOW_ON_LOCK and writes the preference only when Ok is pressed,
     * so closing the dialog any other way changes nothing.
     */
    private void showLockScreenDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(
                R.layout.lock_screen_dialog, null);

        Switch showOnLockScreenSwitch = (Switch) view.findViewById(R.id.button_lock_screen);
        showOnLockScreenSwitch.setChecked(Preferences.getInstance().getBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, false));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setPositiveButton(
                        "Ok",
                        (dialog, which) -> {

                            // Turning the switch on is accepted only if the ShortcutStore
                            // SERVICE_ON value is "true". Otherwise the preference is forced back
                            // to false and a guidance Toast is shown. Inside these lambdas, this
                            // is the activity, not the dialog.
                            if (showOnLockScreenSwitch.isChecked()) {
                                if (!ShortcutStore.getValue(this, "SERVICE_ON")
                                        .equalsIgnoreCase("true")) {
                                    Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, false);
                                    Toast.makeText(this, getResources().getString(R.string.lock_need_guide), Toast.LENGTH_LONG).show();
                                } else {
                                    Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, true);
                                }
                            } else {
                                Preferences.getInstance().putBoolean(Preferences.PreferenceKey.SHOW_ON_LOCK, false);
                            }

                            dialog.dismiss();

                        });
        // Create and show your dialog
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * Mirrors the lock-screen dialog: the switch starts from FADE_VOLUME_EFFECT and its state is
     * saved only on Ok.
     */
    private void showFadeVolumeDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(
                R.layout.fade_volume_dialog, null);

        Switch fadeVolumeUpSwitch = (Switch) view.findViewById(R.id.button_fade_effect);
        fadeVolumeUpSwitch.setChecked(Preferences.getInstance().getBoolean(Preferences.PreferenceKey.FADE_VOLUME_EFFECT, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setPositiveButton(
                        "Ok",
                        (dialog, which) -> {

                            if (fadeVolumeUpSwitch.isChecked()) {
                                Preferences.getInstance().putBoolean(Preferences.PreferenceKey.FADE_VOLUME_EFFECT, true);

                            } else {
                                Preferences.getInstance().putBoolean(Preferences.PreferenceKey.FADE_VOLUME_EFFECT, false);
                            }

                            dialog.dismiss();

                        });
        // Create and show your dialog
        builder.setView(view);
        builder.create();
        builder.show();
    }

    @Override
    public void onDialogHmsSet(final int reference, final int hours, final int minutes, final int seconds) {

        // Converts the picked time to seconds, so 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
        timerSeconds = hours * 60 * 60 + minutes * 60 + seconds;
        Toast.makeText(context, R.string.pause_timer_is_set, Toast.LENGTH_SHORT).show();
        // post, not postDelayed, so the first countdown tick and its decrement run right away
        // rather than after a second.
        handler.post(timerRunnable);
    }

    /**
     * Sends a feedback e-mail through an app chooser.
     *
     * @param recipients
     * @param subject
     * @param chooserTitle
     * @param message
     */
    public void sendFeedbackEmail(final String[] recipients, final String subject,
                                  final String chooserTitle, final String message) {

        // Recipients go in as an array under EXTRA_EMAIL, so each element becomes its own address;
        // the chooser lets the user pick any app that accepts ACTION_SEND with this type.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(emailIntent, chooserTitle));
    }

    /**
     * Dispatches on the item id only. Every branch falls through to return true, including the
     * skin item, which has an empty branch, so the drawer marks any tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        final int itemId = item.getItemId();

        if (itemId == R.id.nav_equalizer) {
            //Go with our own custom Equalizer
            final Intent equalizerIntent = new Intent(MainActivity.this, EqualizerActivity.class);
            MainActivity.this.startActivity(equalizerIntent);
        } else if (itemId == R.id.nav_library) {
            // These settings classes are started as activities through explicit Intents, so they
            // must be declared as activities for startActivity to succeed.
            MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsMusicLibraryFragment.class));
        } else if (itemId == R.id.nav_sleep) {

            showSleepTimerDialog();
        } else if (itemId == R.id.nav_setting_appearance) {
            MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsAppearanceFragment.class));
        } else if (itemId == R.id.nav_song_cutter) {
            MainActivity.this.startActivity(new Intent(MainActivity.this, RingdroidSelectActivity.class));
        } else if (itemId == R.id.nav_record) {
            MainActivity.this.startActivity(new Intent(MainActivity.this, RecordActivity.class));
        } else if (itemId == R.id.nav_send) {
            showFeedbackDialog();
        } else if (itemId == R.id.nav_rate) {
            showRateDialog();
        } else if (itemId == R.id.nav_policy) {
            openPolicyPage();
        } else if (itemId == R.id.nav_skin) {

        } else if (itemId == R.id.nav_effect) {
            MainActivity.this.startActivity(new Intent(MainActivity.this, VisualizerEffect.class));
        } else if (itemId == R.id.nav_donate) {

            // The donate item builds its own BillingHelper and hands it, already set up, to
            // DensityUtils, which shows the dialog.
            final BillingHelper helper = new BillingHelper(this);
            helper.setActivity(this);
            helper.startSetup();

            DensityUtils.showDonateDialog(helper, this);

        } else if (itemId == R.id.nav_common_problem) {
            showCommonProblemDialog();

        } else if (itemId == R.id.nav_volume_fade_effect) {
            showFadeVolumeDialog();
        } else if (itemId == R.id.nav_show_lock_screen) {

            showLockScreenDialog();

        } else if (itemId == R.id.nav_remove_ads) {
            //remove ads dialog
            showRemoveAdsDialog();
        } else if (itemId == R.id.nav_share) {

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK is set even though an activity is starting it, so the share target opens in
            // its own task.
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.setType("text/plain");
            String shareBody = "https://play.google.com/store/apps/details?id=com.norvemex.ea.eps.musicedgepro";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(sharingIntent);
        }
        return true;
    }

    /**
     * Adds the fragment on top of the main container rather than replacing the pages, and records
     * it so onBackPressed can close it later. commitAllowingStateLoss avoids the exception a plain
     * commit throws after the activity state has been saved, at the cost of possibly losing this
     * add on restore.
     */
    public void pushFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_parent, fragment);
        ft.commitAllowingStateLoss();
        fragmentStack.add(fragment);
    }

    /**
     * Any failure to start the viewer, such as no app handling the link, is printed and otherwise
     * ignored.
     */
    public void openPolicyPage() {
        try {
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://drive.google.com/drive/u/0/my-drive")));
        } catch (Exception anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * The custom FeedbackDialogView supplies the text field. On Ok, the feedback address resource
     * is split on ";", so "a;b" gives two recipients, and the text is passed to sendFeedbackEmail.
     * The dialog is dismissed even if building the mail throws.
     */
    public void showFeedbackDialog() {
        try {
            final FeedbackDialogView dialog_view = new FeedbackDialogView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(dialog_view);
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, whichButton) -> dialog.dismiss());

            builder.setPositiveButton(android.R.string.ok,
                    (dialog, whichButton) -> {
                        try {

                            final CheckBox checkBox = (CheckBox) dialog_view.findViewById(R.id.attach_log);
                            final EditText contentEdit = (EditText) dialog_view.findViewById(R.id.feedback_content);

                            String[] recipient = getString(R.string.feedback_mail).split(";");
                            sendFeedbackEmail(recipient,
                                    getString(R.string.feedback_subject),
                                    getString(R.string.feedback_title),
                                    contentEdit.getText().toString());
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }

            );
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Picker cancel callback; timerSeconds and the handler are left untouched, so no timer starts.
     */
    public void onDialogCancelled() {
        //Do nothing
    }

    /**
     * Menu-triggered rating dialog: cancelable, with the same 4.0 threshold and listener type as
     * showDonateDialog.
     */
    public void showRateDialog() {
        try {
            new RateDialogBuilder.Builder(this)
                    .setThreshold(4.0f)
                    .setListener(new RatingListener())
                    .setCancelable(true)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to super, which keeps the support library's forwarding of results to
        // fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Close pushed fragments first, then the drawer
        try {
            // A pushed fragment always takes the back press first. close() is called for each
            // known type it matches, and it is then dropped from the list. Any removal from the
            // fragment manager is left to close(), so a pushed fragment of another type is only
            // forgotten by the list.
            if (fragmentStack.size() > 0) {
                Fragment f = fragmentStack.get(fragmentStack.size() - 1);
                if (f instanceof ActivityFragment) {
                    ActivityFragment activityFragment = (ActivityFragment) f;
                    activityFragment.close();
                }
                if (f instanceof PlaylistFragment2) {
                    PlaylistFragment2 playlistFragment = (PlaylistFragment2) f;
                    playlistFragment.close();
                }
                if (f instanceof DismissableFragment) {
                    DismissableFragment dismissableFragment = (DismissableFragment) f;
                    dismissableFragment.close();
                }
                fragmentStack.remove(f);
                return;
            }
            // With nothing pushed, the directory tab consumes every back press: it walks up one
            // folder, or at "/" it moves the task to the home screen instead of closing.
            Fragment f = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (f instanceof DirectoryFragment) {
                DirectoryFragment df = (DirectoryFragment) f;
                if (df.getCurrentPath().equals("/")) {
                    goToHome();
                } else {
                    df.navigateUp();
                }
                return;
            }
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {

                // The periodic prompt is counted only on a back press that falls through to the
                // default handling. While it shows, the activity stays; its "Later" closes it.
                if (!showPeriodicPrompt()) super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Runs when the system delivers a configuration change to this instance instead of
        // recreating it; the drawer is closed so the content returns to full size for the new
        // layout.
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_name_label);
        // The application object is cast to Common, which the timer Runnable later uses to reach
        // the playback service.
        this.app = (Common) this.getApplicationContext();

        this.handler = new Handler();
        // Create the Activity's layout view
        this.setContentView(R.layout.activity_main_transparent);

        // Fullscreen hides the status bar, and the default action bar is hidden before the toolbar
        // from the layout is installed as the support action bar further down.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        proBackground = (ImageView) this.findViewById(R.id.bg_pro);
        floatBackground = this.findViewById(R.id.float_bg);
        this.mainParent = (RelativeLayout) this.findViewById(R.id.main_parent);

        this.context = this;

        fragmentStack = new ArrayList<Fragment>();

        // The first launch, and the launch after "Build library", fills the artist and genre tables.
        if (Preferences.getInstance().getBoolean(Preferences.PreferenceKey.FIRST_LAUNCH, true)) {
            Preferences.getInstance().putBoolean(Preferences.PreferenceKey.FIRST_LAUNCH, false);
            this.app.getDatabase().buildLibrary(this);
        }

        this.tabLayout = (TabLayout) this.findViewById(R.id.id_tabs);
        this.viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        // Titles must exist before the adapter is built, and the adapter must be attached before
        // selectStartupTab, because setCurrentItem needs pages to select.
        final String[] titles = createTabNames();

        this.pagerAdapter = new MainPagerAdapter(this.getSupportFragmentManager(), titles, this);
        this.viewPager.setAdapter(this.pagerAdapter);

        // Select the Tab, if Requested to, else leave on default
        selectStartupTab(titles);
        // Keep all tabs in memory
        this.viewPager.setOffscreenPageLimit(7);

        // Tabs are created from the adapter's page titles, so this has to follow setAdapter;
        // MediaUris then styles the tabs that now exist.
        this.tabLayout.setupWithViewPager(viewPager);

        MediaUris.setupTabLayout(this.context, this.tabLayout);

        MediaUris.setupActivity(this);

        this.toolbar = (android.support.v7.widget.Toolbar) this.findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) this.findViewById(R.id.id_toolbar_container);

        this.setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        this.toolbar.setNavigationOnClickListener(
                view -> {
                    onPrepareOptionsMenu(menu);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                });

        final NavigationView navigationView = (NavigationView) this.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        try {
            // The NavigationView's first child is assumed to be its menu list; a failed cast lands
            // in the catch and only the scrollbar change is skipped.
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);

            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        // Toggles the drawer open or closed on each tap of the toolbar's navigation icon.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });

        // A transparent scrim keeps the content undimmed while it shrinks beside the drawer.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // At full open, with slideOffset 1, the content scales to 1 - 0.3 = 0.7 of its
                // size.
                float scaleFactor = .3f;

                float slideX = drawerView.getWidth() * slideOffset;


                // Controls the scaling of the activity using the slideOffset value
                mainParent.setScaleX(1 - (slideOffset * scaleFactor));
                mainParent.setScaleY(1 - (slideOffset * scaleFactor));

                // Controls the translation of the activity using the slideOffset value
                // The translation offset needs to take into account the scaling factor so that it remains aligned with the edge of the screen
                mainParent.setTranslationX(slideX - ((mainParent.getWidth() * slideOffset * scaleFactor) / 2));
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_nav);

        findViewById(R.id.shuff_all_float_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();
                intent.setAction("ACTION_SHUFF_ALL");
                // Sends an implicit broadcast with a custom action string; whatever receiver
                // registers for that exact action does the shuffle.
                sendBroadcast(intent);
            }
        });

        // Runs last in onCreate, after the layout and drawer are ready, so the dialog shows over
        // the finished screen.
        showSorryDialog();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection based on ActionBar action provided
        try {
            // Dialog and drawer items fall back to super. Sort items save the new order in
            // Preferences, refresh the matching tab's fragment and then reach
            // invalidateOptionsMenu, which makes onPrepareOptionsMenu re-check the chosen entry.
            // Any exception is printed, and super still decides the return value.
            switch (item.getItemId()) {
                case R.id.item_feedback:
                    this.showFeedbackDialog();
                    return super.onOptionsItemSelected(item);
                case R.id.item_rate:
                    this.showRateDialog();
                    return super.onOptionsItemSelected(item);
                case R.id.item_setting:
                    showUserGuide();
                    // The first tap on settings shows the one-time guide and opens the drawer
                    // behind it; later taps only open the drawer.
                    drawerLayout.openDrawer(Gravity.START);
                    return super.onOptionsItemSelected(item);
                case R.id.item_search:
                    MainActivity.this.startActivity(new Intent(MainActivity.this, SearchActivity.class));
                    return true;

                case R.id.album_sort_no_of_songs:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "numsongs");
                    // Scans all seven pages by title instead of a fixed index, then casts that
                    // page's fragment; the cast holds only while the adapter returns an
                    // AlbumFragment for the "ALBUMS" page.
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            ((AlbumFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.album_sort_artist_name:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "artist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            ((AlbumFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.album_sort_year:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "minyear");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            ((AlbumFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.album_sort_name:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "album");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            ((AlbumFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.album_sort_default:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "album_key");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            ((AlbumFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.album_sort_type:

                    // Flips the stored direction between " ASC" and " DESC", leading space
                    // included, so a stored " ASC" becomes " DESC". An unrecognised stored value
                    // also flips to " ASC".
                    if (Preferences.getInstance().getString(Preferences.PreferenceKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_TYPE, " DESC");
                    } else {
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_TYPE, " ASC");
                    }
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ALBUMS")) {
                            ((AlbumFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;

                // Artist sort items follow the album pattern: save the key, then refresh the page
                // titled "ARTISTS" through its ArtistListFragment.
                case R.id.artist_sort_name:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "artistName");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            ((ArtistListFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.artist_sort_no_of_albums:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            ((ArtistListFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.artist_sort_no_of_songs:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            ((ArtistListFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.artist_sort_type:
                    if (Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_TYPE, " DESC");
                    } else {
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_TYPE, " ASC");
                    }
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("ARTISTS")) {
                            ((ArtistListFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;

                // Genre sort items do the same against the page titled "GENRES" and GenreFragment.
                case R.id.genre_sort_no_of_albums:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.GENRE_SORT_ORDER, "noOfAlbumsInGenre");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("GENRES")) {
                            ((GenreFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.genre_sort_name:
                    Preferences.getInstance().putString(Preferences.PreferenceKey.GENRE_SORT_ORDER, "genreName");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("GENRES")) {
                            ((GenreFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                case R.id.genre_sort_type:
                    if (Preferences.getInstance().getString(Preferences.PreferenceKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        Preferences.getInstance().putString(Preferences.PreferenceKey.GENRE_SORT_TYPE, " DESC");
                    } else {
                        Preferences.getInstance().putString(Preferences.PreferenceKey.GENRE_SORT_TYPE, " ASC");
                    }
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getPageTitle(i).equals("GENRES")) {
                            ((GenreFragment) pagerAdapter.getFragment(i)).onUpdateUi();
                        }
                    }
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A list on this screen started playback: the now-playing screen is opened.
     */
    @Override
    public void onPlaybackStarted() {
        // A child list reports that playback started, and the full now-playing screen is opened on
        // top.
        startActivity(new Intent(this, NowPlayingActivity.class));
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clearing first stops menus from different tabs piling up, since this reuses the same
        // Menu object on each call.
        menu.clear();
        this.menu = menu;
        // Called to inflate the options menu based on the Tab View
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        try {
            // The menu is chosen by the selected tab's text, so these strings must match the
            // titles from createTabNames exactly, case included. A missing tab throws into the
            // catch and leaves the menu empty.
            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
            if (tab.getText().equals("EDGE"))
                getMenuInflater().inflate(R.menu.menu_edge, menu);
            else if (tab.getText().equals("SONGS"))
                getMenuInflater().inflate(R.menu.menu_song, menu);
            else if (tab.getText().equals("ALBUMS")) {
                getMenuInflater().inflate(R.menu.menu_album, menu);

                // The sort-direction item is checked for ascending and unchecked for descending,
                // matching the toggle in onOptionsItemSelected.
                if (Preferences.getInstance().getString(Preferences.PreferenceKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.album_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.album_sort_type).setChecked(false);
                }
                MenuItem mi = null;

                // Checks the item for the stored album order; a stored value outside these five
                // leaves every order item unchecked.
                String ALBUM_SORT_ORDER = Preferences.getInstance().getString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "album_key");
                if (ALBUM_SORT_ORDER.equalsIgnoreCase("album_key")) {
                    mi = menu.findItem(R.id.album_sort_default);
                    mi.setChecked(true);
                } else if (ALBUM_SORT_ORDER.equalsIgnoreCase("album")) {
                    mi = menu.findItem(R.id.album_sort_name);
                    mi.setChecked(true);
                } else if (ALBUM_SORT_ORDER.equalsIgnoreCase("numsongs")) {
                    mi = menu.findItem(R.id.album_sort_no_of_songs);
                    mi.setChecked(true);
                } else if (ALBUM_SORT_ORDER.equalsIgnoreCase("minyear")) {
                    mi = menu.findItem(R.id.album_sort_year);
                    mi.setChecked(true);
                } else if (ALBUM_SORT_ORDER.equalsIgnoreCase("artist")) {
                    mi = menu.findItem(R.id.album_sort_artist_name);
                    mi.setChecked(true);
                }
            } else if (tab.getText().equals("ARTISTS")) {
                getMenuInflater().inflate(R.menu.menu_artist, menu);

                if (Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.artist_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.artist_sort_type).setChecked(false);
                }
                MenuItem mi = null;

                // The artist default "artistName" matches the first branch, so on a fresh install
                // the name item is checked.
                String ARTIST_SORT_ORDER = Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "artistName");

                if (ARTIST_SORT_ORDER.equalsIgnoreCase("artistName")) {
                    mi = menu.findItem(R.id.artist_sort_name);
                    mi.setChecked(true);
                } else if (ARTIST_SORT_ORDER.equalsIgnoreCase("noOfAlbumsByArtist")) {
                    mi = menu.findItem(R.id.artist_sort_no_of_albums);
                    mi.setChecked(true);
                } else if (ARTIST_SORT_ORDER.equalsIgnoreCase("noOfTracksByArtist")) {
                    mi = menu.findItem(R.id.artist_sort_no_of_songs);
                    mi.setChecked(true);
                }
            } else if (tab.getText().equals("PLAYLIST"))
                getMenuInflater().inflate(R.menu.menu_playlists, menu);
                // Use the Custom Default Menu for GenreTab
            else if (tab.getText().equals("GENRES")) {
                getMenuInflater().inflate(R.menu.menu_genre, menu);
                if (Preferences.getInstance().getString(Preferences.PreferenceKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.genre_sort_type).setChecked(true);
                } else {
                    menu.findItem(R.id.genre_sort_type).setChecked(false);
                }
                MenuItem mi = null;

                // Only two genre orders are recognised; any other stored value checks neither.
                String GENRE_SORT_ORDER = Preferences.getInstance().getString(Preferences.PreferenceKey.GENRE_SORT_ORDER, "genreName");

                if (GENRE_SORT_ORDER.equalsIgnoreCase("genreName")) {
                    mi = menu.findItem(R.id.genre_sort_name);
                    mi.setChecked(true);
                } else if (GENRE_SORT_ORDER.equalsIgnoreCase("noOfAlbumsInGenre")) {
                    mi = menu.findItem(R.id.genre_sort_no_of_albums);
                    mi.setChecked(true);
                }
            } else if (tab.getText().equals("DIRECTORY"))
                getMenuInflater().inflate(R.menu.menu_directory, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // With the unlock flag set, the background comes from the first source available: a
            // stored drawable id above 0, then a non-empty stored URI, then a stored bitmap blob.
            // Without the flag, the blurred wallpaper is always used.
            if (ShortcutStore.getValue(this, "norvemex_prover").equalsIgnoreCase(
                    "true")) {

                // Checking for Image
                int old_img_id = ShortcutStore.getInt(getApplicationContext(),
                        "IMAGE_MUSIC_LAYOUT");
                if (old_img_id > 0) {
                    proBackground.setImageResource(old_img_id);
                } else {
                    String old_img_uri = ShortcutStore.getValue(
                            getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI");
                    if (!old_img_uri.equalsIgnoreCase("")) {
                        Uri old_uri = Uri.parse(old_img_uri);
                        proBackground.setImageURI(old_uri);

                    } else {
                        if (ShortcutStore.getBlob(this, "IMAGE_MUSIC_LAYOUT_BITMAP") == null) {
                            new WallpaperBlurTask().execute();
                            // Returning here skips the alpha step below, so with no stored image
                            // the overlay keeps whatever alpha it already had.
                            return;
                        } else {
                            proBackground.setImageBitmap(DensityUtils.decodeBitmap(ShortcutStore.getBlob(this, "IMAGE_MUSIC_LAYOUT_BITMAP")));
                        }
                    }
                }

                // Checking for Alpha
                int old_trans_id = ShortcutStore.getInt(this,
                        "ALPHA_MUSIC_LAYOUT");
                // The stored alpha is a percentage, so 40 gives 0.4; an unset value that reads as
                // 0 makes the overlay fully transparent.
                floatBackground.setAlpha(old_trans_id / 100.0f);

            } else {

                new WallpaperBlurTask().execute();
            }


        } catch (Exception e) {
            // Any failure while loading the stored background falls back to a half-transparent
            // overlay.
            floatBackground.setAlpha(0.5f);
            e.printStackTrace();
        }
    }

    /**
     * Same rating dialog as showRateDialog, but it cannot be cancelled and is marked as not coming
     * from the menu. It is shown from showPeriodicPrompt on back presses.
     */
    public void showDonateDialog() {
        try {
            new RateDialogBuilder.Builder(this)
                    .setThreshold(4.0f)
                    .setListener(new RatingListener())
                    .setCancelable(false)
                    .setFromMenu(false)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declares no methods, so the rating listener interface leaves nothing that must be
     * implemented.
     */
    class RatingListener implements RateDialogBuilder.Builder.Listener {

    }

    /**
     * The blur runs on a background thread in doInBackground, and the image is applied on the main
     * thread in onPostExecute; each method only forwards to a helper.
     */
    public class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {
        private int blurRadius = 20;
        private float blurScale = 0.1f;

        /**
         * Runs off the main thread through doInBackground, so it must not touch views.
         */
        protected Drawable runInBackground(final Void... params) {
            return buildBlurredWallpaper();
        }

        /**
         * Returns a blurred copy of the wallpaper, or the unblurred wallpaper if blurring returns
         * null, or null if there is no wallpaper or anything throws. A wallpaper drawable that is
         * not a BitmapDrawable fails the cast and also ends as null.
         */
        private Drawable buildBlurredWallpaper() {
            try {
                final Drawable wallpaper = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                if (wallpaper != null) {
                    Bitmap bmp = ((BitmapDrawable) wallpaper).getBitmap();
                    if (bmp != null) {
                        // The scale and radius fields are passed to BitmapBlur as they stand, and
                        // its result replaces the original bitmap reference.
                        bmp = BitmapBlur.blur(bmp, this.blurScale, this.blurRadius);
                        if (bmp != null) {
                            return new BitmapDrawable(resources, bmp);
                        }
                    }

                    return wallpaper;
                }

                return null;
            } catch (final Throwable t) {
                return null;
            }
        }

        /**
         * Runs on the main thread; a null result, whether from no wallpaper or an error, shows the
         * bundled default image instead.
         */
        protected void applyWallpaper(final Drawable drawable) {
            super.onPostExecute(drawable);
            if (drawable != null) {
                proBackground.setImageDrawable(drawable);
            } else {
                proBackground.setImageResource(R.drawable.def4);
            }
        }

        @Override
        protected Drawable doInBackground(final Void... params) {
            return this.runInBackground(params);
        }

        @Override
        protected void onPostExecute(final Drawable drawable) {
            this.applyWallpaper(drawable);
        }
    }

    /**
     * A timer above zero shows a countdown dialog whose label the Runnable updates each tick; Stop
     * cancels the pending tick and zeroes the counter. With no timer running, the picker opens,
     * and its result comes back through onDialogHmsSet.
     */
    public void showSleepTimerDialog() {

        if (timerSeconds > 0) {

            View view = getLayoutInflater().inflate(R.layout.dialog_timer, null);

            ((LinearLayout) view.findViewById(R.id.settime_layout)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.time_count_layout)).setVisibility(View.VISIBLE);
            ((LinearLayout) view.findViewById(R.id.button_on_service)).setVisibility(View.GONE);

            // Storing the label here is what lets the running timer Runnable write each new value
            // into this dialog.
            timerTextView = ((TextView) view.findViewById(R.id.text_view_timer_dialog));

            new AlertDialog.Builder(this)
                    .setView(view)
                    .setPositiveButton(R.string.stop, (dialogInterface, i) -> {
                        handler.removeCallbacks(timerRunnable);
                        timerSeconds = 0;
                    })
                    .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                    }).show();

        } else {
            new HmsPickerBuilder()
                    .setFragmentManager(MainActivity.this.getSupportFragmentManager())
                    .setStyleResId(R.style.MyCustomBetterPickerTheme)
                    .show();
        }
    }

    // Counts the sleep timer down once per second and pauses playback at zero
    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            timerSeconds--;
            if (timerTextView != null) {
                timerTextView.setText(MediaUris.formatTime(context, timerSeconds));
            }
            // The next tick is scheduled before the zero check, so the removeCallbacks below is
            // what cancels it when the timer ends.
            handler.postDelayed(this, 1000);

            if (timerSeconds <= 0) {
                if (app.isServiceRunning()) {
                    app.getService().pause();
                }
                Toast.makeText(context, R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };

}
