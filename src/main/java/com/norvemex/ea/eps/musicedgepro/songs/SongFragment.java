/*
 * Shows a list of songs, either the whole device library from MediaStore or a subset picked by
 * sourceType and sourceKey: favorites, playlists, genres or a database favorites source. onResume
 * chooses the loader and is also the reload path used by the sort menu, the receiver and activity
 * results. The async tasks publish songs one at a time into the shared songs list and the adapter,
 * then hand over the final list. A receiver registered between onStart and onStop turns broadcast
 * actions into play, shuffle and edit-mode operations. songsToDelete holds the songs being deleted
 * so the deletion can be retried after the folder-permission result comes back.
 */
package com.norvemex.ea.eps.musicedgepro.songs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.provider.MediaStore;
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
import android.widget.TextView;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.main.favorite.FavoriteFragment;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.callbacks.MainActivityCallback;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.genre.GenreAdapter;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;
import com.norvemex.ea.eps.musicedgepro.queue.QueueItem;
import com.norvemex.ea.eps.musicedgepro.tagEditor.Id3TagEditorActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * Lint's ValidFragment check is suppressed because the class also declares a constructor that
 * takes arguments.
 */
@SuppressLint("ValidFragment")
public class SongFragment extends Fragment implements View.OnClickListener, AlbumActionListener {
    AlertDialog dialog;
    /**
     * True selects the whole-library paths in onResume, highlightSortOption and the header sort
     * menu; only the two-argument constructor sets it to false.
     */
    boolean isAllSongs = true;
    /**
     * Index into songs used by the single-song actions in onClick, so it must lie within songs'
     * bounds when one of those actions fires.
     */
    private int position;
    /**
     * Filled at the moment a deletion starts (onClick delete, EDIT_MODE_DELETE), so the
     * request-code-29 result can call deleteSongs again with the same list.
     */
    private ArrayList<Song> songsToDelete;
    private Common app;
    private ImageView gotoTopButton;
    private View rootView;
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    private MainActivityCallback callback;
    private FastScroller fastScroller;
    /**
     * Created in onCreateView and cleared in onDetach.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Rebuilt each time the header sort button is used, so it carries no state between uses.
     */
    private PopupMenu sortMenu;
    /**
     * Compared case-insensitively against the source tags in onResume, the sort listener and
     * highlightSortOption; it is null for the all-songs fragment.
     */
    public String sourceType;
    public String sourceKey;
    /**
     * Kept in a field so onStop can unregister the same instance that onStart registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Each option stores a sort key in preferences and then calls onResume, which reloads the list
     * in the new order. The parent-list options store MediaStore column names, and
     * SongPathScanTask uses them directly as the ORDER BY column.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.song_name:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DISPLAY_NAME);
                        onResume();
                        break;
                    case R.id.song_artist:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.ARTIST);
                        onResume();
                        break;
                    case R.id.song_date:
                        Preferences.getInstance().putString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DATE_ADDED);
                        onResume();
                        break;
                    case R.id.song_name_child:
                        // For favorites and playlists the child options store FavoritesTable
                        // column names, which loadFavorites puts straight into ORDER BY. For
                        // genres they store MediaStore column names, which onResume checks to
                        // decide whether to sort by artist. Other source types store nothing but
                        // still reload.
                        if (sourceType.equalsIgnoreCase(FavoriteFragment.TAG) || sourceType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PreferenceKey.SONG_SORT_ORDER_FAV, "songTitle");
                        } else if (sourceType.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)) {
                            Preferences.getInstance().putString(Preferences.PreferenceKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);
                        }
                        onResume();
                        break;
                    case R.id.song_artist_child:
                        if (sourceType.equalsIgnoreCase(FavoriteFragment.TAG) || sourceType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PreferenceKey.SONG_SORT_ORDER_FAV, "songArtist");
                        } else if (sourceType.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)) {
                            Preferences.getInstance().putString(Preferences.PreferenceKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.ARTIST);
                        }
                        onResume();
                        break;
                    default:
                        // Unknown item ids return false without a reload; handled items also reach
                        // the final return false.
                        return false;
                }
            } catch (Exception ex) {
                // An exception while storing or reloading is only printed, so a failed sort choice
                // leaves the current list in place.
                ex.printStackTrace();
            }
            return false;
        }
    };
    private Context context;

    /**
     * Leaves isAllSongs true and sourceType and sourceKey null, so only the all-songs paths can be
     * used by an instance made this way.
     */
    public SongFragment() {
    }

