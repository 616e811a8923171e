/*
 * Runs a search screen: after a 175 ms pause in typing, the trimmed text goes to performSearch,
 * which queries songs, albums, artists and genres and hands the adapter one flat list of section
 * header strings and results for a two-column grid. Behind it, two stacked image views crossfade
 * the blurred artwork of the current song, which loadSongArtwork decodes on an AsyncTask and
 * toggleBackground hands alternately to subBackgroundUpdater and mainBackgroundUpdater. Each
 * updater also recolors the bottom fragment from a color taken from the artwork. The receiver
 * registered in onStart and removed in onStop reloads the artwork on now-playing updates, and
 * fragments added by pushFragment are closed one by one by back presses before the activity itself
 * goes back.
 */
package com.norvemex.ea.eps.musicedgepro.search;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.main.bottom.MainBottomFragment;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.activities.ActivityFragment;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.fragments.DismissableFragment;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.model.Album;
import com.norvemex.ea.eps.musicedgepro.model.Artist;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistItem;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.preferences.FontUtils;
import com.norvemex.ea.eps.musicedgepro.utils.Logger;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchActivity extends android.support.v7.app.AppCompatActivity implements AlbumActionListener {

    /**
     * Read by the grid's span lookup and given a fresh list by every performSearch call.
     */
    private SearchResultsAdapter adapter;
    private RecyclerView resultsView;
    private Bitmap backgroundBitmap;
    private ImageButton backButton;
    /**
     * Album id whose artwork was last requested. It starts at 0, so the first load decodes unless
     * the album id is itself 0.
     */
    private long lastAlbumId;
    private InputMethodManager inputMethodManager;

    /**
     * Index into results used by addSelectionToPlaylist. It is not private, so other code in this
     * package can write it.
     */
    int selectedIndex;
    /**
     * Raw list that mixes String section headers with Song, Album, Artist and PlaylistItem
     * objects, in that section order.
     */
    private List results;

    private EditText searchField;
    private RelativeLayout bestMatchesLayout;
    private ImageView clearButton;

    private Context appContext;
    /**
     * Last query searched. It starts null, so the first performSearch call always runs.
     */
    private String query;

    private RelativeLayout mainParent;
    /**
     * Fragments in the order pushFragment added them; onBackPressed closes the newest first.
     */
    private ArrayList<Fragment> fragmentStack;
    private Common app;
    private Song currentSong;
    private ArrayList<Song> songs;
    private Handler handler;
    private ImageView mainBackground;
    private ImageView subBackground;
    private MainBottomFragment bottomFragment;
    private static final int systemUiFlags = 2320;
    /**
     * Picks which runnable toggleBackground posts next: true means the sub view fades in, false
     * means the main view takes the image.
     */
    private boolean toggleFlag = true;
    /**
     * Stays true until an updater first runs, so the first artwork appears without a fade.
     */
    private boolean firstBackground = true;

    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(R.string.search_title);
        // With no layout limits, content extends under the system bars, which is why the top
        // margin and bottom bar height are padded below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        setContentView(R.layout.activity_search);

        // The cast requires the application object to be Common; app is used later for the
        // database and the playback service.
        app = (Common) getApplicationContext();
        handler = new Handler();

        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);

        appContext = getApplicationContext();
        results = new ArrayList();

        clearButton = findViewById(R.id.image_button_cross);
        backButton = findViewById(R.id.image_back_button);
        backButton.setOnClickListener(view -> finish());

        fragmentStack = new ArrayList<>();
        mainParent = findViewById(R.id.main_parent);
        bestMatchesLayout = findViewById(R.id.best_matches);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bestMatchesLayout.getLayoutParams();
        // Moves the best-matches area below the status bar, since the window now draws under it.
        layoutParams.topMargin = Common.getStatusBarHeight(this);
        bestMatchesLayout.setLayoutParams(layoutParams);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        searchField = findViewById(R.id.edit_text_search);
        searchField.setTypeface(FontUtils.getTypeface(getApplicationContext().getApplicationContext(), "Futura-Book-Font"));

        clearButton.setOnClickListener((view) -> searchField.setText(""));

        //Setup the RecyclerView
        resultsView = findViewById(R.id.recyclerview);
        // Two spans, so span size 2 gives a full-width row and span size 1 gives half a row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Logs the view type on every span lookup.
                Logger.log(adapter.getItemViewType(position) + "");
                // Values 0 and 2 from adapter.getItemViewType(position) return 2, equal to the grid's span count
                // of 2. Any other value returns 1.
                return adapter.getItemViewType(position) == 0 ? 2 : adapter.getItemViewType(position) == 2 ? 2 : 1;
            }
        });
        resultsView.setLayoutManager(gridLayoutManager);
        adapter = new SearchResultsAdapter(this);
        resultsView.setAdapter(adapter);

        //Reactive Observation on the input from the user
        com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(searchField)
                .debounce(175L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(createSearchObserver());

        // Setting the saved text fires a text change event, so the previous query is searched
        // again after the debounce. The cursor goes to the end; with no saved value the field
        // stays empty.
        String previousSearch = Preferences.getInstance().getString(Preferences.PreferenceKey.RECENT_SEARCH, "");
        searchField.setText(previousSearch);
        searchField.setSelection(previousSearch.length());

        View bottomBarLayout = findViewById(R.id.bottom_bar);
        // The navigation bar height is added to the bottom bar so its content sits above the
        // navigation bar.
        int padding = DensityUtils.getNavigationBarHeight(this);

        RelativeLayout.LayoutParams layoutParamsBottom = (RelativeLayout.LayoutParams) bottomBarLayout.getLayoutParams();
        layoutParamsBottom.height += padding;
        bottomBarLayout.setLayoutParams(layoutParamsBottom);

        // Found by tag, and both background updaters call it without a null check, so the layout
        // must supply a fragment with this tag.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the trimmed text for onCreate to restore the next time the screen opens.
        Preferences.getInstance().putString(Preferences.PreferenceKey.RECENT_SEARCH, searchField.getText().toString().trim());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the lastAlbumId checks skip decoding when the album has not
        // changed.
        loadSongArtwork();
    }

    /**
     * Fetches and decodes the current song's album artwork and blurs it.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadSongArtwork() {
        // Without the service, the song comes from the stored queue at the saved position; with
        // it, the service's current song is used.
        if (!app.isServiceRunning()) {
            try {
                AsyncTask artworkLoader = new AsyncTask() {
                    // Values passed to BitmapBlur.blur for the background image.
                    int radius = 3;
                    float scale = 0.04f;
                    int position;

                    protected Bitmap decodeArtwork(Void... voids) {
                        try {
                            // Fills the activity's songs field from the background thread.
                            songs = app.getDatabase().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                            // lastAlbumId holds the album id last decoded, so the artwork is
                            // decoded only when the album at the saved queue position changes.
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;
                                Uri artworkUri = MediaUris.getAlbumArtUri(songs.get(position).albumId);
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artworkUri);
                                return BitmapBlur.blur(bitmap, scale, radius);
                            }
                            // An unchanged album cancels the task, so onArtworkLoaded does not
                            // run and the background stays. Any exception here returns null,
                            // which onArtworkLoaded stores and toggles to the plain color; an empty
                            // queue or an out-of-range position lands in the catch that way.
                            cancel(false);
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    // Runs on the main thread after doInBackground. A null bitmap is stored as
                    // well, and the updater then shows the plain color.
                    protected void onArtworkLoaded(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        backgroundBitmap = bitmap;
                        toggleBackground();
                    }

                    // Bridges the raw AsyncTask's Object signature to the typed helper above.
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        return this.decodeArtwork((Void[]) objects);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        this.onArtworkLoaded((Bitmap) o);
                    }
                };

                // The surrounding try also catches failures that occur while starting the task.
                artworkLoader.execute(new Void[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With the service running, the task starts only when there is a current song and its
            // album differs from lastAlbumId. Otherwise the background is left as it is.
            currentSong = app.getService().getCurrentSong();
            if (currentSong != null) {
                if (lastAlbumId != currentSong.albumId) {
                    // lastAlbumId is set before decoding. If the decode fails, the plain color is
                    // shown and the same album is not retried on the next resume.
                    lastAlbumId = currentSong.albumId;
                    AsyncTask artworkLoader = new AsyncTask() {
                        int radius = 3;
                        float scale = 0.04f;

                        protected Bitmap decodeArtwork(Void[] voids) {
                            // Reads the currentSong field when the task runs, not when it was
                            // created.
                            Uri artworkUri = MediaUris.getAlbumArtUri(currentSong.albumId);
                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artworkUri);
                                return BitmapBlur.blur(bitmap, scale, radius);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        protected void onArtworkLoaded(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            backgroundBitmap = bitmap;
                            toggleBackground();
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return this.decodeArtwork((Void[]) objects);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            this.onArtworkLoaded((Bitmap) o);
                        }
                    };
                    artworkLoader.execute(new Void[0]);
                }
            }
        }
    }

    /**
     * Updates the background with the other background
     */

    public void toggleBackground() {
        // Each call alternates the two runnables, so calls one, two and three post sub, main, sub.
        // Removing any pending post of the same runnable first keeps at most one of each queued.
        // The handler was created on the main thread, so the runnables touch views there.
        if (toggleFlag) {
            toggleFlag = false;
            handler.removeCallbacks(subBackgroundUpdater);
            handler.post(subBackgroundUpdater);
        } else {
            toggleFlag = true;
            handler.removeCallbacks(mainBackgroundUpdater);
            handler.post(mainBackgroundUpdater);
        }
    }

    /**
     * Receiver that reloads the artwork when the now playing state changes
     */

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                return;
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                }
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                }
                if (intent.hasExtra("SUM_ITEM")) {
                }
                return;
            } else if (intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE")) {
                return;
            } else {
                loadSongArtwork();
            }
        }
    };

    /**
     * Runnable that handles the apparition/disparition of the background image
     */

    Runnable subBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            if (backgroundBitmap == null) {
                firstBackground = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                subBackground.setVisibility(View.VISIBLE);
                final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                subBackground.startAnimation(in);
                bottomFragment.switchColorSchemeFaded(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                Bitmap artworkPart = null;
                try {
                    // Crops the bottom tenth of the image, starting one fifth from the left and
                    // running to the right edge. For example, a 100x80 bitmap gives x 20, y 72,
                    // width 80, height 8. A bitmap under 10 pixels tall gives height 0,
                    // createBitmap throws, and the catch samples the whole bitmap instead.
                    artworkPart = Bitmap.createBitmap(backgroundBitmap, backgroundBitmap.getWidth() / 5, backgroundBitmap.getHeight() - backgroundBitmap.getHeight() / 10, backgroundBitmap.getWidth() * 4 / 5, backgroundBitmap.getHeight() / 10);
                } catch (Exception e) {
                    artworkPart = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                    e.printStackTrace();
                }
                // Takes the background color of the cropped strip with the ColorArt library; the
                // bottom fragment's color scheme follows it.
                org.michaelevans.colorart.library.ColorArt colorExtractor = new org.michaelevans.colorart.library.ColorArt(artworkPart);
                int color = colorExtractor.getBackgroundColor();

                // The first artwork is shown at once with a direct scheme switch; later ones clear
                // any color filter and fade in with a faded scheme change.
                if (firstBackground) {
                    firstBackground = false;
                    subBackground.setImageBitmap(backgroundBitmap);
                    subBackground.setVisibility(View.VISIBLE);
                    bottomFragment.switchColorScheme(color);
                } else {
                    subBackground.clearColorFilter();
                    subBackground.setImageBitmap(backgroundBitmap);
                    subBackground.setVisibility(View.VISIBLE);
                    final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                    subBackground.startAnimation(in);
                    bottomFragment.switchColorSchemeFaded(color);
                }
            }
        }
    };

    /**
     * Puts the new image on the main view underneath, then fades the sub view out to reveal it.
     * When that animation ends the sub view is hidden, so the next sub update starts from
     * invisible.
     */
    Runnable mainBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            // With no bitmap, the main view gets the plain color and the sub view fades out over
            // it.
            if (backgroundBitmap == null) {
                firstBackground = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                out.setAnimationListener(new Animation.AnimationListener() {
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
                subBackground.startAnimation(out);
                bottomFragment.switchColorSchemeFaded(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                mainBackground.clearColorFilter();
                mainBackground.setImageBitmap(backgroundBitmap);
                Bitmap artworkPart = null;
                final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                out.setAnimationListener(new Animation.AnimationListener() {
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
                // The fade starts before the crop, so a crop exception still leaves the animation
                // running; the catch then samples the full bitmap, as in subBackgroundUpdater.
                try {
                    subBackground.startAnimation(out);
                    artworkPart = Bitmap.createBitmap(backgroundBitmap, backgroundBitmap.getWidth() / 5, backgroundBitmap.getHeight() - backgroundBitmap.getHeight() / 10, backgroundBitmap.getWidth() * 4 / 5, backgroundBitmap.getHeight() / 10);
                } catch (Exception e) {
                    e.printStackTrace();
                    artworkPart = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                }
                org.michaelevans.colorart.library.ColorArt colorExtractor = new org.michaelevans.colorart.library.ColorArt(artworkPart);
                int color = colorExtractor.getBackgroundColor();
                bottomFragment.switchColorSchemeFaded(color);
            }
        }
    };

    /**
     * Registered here and unregistered in onStop, so artwork updates arrive only while the screen
     * is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(actionReceiver);
    }

    @Override
    public void onUpdateUi() {

    }

    /**
     * Builds the observer which will be subscribed to field
     */
    private io.reactivex.observers.DisposableObserver<com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent> createSearchObserver() {
        return new io.reactivex.observers.DisposableObserver<com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent event) {
                // Trimming means "rock " and "rock" are the same query, so adding spaces does not
                // trigger a new search.
                String userInput = event.editable().toString().trim();

                //only show the button if there's something in the textbox
                clearButton.setVisibility(userInput.length() == 0 ? View.INVISIBLE : View.VISIBLE);

                performSearch(userInput);
            }
        };
    }


    @Override
    public void onBackPressed() {
        // The newest pushed fragment is closed through whichever of the two interfaces it
        // implements, then dropped from the stack; the activity goes back only when the stack is
        // empty.
        if (fragmentStack.size() > 0) {
            Fragment fragment = fragmentStack.get(fragmentStack.size() - 1);
            if (fragment instanceof ActivityFragment) {
                ((ActivityFragment) fragment).close();
            }
            if (fragment instanceof DismissableFragment) {
                ((DismissableFragment) fragment).close();
            }
            fragmentStack.remove(fragment);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Performs a search for all Music entities given the passed query string
     *
     * @param query Query to match against
     * @return Always true.
     */

    public boolean performSearch(String query) {
        // A repeated query returns at once. this.query is null at first, so the first call never
        // matches.
        if (query.equals(this.query))
            return true;

        this.query = query;

        // Trims again because callers other than the observer may pass untrimmed text.
        if (!this.query.trim().equals("")) {
            // A fresh list is built instead of clearing the one the adapter currently holds.
            results = new ArrayList();

            // All four lookups run synchronously on the calling thread, which is the main thread
            // when called from the observer.
            ArrayList<Song> songs = MediaQuery.searchSongs(this.query);
            ArrayList<Album> albums = MediaQuery.searchAlbums(appContext, this.query);
            ArrayList<Artist> artists = app.getDatabase().searchArtists(this.query);
            ArrayList<PlaylistItem> genres = app.getDatabase().searchGenres(this.query);

            // Each section gets its header string only if it has results. For example, two songs
            // and one genre give ["Songs", s1, s2, "Genres", g1].
            if (!songs.isEmpty()) {
                results.add("Songs");
                results.addAll(songs);
            }

            if (!albums.isEmpty()) {
                results.add("Albums");
                results.addAll(albums);
            }

            if (!artists.isEmpty()) {
                results.add("Artists");
                results.addAll(artists);
            }

            if (!genres.isEmpty()) {
                results.add("Genres");
                results.addAll(genres);
            }

        } else {
            // An empty query clears the list the adapter holds; the common setData below then runs
            // again with the same empty list.
            results.clear();
            adapter.setData(results);
            adapter.notifyDataSetChanged();
        }

        // Hands the adapter the new list and redraws the grid; the span lookup then sizes each row
        // by its view type.
        adapter.setData(results);
        adapter.notifyDataSetChanged();

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch anywhere hides the keyboard and clears focus from the search field, then is
        // dispatched as usual.
        hideKeyboard();
        return super.dispatchTouchEvent(event);
    }

    public void hideKeyboard() {
        // The null checks make this a no-op if the fields are not set yet.
        if (searchField != null) {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
            searchField.clearFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Only request code 29 is handled. On RESULT_OK the returned data must carry a uri, whose
        // permission is kept before the selection is added.
        switch (requestCode) {
            case 29: {
                if (result == Activity.RESULT_OK) {
                    // keep read and write access to the granted uri
                    app.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    addSelectionToPlaylist();
                }
            }
            break;
        }
    }

    /**
     * Turns the selected result into songs: a Song adds itself, while an Album, Artist or genre
     * item is expanded through MediaQuery.getSongs with its type key and its id as a string. A
     * header string matches no branch, and an empty list is passed on. Exceptions from the
     * playlist dialog are caught and printed.
     */
    void addSelectionToPlaylist() {
        ArrayList<Song> songs = new ArrayList<>();

        // selectedIndex indexes the flat results list; SearchResultsAdapter sets it from the row
        // long-pressed, which is never a header String.
        if (results.get(selectedIndex) instanceof Song) {
            songs.add((Song) results.get(selectedIndex));
        }

        if (results.get(selectedIndex) instanceof Album) {
            songs.addAll(MediaQuery.getSongs("ALBUMS", (((Album) results.get(selectedIndex)).id) + ""));
        }

        if (results.get(selectedIndex) instanceof Artist) {
            songs.addAll(MediaQuery.getSongs("ARTIST", (((Artist) results.get(selectedIndex)).id) + ""));
        }

        if (results.get(selectedIndex) instanceof PlaylistItem) {
            songs.addAll(MediaQuery.getSongs("GENRES", (((PlaylistItem) results.get(selectedIndex)).id) + ""));
        }

        try {
            MediaUris.showAddToPlaylist(this, songs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the fragment over the main layout and records it for onBackPressed.
     * commitAllowingStateLoss lets the commit go through even after the state is saved, without
     * throwing.
     */
    public void pushFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_parent, fragment);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentStack.add(fragment);
    }
}
