/*
 * Drives the full-screen now-playing screen: a pager of song pages, transport buttons, a seek bar,
 * repeat and shuffle toggles, a sleep timer, a volume dialog and a style chooser, all working over
 * the app's playback service or, when that service is not running, over values saved in
 * Preferences. Buttons move the pager, and pageChangeListener turns a settled page into a
 * playSongAt call on the service. The service reports back through updateReceiver, which is
 * registered only between onStart and onStop. A single Handler runs positionUpdater, which
 * refreshes the seek bar once a second, and timerTick, which counts down the sleep timer. onResume
 * restores the icons, background, visualizer and pager from either source each time the screen
 * returns.
 */
package com.norvemex.ea.eps.musicedgepro.nowPlaying;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.activities.ActivityFragment;
import com.norvemex.ea.eps.musicedgepro.animation.ViewFadeAnimator;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.ads.AdManager;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.edge.util.ImageLoadTask;
import com.norvemex.ea.eps.musicedgepro.fragments.DismissableFragment;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.queue.QueueBottomSheet;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NowPlayingActivity extends AppCompatActivity implements HmsPickerDialogFragment.HmsPickerDialogHandler {
    private AdManager adManager;
    public ArrayList<Song> songs;
    private Handler handler;
    public NowPlayingPagerAdapter pagerAdapter;
    private Context context;
    private Common app;
    private TextView timerText;


    private QueueBottomSheet queueSheet;


    private NotScrollViewPager playlistPager;
    private RelativeLayout rootContainer;
    private RelativeLayout queueContainer;
    private ImageView playPauseIcon;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private CardView seekIndicator;
    private TextView seekIndicatorText;
    private ConstraintLayout controlsHeader;

    private SeekBar progressBar;
    private TextView positionText;
    private TextView durationText;
    ImageView bgImage;
    View bgOverlay;
    /**
     * Elapsed-realtime of the last accepted next press; nextClickListener ignores presses within
     * 1500 ms of it.
     */
    private long lastSkipTime;

    private AppBarLayout appBar;
    private MusicVisualizerWave visualizer;
    private AlertDialog dialog;
    private Toolbar toolbar;
    /**
     * Fragments added through pushFragment, in order; onBackPressed treats the last element as the
     * top of the fragment back stack, so this list must stay in step with the manager's back
     * stack.
     */
    private ArrayList<Fragment> fragmentStack;
    /**
     * Seconds left on the sleep timer; 0 or less means no timer is running, which showTimerDialog
     * uses to choose between the countdown view and the picker.
     */
    private int timerSeconds;
    private boolean active = true;

    public NowPlayingActivity() {
        this.adManager = new AdManager();
    }

    /**
     * NEED_COUNT is cleared first, so the updateRepeatLabel call below hides the repeat-count
     * layout whatever the new mode is.
     */
    View.OnClickListener repeatClickListener = view -> {
        Preferences.getInstance().putBoolean(PreferenceKey.NEED_COUNT, false);

        updateRepeatLabel();

        // Cycles REPEAT_MODE 0 to 1 to 2 and back to 0; mode 3 also returns to 0 after clearing
        // the service's A-B range. Any other stored value is left unchanged.
        if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 0) {
            Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 1);
        } else if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 1) {
            Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 2);
        } else if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 2) {

            Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 0);

            // Leaving mode 2 also sends TURNOFF_LOOP to MusicService, started by intent so it
            // works whether or not the service is already running.
            Intent intent = new Intent(getApplicationContext(), MusicService.class);
            intent.setAction("TURNOFF_LOOP");
            startService(intent);

        } else if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 3) {
            app.getService().clearAbRepeat();
            Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 0);
        }

        updateRepeatIcon();

        // After every change, MainService gets UP_DATE_SV_UI so it can refresh from the new
        // preference.
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.setAction("UP_DATE_SV_UI");
        startService(intent);

    };

    /**
     * Flips SHUFFLE_MODE between 0 and 1 and tells a running service to match; any nonzero value
     * counts as on, so the next press writes 0.
     */
    View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0) == 0) {

                if (app.isServiceRunning()) {
                    app.getService().enableShuffle();
                }

                Preferences.getInstance().putInt(PreferenceKey.SHUFFLE_MODE, 1);
            } else {


                if (app.isServiceRunning()) {
                    app.getService().disableShuffle();
                }

                Preferences.getInstance().putInt(PreferenceKey.SHUFFLE_MODE, 0);
            }

            updateShuffleIcon();

            // The song list is re-read off the main thread, because shuffling reorders it, then
            // the adapter is reattached on the main thread and the pager jumps, without animation,
            // to the current song.
            new AsyncTask<Void, Void, Void>() {


                @Override
                protected Void doInBackground(Void... voids) {

                    if (app.isServiceRunning()) {
                        songs = app.getService().getSongList();
                    } else {
                        songs = app.getDatabase().getQueue();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    playlistPager.setAdapter(pagerAdapter);

                    if (app.isServiceRunning()) {
                        playlistPager.setCurrentItem(app.getService().getCurrentSongIndex(), false);
                    } else {

                        playlistPager.setCurrentItem(Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, 0), false);
                    }
                }
            }.execute();

            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.setAction("UP_DATE_SV_UI");
            startService(intent);
        }
    };

    /**
     * Reads the player position in milliseconds and shows it in whole seconds, e.g. 95,400 ms
     * gives progress 95 and reposts itself every 1000 ms. An exception skips the repost, which
     * ends the loop until something posts it again.
     */
    public Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            try {

                int position = app.getService().getMediaPlayer().getCurrentPosition();
                Log.d("currentPosition"," = "+ position);

                progressBar.setProgress(position / 1000);
                positionText.setText(Common.formatTime(position));
                handler.postDelayed(this, 1000);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    @SuppressLint("StaticFieldLeak")
    View.OnClickListener playPauseClickListener = view -> {

        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (app.isServiceRunning()) {
            if (app.getService().isPlaying()) {
                animateToPlayIcon();
                handler.removeCallbacks(positionUpdater);
            } else {
                animateToPauseIcon();
                handler.postDelayed(positionUpdater, 500);
            }
        } else {
            // With no service yet, the first position read is delayed 1500 ms instead of 500 ms;
            // if the player is still unavailable, positionUpdater's catch ends that attempt.
            animateToPauseIcon();
            handler.postDelayed(positionUpdater, 1500);
        }

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {

                app.getPlaybackController().togglePlayPause();

                return null;
            }
        }.execute();
    };

    /**
     * Moves the pager one page back; on the first page it stays at 0. The actual song change comes
     * from pageChangeListener once the page settles.
     */
    View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int n = playlistPager.getCurrentItem() - 1;

            if (n > -1) {
                playlistPager.setCurrentItem(n, true);
            } else {
                playlistPager.setCurrentItem(0, false);
            }
        }
    };

    View.OnClickListener nextClickListener = view -> {
        // Presses closer than 1500 ms together are dropped, e.g. a press at 10,000 ms then one at
        // 11,200 ms ignores the second.
        if (SystemClock.elapsedRealtime() - lastSkipTime < 1500) return;
        lastSkipTime = SystemClock.elapsedRealtime();

        int n = playlistPager.getCurrentItem() + 1;

        // Past the last page it wraps to page 0 only when REPEAT_MODE is 1 (repeat all); otherwise
        // a toast says there is nothing to skip to.
        if (n < pagerAdapter.getCount()) {
            playlistPager.setCurrentItem(n, true);
        } else {

            if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 1) {
                playlistPager.setCurrentItem(0, false);
            } else {
                Toast.makeText(context, R.string.no_songs_to_skip_to, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Each broadcast is handled by the first matching extra in this order: JUST_UPDATE_UI,
     * EXTRA_PLAY_PAUSE, UP_DATE_NOWACTIVITY_UI, CHANGE_LIST_SONG.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent in) {

            if (in.hasExtra("JUST_UPDATE_UI")) {
                try {
                    // On a track change the pager follows the service's index and the seek bar is
                    // reset to the new duration in seconds, e.g. 215,400 ms gives a max of 215.
                    int next = app.getService().getCurrentSongIndex();

                    int current = playlistPager.getCurrentItem();

                    playlistPager.setCurrentItem(next, true);
                    progressBar.setMax(app.getService().getMediaPlayer().getDuration() / 1000);
                    progressBar.setProgress(0);
                    durationText.setText(Common.formatTime(app.getService().getMediaPlayer().getDuration()));
                    if (queueSheet != null) {
                        queueSheet.getAdapter().notifyDataSetChanged();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Runs after the try block, so the position loop and the pause icon are set even
                // if reading the player failed.
                handler.post(positionUpdater);

                playPauseIcon.setImageResource(R.drawable.music_pause);
            } else if (in.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {

                // The visualizer is shown only while playing and only when EFFECT_ENABLE is not
                // the string false.
                if (app.isServiceRunning()) {
                    if (app.getService().isPlaying()) {
                        playPauseIcon.setImageResource(R.drawable.music_pause);
                        handler.post(positionUpdater);
                        if (!ShortcutStore.getValue(getApplicationContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) visualizer.show();
                    } else {
                        playPauseIcon.setImageResource(R.drawable.music_play);
                        handler.removeCallbacks(positionUpdater);
                        visualizer.hide();
                    }
                }

            } else if(in.hasExtra("UP_DATE_NOWACTIVITY_UI")){

                updateRepeatIcon();
                updateShuffleIcon();
                updateRepeatLabel();
            }else if(in.hasExtra("CHANGE_LIST_SONG")){

                resetPager();
            }
        }
    };
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {


        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            // With no running service, or a single-song list, page movement never asks the service
            // to play anything.
            if (!app.isServiceRunning() || app.getService().getSongList().size() == 1) {
                return;
            }
            // An offset of 0.0f means the pager has settled on that page. The service
            // is told to skip only when that page differs from its current index, so moving the
            // pager to the service's own index does not request a second skip.
            if (positionOffset == 0.0f && position != app.getService().getCurrentSongIndex()) {
                // The skip is posted 200 ms later, with position captured, so it uses the page that
                // settled even if the pager moves again before it runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        app.getService().playSongAt(position);
                    }
                }, 200);
            }
        }


        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Any SHUFFLE_MODE other than 0 shows the on icon.
     */
    private void updateShuffleIcon() {

        if (Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0) == 0) {
            shuffleButton.setImageResource(R.drawable.shuff_off);
        } else {
            shuffleButton.setImageResource(R.drawable.shuff_on);
        }
    }

    /**
     * Shrinks the icon to nothing in 150 ms, swaps in the play drawable, then grows it back in 150
     * ms, about 300 ms in all. The pivot is the icon's centre in pixels, e.g. a 96 by 96 view
     * pivots at 48, 48.
     */
    private void animateToPlayIcon() {
        ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, playPauseIcon.getWidth() / 2, playPauseIcon.getHeight() / 2);
        shrink.setDuration(150);
        shrink.setInterpolator(new AccelerateInterpolator());
        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, playPauseIcon.getWidth() / 2, playPauseIcon.getHeight() / 2);
        grow.setDuration(150);
        grow.setInterpolator(new DecelerateInterpolator());
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                playPauseIcon.setImageResource(R.drawable.music_play);
                playPauseIcon.startAnimation(grow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @SuppressLint({"ResourceType"})
            @Override
            public void onAnimationEnd(Animation animation) {
                playPauseIcon.setId(R.drawable.music_play);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        playPauseIcon.startAnimation(shrink);
    }

    /**
     * Same two-step 150 ms shrink and grow as animateToPlayIcon, ending on the pause drawable.
     */
    private void animateToPauseIcon() {
        ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, playPauseIcon.getWidth() / 2, playPauseIcon.getHeight() / 2);
        shrink.setDuration(150);
        shrink.setInterpolator(new AccelerateInterpolator());

        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, playPauseIcon.getWidth() / 2, playPauseIcon.getHeight() / 2);
        grow.setDuration(150);
        grow.setInterpolator(new DecelerateInterpolator());
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                playPauseIcon.setImageResource(R.drawable.music_pause);
                playPauseIcon.startAnimation(grow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @SuppressLint({"ResourceType"})
            @Override
            public void onAnimationEnd(Animation animation) {
                playPauseIcon.setId(R.drawable.music_pause);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        playPauseIcon.startAnimation(shrink);
    }

    /**
     * Used when nothing is playing: rebuilds the pager through resetPager, then fills the times
     * and seek bar from the saved SONG_TOTAL and SONG_CURRENT values. Those are milliseconds,
     * shown as text and divided by 1000 for the bar, e.g. 180,000 gives max 180.
     */
    private void refreshUi() {
        updateRepeatIcon();
        updateShuffleIcon();
        resetPager();
        updateRepeatLabel();

        durationText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0)));
        positionText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0)));
        progressBar.setMax(Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        progressBar.setProgress(Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }


    /**
     * Used while playing: unlike refreshUi it only moves the pager to the current song and does
     * not reattach the adapter.
     */
    private void refreshFromPlayback() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLabel();

        if (app.isServiceRunning()) {
            playlistPager.setCurrentItem(app.getService().getCurrentSongIndex(), false);
        } else {
            playlistPager.setCurrentItem(Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, 0), false);
        }

        durationText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0)));
        positionText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0)));
        progressBar.setMax(Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        progressBar.setProgress(Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }

    /**
     * The custom background applies only when the "norvemex_prover" string is "true". Every other
     * path, including any exception, falls back to a 0.6 overlay and ImageLoadTask.
     */
    private void loadBackground() {
        if (ShortcutStore.getValue(this, "norvemex_prover").equalsIgnoreCase("true")) {
            try {
                // -1993 marks an alpha value that was never stored
                if (ShortcutStore.getInt(NowPlayingActivity.this, "ALPHA_NOW_LAYOUT") > -1993) {

                    // The stored alpha is a percentage, e.g. 40 becomes 0.4.
                    bgOverlay.setAlpha((float) ShortcutStore.getInt(NowPlayingActivity.this, "ALPHA_NOW_LAYOUT") / 100);
                    // Image sources are tried in this order: a drawable resource id above 0, then
                    // a stored URI loaded with Picasso, then a stored bitmap blob, then
                    // ImageLoadTask.
                    if (ShortcutStore.getInt(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT") > 0) {

                        bgImage.setImageResource(ShortcutStore.getInt(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT"));
                    } else if (!ShortcutStore.getValue(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT_URI").equalsIgnoreCase("")) {
                        Uri uri = Uri.parse(ShortcutStore.getValue(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT_URI"));
                        Picasso.get().load(uri).into(bgImage);
                    } else if (ShortcutStore.getBlob(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT_BITMAP") != null) {
                        bgImage.setImageBitmap(DensityUtils.decodeBitmap(ShortcutStore.getBlob(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT_BITMAP")));
                    } else {
                        new ImageLoadTask(NowPlayingActivity.this, bgImage).execute();
                    }
                } else {
                    bgOverlay.setAlpha((float) 0.6);
                    new ImageLoadTask(NowPlayingActivity.this, bgImage).execute();
                }
            } catch (Exception exx) {
                exx.printStackTrace();
                bgOverlay.setAlpha((float) 0.6);
                new ImageLoadTask(NowPlayingActivity.this, bgImage).execute();
            }

        } else {
            bgOverlay.setAlpha((float) 0.6);
            new ImageLoadTask(NowPlayingActivity.this, bgImage).execute();
        }
    }

    /**
     * The pager starts invisible and fades in over 600 ms once it is on the right page. It keeps
     * one page off screen at first, and the limit rises to 5 a second later.
     */
    private void setupPager() {
        try {
            playlistPager.setVisibility(View.INVISIBLE);
            pagerAdapter = new NowPlayingPagerAdapter(this, getSupportFragmentManager());
            playlistPager.setAdapter(pagerAdapter);
            playlistPager.setOffscreenPageLimit(1);
            playlistPager.addOnPageChangeListener(pageChangeListener);

            if (app.isServiceRunning()) {
                playlistPager.setCurrentItem(app.getService().getCurrentSongIndex(), false);
            } else {

                playlistPager.setCurrentItem(Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, 0), false);
            }

            new ViewFadeAnimator(playlistPager, 600, 0.0f, 1.0f, new DecelerateInterpolator(2)).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This delayed raise is outside the try, so it is scheduled even when the setup above
        // throws.
        new Handler().postDelayed(() -> playlistPager.setOffscreenPageLimit(5),1000);

    }

    private void showStyleDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_style_now, null);
        final LinearLayout styleFull = dialogView.findViewById(R.id.style_full);
        final LinearLayout styleCircle = dialogView.findViewById(R.id.style_circle);
        final RadioButton styleFullRadio = dialogView.findViewById(R.id.radio_full);
        final RadioButton styleCircleRadio = dialogView.findViewById(R.id.radio_circle);
        final TextView nextButton = dialogView.findViewById(R.id.next_button);
        final ImageView preview = dialogView.findViewById(R.id.preview_layout1);
        // The next button stores the chosen style and finishes the whole activity, not just the
        // dialog; the pages take the style when the screen opens again.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1 stores the full style and 2 the circle style.
                ShortcutStore.putInt(NowPlayingActivity.this, "STYLE_NOW", styleFullRadio.isChecked() ? 1 : 2);
                finish();
            }
        });


        // The full style is preselected only when norvemex_prover is true and STYLE_NOW is 1;
        // every other case preselects the circle style.
        if (ShortcutStore.getValue(NowPlayingActivity.this, "norvemex_prover").equalsIgnoreCase("true") && ShortcutStore.getInt(getApplicationContext(),"STYLE_NOW") ==1) {
            styleFullRadio.setChecked(true);
            preview.setImageResource(R.drawable.def3);
        } else {
            styleCircleRadio.setChecked(true);
            preview.setImageResource(R.drawable.def2);
        }

        // These clicks only update the radios and preview; the next button writes STYLE_NOW.
        styleFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                styleFullRadio.setChecked(true);
                styleCircleRadio.setChecked(false);
                preview.setImageResource(R.drawable.def3);
            }
        });

        styleCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                styleFullRadio.setChecked(false);
                styleCircleRadio.setChecked(true);
                preview.setImageResource(R.drawable.def2);
            }
        });
        AlertDialog.Builder builderV = new AlertDialog.Builder(NowPlayingActivity.this);
        builderV.setView(dialogView);
        dialog = builderV.show();
    }

    @Override
    public void onDialogHmsSet(int reference, int hours, int minutes, int seconds) {
        // Converts the picked duration to seconds, e.g. 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723,
        // then starts the countdown at once.
        timerSeconds = ((hours * 60) * 60) + (minutes * 60) + seconds;
        Toast.makeText(context, R.string.pause_timer_is_set, Toast.LENGTH_SHORT).show();
        handler.post(timerTick);
    }


    /**
     * The fragment joins the manager's back stack and fragmentStack together; onBackPressed
     * depends on both being updated here.
     */
    public void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.now_playing_drawer_frame_root, fragment).addToBackStack(null);
        transaction.commit();
        fragmentStack.add(fragment);
    }

    /**
     * Each tick takes one second off, updates the countdown text if the dialog view exists, and
     * reposts. At 0 it pauses a running service, shows a toast, and removes the repost it has just
     * made, so the removal must come after postDelayed.
     */
    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            timerSeconds--;
            if (timerText != null) {
                timerText.setText(MediaUris.formatTime(context, timerSeconds));
            }
            handler.postDelayed(this, 1000);
            if (timerSeconds <= 0) {
                if (app.isServiceRunning()) {
                    app.getPlaybackController().pause();
                }
                Toast.makeText(context, R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };



    /**
     * Fades the seek indicator out over 300 ms, from 0.9 opacity to 0.
     */
    private Runnable hideIndicator = () -> new ViewFadeAnimator(seekIndicator, 300, 0.9f, 0.0f, null).start();
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            try {
                // While the player is prepared, the bar's max is reset to the track length in
                // seconds on every change. The indicator text changes only for user drags, e.g.
                // progress 75 shows as 75,000 ms formatted.
                if (app.getService().isPrepared()) {
                    seekBar.setMax(app.getService().getMediaPlayer().getDuration() / 1000);
                    if (fromUser) {
                        seekIndicatorText.setText(Common.formatTime(seekBar.getProgress() * 1000));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels any pending hide so the indicator stays visible for a new drag.
            handler.removeCallbacks(hideIndicator);
            seekIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // With a running service the player seeks to the chosen second times 1000; otherwise
            // the position is only saved to Preferences for later use.
            int v = seekBar.getProgress();
            if (app.isServiceRunning()) {
                app.getService().getMediaPlayer().seekTo(v * 1000);
            } else {
                Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, v * 1000);
                positionText.setText(Common.formatTime(progressBar.getProgress() * 1000));
            }

            handler.postDelayed(hideIndicator, 1000);
        }
    };


    /**
     * Reattaches the adapter after notifyDataSetChanged so the pager rebuilds its pages, then
     * jumps without animation to the service's index or the saved position.
     */
    public void resetPager() {

        pagerAdapter.notifyDataSetChanged();
        playlistPager.setAdapter(pagerAdapter);

        if (app.isServiceRunning()) {
            playlistPager.setCurrentItem(app.getService().getCurrentSongIndex(), false);
        } else {
            playlistPager.setCurrentItem(Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, 0), false);
        }
    }


    /**
     * The repeat-count layout is shown only when NEED_COUNT is true and REPEAT_MODE is not 0; the
     * title combines the mode with REPEAT_COUNT, e.g. mode 2 with count 3 reads as repeat one, 3
     * times.
     */
    public void updateRepeatLabel() {

        final LinearLayout repeatLayout = findViewById(R.id.repeat_layout);
        if (Preferences.getInstance().getBoolean(PreferenceKey.NEED_COUNT, false)) {
            if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 0) {
                repeatLayout.setVisibility(View.GONE);
            } else {
                repeatLayout.setAlpha(1);
                repeatLayout.setVisibility(View.VISIBLE);
                TextView title = findViewById(R.id.title_repeat);

                int currentIndex = Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0);
                int wordId = Preferences.getInstance().getInt(PreferenceKey.REPEAT_COUNT, 0);
                if (currentIndex == 1) {

                    title.setText("Repeat playlist: " + wordId + "(times)");
                } else if (currentIndex == 2) {
                    title.setText("Repeat one: " + wordId + "(times)");

                } else if (currentIndex == 3) {
                    title.setText("Repeat AB: " + wordId + "(times)");

                }

                final SwitchCompat onoffWifi = findViewById(R.id.on_off_repeat);
                // The switch is checked before the new listener is attached, and listeners react
                // only to turning off, so this call triggers nothing.
                onoffWifi.setChecked(true);
                onoffWifi.setOnCheckedChangeListener((buttonView, wantsOn) -> {

                    // Turning the switch off clears the count, sets REPEAT_MODE to 0, notifies
                    // MainService, and fades the layout out over 500 ms before hiding it.
                    if (!wantsOn) {
                        Preferences.getInstance().putBoolean(PreferenceKey.NEED_COUNT, false);
                        Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 0);

                        updateRepeatIcon();

                        Intent intent = new Intent(getApplicationContext(), MainService.class);
                        intent.setAction("UP_DATE_SV_UI");
                        startService(intent);
                        repeatLayout.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                repeatLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                });
            }
        } else {
            repeatLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Modes 2 and 3 share the repeat-once icon; an unknown mode leaves the current icon as it is.
     */
    public void updateRepeatIcon() {

        if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 0) {
            repeatButton.setImageResource(R.drawable.repeat_off);
        } else if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 2) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        } else if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 1) {
            repeatButton.setImageResource(R.drawable.repeat);
        } else if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) == 3) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        }
    }


    /**
     * Back closes things in this order: an open queue sheet, then the top pushed fragment, and
     * only then the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (queueSheet != null && queueSheet.isAdded()) {
            queueSheet.dismiss();
            queueSheet = null;
            return;
        }
        try {

            // Only close() is called on the top fragment and it is dropped from fragmentStack; the
            // manager's back stack is not popped here. If fragmentStack is empty, get(-1) throws,
            // the catch logs it, and the activity finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Fragment topFragment = fragmentStack.get(fragmentStack.size() - 1);
                if (topFragment instanceof ActivityFragment) {
                    ((ActivityFragment) topFragment).close();
                }

                if (topFragment instanceof DismissableFragment) {
                    ((DismissableFragment) topFragment).close();
                }

                fragmentStack.remove(topFragment);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adManager.showInterstitial();

        // When the screen was opened from the notification, the main activity is started before
        // finishing so that back does not leave the app.
        if (getIntent().getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false)) {
            startActivity(new Intent(NowPlayingActivity.this, MainActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_to_left);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        adManager.initAds(this);
        setContentView(R.layout.activity_now_playing_2);

        bgOverlay = findViewById(R.id.view_bg);
        bgImage = findViewById(R.id.image_bg);

        fragmentStack = new ArrayList<>();

        context = getApplicationContext();
        app = ((Common) context);
        songs = app.isServiceRunning() ? app.getService().getSongList() : app.getDatabase().getQueue();
        handler = new Handler();
        playlistPager = findViewById(R.id.nowPlayingPlaylistPager);
        playlistPager.setPagingEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        appBar = findViewById(R.id.id_toolbar_container);
        seekIndicator = findViewById(R.id.seekbarIndicatorParent);
        seekIndicatorText = findViewById(R.id.seekbarIndicatorText);
        progressBar = findViewById(R.id.nowPlayingSeekBar);
        positionText = findViewById(R.id.duration_text_now);
        durationText = findViewById(R.id.duration_text_now_sum);
        queueContainer = findViewById(R.id.queue_fragment_container);
        // The bottom bar fragment is added only on a fresh start; after recreation the fragment
        // manager restores it, and adding it again would give two.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.queue_fragment_container, new NowPlayingBottomBarFragment()).commit();
        }
        rootContainer = findViewById(R.id.nowPlayingRootContainer);


        // The app bar is pushed down by the status bar height because the window is full screen.
        RelativeLayout.LayoutParams apv = (RelativeLayout.LayoutParams) appBar.getLayoutParams();
        apv.topMargin = Common.getStatusBarHeight(this);
        apv.bottomMargin = 0;
        appBar.setLayoutParams(apv);

        playPauseIcon = findViewById(R.id.playPauseButton);
        nextButton = findViewById(R.id.nextButton);
        previousButton = findViewById(R.id.previousButton);
        shuffleButton = findViewById(R.id.shuffleButton);
        repeatButton = findViewById(R.id.repeatButton);
        controlsHeader = findViewById(R.id.now_playing_controls_header_parent);
        controlsHeader.setVisibility(View.VISIBLE);
        // When a navigation bar height is reported, the controls are lifted by it; a height of 0
        // leaves the layout margins untouched.
        int i = DensityUtils.getNavigationBarHeight(this);
        if (i != 0) {
            RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) controlsHeader.getLayoutParams();

            par.setMargins(0, 0, 0, i);


            controlsHeader.setLayoutParams(par);
        }

        setupPager();
        visualizer = findViewById(R.id.wave_visua_wave);
        progressBar.setOnSeekBarChangeListener(seekListener);

        playPauseIcon.setOnClickListener(playPauseClickListener);
        nextButton.setOnClickListener(nextClickListener);
        previousButton.setOnClickListener(previousClickListener);
        shuffleButton.setOnClickListener(shuffleClickListener);
        repeatButton.setOnClickListener(repeatClickListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_now_playing, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dropping the adapter and hiding the visualizer happen before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        pagerAdapter = null;
        if (visualizer != null) {
            visualizer.hide();
        }
        super.onDestroy();
        Log.d("DESTROYED", "DESTROYED");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == R.id.action_search) {


                // The sheet is kept in queueSheet so that a back press dismisses it first.
                queueSheet = new QueueBottomSheet();
                queueSheet.show(getSupportFragmentManager(), "BOTTOM_SHEET");
                return true;
            } else if (id == R.id.action_sleep) {
                showTimerDialog();
                return true;
            } else if (id == R.id.action_volume) {
                // Volume changes apply to STREAM_MUSIC on each progress step, with flag 0 so no
                // system volume panel appears; the bar's range is 0 to the stream's maximum.
                View dialogView = View.inflate(getApplicationContext(), R.layout.volume_dialog, null);
                final AudioManager audio = (AudioManager) NowPlayingActivity.this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                SeekBar volumeSeekBar = dialogView.findViewById(R.id.volume_seekbar_sv);
                volumeSeekBar.setMax(maxVolume);
                volumeSeekBar.setProgress(currentVolume);
                volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                AlertDialog.Builder builderV = new AlertDialog.Builder(NowPlayingActivity.this);
                builderV.setView(dialogView);
                builderV.show();
                return true;
            } else if (id == R.id.action_style) {
                showStyleDialog();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the once-a-second position loop while the screen is not in front; onResume posts
        // it again if music is playing.
        handler.removeCallbacks(positionUpdater);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Full screen is reapplied on each resume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(5894);

        try {

            loadBackground();


            // A stored COLOR_EFFECT_INT of -1993, the same marker loadBackground checks, falls
            // back to R.color.color51; any other stored int is used as the colour.
            if (!ShortcutStore.getValue(getApplicationContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
                if (ShortcutStore.getInt(getApplicationContext(), "COLOR_EFFECT_INT") != -1993) {
                    visualizer.setColor(ShortcutStore.getInt(getApplicationContext(), "COLOR_EFFECT_INT"));
                } else {
                    visualizer.setColor(getResources().getColor(R.color.color51));
                }
                visualizer.setVisibility(View.VISIBLE);
            } else {
                visualizer.setVisibility(View.GONE);
            }

            // While playing, refreshFromPlayback is used and the method returns early, skipping
            // refreshUi's pager rebuild; paused or no service ends in refreshUi.
            if (app.isServiceRunning()) {
                if (app.getService().isPlaying()) {
                    playPauseIcon.setImageResource(R.drawable.music_pause);
                    handler.post(positionUpdater);
                    if (!ShortcutStore.getValue(getApplicationContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) visualizer.show();
                    refreshFromPlayback();
                    return;
                } else {
                    playPauseIcon.setImageResource(R.drawable.music_play);
                    handler.removeCallbacks(positionUpdater);
                    visualizer.hide();
                }
            } else {
                handler.removeCallbacks(positionUpdater);
                playPauseIcon.setImageResource(R.drawable.music_play);
                visualizer.hide();
            }

            refreshUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();

        filter.addAction(MusicService.UPDATE_NOW_PLAYING_UI);
        // RECEIVER_NOT_EXPORTED exists from API 33, so older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart.
        unregisterReceiver(updateReceiver);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The same system UI value as in onResume is reapplied each time the window gets focus
        // back, e.g. after a dialog closes.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }

    }


    public void showTimerDialog() {
        // While a timer runs, the dialog shows only the countdown and stores its text view in
        // timerText for timerTick to update. Stop cancels the tick and sets the seconds to 0.
        if (timerSeconds > 0) {
            View view = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            ((LinearLayout) view.findViewById(R.id.settime_layout)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.time_count_layout)).setVisibility(View.VISIBLE);
            ((LinearLayout) view.findViewById(R.id.button_on_service)).setVisibility(View.GONE);
            timerText = view.findViewById(R.id.text_view_timer_dialog);
            new AlertDialog.Builder(this)
                    .setView(view)
                    .setPositiveButton(R.string.stop, (d, which) -> {
                        handler.removeCallbacks(timerTick);
                        timerSeconds = 0;
                    })
                    .setNegativeButton(android.R.string.no, (d, which) -> {

                    })
                    .show();
        } else {
            // With no timer running, the picker opens instead; this activity implements
            // HmsPickerDialogHandler, whose onDialogHmsSet starts the countdown.
            final HmsPickerBuilder dialog = new HmsPickerBuilder();
            dialog.setFragmentManager(getSupportFragmentManager())
                    .setStyleResId(R.style.MyCustomBetterPickerTheme)
                    .show();
        }
    }

}