    /**
     * Builds a filtered view. source must be non-null because onResume and the sort code call
     * equalsIgnoreCase on it.
     */
    public SongFragment(String source, String sourceKey) {
        this.sourceType = source;
        this.sourceKey = sourceKey;
        isAllSongs = false;
    }

    /**
     * The list shared by the load tasks, onClick, the header actions and the receiver.
     * onLoadFinished may replace the reference with the task's result.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    /**
     * Picks the preference that matches the fragment's mode, recolours every menu title black and
     * then colours the one whose stored key matches in deep orange. For example, all songs with
     * ARTIST stored turns song_artist orange. If the stored key matches no option, or sourceType
     * is none of the three handled sources, the method returns early, because the final setSpan
     * needs mItem, s and fcs to be assigned.
     */
    private void highlightSortOption(PopupMenu menu) {
        MenuItem mItem = null;
        SpannableString s = null;
        ForegroundColorSpan fcs = null;

        if (isAllSongs) {
            // The default is DISPLAY_NAME, so when nothing is stored the song_name option is
            // highlighted.
            String sort_order = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DISPLAY_NAME);
            // Every title is rewrapped in black first, so only the chosen item differs in colour.
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem tmpItem = menu.getMenu().getItem(i);
                SpannableString tmpS = new SpannableString(tmpItem.getTitle());
                tmpS.setSpan(new ForegroundColorSpan(Color.BLACK), 0, tmpS.length(), 0);
                tmpItem.setTitle(tmpS);
            }

