/*
 * Lists artists read from the app's local database table in a RecyclerView, sorted by a column
 * chosen in Preferences. ArtistLoadTask reads the rows on a background thread and passes them to
 * the adapter one at a time through progress updates, so the list fills while the query runs. The
 * sort popup saves the chosen column and starts a new load, and the loadTask field makes sure only
 * the newest load writes into the shared artists list. While the fragment is started, broadcasts
 * drive the adapter's edit-mode actions. A delete keeps its selection in songsToDelete so
 * onActivityResult can retry it once storage access is granted.
 */
package com.norvemex.ea.eps.musicedgepro.artists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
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

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.callbacks.MainActivityCallback;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;
import com.norvemex.ea.eps.musicedgepro.model.Artist;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.ArrayList;

/**
 * Also acts as the AlbumActionListener handed to the adapter, so the adapter can ask for a reload
 * through onUpdateUi.
 */
public class ArtistListFragment extends Fragment implements AlbumActionListener {

    private Common app;

    private Context context;
    /**
     * Kept as a field because the click listener re-highlights this same popup after the sort
     * order changes.
     */
    private PopupMenu sortMenu;
    /**
     * Shared between the fragment and every load task; only the main thread changes it, in the
     * task constructor and in onProgressUpdate.
     */
    private ArrayList<Artist> artists;
    private View rootView;
    private RecyclerView recyclerView;
    private SongListAdapter adapter;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private ImageView fabButton;
    /**
     * Holds a copy of the last selection sent to delete, so the same songs can be deleted again
     * after the storage-access result arrives.
     */
    private ArrayList<Song> songsToDelete;
    private FastScroller fastScroller;
    private MainActivityCallback callbacks;
    /**
     * The newest load task. A new task cancels the one stored here and replaces it.
     */
    private ArtistLoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        artists = new ArrayList<>();
        disposables = new io.reactivex.disposables.CompositeDisposable();
        app = (Common) context.getApplicationContext();
        fabButton = rootView.findViewById(R.id.goto_top);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SongListAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        // Fades the go-to-top button out 1.5 seconds after scrolling stops. Any
                        // drag clears this pending fade.
                        fabButton.animate().alpha(0).setStartDelay(1500);

