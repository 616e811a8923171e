/*
 * Shows the device's albums from MediaStore in a grid, lets the user choose a sort order, and
 * carries out edit-mode actions that arrive as broadcasts. onCreateView builds the grid and starts
 * an AlbumLoadTask. The task queries albums on a background thread and publishes them one at a
 * time into albumList, which is handed to the adapter after each addition. Sort choices are
 * written to Preferences and read back by both the query and the menu highlighting. A delete keeps
 * the selected songs so that onActivityResult can repeat it once storage access is granted under
 * request code 29.
 */
package com.norvemex.ea.eps.musicedgepro.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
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
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.Logger;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

/**
 * The fragment passes itself to the adapter and, twice, to MediaUris.deleteSongs as the
 * AlbumActionListener whose onUpdateUi reloads the grid.
 */
public class AlbumFragment extends Fragment implements AlbumActionListener {

    /**
     * Albums currently shown in the grid. Each AlbumLoadTask constructor empties it, and the
     * task's progress updates refill it one item at a time.
     */
    private ArrayList<Album> albumList;
    private AlbumAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds the menu last opened by showSortMenu. The click listener re-highlights this instance,
     * so it is set before any click can arrive.
     */
    private PopupMenu sortMenu;
    private View rootView;
    private FastScroller fastScroller;
    private Context context;
    private ImageView gotoTopButton;
    private Common app;
    BroadcastReceiver editModeReceiver;
    /**
     * Holds the songs from the last edit-mode delete, so onActivityResult can run the same delete
     * again after access is granted.
     */
    private ArrayList<Song> songsToDelete;
    /**
     * When this is non-null, onCreateView and reloadAlbums hand it to the adapter instead of
     * running a new query.
     */
    ArrayList<Album> albums;
    private MainActivityCallback navigationListener;
    private CompositeDisposable disposables;
    /**
     * Each recognised item stores its sort column key, reloads, then recolours the menu. Unknown
     * ids return false with nothing changed, and any exception is printed and swallowed.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            try {
                switch (menuItem.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "album");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.release:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "minyear");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.artist:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "artist");
                        reloadAlbums();
                        highlightSortOption(sortMenu);

                        break;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /*
     * method to highlight the selected sort option that was saved in the preferences
     * */
    private void highlightSortOption(PopupMenu popupMenu) {
        // With nothing stored, the name item is highlighted, while queryAlbums falls back to its
        // own default of album_key.
        String sortOption = Preferences.getInstance().getString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "album");

