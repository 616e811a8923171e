/*
 * Shows the music library's genres in a grid and handles sorting, multi-select edit actions and
 * deletion for them. Rows come from the app database's GenresTable, read by a GenreLoadTask on a
 * background thread and passed to the adapter one row per progress update. The sort column is kept
 * in Preferences, where the popup sort menu writes it and the query reads it. Edit-mode commands
 * arrive as broadcasts to a receiver registered in onStart and unregistered in onStop. Deletion
 * goes through MediaUris.deleteSongs and may be retried from onActivityResult once access is
 * granted.
 */
package com.norvemex.ea.eps.musicedgepro.genre;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.callbacks.MainActivityCallback;
import com.norvemex.ea.eps.musicedgepro.model.Album;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistItem;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.Logger;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;

import java.util.ArrayList;

public class GenreFragment extends Fragment implements AlbumActionListener {
    BroadcastReceiver receiver;
    private ArrayList<PlaylistItem> genres;

    private RecyclerView recyclerView;
    private GenreAdapter adapter;

    private MainActivityCallback callbacks;

    private Context context;

    private View rootView;
    private PopupMenu sortMenu;
    private FastScroller fastScroller;
    private ImageView gotoTopButton;
    private Common app;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private ArrayList<Song> songsToDelete;
    private GenreLoadTask loadTask;

    /**
     * Each option stores a GenresTable column name as the sort key; queryGenres pastes it straight
     * into ORDER BY. The listener then reloads and re-colours the menu. It returns false whether
     * or not an option matched.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.GENRE_SORT_ORDER,
                                "genreName");
                        loadGenres();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.num_album:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.GENRE_SORT_ORDER,
                                "NO_OF_SONG_IN_GENRE");
                        loadGenres();
                        highlightSortOption(sortMenu);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Resets every title to black, then colours the one matching the stored order deep orange. An
     * unset order counts as "genreName", and an unknown value leaves all titles black. It needs an
     * attached fragment, because it reads colours through getContext().
     */
    private void highlightSortOption(PopupMenu sortMenu) {

        String sortOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.GENRE_SORT_ORDER,
                "genreName");

