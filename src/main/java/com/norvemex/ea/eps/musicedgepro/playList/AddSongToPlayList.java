/*
 * Lets the user pick songs for one playlist, or for favorites, over a blurred album-art backdrop.
 * onCreate builds the list, and loadSongs fills it off the main thread when write permission is
 * granted. The search box swaps the adapter's contents on each keystroke, and the OK item writes
 * the adapter's songs to the target and closes. Each onResume calls updateBackground, which
 * decodes the current song's blurred cover in an AsyncTask and passes it to toggleBackground.
 * toggleBackground alternates between the show and hide runnables, which cross-fade the bgMain and
 * bgSub image views.
 */
package com.norvemex.ea.eps.musicedgepro.playList;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class AddSongToPlayList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * The full song list filled by loadSongs; it is the same object handed to the adapter.
     */
    private ArrayList<Song> songList;
    /**
     * Target playlist id from the intent, 0 when the extra is missing; -2 means favorites (see
     * onOptionsItemSelected).
     */
    long playlistId;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private FastScroller fastScroller;
    private SongListAdapter adapter;
    private LinearLayout emptyView;
    private SearchView searchView;
    private CompositeDisposable subscriptions;
    final int systemUiFlags = 2320;
    private ImageView bgMain;
    private ImageView bgSub;
    private Handler handler;
    private Bitmap background;
    /**
     * Flips on every toggleBackground call and decides whether the show or the hide runnable runs
     * next.
     */
    private boolean showingMain = true;
    /**
     * True until the first backdrop is shown, so the first cover appears at once instead of fading
     * in.
     */
    private boolean firstTransition = true;
    /**
     * Album id of the last cover loaded; it starts at 0, so the first song always triggers a load
     * unless its album id is 0.
     */
    private long lastAlbumId;
    private Common app;
    /**
     * The playback queue read by the background task when the service is not running; this is
     * separate from songList.
     */
    private ArrayList<Song> songs;
    private Song currentSong;
    /**
     * Shows the new backdrop on bgSub: a plain colour when no bitmap was decoded, otherwise the
     * bitmap with a fade-in. The fade is skipped only the first time.
     */
    Runnable showBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (background == null) {
                firstTransition = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                if (firstTransition) {
                    firstTransition = false;
                    bgSub.setImageBitmap(background);
                    bgSub.setVisibility(View.VISIBLE);
                    return;
                }
                bgSub.clearColorFilter();
                bgSub.setImageBitmap(background);
            }
            bgSub.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            bgSub.startAnimation(animation);
        }
    };
    /**
     * Reverse half of the cross-fade: puts the new backdrop (bitmap or colour) on bgMain, then
     * fades bgSub out. It hides bgSub when the fade ends, so bgMain shows through.
     */
    Runnable hideBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (background == null) {
                firstTransition = false;
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Without this, bgSub would become visible again once the fade-out
                        // animation is cleared.
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bgSub.startAnimation(animation);
            } else {
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(background);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                try {
                    //hide the view from the last transition
                    bgSub.startAnimation(animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Reads every song on an IO thread and delivers the list on the main thread, so the adapter is
     * only touched from the UI thread. The disposable is kept in subscriptions. An error reaches
     * the empty onError, so the list stays as it was.
     */
    private void loadSongs() {
        subscriptions.add(Observable.fromCallable(new Callable<ArrayList<Song>>() {
            @Override
            public ArrayList<Song> call() throws Exception {
                return MediaQuery.getSongs("SONGS", "");
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<ArrayList<Song>>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(ArrayList<Song> o) {
                        onSongsLoaded(o);
                    }

                    public void onSongsLoaded(ArrayList<Song> songs) {
                        // Clears and refills in place rather than reassigning, because songList is
                        // the list the adapter holds.
                        songList.clear();
                        songList.addAll(songs);
                        adapter.setSongs(songList);
                    }
                }));
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets the window draw under the system bars; this is why the list gets a bottom margin
        // equal to the navigation-bar height below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                             WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.add_song_layout);
        app = (Common) getApplicationContext();
        handler = new Handler();
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);
        playlistId = getIntent().getLongExtra("ID_PLAYLIST", 0);
        songList = new ArrayList<>();
        subscriptions = new CompositeDisposable();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Choose songs");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        recyclerView = findViewById(R.id.recycler_view);
        fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
        emptyView = findViewById(R.id.empty_view);
        fastScroller.setRecyclerView(recyclerView);

        // The adapter gets the playlist id as well as a Context.
        adapter = new SongListAdapter(playlistId, getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        // Songs are queried only when write permission is held; otherwise the list and fast
        // scroller are hidden and the empty view is shown.
        if (MediaUris.hasWritePermission(this)) {
            loadSongs();
        } else {
            // Permission denied, show the empty view
            fastScroller.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        int bottomMargin = DensityUtils.getNavigationBarHeight(AddSongToPlayList.this);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.setMargins(0, 0, 0, bottomMargin);
        recyclerView.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_song_options, menu);
        // Get the SearchView
        final MenuItem menuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) menuItem.getActionView();
        // Keeps the search field expanded but without focus, so the keyboard does not open as soon
        // as the menu appears.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_ok) {
            // -2 is the id PlaylistFragment gives its favorites entry, so those songs go to the
            // app database. Any other id is treated as a MediaStore playlist.
            if (playlistId == -2) {
                DatabaseHelper.getInstance(getApplicationContext()).addToFavorites(adapter.songs);
            } else {
                MediaUris.addToPlaylist(getApplicationContext(), playlistId, adapter.songs);
            }
            finish();
            handled = true;
        }
        // Returns false for every item except OK, so the framework's default handling still
        // applies to the rest.
        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default behaviour; filtering
        // already happened in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Runs the search on the main thread for every change in the text; an empty string is
        // passed through to searchSongs unchanged.
        ArrayList<Song> songFiltered = MediaQuery.searchSongs(newText);
        // refreshing recycler view according to searched input
        adapter.setSongs(songFiltered);
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private void updateBackground() {
        // Without the playback service, the current song comes from the stored queue and the saved
        // position. With the service, it comes straight from the service.
        if (!app.isServiceRunning()) {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int position;
                    // The cover is shrunk to 4% of its size (for example 500 px becomes 20 px) and
                    // then blurred with radius 3.
                    int blurRadius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            songs = app.getDatabase().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                            // Loads a new cover only when the album changed; a position past the
                            // queue end throws and ends in the catch, which returns null.
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;
                                Uri image = MediaUris.getAlbumArtUri(songs.get(position).albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext()
                                                                                              .getContentResolver(), image), scale, blurRadius);
                            }
                            // The album is unchanged: cancelled, onPostExecute keeps the background.
                            cancel(false);
                            return null;
                        }catch (Exception e){
                            e.printStackTrace();
                            // A null result reaches onPostExecute and switches the backdrop to the
                            // plain colour.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // The bitmap must be stored before toggleBackground, because the runnables
                        // read the field when they run.
                        background = bitmap;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            currentSong = app.getService().getCurrentSong();
            // With no current song, or the same album as before, the backdrop is left untouched.
            if (currentSong != null) {
                if (lastAlbumId != currentSong.albumId) {
                    lastAlbumId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {
                        int blurRadius = 3;
                        float scale = 0.04f;

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Uri image = MediaUris.getAlbumArtUri(currentSong.albumId);
                            try {
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext()
                                                                                              .getContentResolver(), image), scale, blurRadius);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            background = bitmap;
                            toggleBackground();
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * removeCallbacks before post keeps at most one pending copy of each runnable when covers
     * arrive quickly.
     */
    public void toggleBackground() {
        if (showingMain) {
            showingMain = false;
            handler.removeCallbacks(showBackgroundRunnable);
            handler.post(showBackgroundRunnable);
        } else {
            showingMain = true;
            handler.removeCallbacks(hideBackgroundRunnable);
            handler.post(hideBackgroundRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBackground();
    }
}
