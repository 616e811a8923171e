/*
 * Builds the edge panel's full player screen and keeps it in step with playback. It shows album
 * art, song name, a seek bar with elapsed and total time, the playback controls, favorite, volume
 * and sleep-timer dialogs, and song, artist and playlist tabs. Every constructor runs initViews,
 * which binds the inflated views, fills them from values saved in ShortcutStore and Preferences,
 * and attaches touch listeners. After that the owner pushes changes through the public update
 * methods. One Handler created in initViews runs both the once-per-second progress loop and the
 * two runnables that cross-fade the background images. hideMainViews stops that loop and animates
 * the panel away before handing control back to MainService's swipe view.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvemex.ea.eps.main.SSmusicActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.SetTimePauseDialog;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.VolumDialog;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.ControlButtons;
import com.norvemex.ea.eps.musicedgepro.edge.model.DampedCosineInterpolator;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.bar.MusicVisualizerCustom;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.tabs.ArtistTab;
import com.norvemex.ea.eps.musicedgepro.edge.service.tabs.PlayListTab;
import com.norvemex.ea.eps.musicedgepro.edge.service.tabs.SongTab;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistLoader;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;

public class MusicMainView extends RelativeLayout {

    public MusicMainView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MusicMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public MusicMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Order matters: updateSongInfo needs albumArt, songNameText and favoriteButton, and
     * updatePlayPauseIcon needs common and visualizer, so each is looked up before the call that
     * reads it. common and handler must also be set before any listener or runnable can fire.
     */
    private void initViews() {

        rootView = inflate(context, R.layout.service_music_main_view, this);

        mainViewContainer = rootView.findViewById(R.id.main_view_container);

        bgMainImage = rootView.findViewById(R.id.bg_main);
        bgSubImage = rootView.findViewById(R.id.bg_sub);
        mainViewDisplay = rootView.findViewById(R.id.main_view_display);
        favoriteButton = rootView.findViewById(R.id.favorite_sv);

        // The context must be a Common; any other context throws ClassCastException here and the
        // view cannot be built.
        common = (Common) context;

        handler = new Handler();

        albumArt = rootView.findViewById(R.id.imageView_sv);
        songNameText = rootView.findViewById(R.id.text_song_sv);
        // A TextView with marquee ellipsizing only scrolls while it is selected.
        songNameText.setSelected(true);

        swipeDownLayout = rootView.findViewById(R.id.swipe_down_layout);
        setOnTouchDown(swipeDownLayout);

        seekBar = rootView.findViewById(R.id.nowPlayingSeekBar_sv);
        elapsedText = rootView.findViewById(R.id.duration_text_sv);
        totalDurationText = rootView.findViewById(R.id.duration_text_sv_sum);

        volumeDialog = rootView.findViewById(R.id.sv_volum_dialog);
        // Both dialogs start hidden; the volume and timer icons show them, and hideDialogs hides
        // them again.
        volumeDialog.hide();
        timePauseDialog = rootView.findViewById(R.id.sv_timeset_dialog);
        timePauseDialog.hide();

        // These read the values saved for the last song, so the panel shows something before the
        // service reports live state.
        updateSongInfo();
        updateTimeTexts();

        // Controllers
        repeatButton = rootView.findViewById(R.id.image_repeat_sv);
        nextButton = rootView.findViewById(R.id.image_next_sv);
        backButton = rootView.findViewById(R.id.image_back_sv);
        playPauseButton = rootView.findViewById(R.id.image_playpause_sv);
        shuffleButton = rootView.findViewById(R.id.image_nextRandom_sv);

        visualizer = rootView.findViewById(R.id.visualizer);

        updatePlayPauseIcon();
        updateRepeatIcon();
        updateShuffleIcon();

        songTitleText = rootView.findViewById(R.id.id_song_sv);
        artistText = rootView.findViewById(R.id.id_artist_sv);
        playlistText = rootView.findViewById(R.id.id_playlist_sv);

        timeSetButton = rootView.findViewById(R.id.id_time_set);
        volumeSetButton = rootView.findViewById(R.id.id_volume_set);

        songTab = rootView.findViewById(R.id.song_tab);
        artistTab = rootView.findViewById(R.id.artist_tab);

        playListTab = rootView.findViewById(R.id.playlist_tab);

        // Pink marks the selected tab heading and font_color_main marks the others; the touch
        // handler below keeps to the same scheme.
        songTitleText.setTextColor(getContext().getResources().getColor(R.color.pink));
        artistText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
        playlistText.setTextColor(getContext().getResources().getColor(R.color.font_color_main));

        seekBar.setOnSeekBarChangeListener(seekListener);

        setupButtonTouch(albumArt);
        setupButtonTouch(favoriteButton);
        setupButtonTouch(artistText);
        setupButtonTouch(playlistText);
        setupButtonTouch(songTitleText);
        setupButtonTouch(timeSetButton);
        setupButtonTouch(volumeSetButton);

        // Each control gets its own command string; its icon is refreshed separately through
        // updatePlayPauseIcon, updateModeIcons or updateNowPlaying.
        ControlButtons.attachPlayerControlListener(repeatButton, context, "repeat");

        ControlButtons.attachPlayerControlListener(shuffleButton, context, "shuff");

        ControlButtons.attachPlayerControlListener(nextButton, context, "next");

        ControlButtons.attachPlayerControlListener(backButton, context, "previous");

        ControlButtons.attachPlayerControlListener(playPauseButton, context, "playpause");

    }

    /**
     * Gives a view a press effect and its action. ACTION_DOWN scales it to 1.2 over 70 ms, and
     * ACTION_UP springs it back to 1 over 400 ms through the damped cosine interpolator. ACTION_UP
     * then dispatches on the view id. The up event is acted on wherever the finger lifts, because
     * there is no bounds check.
     */
    private void setupButtonTouch(final View button) {
        final Interpolator interpolator = new DampedCosineInterpolator();
        button.setOnTouchListener(new OnTouchListener() {

            long downTime;
            private float downX, downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        view.animate().setInterpolator(interpolator).scaleX(1.2f).scaleY(1.2f)
                                .setDuration(70);
                        break;

                    case MotionEvent.ACTION_UP:
                        view.animate().setInterpolator(interpolator).scaleX(1).scaleY(1)
                                .setDuration(400);
                        // Each heading case colours its own text pink, resets the other two, and
                        // shows its tab while hiding the other two, so exactly one tab is visible
                        // after any heading tap.
                        switch (view.getId()) {

                            case R.id.id_playlist_sv:

                                playlistText.setTextColor(getContext().getResources()
                                        .getColor(R.color.pink));
                                songTitleText.setTextColor(getContext().getResources()
                                        .getColor(R.color.font_color_main));
                                artistText.setTextColor(getContext().getResources()
                                        .getColor(R.color.font_color_main));

                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(INVISIBLE);

                                playListTab.setVisibility(VISIBLE);

                                break;

                            case R.id.id_artist_sv:

                                artistText.setTextColor(getContext().getResources()
                                        .getColor(R.color.pink));
                                songTitleText.setTextColor(getContext().getResources()
                                        .getColor(R.color.font_color_main));
                                playlistText.setTextColor(getContext().getResources()
                                        .getColor(R.color.font_color_main));

                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(VISIBLE);
                                playListTab.setVisibility(INVISIBLE);

                                break;

                            case R.id.id_song_sv:

                                songTitleText.setTextColor(getContext().getResources()
                                        .getColor(R.color.pink));
                                artistText.setTextColor(getContext().getResources()
                                        .getColor(R.color.font_color_main));
                                playlistText.setTextColor(getContext().getResources()
                                        .getColor(R.color.font_color_main));

                                songTab.setVisibility(VISIBLE);
                                artistTab.setVisibility(INVISIBLE);
                                playListTab.setVisibility(INVISIBLE);

                                break;

                            case R.id.imageView_sv:

                                // The activity starts 650 ms later, after hideMainViews has begun
                                // its 345 ms and 600 ms steps, so the panel is largely cleared
                                // first. FLAG_ACTIVITY_NEW_TASK is what lets startActivity run
                                // from a context that is not an Activity.
                                hideMainViews();

                                final Intent intent = new Intent(getContext(), SSmusicActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                final Handler handler = new Handler();
                                handler.postDelayed(() -> getContext().startActivity(intent), 650);

                                break;

                            case R.id.favorite_sv:

                                // If the database or service call throws, this stays false and the
                                // update below still goes out with is_love false.
                                boolean isLoveStatus = false;

                                try {

                                    common.getDatabase().toggleFavorite(common.getService().getCurrentSong());

                                    // The state is read back after toggling rather than inferred.
                                    // A favorite shows the no_love drawable, the same mapping used
                                    // in setFavoriteIcon and updateNowPlaying.
                                    if (common.getDatabase().isFavorite(common.getService().getCurrentSong().id)) {
                                        favoriteButton.setImageResource(R.drawable.no_love);
                                        isLoveStatus = true;
                                    } else {
                                        favoriteButton.setImageResource(R.drawable.love);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The same intent, with action UPDATE_FAVORITE_UI and extra
                                // is_love, is both delivered to MainService and broadcast, so any
                                // receiver of either path gets the new state.
                                Intent intentFv = new Intent(getContext(), MainService.class);
                                intentFv.setAction("UPDATE_FAVORITE_UI");
                                intentFv.putExtra("is_love", isLoveStatus);
                                getContext().startService(intentFv);
                                getContext().sendBroadcast(intentFv);

                                break;

                            case R.id.id_volume_set:

                                volumeDialog.show();

                                break;

                            case R.id.id_time_set:

                                timePauseDialog.show();

                                break;

                        }

                        break;

                    default:
                        break;
                }
                // Returning true consumes every event, so the views wired here get no default
                // click handling.
                return true;
            }
        });

    }

    /**
     * Starts true so the first toggleBackground runs fadeInSubBg.
     */
    private boolean bgPage2Shown = true;
    /**
     * While true, the first fade-in with a bitmap shows it at once without animating. Both fade
     * runnables clear it whenever they hit the no-bitmap branch.
     */
    private boolean bgFirstShow = true;
    private Handler handler;
    private ImageView bgMainImage, bgSubImage;
    private Bitmap bgBitmap;

    /**
     * Timeline after a call: progress updates stop and dialogs hide at once, while the container
     * fades out and the display slides top to bottom. At 345 ms MainService's root and background
     * views are hidden. At 500 ms the swipe view is made visible while its alpha animates from 0
     * to 1 over 500 ms. At 600 ms the pager returns to page 0.
     */
    private void hideMainViews() {

        stopProgressUpdates();

        hideDialogs();

        Animation topToBottom = AnimationUtils.loadAnimation(getContext(),
                R.anim.top_to_bot);
        mainViewContainer.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_out_service));
        mainViewDisplay.startAnimation(topToBottom);

        final Handler handler = new Handler();
        handler.postDelayed(() -> ServiceViewPager.viewPager
                .setCurrentItem(0), 600);

        Handler handler2 = new Handler();
        handler2.postDelayed(() -> {

            MainService.rootView.setVisibility(GONE);

            MainService.backgroundView.setVisibility(GONE);

            MainService.rootView.setAlpha(0);

        }, 345);

        // Alpha is zeroed now, before the swipe view becomes visible, so it appears transparent
        // and then fades in instead of popping.
        MainService.swipeView.setAlpha(0);
        MainService.swipeView.animate().alpha(1).setDuration(500).setStartDelay(500);

        Handler handler3 = new Handler();
        handler3.postDelayed(() -> {

            MainService.swipeView.setVisibility(VISIBLE);

        }, 500);

        // The edge view is parked one full real screen width off screen: to the right when the
        // stored direction is "right" (any case), otherwise to the left.
        String edgeDirection = ShortcutStore.getValue(getContext(), "SET_EDGE_DIRECTION");

        if (edgeDirection.equalsIgnoreCase("right")) {
            ServiceViewPager.edgeView.setX(MainService.getRealScreenSize(getContext()).x);
        } else {
            ServiceViewPager.edgeView.setX(-MainService.getRealScreenSize(getContext()).x);
        }

        ServiceViewPager.backgroundImage.setAlpha(0f);

    }

    ConstraintLayout mainViewContainer, mainViewDisplay;
    ImageView repeatButton, nextButton, backButton,
            playPauseButton, shuffleButton, favoriteButton, timeSetButton, volumeSetButton;

    MusicVisualizerCustom visualizer;

    /**
     * Mode 0 shows repeat_off, 1 shows repeat, and both 2 and 3 show repeat_once. Any other stored
     * value leaves the current icon unchanged.
     */
    public void updateRepeatIcon() {

        int repeatMode = Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0);

        if (repeatMode == 0) {

            repeatButton.setImageResource(R.drawable.repeat_off);

        } else if (repeatMode == 2) {

            repeatButton.setImageResource(R.drawable.repeat_once);

        } else if (repeatMode == 1) {

            repeatButton.setImageResource(R.drawable.repeat);

        } else if (repeatMode == 3) {

            repeatButton.setImageResource(R.drawable.repeat_once);

        }

    }

    /**
     * Loads asynchronously through Universal Image Loader. Success shows a circle-cropped bitmap
     * with no padding. Failure shows the placeholder inset by 12 dp. Padding is reset on each
     * result, so a later success after a failure loses the inset.
     */
    public void loadAlbumArt(String imageUri) {

        ImageLoader.getInstance().displayImage(imageUri, albumArt, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String uri, View view) {
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                albumArt.setImageBitmap(DensityUtils.makeCircle(loadedImage));
                albumArt.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                albumArt.setImageResource(R.drawable.song_image_item);
                int padding = DensityUtils.dpToPx(getContext(), 12f);
                albumArt.setPadding(padding, padding, padding, padding);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
            }
        });

    }

    /**
     * A null songName leaves the current title in place; the play state always updates the icon
     * and the visualizer.
     */
    public void setPlayingState(boolean isPlaying, String songName) {

        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.startRefreshing();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stopRefreshing();
        }

        if (songName != null) {
            songNameText.setText(songName);
        }

    }

    /**
     * isFavorite is unboxed at the if, so it must not be null. Repeat and shuffle icons are
     * refreshed from Preferences as well.
     */
    public void updateNowPlaying(boolean isPlaying, String songName, Boolean isFavorite) {

        if (isPlaying) {
            visualizer.startRefreshing();
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            visualizer.stopRefreshing();
            playPauseButton.setImageResource(R.drawable.music_play);
        }

        if (songName != null) {
            songNameText.setText(songName);
        }

        if (isFavorite)
            favoriteButton.setImageResource(R.drawable.no_love);
        else
            favoriteButton.setImageResource(R.drawable.love);

        updateRepeatIcon();
        updateShuffleIcon();

    }

    public void updateVisualizer() {

        // The short-circuit means getService is only consulted when the service reports it is
        // running.
        if (common.isServiceRunning() && common.getService().isPlaying()) {

            visualizer.startRefreshing();

        } else {

            visualizer.stopRefreshing();

        }

    }

    public void updateModeIcons() {

        updateRepeatIcon();
        updateShuffleIcon();

    }

    /**
     * Reloads all three tabs; the playlist tab is filled through a new PlaylistLoader rather than
     * directly.
     */
    public void refreshTabs() {

        songTab.loadSongs();
        artistTab.loadArtists();

        new PlaylistLoader(getContext()).execute();

    }

    SongTab songTab;
    ArtistTab artistTab;

    PlayListTab playListTab;

    /**
     * The seek bar works in whole seconds while Preferences stores milliseconds: a saved total of
     * 215400 ms gives a max of 215. When the service is not running, the elapsed text comes from
     * the saved position instead of the player. The total text always comes from Preferences.
     */
    public void updateProgress() {

        seekBar.setMax(Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);

        if (common.isServiceRunning()) {
            if (common.getService().isPlaying()) {
                // Posting starts the once-per-second loop. Removing the callback ends it when
                // playback is paused or the service is gone, and keeps a second call from
                // starting a second loop.
                handler.removeCallbacks(progressUpdater);
                handler.post(progressUpdater);
            } else {
                handler.removeCallbacks(progressUpdater);
            }
        } else {
            handler.removeCallbacks(progressUpdater);
            elapsedText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0)));
        }

        totalDurationText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0)));

    }

    /**
     * Needed before hiding, because otherwise the loop keeps reposting itself every second.
     */
    public void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    public void hideDialogs() {
        timePauseDialog.hide();
        volumeDialog.hide();
    }

    // Refreshes the seek bar and elapsed time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        // 63500 ms becomes 63 s, so the bar shows 63 and the text formatTime(63000). If any call
        // throws, for example because there is no service, the repost is skipped and the loop ends
        // until updateProgress starts it again.
        @Override
        public void run() {
            try {
                int seekTime = common.getService().getMediaPlayer().getCurrentPosition() / 1000;
                seekBar.setProgress(seekTime);
                elapsedText.setText(Common.formatTime(seekTime * 1000));

                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private SeekBar seekBar;

    /**
     * Keeps the seek bar and the player in step: the max is corrected from the player, and a new
     * position is applied when the user lets go.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            try {

                // The max is replaced by the player's own duration in seconds whenever it is
                // prepared, so a stale saved total is corrected on the next progress change.
                if (common.getService().isPrepared()) {

                    seekBar.setMax(common.getService().getMediaPlayer().getDuration() / 1000);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Seeking happens only on release, not during the drag, so the player is not sent a
            // seek for every intermediate value.
            int progress = seekBar.getProgress();

            if (common.isServiceRunning()) {

                // Progress is in seconds, so it is scaled back to milliseconds: 90 becomes
                // seekTo(90000).
                common.getService().getMediaPlayer().seekTo(progress * 1000);

            } else {

                // With no service, the position is saved to Preferences, where updateProgress and
                // updateTimeTexts read it back.
                Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, progress * 1000);

                elapsedText.setText(Common.formatTime(MusicMainView.this.seekBar.getProgress() * 1000));

            }

        }

    };

    private TextView elapsedText, totalDurationText;
    View swipeDownLayout;

    ImageView albumArt;
    TextView songNameText;
    TextView artistText;
    TextView playlistText;
    TextView songTitleText;
    View rootView;

    VolumDialog volumeDialog;
    SetTimePauseDialog timePauseDialog;

    Common common;

    /**
     * A null bitmap is ignored and does not flip the background. Each non-null call stores the
     * bitmap and alternates between fadeInSubBg and fadeOutSubBg.
     */
    public void setBgPage2(Bitmap bmp) {
        if (bmp != null) {
            bgBitmap = bmp;
            toggleBackground();
        }
    }

    // Alternates between fading the sub background in and out
    public void toggleBackground() {

        // Removing before posting stops repeated calls from queueing the same runnable twice. Each
        // new bitmap goes onto whichever layer ends up visible: the sub image on fade-in, the main
        // image under it on fade-out.
        if (bgPage2Shown) {
            bgPage2Shown = false;
            handler.removeCallbacks(fadeInSubBg);
            handler.post(fadeInSubBg);
        } else {
            bgPage2Shown = true;
            handler.removeCallbacks(fadeOutSubBg);
            handler.post(fadeOutSubBg);
        }

    }

    Runnable fadeInSubBg = new Runnable() {
        @Override
        public void run() {

            // This branch runs when toggleBackground is called before any bitmap was set; it shows
            // the fallback colour with no image.
            if (bgBitmap == null) {
                bgFirstShow = false;
                bgSubImage.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgSubImage.setImageResource(0);
            } else {

                // The first real bitmap is shown immediately with no animation, and the method
                // returns before the fade-in.
                if (bgFirstShow) {
                    bgFirstShow = false;
                    bgSubImage.setImageBitmap(bgBitmap);
                    bgSubImage.setVisibility(VISIBLE);
                    return;
                }

                bgSubImage.clearColorFilter();

                bgSubImage.setImageBitmap(bgBitmap);
            }

            bgSubImage.setVisibility(VISIBLE);

            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);

            bgSubImage.startAnimation(fadeIn);

        }
    };

    Context context;

    /**
     * The main image beneath gets the new bitmap or the fallback colour first. The sub image is
     * then faded out and set INVISIBLE when the animation ends, revealing the main image. Both
     * branches attach the same end behaviour.
     */
    Runnable fadeOutSubBg = new Runnable() {
        @Override
        public void run() {

            Animation fadeOut;

            Animation.AnimationListener listener;

            if (bgBitmap == null) {

                bgFirstShow = false;

                bgMainImage.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgMainImage.setImageResource(0);

                fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);

                listener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(INVISIBLE);
                    }
                };

            } else {
                bgMainImage.clearColorFilter();
                bgMainImage.setImageBitmap(bgBitmap);
                fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                listener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(INVISIBLE);
                    }
                };
            }

            fadeOut.setAnimationListener(listener);

            // The animation runs on the sub image, not the main one, because the sub layer sits
            // over the main image.
            bgSubImage.startAnimation(fadeOut);

        }
    };

    // Hides the main view on a vertical swipe of more than 30 pixels
    private void setOnTouchDown(final View viewFind) {
        viewFind.setOnTouchListener(new OnTouchListener() {

            float downY;

            float upY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        downY = event.getY();

                        break;

                    case MotionEvent.ACTION_UP:
                        upY = event.getY();

                        // The distance is absolute, so a swipe either way counts: down at 100 and
                        // up at 135 gives 35 and hides the panel, while up at 125 does not.
                        if (Math.abs(upY - downY) > 30) {
                            hideMainViews();
                        }
                        break;
                }
                // Returning false passes each event on to the view's own onTouchEvent. ACTION_UP
                // only reaches this listener if that default handling claimed the gesture on
                // ACTION_DOWN.
                return false;
            }
        });
    }

    /**
     * A favorite shows no_love and a non-favorite shows love, the same mapping used by the
     * favorite button handler.
     */
    public void setFavoriteIcon(final boolean isFavorite) {

        if (isFavorite)
            favoriteButton.setImageResource(R.drawable.no_love);
        else
            favoriteButton.setImageResource(R.drawable.love);

    }

    /**
     * Any exception skips the rest: if the album art lookup throws, the song name and favorite
     * icon are not set either. SERVICE_ISFAVORITE is compared as text, so only "true" in any case
     * counts as a favorite.
     */
    private void updateSongInfo() {

        try {
            loadAlbumArt(MediaUris.getAlbumArtUri(ShortcutStore.getLong(context, "SERVICE_IMAGE_PATH")).toString());

            songNameText.setText(ShortcutStore.getValue(context, "SERVICE_SONG_NAME"));

            String isFavorite = ShortcutStore.getValue(context, "SERVICE_ISFAVORITE");

            if (isFavorite.equalsIgnoreCase("true")) {
                favoriteButton.setImageResource(R.drawable.no_love);
            } else {
                favoriteButton.setImageResource(R.drawable.love);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any nonzero shuffle mode counts as on.
     */
    private void updateShuffleIcon() {

        int shuffleMode = Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0);

        if (shuffleMode == 0) {
            shuffleButton.setImageResource(R.drawable.shuff_off);
        } else {
            shuffleButton.setImageResource(R.drawable.shuff_on);
        }

    }

    /**
     * Icon and visualizer are driven together, so a stopped or absent service shows play with the
     * visualizer halted.
     */
    private void updatePlayPauseIcon() {

        if (common.isServiceRunning() && common.getService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.startRefreshing();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stopRefreshing();
        }

    }

    /**
     * Both values are stored in milliseconds and go straight to formatTime without conversion.
     */
    private void updateTimeTexts() {

        try {
            totalDurationText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0)));

            elapsedText.setText(Common.formatTime(Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