        for (int i = 0; i < sortMenu.getMenu().size(); i++) {
            MenuItem item = sortMenu.getMenu().getItem(i);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

        if (sortOrder.equalsIgnoreCase("genreName")) {
            MenuItem name = sortMenu.getMenu().findItem(R.id.name);
            SpannableString spanString = new SpannableString(name.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            name.setTitle(spanString);
        } else if (sortOrder.equalsIgnoreCase("NO_OF_SONG_IN_GENRE")) {
            MenuItem songCount = sortMenu.getMenu().findItem(R.id.num_album);
            SpannableString spanString = new SpannableString(songCount.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            songCount.setTitle(spanString);
        }
    }

    private void loadGenres() {
        // Each call builds a new task whose constructor cancels the previous one and empties the
        // list. The thread-pool executor lets it run alongside other AsyncTasks rather than queue
        // behind them.
        new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A fragment needs a public no-argument constructor so the framework can recreate it.
     */
    public GenreFragment() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The disposables are created in onCreateView, so this relies on a view having been built
        // first.
        disposables.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();

        setHasOptionsMenu(true);

        app = (Common) context.getApplicationContext();
        // This must exist before loadGenres, because the task constructor clears it and hands it
        // to the adapter.
        genres = new ArrayList();

        fastScroller = (FastScroller) rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = (ImageView) rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Items of view type 0 span the whole row and all other items take one column; with 3
        // columns, a type-0 item spans 3.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), Common.getGridColumnCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Logger.log(adapter.getItemViewType(position) + "");
                if (adapter.getItemViewType(position) == 0) {
                    return Common.getGridColumnCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        // The adapter is set up here, before loadGenres below, because both the span lookup and
        // GenreLoadTask's constructor call into it.
        adapter = new GenreAdapter(this);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // When scrolling stops, the button fades to transparent after 1.5 s but stays
                    // VISIBLE. Dragging cancels that fade and falls through to show it at full
                    // alpha.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        gotoTopButton
                                .animate()
                                .alpha(0)
                                .setStartDelay(1500);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                        // fall through
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        loadGenres();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {

            case 29:
                // On success, read/write access to the returned URI is kept across restarts. The
                // deletion is then repeated with the same songsToDelete list saved by the delete
                // broadcast.
                if (resultCode == Activity.RESULT_OK) {
                    app.getContentResolver().takePersistableUriPermission(resultData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        MediaUris.deleteSongs(this, songsToDelete, this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // callbacks is set only when the host is MainActivity and otherwise stays null.
        if (context instanceof MainActivity) {
            callbacks = (MainActivityCallback) context;
        }
    }

    /**
     * Returns true after dropping the genre at position when its song list is empty, so the caller
     * knows the row is gone. The position must be a valid index into genres.
     */
    public boolean removeIfEmpty(ArrayList<Song> songs, int position) {
        if (songs.size() == 0) {
            genres.remove(position);
            adapter.setGenres(genres);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public void refresh() {
        // This puts the adapter into edit mode and does not reload any genres.
        adapter.enterEditMode();
    }


    public void showSortMenu(View view) {
        // A fresh menu is built on every call and kept in sortMenu so the click listener can
        // re-highlight the menu that is open.
        sortMenu = new PopupMenu(getContext(), view);
        sortMenu.getMenuInflater().inflate(R.menu.sort_genre, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on every start, to match the unregister in onStop. From API 33 it
        // is registered as not exported.
        receiver = new GenreEditReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This undoes the registration made in onStart; the two calls must stay paired.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onUpdateUi() {
        // The library tables are rebuilt from the media store, so emptied genres drop out.
        app.getDatabase().buildLibrary(context);
        loadGenres();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The task is an inner class so it can share the fragment's list, adapter and loadTask field.
     * Its constructor touches the adapter, so it must be built on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    class GenreLoadTask extends AsyncTask<Void, ArrayList<PlaylistItem>, Void> {

        GenreLoadTask() {
            // A load still running adds no more rows: this one fills the list anew.
            if (loadTask != null) {
                // Cancelling with false does not interrupt the query; the old task keeps running,
                // but its progress updates are dropped by the isCancelled check.
                loadTask.cancel(false);
            }
            loadTask = this;
            // This clears the fragment's list, not the local list inside queryGenres.
            genres.clear();
            adapter.setGenres(genres);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                // The returned list is thrown away, because rows reach the UI only through
                // progress updates. Any exception is logged and the task ends normally.
                queryGenres();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public ArrayList<PlaylistItem> queryGenres() {
            // This local list shadows the fragment's field. It grows on the background thread,
            // while the field is filled on the main thread.
            ArrayList<PlaylistItem> genres = new ArrayList<>();


            String sortOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.GENRE_SORT_ORDER, "genreName");
            // Name sorts run A to Z and song-count sorts run largest first. A stored
            // GENRE_SORT_TYPE replaces this default. For example, with order "NO_OF_SONG_IN_GENRE"
            // and no stored type, the query is "SELECT * FROM GenresTable ORDER BY
            // NO_OF_SONG_IN_GENRE DESC". The default starts with a space so it joins the column
            // name cleanly.
            String sortType = sortOrder.equalsIgnoreCase("genreName") ? " ASC" : " DESC";
            String sortStr = "SELECT * FROM GenresTable ORDER BY " + Preferences.getInstance().getString(Preferences.PreferenceKey.GENRE_SORT_ORDER, "genreName") + Preferences.getInstance().getString(Preferences.PreferenceKey.GENRE_SORT_TYPE, sortType);

            Cursor cursor = app.getDatabase().getDatabase().rawQuery(sortStr, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("genreName"));
                    long id = cursor.getLong(cursor.getColumnIndex("genreId"));
                    String albumArtID = cursor.getString(cursor.getColumnIndex("genreAlbumArt"));
                    int noOfAlbumsInGenre = cursor.getInt(cursor.getColumnIndex("noOfAlbumsInGenre"));
                    int noOfSongsInGenre = cursor.getInt(cursor.getColumnIndex("NO_OF_SONG_IN_GENRE"));

                    PlaylistItem genre = new PlaylistItem(id, name, albumArtID, noOfAlbumsInGenre, noOfSongsInGenre);

                    genres.add(genre);

                    // Every update passes the same growing list, and onProgressUpdate takes the
                    // element at the index equal to how many rows it already holds. So N rows give
                    // N updates that add rows 0 to N-1 in order.
                    publishProgress(genres);

                } while (cursor.moveToNext());
                cursor.close();
            }
            return genres;
        }

        @Override
        protected final void onProgressUpdate(ArrayList<PlaylistItem>... values) {
            super.onProgressUpdate(values);
            // A superseded load stops adding rows here, so its rows never mix into the list the
            // newer task cleared.
            if (isCancelled()) {
                return;
            }
            try {
                // With 3 rows already shown, this copies element 3 of the background list. Any
                // failure is only logged, and the row is skipped.
                genres.add(values[0].get(genres.size()));
                adapter.setGenres(genres);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    /**
     * Each command is chosen by a case-insensitive match on the action. Every exception, including
     * one from a missing action, is caught and logged.
     */
    class GenreEditReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.resetSelection();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // A missing extra counts as false, which deselects all.
                    boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(checkAll);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.enqueueSelectedTracks();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.sendSelectedToPlayer();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // The selection is copied into the field so onActivityResult can retry the
                        // same songs after access is granted.
                        songsToDelete = new ArrayList<>(adapter.collectSelectedTracks());
                        MediaUris.deleteSongs(GenreFragment.this, songsToDelete, GenreFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // Edit mode ends even when deletion threw. This receiver also listens for that
                    // action, so it resets the adapter's selection.
                    Intent in = new Intent();
                    in.setAction("ACTION_STOP_EDITMODE");
                    GenreFragment.this.context.sendBroadcast(in);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOptionWithSelection();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
