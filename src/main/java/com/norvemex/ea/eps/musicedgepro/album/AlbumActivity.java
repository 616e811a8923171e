/*
 * Shows one album's tracks over a blurred copy of the artwork, cross-fading that background
 * between two stacked image views and tinting the bottom bar with the artwork's dominant colour.
 * onCreate reads the album extras from the launching intent to fill the header, cover and
 * favourite icon, and attaches a TrackAdapter. onResume loads the album's songs and calls
 * loadAlbumArt. loadAlbumArt decodes and blurs artwork off the main thread into the shared
 * background field, then calls toggleBackground, which alternates between two runnables on the UI
 * handler. The receiver is registered in onStart and unregistered in onStop, and refreshes the
 * list and background when the now-playing state changes.
 */
package com.norvemex.ea.eps.musicedgepro.album;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.main.adapter.TrackAdapter;
import com.norvemex.ea.eps.main.bottom.MainBottomFragment;
import com.norvemex.ea.eps.main.favorite.FavouriteItem;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.ads.AdManager;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.search.SearchActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import android.support.v7.graphics.Palette;

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {

    private Song currentSong;
    /**
     * Album id of the artwork most recently loaded; it starts at 0, so the first load goes ahead
     * for any nonzero album id.
     */
    private long lastAlbumId;
    private ImageView backButton;
    private ImageView settingButton;
    private ImageView searchButton;
    private ImageView favoriteButton;
    private ArrayList<Song> songs;
    /**
     * Blurred artwork handed from the AsyncTask results to the two background runnables; null
     * makes both runnables fall back to the main_color_ss colour.
     */
    private Bitmap background;

    /**
     * System UI visibility flags applied to the decor view in onCreate, together with
     * FLAG_LAYOUT_NO_LIMITS.
     */
    final int systemUiFlags = 2320;

    private ImageView mainBackground;
    private ImageView subBackground;
    /**
     * Picks which runnable toggleBackground posts next; starting at true means the first call runs
     * mainBackgroundUpdater.
     */
    private boolean toggleFlag = true;
    /**
     * True until the first background is applied, so the first non-null artwork appears without a
     * fade and with switchColorScheme rather than the faded variant.
     */
    private boolean firstBackground = true;

    private Handler handler;

    private RecyclerView resultsView;
    private TextView mainText;
    private TextView subText;

    private TrackAdapter adapter;
    private long albumId;
    /**
     * Songs of this album, reloaded on each onResume; the favourite click reads its size for the
     * track count.
     */
    ArrayList<Song> tracks;

    /**
     * Created anew by each showMenuDialog call; the menu item ids only reach onClick after that,
     * so it is set whenever they are handled.
     */
    Dialog menuDialog;
    LinearLayout editMenu, eqMenu, settingMenu, feedbackMenu;
    private Common common;
    private AdManager adManager = new AdManager();
    MainBottomFragment bottomFragment;

    public AlbumActivity() {
    }

    /**
     * Chooses the favourite icon by whether the database reports this album name as a favourite;
     * it is called at creation and again after each toggle.
     */
    private void updateFavoriteIcon(String albumName) {
        if (common.getDatabase().isFavorite(albumName)) {
            favoriteButton.setImageResource(R.drawable.favorite_no);
        } else {
            favoriteButton.setImageResource(R.drawable.favorite_yes);
        }
    }

    /**
     * Registered only between onStart and onStop, so adapter and view updates happen while the
     * activity is started.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The two edit-mode actions return early and never touch the adapter or the
            // background.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                return;
            }
            else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE");
                intent.hasExtra("NEED_UPDATE_TITLE");
                intent.hasExtra("SUM_ITEM");
                return;
            }

            // With the PLAY_PAUSE extra only the now-playing marker changes; any other update also
            // reloads the artwork, which loadAlbumArt skips when the album id is unchanged.
            if (intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE")) {
                adapter.updateNowPlaying();
            } else {
                adapter.updateNowPlaying();
                loadAlbumArt();
            }
        }
    };

    /**
     * Without the playback service, the current song is the saved queue position in the database
     * queue; with it, the service's current song is used. Either way, a new album id leads to a
     * blurred bitmap in background followed by toggleBackground.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadAlbumArt() {
        // In this branch the album id check runs on the worker thread; in the service branch it
        // runs before the task starts, so an unchanged album starts no task at all.
        if (!common.isServiceRunning()) {
            try {
                new AsyncTask<Void, Void, Bitmap>() {

                    float scale = 0.04F;
                    int radius = 3;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            songs = common.getDatabase().getQueue();
                            // If the queue is empty or the saved position is out of range, get
                            // throws, the catch logs it, null is returned and onPostExecute shows
                            // the fallback colour.
                            position = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);

                            // lastAlbumId holds the album id of the last artwork loaded, so the
                            // same album is not decoded and blurred twice.
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;

                                Uri uri = MediaUris.getAlbumArtUri(songs.get(position).albumId);

                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext()
                                        .getContentResolver(), uri), scale, radius);
                            }
                            // The album is unchanged: cancelled, onPostExecute does not run and the
                            // shown background stays.
                            cancel(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached after an exception or after cancel; only the exception case
                        // still delivers this null to onPostExecute.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // Runs on the UI thread, so background is written before either runnable
                        // reads it.
                        background = result;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The id check and the update of lastAlbumId happen on the UI thread before the task
            // starts.
            currentSong = common.getService().getCurrentSong();

            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                lastAlbumId = currentSong.albumId;

                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04F;
                    int radius = 3;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // currentSong is read when the task runs, and the task does not check it
                        // for null again.
                        Uri uri = MediaUris.getAlbumArtUri(currentSong.albumId);
                        Bitmap bitmap = null;
                        try {
                            bitmap = BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext()
                                    .getContentResolver(), uri), scale, radius);
                        } catch (IOException e) {
                            // On an IOException the bitmap stays null and the background falls
                            // back to the plain colour.
                            e.printStackTrace();
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        AlbumActivity.this.background = result;
                        toggleBackground();
                    }
                }.execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window extend past the screen bounds; the bottom bar is padded below so its
        // content still clears the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.activity_album);
        final View bottomBar = findViewById(R.id.bottom_bar);
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");

        common = (Common) getApplicationContext();
        handler = new Handler();

        mainBackground = (ImageView) findViewById(R.id.bg_main);
        subBackground = (ImageView) findViewById(R.id.bg_sub);
        mainText = (TextView) findViewById(R.id.main_txt);
        subText = (TextView) findViewById(R.id.sub_txt);
        favoriteButton = (ImageView) findViewById(R.id.favorite);
        settingButton = (ImageView) findViewById(R.id.setting_option);
        searchButton = (ImageView) findViewById(R.id.search);
        backButton = (ImageView) findViewById(R.id.back);

        favoriteButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        findViewById(R.id.main_float_bg);

        // Adds the navigation bar height to the bar's height from the layout, for example 56 plus
        // 48 gives 104 pixels.
        int navigationBarHeight = DensityUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        layoutParams.height = layoutParams.height + navigationBarHeight;

        bottomBar.setLayoutParams(layoutParams);

        // Missing extras throw here and are only logged, which leaves the header empty and albumId
        // at 0 for the track query.
        try {
            final ImageView albumImage = (ImageView) findViewById(R.id.album_img);
            Bundle extras = getIntent().getExtras();
            // onResume passes this id as a string to MediaQuery.getSongs to fill the list.
            albumId = extras.getLong("EXTRA_ALBUM_ID");
            mainText.setText(extras.getString("EXTRA_ALBUM_NAME", ""));
            updateFavoriteIcon(extras.getString("EXTRA_ALBUM_NAME", ""));
            subText.setText(extras.getString("EXTRA_ALBUM_ARTIST", ""));
            String uri = extras.getString("EXTRA_IMAGE_URI");
            Picasso.get().load(uri).noFade().into(albumImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // fall back to the default artwork
                    Picasso.get().load(R.drawable.def1).noFade().into(albumImage);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        resultsView = (RecyclerView) findViewById(R.id.recyclerView);
        resultsView.setLayoutManager(new LinearLayoutManager(this));

        // Tracks are not set here; onResume supplies them, which runs after onCreate.
        adapter = new TrackAdapter(this);
        resultsView.setAdapter(adapter);
    }

    private void showMenuDialog() {
        try {
            // Only the edit and feedback items get hidden; eq and settings click back into this
            // activity's onClick.
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            editMenu = (LinearLayout) menuDialog.findViewById(R.id.menu_edit);
            editMenu.setOnClickListener(this);
            editMenu.setVisibility(View.GONE);
            eqMenu = (LinearLayout) menuDialog.findViewById(R.id.menu_eq);
            eqMenu.setOnClickListener(this);
            settingMenu = (LinearLayout) menuDialog.findViewById(R.id.menu_setting);
            settingMenu.setOnClickListener(this);
            feedbackMenu = (LinearLayout) menuDialog.findViewById(R.id.menu_feedback);
            feedbackMenu.setVisibility(View.GONE);
            WindowManager.LayoutParams layoutParams = menuDialog.getWindow().getAttributes();
            // Anchors the dialog window at the top end corner, next to the settings button.
            layoutParams.gravity = (Gravity.TOP | Gravity.END);
            menuDialog.getWindow().setAttributes(layoutParams);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAlbumArt();
        // Re-queried on each resume so the list and the favourite track count follow changes made
        // while the activity was hidden.
        tracks = MediaQuery.getSongs("ALBUMS", String.valueOf(albumId));
        adapter.setTracks(tracks);

    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filters = new IntentFilter();
        filters.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        filters.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filters.addAction("ACTION_STOP_EDITMODE");
        // From API 33 a runtime-registered receiver must state whether it is exported;
        // NOT_EXPORTED restricts it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filters);
        }
        // Ads are initialised on each start; onBackPressed then asks the manager for an
        // interstitial.
        adManager.initAds(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Balances the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(actionReceiver);
    }

    /**
     * Puts the new artwork on subBackground and shows it, fading it in on every change after the
     * first, then recolours the bottom bar from the artwork.
     */
    Runnable mainBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            // Null artwork gives subBackground a solid main_color_ss fill, fades it in and gives
            // the bottom bar the same colour.
            if (background == null) {
                firstBackground = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().
                        getColor(R.color.main_color_ss));
                subBackground.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_in_bg_main);
                subBackground.startAnimation(anim);
                bottomFragment.switchColorSchemeFaded(getApplicationContext().getResources().
                        getColor(R.color.main_color_ss));
                return;
            }

            Bitmap backgroundBitmap = null;

            // sample the bottom strip of the artwork for the bar colour
            try {
                // For a 40 by 40 bitmap this crop starts at x 8, y 36 and is 32 wide and 4 high,
                // the lower tenth minus the left fifth.
                backgroundBitmap = Bitmap.createBitmap(background,
                        background.getWidth() / 5, (background.getHeight()
                                - background.getHeight() / 10), background.getWidth() * 4 / 5,
                        background.getHeight() / 10);
            } catch (Exception e) {
                // A bitmap under 10 pixels high gives a crop height of 0, so createBitmap throws
                // IllegalArgumentException and the whole bitmap is sampled instead.
                backgroundBitmap = Bitmap.createBitmap(background, 0, 0,
                        background.getWidth(), background.getHeight());
                e.printStackTrace();
            }

            int c = Palette.from(backgroundBitmap).generate().getDominantColor(Color.DKGRAY);

            // The first artwork appears at once with a direct colour switch; later ones fade in
            // and change the bar colour with a fade.
            if (firstBackground) {
                firstBackground = false;
                subBackground.setImageBitmap(background);
                subBackground.setVisibility(View.VISIBLE);
                bottomFragment.switchColorScheme(c);

            } else {
                subBackground.clearColorFilter();
                subBackground.setImageBitmap(background);
                subBackground.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_in_bg_main);
                subBackground.startAnimation(anim);
                bottomFragment.switchColorSchemeFaded(c);
            }

        }
    };

    /**
     * The alternate step: the new artwork goes onto mainBackground while subBackground fades out
     * and is made invisible when the animation ends, and the bar colour then fades to the
     * artwork's dominant colour.
     */
    Runnable subBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            // Null artwork gives mainBackground a solid main_color_ss fill, fades subBackground
            // away and fades the bar to that colour.
            if (background == null) {
                firstBackground = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().
                        getColor(R.color.main_color_ss));
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_out_bg_main);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                subBackground.startAnimation(anim);
                bottomFragment.switchColorSchemeFaded(getApplicationContext().getResources().
                        getColor(R.color.main_color_ss));
                return;
            }
            // Clears any colour filter so the blurred image shows unaltered.
            mainBackground.clearColorFilter();
            mainBackground.setImageBitmap(background);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_out_bg_main);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    subBackground.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Bitmap backgroundBitmap = null;

            try {
                // The fade-out starts before the crop, so a failing crop still leaves the
                // animation running.
                subBackground.startAnimation(anim);
                backgroundBitmap = Bitmap.createBitmap(background,
                        background.getWidth() / 5, (background.getHeight()
                                - background.getHeight() / 10), background.getWidth() * 4 / 5,
                        background.getHeight() / 10);
            } catch (Exception e) {
                e.printStackTrace();
                backgroundBitmap = Bitmap.createBitmap(background, 0, 0,
                        background.getWidth(), background.getHeight());
            }

            int c = Palette.from(backgroundBitmap).generate().getDominantColor(Color.DKGRAY);
            bottomFragment.switchColorSchemeFaded(c);
        }
    };

    /**
     * Alternates the two runnables, for example true runs mainBackgroundUpdater and sets false, so
     * the next call runs subBackgroundUpdater. removeCallbacks keeps at most one pending copy of
     * each on the handler.
     */
    public void toggleBackground() {
        if (toggleFlag) {
            toggleFlag = false;
            handler.removeCallbacks(mainBackgroundUpdater);
            handler.post(mainBackgroundUpdater);
        } else {
            toggleFlag = true;
            handler.removeCallbacks(subBackgroundUpdater);
            handler.post(subBackgroundUpdater);
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial is requested before the default back handling finishes the activity.
        adManager.showInterstitial();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Builds the favourite entry from the launching intent's extras, with 0 as the album
            // id when it is absent, then toggles it and refreshes the icon under the same album
            // name.
            case R.id.favorite:
                Intent launchIntent = getIntent();
                String albumName = launchIntent.getStringExtra("EXTRA_ALBUM_NAME");
                String fromActivity = AlbumActivity.class.getSimpleName();
                String albumId = String.valueOf(launchIntent.getLongExtra("EXTRA_ALBUM_ID", 0));
                String imageUrl = launchIntent.getStringExtra("EXTRA_IMAGE_URI");
                // Gives text such as "12 tracks" from the list loaded in onResume.
                String albumSize = String.valueOf(tracks.size() + " tracks");
                String artist = launchIntent.getStringExtra("EXTRA_ALBUM_ARTIST");
                String albumString = getResources().getString(R.string.album);
                FavouriteItem fItem = new FavouriteItem(albumName, fromActivity, albumId,
                        imageUrl, albumSize, artist, albumString);
                // The database adds or removes the entry; updateFavoriteIcon then queries it by
                // album name.
                common.getDatabase().toggleFavorite(fItem);
                updateFavoriteIcon(albumName);
                break;
            case R.id.search:
                intent = new Intent(this, SearchActivity.class);
                // Starts search with FLAG_ACTIVITY_NEW_TASK, which puts it in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.setting_option:
                showMenuDialog();
                break;
            // The edit item is hidden when the dialog is built, so here it only closes the dialog.
            case R.id.menu_edit:
                menuDialog.dismiss();
                break;
            case R.id.menu_eq:
                menuDialog.dismiss();
                intent = new Intent(this, EqualizerActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_setting:
                // Saves 7 as LAST_PAGE_USED before closing this screen.
                Preferences.getInstance().putInt(Preferences.PreferenceKey.LAST_PAGE_USED, 7);
                finish();
                menuDialog.dismiss();
                break;
            default:
                break;
        }
    }
}