        //reset color
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
            item.setTitle(s);
        }

        // Matching ignores case, and a stored value other than these three leaves every item
        // black.
        if (sortOption.equalsIgnoreCase("minyear")) {
            MenuItem item1 = popupMenu.getMenu().findItem((R.id.release));
            SpannableString s = new SpannableString(item1.getTitle());
            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
            item1.setTitle(s);
        } else if (sortOption.equalsIgnoreCase("album")) {
            MenuItem item1 = popupMenu.getMenu().findItem((R.id.name));
            SpannableString s = new SpannableString(item1.getTitle());
            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
            item1.setTitle(s);
        } else if (sortOption.equalsIgnoreCase("artist")) {
            MenuItem item1 = popupMenu.getMenu().findItem((R.id.artist));
            SpannableString s = new SpannableString(item1.getTitle());
            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
            item1.setTitle(s);
        }
    }

    /*
     * method call to reload the albums when sort option changed
     * */
    private void reloadAlbums() {
        // The fixed list is only re-sorted if the adapter sorts it. Otherwise a fresh query picks
        // up the newly stored order.
        if (albums != null) {
            adapter.setAlbums(albums);
        } else {
            new AlbumLoadTask().execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);

        // This context is kept for later use by removeIfEmpty and by the receiver's stop
        // broadcast.
        context = getContext();
        setHasOptionsMenu(true);
        disposables = new CompositeDisposable();
        albumList = new ArrayList<Album>();
        // The adapter must exist before the span lookup and the load task use it below.
        adapter = new AlbumAdapter(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        fastScroller = (FastScroller) rootView.findViewById(R.id.fast_scroller);

        gotoTopButton = (ImageView) rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        // The span lookup returns this same column count for full-row items. For example, with 3
        // columns a type-0 item spans 3 and every other item spans 1, so three albums share a row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), Common.getGridColumnCount());

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {

                Logger.log("" + adapter.getItemViewType(i));
                // items of view type 0 take the full row
                if (adapter.getItemViewType(i) == 0) {
                    return Common.getGridColumnCount();
                } else {
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        // The fast scroller is bound before the adapter is set and receives the same RecyclerView.
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        app = (Common) context.getApplicationContext();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the button fades out after a 1.5 second delay.
                    // Dragging or settling makes it fully visible again.
                    gotoTopButton.animate().alpha(0f).setStartDelay(1500);

                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    gotoTopButton.clearAnimation();
                    gotoTopButton.setAlpha(1.0f);
                    gotoTopButton.setVisibility(View.VISIBLE);

                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    gotoTopButton.setAlpha(1.0f);
                    gotoTopButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        if (albums != null) {
            adapter.setAlbums(albums);
        } else {
            // The first load runs on the thread pool executor. reloadAlbums and onUpdateUi use
            // execute(), which runs tasks on the serial executor.
            new AlbumLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // access to the storage location was requested before deleting
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    // The persistable grant keeps read and write access to the chosen location
                    // across restarts. The retry then uses songsToDelete, which the
                    // EDIT_MODE_DELETE branch filled.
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
        if (context instanceof MainActivity) {
            navigationListener = (MainActivityCallback) context;
        }
    }

    /**
     * position must be a valid index in albumList, and removing it shifts later albums down by
     * one. The true result tells the caller the album is gone.
     */
    public boolean removeIfEmpty(ArrayList<Song> songs, int position) {
        if (songs.size() == 0) {
            albumList.remove(position);
            adapter.setAlbums(albumList);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public void refreshAdapter() {
        // Only forwards to the adapter; no fragment state changes.
        adapter.startEditMode();
    }

    public void showSortMenu(View v) {
        // A new menu is built on each call and kept in sortMenu so the click listener can recolour
        // it.
        sortMenu = new PopupMenu(getContext(), v);
        sortMenu.getMenuInflater().inflate(R.menu.sort_album, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(menuItemClickListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
        disposables.isDisposed();
        // clear() disposes every held subscription but leaves the container usable, unlike
        // dispose().
        disposables.clear();
    }


    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is registered on every call. onStop() unregisters it, so the two calls must
        // stay paired.
        editModeReceiver = new EditModeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(editModeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(editModeReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This unregisters the instance created by the matching onStart.
        getContext().unregisterReceiver(editModeReceiver);
    }

    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Actions are compared ignoring case. Only this branch checks adapter for null;
                // the others rely on the outer catch.
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE") && adapter != null) {
                    adapter.resetState();
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // If the extra is missing, false is passed.
                    boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(checkAll);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelectedAlbums();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.addSelectedToQueue();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // A copy of the selection is stored before the call, so onActivityResult
                        // can repeat the same delete.
                        MediaUris.deleteSongs(AlbumFragment.this, songsToDelete = new ArrayList<>(adapter.collectSelectedSongs()), AlbumFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // The stop broadcast is sent even when the delete threw
                    // IndexOutOfBoundsException. While registered, this receiver also gets it and
                    // resets the adapter.
                    Intent intent1 = new Intent();
                    intent1.setAction("ACTION_STOP_EDITMODE");
                    AlbumFragment.this.context.sendBroadcast(intent1);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    // No branch handles the now-playing update action in the filter, so that
                    // broadcast does nothing here.
                    adapter.addSelectedToOptions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpdateUi() {
        // Albums left with no songs drop out of the reloaded list.
        new AlbumLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class AlbumLoadTask extends AsyncTask<Void, ArrayList<Album>, Void> {

        AlbumLoadTask() {
            // The list is emptied on the thread that creates the task, before any background work
            // starts, so each load rebuilds the grid from nothing.
            albumList.clear();
        }

        private ArrayList<Album> queryAlbums() {
            // The stored column and the stored direction are joined directly, so the direction
            // carries the leading space. For example, "minyear" plus " ASC" gives "minyear ASC".
            String sortOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.ALBUM_SORT_ORDER, "album_key") + Preferences.getInstance().getString(Preferences.PreferenceKey.ALBUM_SORT_TYPE, " ASC");
            String[] projection = new String[]{
                    BaseColumns._ID,  // 0
                    MediaStore.Audio.Media.ALBUM, // 1
                    MediaStore.Audio.Media.ARTIST, // 2
                    MediaStore.Audio.Albums.ALBUM_ART // 3
            };

            ContentResolver contentResolver = Common.getInstance().getContentResolver();
            // With no selection, every album row is read. The column indices used below follow the
            // projection order.
            Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            ArrayList<Album> albumArrayList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    String artist = cursor.getString(2);
                    String cover = cursor.getString(3);

                    Album album = new Album(id, name, artist, cover);
                    // Albums whose id string is excluded under "ALBUMS" never reach the list.
                    if (!MediaQuery.isExcluded("ALBUMS", "" + album.id)) {
                        albumArrayList.add(album);
                        // The same growing list is published after each addition, so the UI
                        // receives one update per accepted album.
                        publishProgress(albumArrayList);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();

            return albumArrayList;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                // The returned list is discarded. Albums reach the UI only through progress
                // updates, and a failing query leaves whatever was already published.
                queryAlbums();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final void onProgressUpdate(ArrayList<Album>... values) {
            super.onProgressUpdate(values);
            try {
                // each update takes the next album from the growing result list
                albumList.add(values[0].get(albumList.size()));
                adapter.setAlbums(albumList);
            } catch (Exception e) {
                // An index beyond the published list lands here and only logs, without changing
                // the grid.
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
