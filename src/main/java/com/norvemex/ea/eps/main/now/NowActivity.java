/*
 * Drives the now-playing screen: it shows the current song's title, artist, cover and a blurred
 * copy of the cover as background, plus the seek bar and the shuffle, repeat, favorite,
 * sleep-timer, equalizer and queue controls. When app.isServiceRunning() is true the state comes
 * from the playback service; otherwise it comes from the stored queue and Preferences. Broadcasts
 * handled by updateReceiver, registered from onStart to onStop, push track and play-state changes
 * in, and progressRunnable polls the position once a second on the shared handler. Setting changes
 * are written to Preferences and then announced to MainService through startService intents.
 */
package com.norvemex.ea.eps.main.now;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.RepeatCustomDialog;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.animation.ViewFadeAnimator;
import com.norvemex.ea.eps.musicedgepro.artists.SongListAdapter;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.ads.AdManager;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.model.ControlButtons;
import com.norvemex.ea.eps.musicedgepro.edge.model.DampedCosineInterpolator;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.queue.QueueBottomSheet;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Its own onClick receives the clicks of the queue button and the back button, the two views
 * registered with this.
 */
public class NowActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Filled once in onCreate, from the service's song list when the service runs, otherwise from
     * the database queue.
     */
    public ArrayList<Song> queueSongs;
    private Common app;
    /**
     * Reloaded from the database queue on the background thread of loadCurrentSong's no-service
     * path.
     */
    private ArrayList<Song> songs;
    ImageView songImage;
    private TextView titleView;
    private TextView subTitleView;
    private Handler handler;
    /**
     * Set by loadSongImage and by both paths of loadCurrentSong. The overflow menu reads it to
     * open the artist or album screen.
     */
    private Song currentSong;
    ImageView listButton;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private CardView seekIndicatorCard;
    private TextView seekIndicatorText;
    private SeekBar seekBar;
    private QueueBottomSheet queueSheet;
    private ImageView favoriteButton;
    private ImageView sleepButton;
    private ImageView eqButton;
    private ImageView overflowMenuIcon;
    private PopupMenu overflowMenu;
    private ImageView bgMainView;
    private ImageView bgSubView;

    /**
     * Applied to the decor view in onCreate after the window is allowed to draw outside its
     * limits.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    /**
     * Chooses the half of the crossfade that switchBackground posts next: true posts
     * updateBgSubRunnable, false posts updateBgMainRunnable.
     */
    private boolean bgToggle = true;
    /**
     * True until the first background is drawn, so the first artwork appears on the sub view at
     * once without a fade.
     */
    private boolean bgFirstDraw = true;
    /**
     * Blurred cover of the current album, or null when it could not be read; it is also handed to
     * each new QueueBottomSheet.
     */
    private Bitmap artwork;
    /**
     * Album id whose art was last requested. It starts at 0, so the first song triggers a load
     * unless its album id is also 0.
     */
    private long lastAlbumId;
    private AdManager adManager = new AdManager();

    /**
     * Receives the UPDATE_NOW_PLAYING_UI action, and the extras it carries choose what to refresh;
     * the outer catch keeps a failure, such as reaching a service that is gone, from escaping
     * onReceive.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A new track: the seek bar max is set to the duration in seconds (a 215000 ms
                // track gives 215), the queue list is refreshed, ticking restarts, and the cover
                // and favorite icon are reloaded.
                if (intent.hasExtra("JUST_UPDATE_UI")) {
                    try {
                        seekBar.setMax(app.getService().getMediaPlayer().getDuration() / 1000);
                        seekBar.setProgress(0);
                        totalTimeText.setText(Common.formatTime(app.getService().getMediaPlayer().getDuration()));
                        if (queueSheet != null) {
                            queueSheet.getAdapter().notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Ticking restarts even when reading the duration failed, because the inner
                    // catch swallows that failure.
                    handler.post(progressRunnable);
                    playPauseButton.setImageResource(R.drawable.music_pause);
                    if (app.isServiceRunning()) {
                        // Rewinds to 0 so the player and the progress just reset on the seek bar
                        // agree.
                        app.getService().getMediaPlayer().seekTo(0);
                    }
                    loadSongImage();
                    updateFavoriteIcon();
                } else if (intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE")) {
                    if (app.isServiceRunning()) {
                        if (app.getService().isPlaying()) {
                            playPauseButton.setImageResource(R.drawable.music_pause);
                            handler.post(progressRunnable);
                        } else {
                            playPauseButton.setImageResource(R.drawable.music_play);
                            handler.removeCallbacks(progressRunnable);
                        }
                    }
                    return;
                } else if (intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                    updateRepeatIcon();
                    updateShuffleIcon();
                    updateRepeatLabel();
                    return;
                }
                // Reached after the new-track branch and for intents carrying none of the three
                // extras.
                loadCurrentSong();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * First half of the background crossfade: the new artwork goes onto the sub view on top and
     * fades in over the main view. switchBackground alternates it with updateBgMainRunnable.
     */
    Runnable updateBgSubRunnable = new Runnable() {
        @Override
        public void run() {
            if (artwork == null) {
                bgFirstDraw = false;
                // No artwork: the sub view gets the solid main color as background and is still
                // faded in below.
                bgSubView.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                // The very first draw has nothing underneath to fade from, so it is shown at once
                // and the method returns before the animation.
                if (bgFirstDraw) {
                    bgFirstDraw = false;
                    bgSubView.setImageBitmap(artwork);
                    bgSubView.setVisibility(View.VISIBLE);
                    return;
                }
                // Drops any color filter left on the view so the new bitmap shows in its own
                // colors.
                bgSubView.clearColorFilter();
                bgSubView.setImageBitmap(artwork);
            }
            bgSubView.setVisibility(View.VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            bgSubView.startAnimation(fadeIn);
        }
    };

    /**
     * Second half of the background crossfade. The new artwork goes onto the main view underneath,
     * then the sub view, still showing the previous image, fades out and is hidden when the fade
     * ends. Because switchBackground alternates this with updateBgSubRunnable, the old image is
     * never removed before the new one is behind it.
     */
    Runnable updateBgMainRunnable = new Runnable() {
        @Override
        public void run() {
            // With no artwork the main view takes the solid color and the sub view fades out to
            // reveal it.
            if (artwork == null) {
                bgFirstDraw = false;
                bgMainView.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bgSubView.startAnimation(animation);
            } else {
                // Clears any color filter before the new bitmap is placed under the fading sub
                // view.
                bgMainView.clearColorFilter();
                bgMainView.setImageBitmap(artwork);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                try {
                    bgSubView.startAnimation(animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Toggles SHUFFLE_MODE between 0 and 1; any nonzero value counts as on and is turned back to
     * 0. The service is told only when it runs, but the preference is always written, then the
     * icon is redrawn and MainService is asked to refresh its own UI.
     */
    View.OnClickListener shuffleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Preferences.getInstance().getInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0) == 0) {
                if (app.isServiceRunning()) {
                    app.getService().enableShuffle();
                }
                Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 1);
            } else {
                if (app.isServiceRunning()) {
                    app.getService().disableShuffle();
                }
                Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0);
            }
            updateShuffleIcon();
            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.setAction("UP_DATE_SV_UI");
            startService(intent);
        }
    };
    /**
     * Seconds left in the sleep countdown shown by the dialog; timerRunnable decrements it once
     * per second.
     */
    private int timerRemaining;
    /**
     * Text view of the countdown dialog; the reference stays set after the dialog closes, and
     * timerRunnable writes to it whenever it is not null.
     */
    private TextView timerText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    public NowActivity() {
    }

    /**
     * Gives the favorite, sleep and equalizer buttons a press effect and their action. Press grows
     * the view to 1.2 in 70 ms; release shrinks it back over 400 ms. Returning true consumes every
     * event, so the action is dispatched here by view id on ACTION_UP and no separate click
     * listener is needed.
     */
    private void setupTouchAnimation(final View view) {
        final Interpolator touchInterpolator = new DampedCosineInterpolator();

        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();

                        // ViewPropertyAnimator starts on its own on the next frame, so no start()
                        // call is needed.
                        v.animate()
                                .scaleX(1.2f)
                                .scaleY(1.2f)
                                .setDuration(70)
                                .setInterpolator(touchInterpolator);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(400)
                                .setInterpolator(touchInterpolator);
                        Intent intent;
                        switch (v.getId()) {
                            case R.id.favorite_song:
                                try {
                                    // Toggles the song in the database, then reads the stored
                                    // state back to choose the icon, so the icon matches what was
                                    // actually saved. MainService gets the new state through
                                    // UPDATE_FAVORITE_UI with the is_love extra.
                                    Song currentSong = app.getService().getCurrentSong();
                                    app.getDatabase().toggleFavorite(currentSong);
                                    boolean isLoved = false;
                                    if (app.getDatabase().isFavorite(app.getService().getCurrentSong().id)) {
                                        isLoved = true;
                                        // Same icon mapping as updateFavoriteIcon, so both paths
                                        // show the same icon for the same state.
                                        favoriteButton.setImageResource(R.drawable.favorite_no);
                                    } else {
                                        favoriteButton.setImageResource(R.drawable.favorite_yes);
                                    }
                                    Intent updateFavIcon = new Intent(getApplicationContext(), MainService.class);
                                    updateFavIcon.setAction("UPDATE_FAVORITE_UI");
                                    updateFavIcon.putExtra("is_love", isLoved);
                                    startService(updateFavIcon);
                                } catch (Exception e) {
                                    // Any failure, for example no service to ask for the current
                                    // song, is printed and the icon is left unchanged.
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.now_sleep:
                                showSleepTimerDialog();
                                break;
                            case R.id.now_eq:
                                intent = new Intent(getApplicationContext(), EqualizerActivity.class);
                                startActivity(intent);
                                break;
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Loads the current song's cover from its album art Uri into the large image; on a load error
     * the callback puts the def1 drawable in its place. It reads the song from the service, so it
     * expects the service to be running.
     */
    private void loadSongImage() {
        currentSong = app.getService().getCurrentSong();
        final Uri img = MediaUris.getAlbumArtUri(currentSong.albumId);
        Picasso.get().load(img).into(songImage);
        try {
            Picasso.get().load(img).into(songImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    NowActivity.this.songImage.setImageResource(R.drawable.def1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the player every 1000 ms. The position in milliseconds drives the text, and whole
     * seconds drive the seek bar: 83500 ms gives progress 83 and text from 83500. The repost sits
     * after the reads, so an exception ends the chain until something posts it again.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long currentPosition = app.getService().getMediaPlayer().getCurrentPosition();
                Log.d("currentPosition", " = " + currentPosition);
                seekBar.setProgress((int) (currentPosition / 1000));
                currentTimeText.setText(Common.formatTime((int) currentPosition));
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * SHUFFLE_MODE 0 shows the off icon; any other value shows the on icon.
     */
    private void updateShuffleIcon() {
        if (Preferences.getInstance().getInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0) == 0) {
            shuffleButton.setImageResource(R.drawable.shuffle_all_icon);
        } else {
            shuffleButton.setImageResource(R.drawable.now_shuff_on);
        }
    }

    /**
     * Fills the screen from stored values when nothing is playing. Times are stored in
     * milliseconds and the seek bar uses seconds: a stored total of 240000 gives max 240, and a
     * position of 61500 gives progress 61.
     */
    private void restoreUi() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLabel();
        updateFavoriteIcon();

        totalTimeText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0)));
        currentTimeText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0)));

        seekBar.setMax(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        seekBar.setProgress(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }

    /**
     * Called by onResume while playing; it reads the same stored values, and progressRunnable then
     * overwrites the position with the live one.
     */
    private void resetUi() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLabel();
        updateFavoriteIcon();

        totalTimeText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0)));
        currentTimeText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0)));

        seekBar.setMax(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        seekBar.setProgress(Preferences.getInstance().getInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }

    /**
     * Only a NullPointerException, for example from a missing current song, is caught here; any
     * other exception goes to the caller.
     */
    private void updateFavoriteIcon() {
        try {
            if (app.getDatabase().isFavorite(app.getService().getCurrentSong().id)) {
                favoriteButton.setImageResource(R.drawable.favorite_no);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_yes);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted 1000 ms after a drag ends and cancelled when a new one starts, so the time indicator
     * stays up while the user is seeking.
     */
    private Runnable hideIndicatorRunnable = () -> new ViewFadeAnimator(seekIndicatorCard, 300, 0.9f, 0f, null).start();
    /**
     * The seek bar counts whole seconds while the player works in milliseconds, so values are
     * multiplied or divided by 1000 at each crossing.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // The max is refreshed from the player on every change, but only once the service
                // reports a prepared player.
                if (app.getService().isPrepared()) {
                    seekBar.setMax(app.getService().getMediaPlayer().getDuration() / 1000);
                    if (fromUser) {
                        // Only user drags update the indicator: progress 95 shows
                        // formatTime(95000). The ticks from progressRunnable leave it untouched.
                        seekIndicatorText.setText(Common.formatTime(seekBar.getProgress() * 1000));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels a hide still pending from the previous drag so the card does not fade
            // mid-drag.
            handler.removeCallbacks(hideIndicatorRunnable);
            seekIndicatorCard.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress 95 seeks the player to 95000 ms; with no service running the value is
            // stored as the position for later.
            int progress = seekBar.getProgress();
            if (app.isServiceRunning()) {
                app.getService().getMediaPlayer().seekTo(progress * 1000);
            } else {
                // The stored seek position is in milliseconds, the seek bar in seconds
                Preferences.getInstance().putInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION, progress * 1000);
                currentTimeText.setText(Common.formatTime(NowActivity.this.seekBar.getProgress() * 1000));
            }
            handler.postDelayed(hideIndicatorRunnable, 1000);
        }
    };
    /**
     * Handles the overflow menu and always returns false. The artist item opens ActivityCommon
     * with the artist name, SongListAdapter.callFrom and the artist id as text. The album item
     * opens AlbumActivity with the album id, name, artist and cover Uri. The custom repeat item
     * opens the repeat dialog only while the service runs, else it shows a toast. A null
     * currentSong ends in the outer catch.
     */
    private PopupMenu.OnMenuItemClickListener overflowItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                Intent goToAlbum;
                FragmentTransaction transaction;
                Intent intent;

                switch (item.getItemId()) {
                    case R.id.go_to_this_artist:
                        intent = new Intent(getApplicationContext(), ActivityCommon.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("TITLE_FRAGMENT", currentSong.artist);
                        intent.putExtra("CALL_FROM_CLASS", SongListAdapter.callFrom);
                        intent.putExtra("ADAPTER_VALUE", String.valueOf(currentSong.artistId));
                        startActivity(intent);
                        return false;
                    case R.id.go_to_this_album:
                        goToAlbum = new Intent(getApplicationContext(), AlbumActivity.class);
                        goToAlbum.putExtra("EXTRA_ALBUM_ID", currentSong.albumId);
                        goToAlbum.putExtra("EXTRA_ALBUM_NAME", currentSong.album);
                        goToAlbum.putExtra("EXTRA_ALBUM_ARTIST", currentSong.artist);
                        goToAlbum.putExtra("EXTRA_IMAGE_URI",
                                MediaUris.getAlbumArtUri(currentSong.albumId).toString());
                        goToAlbum.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goToAlbum);
                        return false;
                    case R.id.custom_repeat:
                        try {
                            if (app.isServiceRunning()) {
                                transaction = getSupportFragmentManager().beginTransaction();
                                RepeatCustomDialog dialogFragment = new RepeatCustomDialog();
                                dialogFragment.show(transaction, "repeatCustomDialog");
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.start_playback_to_activate_ab_repeat, Toast
                                        .LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                }

                return false;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
    };
    /**
     * Shows the popup that onCreate built and anchored to the overflow icon.
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            overflowMenu.show();
        }
    };

    /**
     * There are two paths. Without the service, the song list comes from the database and the
     * index from CURRENT_SONG_POSITION; an index out of range is caught and yields no artwork.
     * On both, the background is refreshed only when the album id differs from the last one
     * loaded. Either way title, subtitle and the blurred artwork are handed over on the main
     * thread, and a null artwork switches the background to the solid color.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadCurrentSong() {
        // No service: the queue and the stored position give the song, and both the list lookup
        // and the cover decode run on the background thread.
        if (!app.isServiceRunning()) {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    // The same blur values as the service path, so both paths produce the same
                    // background.
                    int blurRadius = 3;
                    float blurScale = 0.04f;
                    int songIndex;
                    // The same album as the shown background: it stays, as on the service's path.
                    boolean sameAlbum;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            // These field writes happen off the main thread, and onPostExecute
                            // reads currentSong afterwards on the main thread.
                            songs = app.getDatabase().getQueue();
                            songIndex = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                            currentSong = songs.get(songIndex);
                            if (lastAlbumId != currentSong.albumId) {
                                // The id is recorded before decoding, so a failed decode returns
                                // null, sameAlbum stays false, and the background switches to the
                                // solid color; later calls for that album do not retry.
                                lastAlbumId = currentSong.albumId;
                                Uri albumArt = MediaUris.getAlbumArtUri(currentSong.albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),
                                        albumArt), blurScale, blurRadius);
                            }
                            sameAlbum = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // Title and artist are set even when the background is kept.
                        if (currentSong != null) {
                            titleView.setText(currentSong.title);
                            subTitleView.setText(currentSong.artist);
                        }
                        if (sameAlbum) {
                            return;
                        }
                        artwork = bitmap;
                        switchBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With the service, title and artist are set at once on the main thread; only the
            // cover decode and blur go to a background task.
            currentSong = app.getService().getCurrentSong();
            if (currentSong != null) {
                titleView.setText(currentSong.title);
                subTitleView.setText(currentSong.artist);
                if (lastAlbumId != currentSong.albumId) {
                    // Recorded before the task starts, so another call for the same album while
                    // the decode runs does not start a second one.
                    lastAlbumId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {
                        int blurRadius = 3;
                        float blurScale = 0.04f;
                        // Read here, on the main thread: a later update may set currentSong to null.
                        long albumId = currentSong.albumId;

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            Uri albumArt = MediaUris.getAlbumArtUri(albumId);
                            try {
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),
                                        albumArt), blurScale, blurRadius);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            // A null bitmap from a failed decode makes the next crossfade step
                            // draw the solid color.
                            artwork = bitmap;
                            switchBackground();
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Alternates the two crossfade halves. The first call posts the sub runnable and sets bgToggle
     * to false, the second posts the main runnable and sets it back to true. removeCallbacks drops
     * a pending run of the same half, so rapid changes do not queue it twice.
     */
    public void switchBackground() {
        if (bgToggle) {
            bgToggle = false;
            handler.removeCallbacks(updateBgSubRunnable);
            handler.post(updateBgSubRunnable);
        } else {
            bgToggle = true;
            handler.removeCallbacks(updateBgMainRunnable);
            handler.post(updateBgMainRunnable);
        }
    }

    /**
     * REPEAT_MODE 0 shows the plain icon, 1 the repeat-on icon, and both 2 and 3 the repeat-one
     * icon; any other value leaves the current icon.
     */
    public void updateRepeatIcon() {
        if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 0) {
            repeatButton.setImageResource(R.drawable.now_repeat);
        } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 2) {
            repeatButton.setImageResource(R.drawable.now_repeat_one);
        } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 1) {
            repeatButton.setImageResource(R.drawable.now_repeat_on);
        } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 3) {
            repeatButton.setImageResource(R.drawable.now_repeat_one);
        }
    }

    /**
     * The interstitial is requested before the screen closes; the vertical swipe in onCreate also
     * ends here.
     */
    @Override
    public void onBackPressed() {
        adManager.showInterstitial();
        super.onBackPressed();
    }

    /**
     * Each tap on the queue button builds a new sheet with the current blurred artwork and keeps
     * it in queueSheet, so the receiver can refresh that sheet's list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.now_list:
                queueSheet = new QueueBottomSheet(artwork);
                queueSheet.show(getSupportFragmentManager(), "BOTTOM_SHEET");
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * The window flags go in before setContentView, and app and handler are set before any
     * listener or runnable can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.activity_now_ssms);
        app = (Common) getApplicationContext();
        handler = new Handler();

        queueSongs = app.isServiceRunning() ? app.getService().getSongList() : app.getDatabase().getQueue();

        bgMainView = (ImageView) findViewById(R.id.bg_main);
        bgSubView = (ImageView) findViewById(R.id.bg_sub);

        titleView = (TextView) findViewById(R.id.song_name);
        subTitleView = (TextView) findViewById(R.id.sub_name);

        ConstraintLayout headerLayout = (ConstraintLayout) findViewById(R.id.now_playing_controls_header_parent);
        // The bottom controls are lifted by the navigation bar height because the window draws
        // under the system bars.
        final int navBarHeight = DensityUtils.getNavigationBarHeight(this);
        ConstraintLayout.LayoutParams headerLayoutParams = (ConstraintLayout.LayoutParams) headerLayout.getLayoutParams();
        headerLayoutParams.setMargins(0, 0, 0, navBarHeight);
        headerLayout.setLayoutParams(headerLayoutParams);

        // The cover is square: half the screen height minus 100 dp, capped at the width minus 100
        // dp, with a 200 dp floor. At 3 px per dp on 1080x2340 px: 1170 - 300 = 870, capped at
        // 1080 - 300 = 780, above the 600 floor, so 780 px.
        int imageWidth = DensityUtils.getScreenSize(getApplicationContext()).y / 2 - DensityUtils.dpToPx
                (getApplicationContext(), 100);
        int maxImageWidth = DensityUtils.getScreenSize(getApplicationContext()).x - DensityUtils.dpToPx(getApplicationContext(), 100);
        if (imageWidth > maxImageWidth) {
            imageWidth = maxImageWidth;
        }
        if (imageWidth < DensityUtils.dpToPx(getApplicationContext(), 200)) {
            imageWidth = DensityUtils.dpToPx(getApplicationContext(), 200);
        }

        CardView cardSongImage = (CardView) findViewById(R.id.card_img);
        ConstraintLayout.LayoutParams cardSongImageParam = (ConstraintLayout.LayoutParams) cardSongImage.getLayoutParams();
        cardSongImageParam.width = imageWidth;
        cardSongImageParam.height = imageWidth;
        cardSongImage.setLayoutParams(cardSongImageParam);

        songImage = (ImageView) findViewById(R.id.img_song);

        try {
            // The shared-element entry is held until Picasso has filled the image, so the
            // transition starts with the cover in place; on a load error def2 is shown and the
            // transition starts anyway.
            supportPostponeEnterTransition();
            Bundle bundle = getIntent().getExtras();
            String imageUri = bundle.getString("EXTRA_IMAGE_URI");
            titleView.setText(bundle.getString("EXTRA_SONG_NAME"));
            subTitleView.setText(bundle.getString("EXTRA_ARTIST"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String transitionName = bundle.getString("EXTRA_IMAGE_TRANSITION_NAME");
                songImage.setTransitionName(transitionName);
            }
            Picasso.get()
                    .load(imageUri)
                    .noFade()
                    .into(songImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            NowActivity.this.supportStartPostponedEnterTransition();
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(R.drawable.def2).noFade().into(songImage);
                            NowActivity.this.supportStartPostponedEnterTransition();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        listButton = (ImageView) findViewById(R.id.now_list);
        listButton.setOnClickListener(this);

        playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
        nextButton = (ImageView) findViewById(R.id.nextButton);
        previousButton = (ImageView) findViewById(R.id.previousButton);
        shuffleButton = (ImageView) findViewById(R.id.shuffleButton);
        repeatButton = (ImageView) findViewById(R.id.repeatButton);

        shuffleButton.setOnClickListener(shuffleClickListener);
        repeatButton.setOnClickListener(repeatClickListener);

        // Next, previous and play/pause are handled by ControlButtons with the action names given
        // here, not by this activity's listeners.
        ControlButtons.attachPlayerControlListener(nextButton, this, "next");
        ControlButtons.attachPlayerControlListener(previousButton, this, "previous");
        ControlButtons.attachPlayerControlListener(playPauseButton, this, "playpause");

        seekIndicatorCard = (CardView) findViewById(R.id.seekbarIndicatorParent);
        seekIndicatorText = (TextView) findViewById(R.id.seekbarIndicatorText);

        seekBar = (SeekBar) findViewById(R.id.nowPlayingSeekBar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        currentTimeText = (TextView) findViewById(R.id.duration_text_now);
        totalTimeText = (TextView) findViewById(R.id.duration_text_now_sum);

        favoriteButton = (ImageView) findViewById(R.id.favorite_song);
        sleepButton = (ImageView) findViewById(R.id.now_sleep);
        eqButton = (ImageView) findViewById(R.id.now_eq);

        // The favorite, sleep and equalizer buttons act through their touch listeners, set up
        // here.
        setupTouchAnimation(favoriteButton);
        setupTouchAnimation(sleepButton);
        setupTouchAnimation(eqButton);

        overflowMenuIcon = (ImageView) findViewById(R.id.now_playing_overflow_icon);
        overflowMenuIcon.setOnClickListener(overflowClickListener);
        findViewById(R.id.back_button).setOnClickListener(this);
        // The menu is built once here and reused by every tap on the overflow icon.
        overflowMenu = new PopupMenu(NowActivity.this, overflowMenuIcon, Gravity.RIGHT);
        overflowMenu.getMenuInflater().inflate(R.menu.now_playing_overflow_menu, overflowMenu.getMenu());
        overflowMenu.setOnMenuItemClickListener(overflowItemListener);

        // A vertical move of more than 60 dp between finger down and up, in either direction,
        // closes the screen through onBackPressed; at 3 px per dp that is 180 px.
        findViewById(R.id.set_touch).setOnTouchListener(new View.OnTouchListener() {
            float downY, upY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upY = event.getY();
                        if (Math.abs(upY - downY) > DensityUtils.dpToPx(getApplicationContext(), 60)) {
                            onBackPressed();
                        }
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Cycles REPEAT_MODE 0 to 1 to 2 and back to 0; leaving 2 also sends TURNOFF_LOOP to
     * MusicService. Mode 3 clears the service's A-B repeat when it runs and returns to 0. Clearing
     * NEED_COUNT first makes updateRepeatLabel hide the repeat-count label. Any other value is
     * left alone, and the icon and MainService are refreshed afterwards.
     */
    View.OnClickListener repeatClickListener = v -> {
        Preferences.getInstance().putBoolean(Preferences.PreferenceKey.NEED_COUNT, false);
        updateRepeatLabel();
        if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 0) {
            Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 1);
        } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 1) {
            Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 2);
        } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 2) {
            Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 0);
            Intent intent = new Intent(getApplicationContext(), MusicService.class);
            intent.setAction("TURNOFF_LOOP");
            startService(intent);
        } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 3) {
            if (app.isServiceRunning()) app.getService().clearAbRepeat();
            Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 0);
        }
        updateRepeatIcon();
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.setAction("UP_DATE_SV_UI");
        startService(intent);
    };

    /**
     * Stops the sleep countdown and the progress ticks so they do not keep ticking after the
     * screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Each resume reloads the song and picks the play state. While playing, ticks start and
     * resetUi runs; otherwise ticks stop, the play icon shows and stored values fill the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCurrentSong();
        if (app.isServiceRunning()) {
            if (app.getService().isPlaying()) {
                playPauseButton.setImageResource(R.drawable.music_pause);
                handler.post(progressRunnable);
                resetUi();
                return;
            } else {
                playPauseButton.setImageResource(R.drawable.music_play);
                handler.removeCallbacks(progressRunnable);
            }
        } else {
            handler.removeCallbacks(progressRunnable);
            playPauseButton.setImageResource(R.drawable.music_play);
        }
        restoreUi();
    }

    /**
     * Broadcasts reach the screen only between onStart and onStop; changes missed while stopped
     * are picked up by onResume's reload.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        registerReceiver(updateReceiver, intentFilter);
        adManager.initAds(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so the receiver is never registered twice.
        unregisterReceiver(updateReceiver);
    }

    /**
     * The count label shows only when NEED_COUNT is true and REPEAT_MODE is not 0. Its text comes
     * from the mode and REPEAT_COUNT, for example mode 2 with count 3 gives "Repeat one:
     * 3(times)".
     */
    public void updateRepeatLabel() {
        final LinearLayout repeatLayout = (LinearLayout) findViewById(R.id.repeat_layout);
        if (Preferences.getInstance().getBoolean(Preferences.PreferenceKey.NEED_COUNT, false) && Preferences.getInstance().getInt
                (Preferences
                        .PreferenceKey.REPEAT_MODE, 0) != 0) {
            // Restores full opacity, since an earlier switch-off may have faded the label to 0.
            repeatLayout.setAlpha(1);
            repeatLayout.setVisibility(View.VISIBLE);
            TextView textView = (TextView) findViewById(R.id.title_repeat);
            if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 1) {
                textView.setText("Repeat playlist: " + Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_COUNT, 0) +
                        "(times)");
            } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 2) {
                textView.setText("Repeat one: " + Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_COUNT, 0) + "(times)");
            } else if (Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_MODE, 0) == 3) {
                textView.setText("Repeat AB: " + Preferences.getInstance().getInt(Preferences.PreferenceKey.REPEAT_COUNT, 0) + "(times)");
            }
            SwitchCompat on_off = (SwitchCompat) findViewById(R.id.on_off_repeat);
            on_off.setChecked(true);
            // Switching off clears NEED_COUNT and the repeat mode, updates the icon, tells
            // MainService, then fades the label out over 500 ms and removes it from the layout.
            on_off.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked) {
                    Preferences.getInstance().putBoolean(Preferences.PreferenceKey.NEED_COUNT, false);
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.REPEAT_MODE, 0);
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
        } else {
            repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Local countdown in seconds for the dialog display, rescheduled every 1000 ms. At 0 or below
     * (a picker set to 0 minutes) it pauses playback if the service is running, shows a toast and
     * removes itself; that removeCallbacks cancels the repost made just above.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            timerRemaining--;
            if (timerText != null) {
                timerText.setText(MediaUris.formatTime(getApplicationContext(), timerRemaining));
            }
            handler.postDelayed(this, 1000);
            if (timerRemaining <= 0) {
                if (app.isServiceRunning()) {
                    app.getPlaybackController().pause();
                }
                Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * With a countdown already running in MainService, a read-only dialog shows the local copy
     * counting down, and Stop sends SET_TIME_PAUSE with -1. Otherwise a picker in minutes is
     * shown; OK starts the local countdown and sends the same action with the time in seconds.
     */
    public void showSleepTimerDialog() {
        if (MainService.remainingTime > 0) {
            // Any running countdown is removed before posting, so one chain ticks.
            handler.removeCallbacks(timerRunnable);
            timerRemaining = MainService.remainingTime;
            handler.post(timerRunnable);

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            // The same layout serves both views, so the time-setting part is hidden and the
            // countdown part shown.
            dialogView.findViewById(R.id.settime_layout).setVisibility(View.GONE);
            dialogView.findViewById(R.id.time_count_layout).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.button_on_service).setVisibility(View.GONE);

            timerText = (TextView) dialogView.findViewById(R.id.text_view_timer_dialog);

            new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setPositiveButton(R.string.stop, (dialog, which) -> {
                        handler.removeCallbacks(timerRunnable);
                        timerRemaining = 0;
                        Intent intent = new Intent(this, MainService.class);
                        intent.setAction("SET_TIME_PAUSE");
                        intent.putExtra("INTENT_SET_TIME", -1);
                        startService(intent);
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);

            final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekbar_set_time_sleep);
            final TextView title = (TextView) dialogView.findViewById(R.id.title);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The picker value is whole minutes; the title shows it as it is dragged.
                    title.setText("Set time pause: " + progress + " min");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Minutes become seconds, both for the local countdown and for
                        // MainService: 15 minutes gives 900.
                        timerRemaining = seekBar.getProgress() * 60;
                        handler.post(timerRunnable);
                        Intent intent = new Intent(this, MainService.class);
                        intent.setAction("SET_TIME_PAUSE");
                        intent.putExtra("INTENT_SET_TIME", timerRemaining);
                        startService(intent);
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }
}
