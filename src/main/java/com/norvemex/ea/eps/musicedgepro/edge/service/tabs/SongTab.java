/*
 * Lists the device's music tracks from the MediaStore audio table in a linear RecyclerView with a
 * fast scroller, and fills the adapter one song at a time while the query runs. init inflates the
 * layout, connects the scroller and adapter, then starts SongLoadTask. The task selects rows
 * flagged as music that have a non-empty title, sorted by the stored preference, and builds a Song
 * for each row on a background thread. It publishes the growing list after each row, and
 * onProgressUpdate on the UI thread appends one song to the songs field and passes that list to
 * the adapter.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.songs.SongAdapter2;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class SongTab extends RelativeLayout {

    View contentView;
    Context context;
    private CompositeDisposable disposables;
    private Common app;
    private ArrayList<Song> allSongs;
    /**
     * This is the list given to the adapter. It is changed only by the task's constructor and its
     * progress updates, and it is separate from the local list built in querySongs.
     */
    private ArrayList<Song> songs;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    private SongAdapter2 adapter;

    public SongTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        contentView = inflate(context, R.layout.fragment_album_layout_sv, this);
        disposables = new CompositeDisposable();
        app = (Common) context.getApplicationContext();

        allSongs = new ArrayList<>();
        songs = new ArrayList<>();

        fastScroller = (FastScroller) contentView.findViewById(R.id.fast_scroller);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller.setRecyclerView(recyclerView);

        adapter = new SongAdapter2(context, true);
        recyclerView.setAdapter(adapter);

        loadSongs();
    }


    /**
     * Each call starts a new task, and that task's constructor empties the shown list before the
     * query begins.
     */
    public void loadSongs() {
        new SongLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, Void> {


        SongLoadTask() {
            songs.clear();
        }

        private ArrayList<Song> querySongs() {
            // Only these columns are fetched. Each Song field below is read by looking up its
            // column index by name among them.
            final String[] projection = {
                    BaseColumns._ID,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.TRACK,
                    MediaStore.Audio.AudioColumns.ARTIST_ID};

            final Uri songsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // By default songs are ordered by title key, ascending. The sort-type default carries
            // a leading space because the two values are concatenated.
            final String sortOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.AudioColumns.TITLE_KEY)
                    + Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_TYPE, " ASC");

            ArrayList<Song> songs = new ArrayList<>();
            // The selection keeps only rows marked as music and drops those with an empty title.
            // The content resolver comes from Common.getInstance(), not from the tab's context.
            @SuppressLint("Recycle") final Cursor cursor = Common.getInstance().getContentResolver().query(songsUri, projection, "is_music=1 AND title != ''", null, sortOrder);
            // The id column index is looked up once here; every other column is looked up again
            // for each row.
            final int idColumn = cursor.getColumnIndex(BaseColumns._ID);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    songs.add(new Song(
                            cursor.getLong(idColumn),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)),
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK)),
                            (cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)))));
                    // Publishes the same list object after each row, which onProgressUpdate
                    // depends on to pick the next unseen song by index.
                    publishProgress(songs);

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            return songs;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");

                // The returned list is ignored, so songs reach the adapter only through progress
                // updates. An exception ends the load, keeping whatever was already shown.
                querySongs();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override

        protected final void onProgressUpdate(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            // values[0] may already hold more songs than are shown, because updates run later on
            // the UI thread. Reading index songs.size() appends the next one in order. For
            // example, with 5 read and 2 shown, the song at index 2 is added.
            try {

                // Each progress step adds the next song that was read from the cursor
                songs.add(values[0].get(songs.size()));
                adapter.setSongs(songs);

            } catch (Exception e) {

                // If the add fails, the shown count stays the same, so the next update retries the
                // same index.
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }
}