                        break;
                    }
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        fabButton.clearAnimation();
                    }
                    // falls through: the button is shown while dragging as well
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        fabButton.setAlpha(1.0f);
                        fabButton.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The first load runs on the thread pool. Later reloads go through reloadArtists, which
        // uses execute() and so the serial executor.
        new ArtistLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    /**
     * Every item is first reset to black, then only the item matching the saved sort column is
     * painted deep orange. An unknown saved value leaves all items black.
     */
    private void applySortHighlight(PopupMenu menu) {
        // "artistName" is the default here and in loadArtists, so both agree when nothing has been
        // saved yet.
        String currentOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "artistName");
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        if (currentOrder.equalsIgnoreCase("artistName")) {
            MenuItem menuItem = menu.getMenu().findItem(R.id.name);
            SpannableString spanString = new SpannableString(menuItem.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            menuItem.setTitle(spanString);
        } else if (currentOrder.equalsIgnoreCase("noOfAlbumsByArtist")) {
            MenuItem menuItem = menu.getMenu().findItem(R.id.num_album);
            SpannableString spanString = new SpannableString(menuItem.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            menuItem.setTitle(spanString);
        } else if (currentOrder.equalsIgnoreCase("noOfTracksByArtist")) {
            MenuItem menuItem = menu.getMenu().findItem(R.id.num_track);
            SpannableString spanString = new SpannableString(menuItem.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            menuItem.setTitle(spanString);
        }
    }

    @SuppressLint("StaticFieldLeak")
    class ArtistLoadTask extends AsyncTask<Void, ArrayList<Artist>, Void> {
        /**
         * Runs on the calling thread, which is the main thread for every caller here. It empties
         * the list and the adapter before any background work starts, so rows from an older load
         * are not mixed in.
         */
        ArtistLoadTask() {
            // A load still running adds no more rows: this one fills the list anew.
            if (loadTask != null) {
                // cancel(false) does not interrupt the old query. The old task's later progress
                // updates see isCancelled() and return without changing the list.
                loadTask.cancel(false);
            }
            loadTask = this;
            artists.clear();
            adapter.setSongs(artists);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                // The list this returns is ignored: rows reach the screen only through
                // publishProgress. Any failure is printed and ends the load with whatever rows
                // were already shown.
                loadArtists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        private ArrayList<Artist> loadArtists() {

            Artist artist;
            ArrayList<Artist> list = new ArrayList<>();
            // The saved sort column and direction are added straight into the ORDER BY clause. For
            // example, with the defaults the query ends in "ORDER BY artistName ASC".
            String query = "SELECT * FROM ArtistTable ORDER BY " + Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "artistName") + Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_TYPE, " ASC");
            Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {

                    artist = new Artist(
                            cursor.getLong(cursor.getColumnIndex("artistId")),
                            cursor.getString(cursor.getColumnIndex("artistName")),
                            cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                            cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                            cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))
                    );
                    // Artists that MediaQuery excludes, looked up by their id as a string, are
                    // never added or published, so they never reach the adapter.
                    if (!MediaQuery.isExcluded("ARTIST", artist.id + "")) {
                        list.add(artist);
                        // Publishes the same growing list after each add. The UI side takes one
                        // new element per call, not the whole list.
                        publishProgress(list);

                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(ArrayList<Artist>... values) {

            super.onProgressUpdate(values);
            if (isCancelled()) {
                return;
            }
            try {
                // Each update copies the element at the index equal to the number already shown.
                // There is one update for each add, so all rows arrive in query order even when
                // the background list has grown further. For example, if artists holds 3 items and
                // the background list holds 5, this call adds element 3, and the next call adds
                // element 4.
                artists.add(values[0].get(artists.size()));
                adapter.setSongs(artists);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }


        }
    }


    private void reloadArtists() {

        // Constructing the task cancels the running load and clears the list before the new query
        // starts.
        new ArtistLoadTask().execute();
    }

    private PopupMenu.OnMenuItemClickListener sortMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            try {
                // Each sort choice saves its column name, starts a reload and then re-highlights
                // the popup. The highlight reads the preference just written, so the choice must
                // be saved first.
                switch (menuItem.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "artistName");
                        reloadArtists();
                        applySortHighlight(sortMenu);
                        break;
                    case R.id.num_album:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                        reloadArtists();
                        applySortHighlight(sortMenu);
                        break;
                    case R.id.num_track:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                        reloadArtists();
                        applySortHighlight(sortMenu);
                        break;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns false on every path, including the ones that handled the click.
            return false;
        }
    };

    public void enterEditMode() {
        adapter.enterEditMode();
    }

    /**
     * A new popup is built on each call and stored in sortMenu, so the click listener highlights
     * the popup currently on screen.
     */
    public void showSortMenu(View v) {
        sortMenu = new PopupMenu(getContext(), v);
        sortMenu.getMenuInflater().inflate(R.menu.sort_artist, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuClickListener);
        applySortHighlight(sortMenu);
        sortMenu.show();
    }

    @Override
    public void onUpdateUi() {
        // Called through AlbumActionListener, for example after a delete, to re-read the artist
        // table.
        reloadArtists();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the subscriptions collected in disposables when the fragment is destroyed.
        disposables.clear();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // callbacks is set only when the host is MainActivity; with any other host it stays null.
        if (context instanceof MainActivity) {
            this.callbacks = (MainActivityCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

    BroadcastReceiver receiver;

    /**
     * The receiver is registered here and unregistered in onStop, so edit-mode broadcasts reach
     * this fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        receiver = new EditModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        // From Android 13, a receiver registered at runtime needs an export flag.
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(receiver);

    }

    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Actions are matched ignoring case. An action with no matching branch does
                // nothing.
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.resetSelection();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // The extra carries whether the select-all switch is now on. It defaults to
                    // false, which passes false to selectAll.
                    boolean switchState = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(switchState);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();

                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    // The share action adds the selected items to a playlist through the adapter.
                    adapter.addSelectedToPlaylist();

                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {


                    try {
                        // The selection is copied into songsToDelete before the call, so a
                        // storage-access request raised during the delete can be answered later
                        // with the same songs.
                        MediaUris.deleteSongs(ArtistListFragment.this, songsToDelete = new ArrayList<>(adapter.collectSelected()), ArtistListFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    // This fragment's own receiver also gets this broadcast and resets the
                    // adapter's selection, ending edit mode after the delete.
                    ArtistListFragment.this.context.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.addSelectedToOptions();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // answer to the storage access request
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    // Keeps read and write access to the chosen tree across restarts, then repeats
                    // the delete with the songs saved when the delete was first requested.
                    app.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        MediaUris.deleteSongs(this, songsToDelete, this);

                    } catch (IndexOutOfBoundsException exception) {
                        exception.printStackTrace();
                    }

                }
                break;
        }
    }

}