            if (sort_order.equalsIgnoreCase(MediaStore.Audio.Media.DISPLAY_NAME)) {
                mItem = menu.getMenu().findItem(R.id.song_name);
                s = new SpannableString(mItem.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else if (sort_order.equalsIgnoreCase(MediaStore.Audio.Media.DATE_ADDED)) {
                mItem = menu.getMenu().findItem(R.id.song_date);
                s = new SpannableString(mItem.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else if (sort_order.equalsIgnoreCase(MediaStore.Audio.Media.ARTIST)) {
                mItem = menu.getMenu().findItem(R.id.song_artist);
                s = new SpannableString(mItem.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else
                return;
        } else if (sourceType.equalsIgnoreCase(FavoriteFragment.TAG) || sourceType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
            // The default "songTitle" is the same default that loadFavorites uses, so the
            // highlight agrees with the order actually loaded.
            String sort_order = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER_FAV, "songTitle");
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem tmpItem = menu.getMenu().getItem(i);
                SpannableString tmpS = new SpannableString(tmpItem.getTitle());
                tmpS.setSpan(new ForegroundColorSpan(Color.BLACK), 0, tmpS.length(), 0);
                tmpItem.setTitle(tmpS);
            }

            if (sort_order.equalsIgnoreCase("songTitle")) {
                mItem = menu.getMenu().findItem(R.id.song_name_child);
                s = new SpannableString(mItem.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else if (sort_order.equalsIgnoreCase("songArtist")) {
                mItem = menu.getMenu().findItem(R.id.song_artist_child);
                s = new SpannableString(mItem.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else
                return;
        } else if (sourceType.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)) {

            // The default TITLE matches the default that onResume reads for genres, so an unset
            // preference highlights the title option.
            String sort_order = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem tmpItem = menu.getMenu().getItem(i);
                SpannableString tmpS = new SpannableString(tmpItem.getTitle());
                tmpS.setSpan(new ForegroundColorSpan(Color.BLACK), 0, tmpS.length(), 0);
                tmpItem.setTitle(tmpS);
            }

            if (sort_order.equalsIgnoreCase(MediaStore.Audio.Media.TITLE)) {
                mItem = menu.getMenu().findItem(R.id.song_name_child);
                s = new SpannableString(mItem.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else if (sort_order.equalsIgnoreCase(MediaStore.Audio.Media.ARTIST)) {
                mItem = menu.getMenu().findItem(R.id.song_artist_child);
                s = new SpannableString(mItem.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else
                return;
        } else {
            return;
        }

        // Reached only after one of the branches above has assigned mItem, s and fcs.
        s.setSpan(fcs, 0, s.length(), 0);
        mItem.setTitle(s);
    }


    /**
     * Inflates the layout and builds the list without loading any data, because onResume starts
     * the loading. onAttach runs before this method, so the callback passed to SongAdapter is
     * already set, or is null when the host is not MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_song_layout, container, false);
        // Kept in a field because the receiver's edit-mode branches send their broadcasts through
        // it.
        context = getContext();
        setHasOptionsMenu(true);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        app = (Common) context.getApplicationContext();
        fastScroller = (FastScroller) rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = (ImageView) rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The fast scroller is bound to the same RecyclerView so that it follows that list's
        // position.
        fastScroller.setRecyclerView(recyclerView);
        adapter = new SongAdapter(this, callback, new SongItemListener());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The go-to-top button is shown at full opacity while the list moves and fades out
                // 1500 ms after the list comes to rest.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Dragging clears the button's animation and then falls through to the
                        // settling case, so both moving states show the button at alpha 1.
                        gotoTopButton.clearAnimation();
                        // falls through
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1F);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Only the opacity is animated here; visibility stays VISIBLE, so the
                        // faded button keeps its place in the layout.
                        gotoTopButton.animate().alpha(0F).setStartDelay(1500);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return rootView;
    }

    /**
     * For request code 29 with RESULT_OK, a read and write grant on the returned tree URI is
     * persisted, then deletion is retried with the songs saved in songsToDelete. Request code 3565
     * is the one used when launching the tag editor, and RESULT_OK from it reloads the list. Other
     * codes and non-OK results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri treeUri = data.getData();
                    // The grant is taken before deleteSongs runs, so the permission is already in
                    // place when the deletion happens.
                    app.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        MediaUris.deleteSongs(SongFragment.this, songsToDelete, this);

                    } catch (IndexOutOfBoundsException i) {
                        i.printStackTrace();
                    }
                }
                break;
            case 3565:
                if (resultCode == Activity.RESULT_OK) {
                    onResume();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host is MainActivity; otherwise it stays null and
        // reaches the adapter as null.
        if (context instanceof MainActivity) {
            callback = (MainActivityCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            disposables.clear();
            callback = null;
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created at each start and registered for the actions listed below;
        // onStop removes it again.
        receiver = new SongActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SHUFF_ALL");
        intentFilter.addAction("ACTION_PLAY_ALL");
        intentFilter.addAction("UPDATE_TAG");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");

        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_REMOVE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction("EDIT_MODE_TAG");
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so it does
        // not receive broadcasts from other apps. Older versions use the two-argument overload,
        // which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The lifecycle calls onStart before onStop, so the receiver removed here is always the
        // one registered in the matching onStart.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onUpdateUi() {
        onResume();
    }

    /**
     * Actions on the single song at position end with break, which falls through to dismissing the
     * dialog. The list-wide actions and goto_top use return, so the dialog is left alone.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_to_queue:
                // The two queue cases differ only in the boolean passed to QueueItem: true for
                // add_to_queue and false for play_next.
                QueueItem queueItem = new QueueItem(songs.get(position).title, true, songs.get(position));
                queueItem.execute(new Void[0]);
                break;
            case R.id.play_next:
                queueItem = new QueueItem(songs.get(position).title, false, songs.get(position));
                queueItem.execute(new Void[0]);
                break;
            case R.id.add_to_playlist:
                // subList(position, position + 1) is a one-element view; copying it into a new
                // ArrayList gives the callee its own list. For example, position 4 yields
                // [songs[4]].
                MediaUris.showAddToPlaylist(getContext(), new ArrayList<>(songs.subList(position, position + 1)));
                break;
            case R.id.add_to_favorite:
                app.getDatabase().addToFavorites(new ArrayList<>(songs.subList(position, position + 1)));
                break;
            case R.id.share:
                MediaUris.share(getActivity(), songs.get(position).path);
                break;
            case R.id.use_as_ringtone:
                // The cast requires the host activity to be an AppCompatActivity; any other host
                // throws ClassCastException here.
                MediaUris.setRingtone((android.support.v7.app.AppCompatActivity) getActivity(), songs.get(position).id);

                break;
            case R.id.delete:
                ArrayList<Song> list = new ArrayList<>();
                list.add(songs.get(position));
                try {
                    // The assignment inside the call stores the list in songsToDelete, so a
                    // request-code-29 result can retry the deletion with it.
                    MediaUris.deleteSongs(SongFragment.this, songsToDelete = list, this);
                } catch (IndexOutOfBoundsException i) {
                    i.printStackTrace();
                }
                break;
            case R.id.edit_tag:
                Intent edit = new Intent(getActivity(), Id3TagEditorActivity.class);
                edit.putExtra("SONG_PATH", songs.get(position).path);
                edit.putExtra("ALBUM_ID", songs.get(position).albumId);
                // Request code 3565 matches the case in onActivityResult that reloads the list
                // after a successful edit.
                startActivityForResult(edit, 3565);
                break;

            case R.id.song_shuffall:
                try {
                    // Shuffle mode 1 is stored before a copy of songs goes to the playback
                    // controller. Play all, below, stores 0 and starts at index 0.
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().playShuffled(new ArrayList<>(songs));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // return rather than break skips dialog.dismiss for the list-wide actions.
                return;

            case R.id.song_playall:
                try {
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0);
                    app.getPlaybackController().playQueueAt(new ArrayList<>(songs), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;

            case R.id.goto_top:
                recyclerView.smoothScrollToPosition(0);
                return;

            default:
                return;
        }
        dialog.dismiss();
    }

    /**
     * Loads the songs for favorites and playlists off the main thread. It extends the raw
     * AsyncTask, so the three Object overrides at the end cast their arguments and forward them to
     * the typed methods. Both constructors clear the outer songs list because onSongProgress uses
     * its size as the index of the next song to append.
     */
    @SuppressLint("StaticFieldLeak")
    public class SongLoadTask extends AsyncTask {
        /**
         * These fields shadow the fragment's fields of the same names, so the task works with the
         * values it was constructed with. The one-argument constructor leaves sourceKey null,
         * which the favorites path never reads.
         */
        SongAdapter adapter;
        String sourceType;
        String sourceKey;

        public SongLoadTask(SongAdapter adapter, String sourceType) {
            this.adapter = adapter;
            this.sourceType = sourceType;
            songs.clear();
        }

        public SongLoadTask(SongAdapter adapter, String sourceType, String key) {
            this.adapter = adapter;
            this.sourceType = sourceType;
            this.sourceKey = key;
            songs.clear();
        }

        /**
         * Builds a MediaStore query from category and key, or hands off to another loader for the
         * special playlist keys. Each resulting row is mapped into a Song, and progress is
         * published after each one.
         */
        private ArrayList<Song> querySongs(String category, String key) {
            Common common = Common.getInstance();

            Uri uri = null;
            String mSelection = null;
            String mSortOrder = null;
            // Index 0 of this projection is replaced for playlist member queries below; the other
            // columns are read by name, so their order does not matter.
            String[] mPrjoection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Albums.ALBUM_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID};
            String[] mSelectionArg = null;

            if (category.equalsIgnoreCase("ALBUMS")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The key is bound through the "=?" selection argument. Rows with an empty title
                // are excluded in the ALBUMS, ARTIST and SONGS branches.
                mSelection = MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
                mSelectionArg = new String[]{key};
                mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
            } else if (category.equalsIgnoreCase("ARTIST")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                mSelection = MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
                mSelectionArg = new String[]{key};
                mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
            } else if (category.equalsIgnoreCase("SONGS")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                mSelection = MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " + MediaStore.Audio.Media.TITLE + " != ''";
                // The sort is the stored column followed by the stored direction. For example,
                // "artist" + " ASC" gives "artist ASC"; when neither is stored it is
                // DEFAULT_SORT_ORDER + " ASC".
                mSortOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DEFAULT_SORT_ORDER) + Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_TYPE, " ASC");
            } else if (category.equalsIgnoreCase("PLAYLISTS")) {
                // Keys -1 to -4 select built-in lists: recently added (a MediaStore query),
                // favorites, most played and recently played (database reads). Any other key is
                // parsed as a playlist id.
                if (key.equalsIgnoreCase("-1")) {
                    // With 2 weeks stored the window is 1,209,600 seconds. If the current time
                    // were 5,000,000 s, the cutoff would be 3,790,400, and only rows added after
                    // it would match. The time is converted from milliseconds to seconds to match
                    // how DATE_ADDED is compared.
                    int weeks = Preferences.getInstance().getInt(Preferences.PreferenceKey.RECENTLY_ADDED_WEEKS, 1) * 604800; // 604800 seconds in a single week
                    long time = System.currentTimeMillis() / 1000 - weeks; // time in seconds
                    mSelection = MediaStore.Audio.Media.DATE_ADDED + ">" + time + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                    mSortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if (key.equalsIgnoreCase("-2")) {
                    return loadFavorites();
                } else if (key.equalsIgnoreCase("-3")) {
                    return common.getDatabase().getMostPlayedSongs();
                } else if (key.equalsIgnoreCase("-4")) {
                    return common.getDatabase().getRecentlyPlayedSongs();
                } else {
                    // A non-numeric key throws NumberFormatException here, which loadInBackground
                    // catches before returning null.
                    long playlistId = Long.parseLong(key);
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    mSortOrder = MediaStore.Audio.Media.TITLE;
                    // In the playlist members table _ID identifies the playlist entry and AUDIO_ID
                    // identifies the track, so the projection asks for AUDIO_ID instead.
                    mPrjoection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                }
            } else if (category.equalsIgnoreCase("GENRES")) {
                long genreId = Long.parseLong(key);
                uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                // Genre queries have no selection: every member row of the genre is returned,
                // sorted by title key.
                mSortOrder = MediaStore.Audio.Genres.Members.TITLE_KEY;
            }
            ArrayList<Song> items = new ArrayList<>();
            Cursor cursor = Common.getInstance().getContentResolver().query(uri, mPrjoection, mSelection, mSelectionArg, mSortOrder);
            int songId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            // Playlist member queries take the song id from AUDIO_ID. Key -1 queries the media
            // table and keeps _ID, and keys -2 to -4 have already returned.
            if (!key.equalsIgnoreCase("-1") && category.equalsIgnoreCase("PLAYLISTS")) {
                songId = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Song song = new Song(cursor.getLong(songId),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    items.add(song);

                    // The whole growing list is published after each row, and onSongProgress
                    // appends only the element at songs.size(), so each publish adds one song. For
                    // example, if the list holds 3 rows while songs holds 2, element 2 is
                    // appended.
                    publishProgress(new ArrayList[]{items});


                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // The returned list replaces songs in onLoadFinished once the task completes.
            return items;
        }

        /**
         * Reads every FavoritesTable row, sorted ascending by the stored column name (default
         * "songTitle"), and maps each row into a Song. Progress is published per row in the same
         * way as querySongs.
         */
        public ArrayList<Song> loadFavorites() {
            ArrayList<Song> items = new ArrayList<>();
            // The sort menu sets this preference to "songTitle" or "songArtist", both of which are
            // columns read below.
            String sql = "SELECT * FROM FavoritesTable ORDER BY " + Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER_FAV, "songTitle") + " ASC";
            Cursor cursor = DatabaseHelper.getInstance(getContext()).getDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    Song song = new Song(cursor.getLong(cursor.getColumnIndex("songId")),
                            cursor.getString(cursor.getColumnIndex("songTitle")),
                            cursor.getString(cursor.getColumnIndex("songAlbum")),
                            cursor.getLong(cursor.getColumnIndex("albumId")),
                            cursor.getString(cursor.getColumnIndex("songArtist")),
                            cursor.getLong(cursor.getColumnIndex("artistId")),
                            cursor.getString(cursor.getColumnIndex("songPath")),
                            cursor.getInt(cursor.getColumnIndex("tackNo")),
                            cursor.getLong(cursor.getColumnIndex("songDuration")));
                    items.add(song);
                    publishProgress(new ArrayList[]{items});
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            return items;
        }

        /**
         * Favorites go to loadFavorites, and playlists go to querySongs with the stored key. The
         * genre source and any unmatched source return null; onResume loads genres without this
         * task.
         */
        protected ArrayList<Song> loadInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");

                if (sourceType.equalsIgnoreCase(FavoriteFragment.TAG)) {
                    return loadFavorites();
                } else if (sourceType.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)) {
                } else if (sourceType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                    return querySongs("PLAYLISTS", sourceKey);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Gives the final list to the adapter, makes it the fragment's songs list, and broadcasts
         * its size as a string, for example "12" for twelve songs. A failure anywhere here is only
         * printed.
         */
        protected void onLoadFinished(ArrayList<Song> data) {
            super.onPostExecute(data);
            try {
                adapter.setSongs(data);

                songs.clear();
                songs = data;

                Intent i = new Intent();
                i.setAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
                i.putExtra("ACTION_UPDATE_TITLE_COUNT_ITEM", String.valueOf(data.size()));
                getContext().sendBroadcast(i);
            } catch (Exception ne) {
                ne.printStackTrace();
            }
        }

        @SafeVarargs
        protected final void onSongProgress(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                songs.add(values[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

        /**
         * These overrides bridge the raw AsyncTask signatures to the typed methods above by
         * casting.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((ArrayList) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onSongProgress((ArrayList[]) values);
        }
    }

    /**
     * Chooses a loader from the fragment's mode, and is also called directly by the sort menu, the
     * receiver and activity results to reload. Tasks run on THREAD_POOL_EXECUTOR, so they can run
     * alongside other AsyncTasks instead of queuing behind them.
     */
    @Override
    public void onResume() {
        if (!isAllSongs) {
            if (sourceType.equalsIgnoreCase(ActivityCommon.TAG)) {

                // The ActivityCommon source is loaded by a task belonging to DatabaseHelper, which
                // is given the same adapter.
                DatabaseHelper.getInstance(getContext()).new FavoritesLoadTask(adapter, sourceType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (sourceType.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)) {
                // Genres load synchronously on the calling thread. clear followed by addAll keeps
                // the same list object rather than replacing it.
                songs.clear();
                songs.addAll(MediaQuery.getSongs("GENRES", sourceKey));
                // Only a stored ARTIST triggers the case-insensitive re-sort by artist; otherwise
                // the order returned by MediaQuery is kept.
                if (MediaStore.Audio.Media.ARTIST.equals(Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE))) {
                    java.util.Collections.sort(songs, (a, b) -> a.artist.compareToIgnoreCase(b.artist));
                }
                adapter.setSongs(songs);
            } else if (sourceType.equalsIgnoreCase(FavoriteFragment.TAG)) {

                new SongLoadTask(adapter, sourceType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (sourceType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                new SongLoadTask(adapter, sourceType, sourceKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } else {
            new SongPathScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        super.onResume();
    }

    /**
     * Loads the whole library and displays only the songs whose folder is not hidden. It then
     * stores every parent folder it saw in preferences and broadcasts ACTION_UPDATE_SONG_PATH. The
     * constructor clears songs so that progress indexing starts at zero.
     */
    @SuppressLint("StaticFieldLeak")
    class SongPathScanTask extends AsyncTask {

        ArrayList<String> scannedFolders;

        SongPathScanTask() {
            songs.clear();
            scannedFolders = new ArrayList<>();
        }

        /**
         * Keeps two lists: visibleSongs is published to the UI, while items holds every song and
         * is returned for folder collection. A NullPointerException during the query or the loop
         * makes the method return null.
         */
        private ArrayList<Song> loadVisibleSongs() {
            try {
                Uri uri = null;
                String mSelection = null;
                String mSortOrder = null;
                String[] mPrjoection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Albums.ALBUM_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID};
                String[] mSelectionArg = null;

                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                mSelection = MediaStore.Audio.Media.IS_MUSIC + "=1" + " AND " + MediaStore.Audio.Media.TITLE + " != ''";
                // The sort is built the same way as in querySongs' SONGS branch: the stored column
                // followed by the stored direction.
                mSortOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DEFAULT_SORT_ORDER) + Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_TYPE, " ASC");

                ArrayList<Song> visibleSongs = new ArrayList<>();
                ArrayList<Song> items = new ArrayList<>();
                Cursor cursor = Common.getInstance().getContentResolver().query(uri, mPrjoection, mSelection, mSelectionArg, mSortOrder);
                int songId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Song song = new Song(cursor.getLong(songId),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));


                        File f = new File(song.path);
                        // only songs from folders that are not hidden are shown
                        String visibility = Preferences.getInstance().getFolderVisibility(f.getParent());
                        // The stored visibility is compared with "hide" ignoring case; any other
                        // value, including a different string, keeps the song visible.
                        if (!visibility.equalsIgnoreCase("hide")) {
                            visibleSongs.add(song);
                            // Only visibleSongs is published, so onSongProgress indexes follow the
                            // visible songs and skip the hidden ones.
                            publishProgress(new ArrayList[]{visibleSongs});
                        }
                        // Every song is added whether hidden or not, so hidden folders still reach
                        // collectFolders.
                        items.add(song);
                    } while (cursor.moveToNext());
                }

                if (cursor != null) {
                    cursor.close();
                }
                return items;
            } catch (NullPointerException ne) {
                return null;
            }
        }


        protected ArrayList<Song> loadInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");

                return loadVisibleSongs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Collects parent folders without duplicates, ignoring case, then stores their count under
         * NUM_SONG_PATH and each folder under NUM_SONG_PATH followed by its index. For example,
         * /a/x.mp3, /A/y.mp3 and /b/z.mp3 give two folders: a count of 2 with entries at indices 0
         * and 1. A null result stops before anything is stored.
         */
        protected void collectFolders(ArrayList<Song> data) {
            super.onPostExecute(data);
            if (data == null) {
                return;
            }

            try {
                for (int i = 0; i < data.size(); i++) {
                    File file = new File(data.get(i).path);
                    // The inner loop breaks on a match and adds the folder only when it reaches
                    // the last entry without one. After an add the list has grown, so the loop
                    // visits the new entry, matches it and breaks.
                    if (scannedFolders.size() != 0) {
                        for (int j = 0; j < scannedFolders.size(); j++) {
                            if (scannedFolders.get(j).equalsIgnoreCase(file.getParent())) {
                                break;
                            } else if (j == scannedFolders.size() - 1) {
                                scannedFolders.add(file.getParent());
                            }
                        }
                    } else {
                        scannedFolders.add(file.getParent());
                    }
                }
                Preferences.getInstance().putInt(Preferences.PreferenceKey.NUM_SONG_PATH, scannedFolders.size());
                for (int j = 0; j < scannedFolders.size(); j++) {
                    Preferences.getInstance().putString(Preferences.PreferenceKey.NUM_SONG_PATH + String.valueOf(j), scannedFolders.get(j));
                }

                // The broadcast is sent after all preferences are written, so whatever handles it
                // reads the new folder list.
                Intent i = new Intent();
                i.setAction("ACTION_UPDATE_SONG_PATH");
                getContext().sendBroadcast(i);

            } catch (Exception ne) {
                ne.printStackTrace();
            }
        }

        protected final void onSongProgress(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                songs.add(values[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            collectFolders((ArrayList) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onSongProgress((ArrayList[]) values);
        }
    }

    /**
     * Turns adapter selection and header events into broadcasts for the host's title bar, and runs
     * the header's sort, play and shuffle actions.
     */
    class SongItemListener implements SongAdapter.SelectionListener {
        @Override
        public void onSelectionStarted(boolean started, int position, int selectedCount) {
            // NEED_UPDATE_TITLE is added only when selection ends (started is false). SUM_ITEM is
            // the adapter count minus one, for example 20 when the adapter reports 21 items.
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if (!started) {
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            intent.putExtra("SUM_ITEM", adapter.getItemCount() - 1);
            getContext().sendBroadcast(intent);
        }

        @Override
        public void onSongClick(boolean select, int selectedCount, int position, TextView songTitle, TextView songAlbum, Song currentSong) {
            // A broadcast is sent only when the click happens in selection mode; otherwise this
            // callback does nothing.
            if (select) {
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                getContext().sendBroadcast(intent);
            }
        }

        @Override
        public void onHeaderAction(ImageView sort, TextView play, TextView shuffle) {

            if (sort != null) {

                if (!isAllSongs) {
                    sortMenu = new PopupMenu(getContext(), sort);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song_child, sortMenu.getMenu());
                } else {
                    sortMenu = new PopupMenu(getContext(), sort);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song, sortMenu.getMenu());
                }
                sortMenu.setOnMenuItemClickListener(sortMenuItemListener);
                highlightSortOption(sortMenu);
                sortMenu.show();
            }

            if (play != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0);
                    app.getPlaybackController().playQueueAt(new ArrayList<>(songs), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (shuffle != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().playShuffled(new ArrayList<>(songs));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void refresh() {
        // Switches the adapter into edit mode.
        adapter.enterEditMode();
    }

    /**
     * Dispatches on the broadcast action. The edit-mode branches that send ACTION_STOP_EDITMODE
     * are also heard by this receiver, which responds by clearing the adapter's selection.
     */
    class SongActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_SHUFF_ALL")) {
                try {
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().playShuffled(new ArrayList<>(songs));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("ACTION_PLAY_ALL")) {
                try {
                    // Unlike the header and onClick play actions, this branch leaves the stored
                    // shuffle mode unchanged.
                    app.getPlaybackController().playQueueAt(new ArrayList<>(songs), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_TAG")) {
                // A tag update reloads the list through onResume.
                onResume();
            } else if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (adapter != null) {
                    adapter.clearSelection();
                }
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                // A missing extra counts as false.
                boolean check = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                adapter.selectAll(check);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                adapter.playSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                adapter.addSelectedToPlaylist();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_TAG")) {
                // sendBroadcast delivers later on the main thread, so editSelectedTags,
                // openAddOption and applyToSelected below still see the selection before the stop
                // action clears it.
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                SongFragment.this.context.sendBroadcast(i);
                adapter.editSelectedTags();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                try {
                    // The selection is copied into songsToDelete before the stop broadcast, so the
                    // copy is still available for a request-code-29 retry.
                    MediaUris.deleteSongs(SongFragment.this, songsToDelete = new ArrayList<>(adapter.getSelectedSongs()), SongFragment.this);
                } catch (IndexOutOfBoundsException i) {
                    i.printStackTrace();
                }
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                SongFragment.this.context.sendBroadcast(i);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {

                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                SongFragment.this.context.sendBroadcast(i);
                adapter.openAddOption();

            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                SongFragment.this.context.sendBroadcast(i);

                // Removal runs only when a source key exists; the list is reloaded in either case.
                if (sourceKey != null) {
                    adapter.applyToSelected(sourceKey);
                }
                onResume();
            } else if (intent.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE") ||
                    intent.getAction().equalsIgnoreCase(
                            "com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI")) {

                // Redraws all rows so their now-playing state reflects the update.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
