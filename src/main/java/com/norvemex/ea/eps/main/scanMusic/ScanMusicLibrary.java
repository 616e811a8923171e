/*
 * Screen that shows a blurred copy of the current song's album art behind its settings rows and
 * lets the user rebuild the library or choose a scan frequency. onCreate sets up the window,
 * toolbar and row listeners, then calls loadCurrentArt. That method blurs the art on a background
 * thread, stores it in albumArt and calls toggleBackground. toggleBackground alternates between
 * two runnables that draw on the main and sub background views. The frequency dialog keeps its
 * five radio buttons exclusive by hand and saves the choice to Preferences only when Ok is
 * pressed.
 */
package com.norvemex.ea.eps.main.scanMusic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.ads.AdManager;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.ArrayList;

@SuppressLint("Registered")
public class ScanMusicLibrary extends AppCompatActivity implements View.OnClickListener {

    /**
     * Keeps the layout stable while system bars show or hide, requests immersive mode, and asks
     * for a light navigation bar.
     */
    final int uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    private Common app;
    private Toolbar toolbar;
    private ImageView mainBackground;
    private ImageView subBackground;
    private Handler handler;
    /**
     * Decides which runnable toggleBackground posts next; it starts true, so the first toggle runs
     * showSubRunnable.
     */
    private boolean showingMain = true;
    /**
     * Lets the first art shown in showSubRunnable appear at once, without a fade; both runnables
     * set it to false on their first run.
     */
    private boolean firstLoad = true;
    private Bitmap albumArt;
    private ArrayList<Song> songs;
    /**
     * Album id of the art last requested; a song from the same album skips the reload. It starts
     * at 0, so the first request goes ahead for any non-zero album id.
     */
    private long lastAlbumId;
    private Song currentSong;
    /**
     * Created with the activity, so initAds in onCreate and showInterstitial in onBackPressed use
     * the same instance.
     */
    private AdManager adManager = new AdManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_music);

        adManager.initAds(getApplicationContext());
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen's decor insets, so the
        // background images can sit under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
        // The application object must be a Common, or this cast throws ClassCastException.
        app = (Common) getApplicationContext();

        handler = new Handler();
        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_music_title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The toolbar's up arrow goes through onBackPressed, so it also shows the interstitial.
        toolbar.setNavigationOnClickListener((View v) -> onBackPressed());

        LinearLayout buildLibLayout = findViewById(R.id.build_lib_layout);
        LinearLayout scanFrequencyLayout = findViewById(R.id.scan_frequency);
        buildLibLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only schedules the activity's teardown, so the broadcast on the next
                // lines still goes out from this instance.
                ScanMusicLibrary.this.finish();
                Intent build = new Intent();
                build.setAction("ACTION_RESTART_APP");
                // Whatever receiver is registered for this action decides what a restart does;
                // this screen only closes and announces it.
                ScanMusicLibrary.this.sendBroadcast(build);
            }
        });
        scanFrequencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanMusicLibrary.this.showScanFrequencyDialog();
            }
        });

        loadCurrentArt();
    }

    /**
     * Puts the art on the sub background and fades it in over the main one. With no art, it fills
     * the sub view with the theme colour and still fades in. On the first load with art, the image
     * is shown at once and the method returns before the fade.
     */
    Runnable showSubRunnable = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstLoad = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                if (firstLoad) {
                    firstLoad = false;
                    subBackground.setImageBitmap(albumArt);
                    subBackground.setVisibility(View.VISIBLE);
                    return;
                }
                // Clears any colour filter set earlier, so the new art is drawn without a tint.
                subBackground.clearColorFilter();
                subBackground.setImageBitmap(albumArt);
            }

            subBackground.setVisibility(View.VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            subBackground.startAnimation(fadeIn);
        }
    };

    /**
     * Puts the new art on the main background, then fades out the sub view above it and hides it
     * when the fade ends, so the art cross-fades. With no art, the main view gets the theme colour
     * instead, and the sub view still fades out.
     */
    Runnable showMainRunnable = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstLoad = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE rather than GONE keeps the sub view's layout space, so
                        // showSubRunnable can fade it back in place.
                        subBackground.setVisibility(View.INVISIBLE);
                    }
                });
                subBackground.startAnimation(fadeOut);
                return;
            }

            mainBackground.clearColorFilter();
            mainBackground.setImageBitmap(albumArt);

            Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    subBackground.setVisibility(View.INVISIBLE);
                }
            });

            // An exception from starting the fade is printed and ignored; the main background
            // already holds the new art.
            try {
                subBackground.startAnimation(fadeOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    private void loadCurrentArt() {
        if (!app.isServiceRunning()) {
            try {
                // This task always reaches onPostExecute, so toggleBackground runs even when the
                // art is null: the album is unchanged, the queue is empty, the index is out of
                // range, or decoding failed. The runnables then fall back to the theme colour.
                new AsyncTask<Void, Void, Bitmap>() {
                    // Scale 0.04 and radius 3 are passed to BitmapBlur.blur unchanged; the service
                    // branch uses the same pair.
                    float scale = .04f;
                    int radius = 3;
                    int index;
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap blurred = null;
                        try {
                            songs = app.getDatabase().getQueue();
                            // Defaults to position 0 when no current position has been saved.
                            index = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                            if (lastAlbumId != songs.get(index).albumId) {
                                // Recorded before decoding, so a failed decode of this album is
                                // not retried by a later call.
                                lastAlbumId = songs.get(index).albumId;
                                Uri trackUri = MediaUris.getAlbumArtUri(lastAlbumId);
                                Bitmap b = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), trackUri);
                                blurred = BitmapBlur.blur(b, scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return blurred;
                    }
                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        albumArt = bitmap;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            currentSong = app.getService().getCurrentSong();
            // A null current song, or one from the same album, starts no task, so toggleBackground
            // is not called and the background stays as it is.
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                // Updated on the UI thread before the task starts, so a second call made while the
                // decode is still running sees the album as already handled.
                lastAlbumId = currentSong.albumId;

                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = .04f;
                    int radius = 3;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap blurred = null;
                        Uri trackUri = MediaUris.getAlbumArtUri(currentSong.albumId);
                        try {
                            Bitmap b = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), trackUri);
                            blurred = BitmapBlur.blur(b, scale, radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return blurred;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // On a failed decode, bitmap is null here, and the runnables use the theme
                        // colour.
                        albumArt = bitmap;
                        toggleBackground();
                    }
                }.execute();
            }
        }
    }

    /**
     * Flips showingMain and posts the matching runnable to the UI-thread handler. Removing a
     * pending copy first means at most one of each runnable is queued. For example, two quick
     * calls post showSub and then showMain.
     */
    public void toggleBackground() {
        if (showingMain) {
            showingMain = false;
            handler.removeCallbacks(showSubRunnable);
            handler.post(showSubRunnable);
        } else {
            showingMain = true;
            handler.removeCallbacks(showMainRunnable);
            handler.post(showMainRunnable);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // The interstitial is requested first; super.onBackPressed then finishes the activity at
        // once, without waiting for the ad to close.
        adManager.showInterstitial();
        super.onBackPressed();
    }

    private void showScanFrequencyDialog() {
        // The dialog layout is inflated with the application context, not this activity.
        View viewLayout = View.inflate(getApplicationContext(), R.layout.dialog_scan_music, null);
        final RadioButton check1 = viewLayout.findViewById(R.id.check1);
        final RadioButton check3 = viewLayout.findViewById(R.id.check3);
        final RadioButton check5 = viewLayout.findViewById(R.id.check5);
        final RadioButton check10 = viewLayout.findViewById(R.id.check10);
        final RadioButton check20 = viewLayout.findViewById(R.id.check20);
        LinearLayout num1 = viewLayout.findViewById(R.id.num_1);
        LinearLayout num3 = viewLayout.findViewById(R.id.num_3);
        LinearLayout num5 = viewLayout.findViewById(R.id.num_5);
        LinearLayout num10 = viewLayout.findViewById(R.id.num_10);
        LinearLayout num20 = viewLayout.findViewById(R.id.num_20);


        // The stored value is 0, 3, 5, 10 or 20; it defaults to 3 when unset. Note that the button
        // named check1 stands for 0. Any other stored value leaves all five buttons unchecked.
        int savedFrequency = Preferences.getInstance().getInt(Preferences.PreferenceKey.LAUNCH_SCAN_SET, 3);

        if (savedFrequency == 0) {
            check1.setChecked(true);
        } else if (savedFrequency == 3) {
            check3.setChecked(true);
        } else if (savedFrequency == 5) {
            check5.setChecked(true);
        } else if (savedFrequency == 10) {
            check10.setChecked(true);
        } else if (savedFrequency == 20) {
            check20.setChecked(true);
        }

        // Each row's listener checks its own button and clears the other four, so only one stays
        // checked without a group to enforce it. The first row uses the shared listener; the
        // others use inline lambdas that do the same.
        num1.setOnClickListener(new ScanFrequencyClickListener(check1, check3, check5, check10, check20));
        num3.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(true);
            check5.setChecked(false);
            check10.setChecked(false);
            check20.setChecked(false);
        });
        num5.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(true);
            check10.setChecked(false);
            check20.setChecked(false);
        });
        num10.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(false);
            check10.setChecked(true);
            check20.setChecked(false);
        });
        num20.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(false);
            check10.setChecked(false);
            check20.setChecked(true);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ScanMusicLibrary.this);
        builder.setView(viewLayout);
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // The first checked button, in the order listed, decides the saved value; for example,
        // with check5 checked, 5 is stored. If none is checked, the saved frequency stays as it
        // was, but the launch count is still reset to 0.
        builder.setPositiveButton("Ok", (dialog, which) -> {
            if (check1.isChecked()) {
                Preferences.getInstance().putInt(Preferences.PreferenceKey.LAUNCH_SCAN_SET, 0);
            } else if (check3.isChecked()) {
                Preferences.getInstance().putInt(Preferences.PreferenceKey.LAUNCH_SCAN_SET, 3);
            } else if (check5.isChecked()) {
                Preferences.getInstance().putInt(Preferences.PreferenceKey.LAUNCH_SCAN_SET, 5);
            } else if (check10.isChecked()) {
                Preferences.getInstance().putInt(Preferences.PreferenceKey.LAUNCH_SCAN_SET, 10);
            } else if (check20.isChecked()) {
                Preferences.getInstance().putInt(Preferences.PreferenceKey.LAUNCH_SCAN_SET, 20);
            }
            // The launch count restarts from 0 after every Ok, whether or not the frequency
            // changed.
            Preferences.getInstance().putInt(Preferences.PreferenceKey.LAUNCH_COUNT, 0);
            dialog.dismiss();
        });
        builder.create();
        // Cancel only dismisses the dialog, so changes to the buttons are saved only by Ok.
        builder.show();
    }

    // Checks the first button and clears the others.
    static final void checkOnly(RadioButton check1, RadioButton check3, RadioButton check5, RadioButton check10, RadioButton check20, View v) {
        check1.setChecked(true);
        check3.setChecked(false);
        check5.setChecked(false);
        check10.setChecked(false);
        check20.setChecked(false);
    }
}
