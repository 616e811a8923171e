/*
 * Shows the artists stored in the app's own database in a one-column grid with a fast scroller,
 * and fills the grid row by row while the query is still running. init inflates the layout,
 * connects the scroller and adapter to the RecyclerView, then starts ArtistLoadTask. The task
 * reads ArtistTable on a background thread, sorted by the stored sort preferences, and publishes
 * its growing list after each row. On the UI thread, onProgressUpdate copies one new artist into
 * the artists field and hands that list to the adapter.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.artists.ArtistGridAdapter;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.model.Artist;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class ArtistTab extends RelativeLayout {

    View contentView;
    Context context;
    private Common app;
    private FastScroller fastScroller;
    /**
     * This is the list given to the adapter. It is changed only by the task's constructor and its
     * progress updates, and it is a different list from the local one built in queryArtists.
     */
    private ArrayList<Artist> artists;
    private ArtistGridAdapter adapter;
    private CompositeDisposable disposables;
    private RecyclerView recyclerView;


    public ArtistTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        contentView = inflate(context, R.layout.fragment_album_layout_sv, this);
        disposables = new CompositeDisposable();
        app = (Common) context.getApplicationContext();

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        fastScroller = (FastScroller) contentView.findViewById(R.id.fast_scroller);

        fastScroller.setRecyclerView(recyclerView);

        artists = new ArrayList<>();

        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));

        adapter = new ArtistGridAdapter(context);
        recyclerView.setAdapter(adapter);

        loadArtists();
    }

    /**
     * Each call starts a new task, and that task's constructor clears the shown list before any
     * rows are read.
     */
    public void loadArtists() {
        new ArtistLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class ArtistLoadTask extends AsyncTask<Void, ArrayList<Artist>, Void> {
        ArtistLoadTask() {
            artists.clear();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");

                // The returned list is ignored, so results reach the grid only through progress
                // updates. Any exception stops the load, and the rows published so far stay shown.
                queryArtists();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override

        protected final void onProgressUpdate(ArrayList<Artist>... values) {
            super.onProgressUpdate(values);
            // values[0] is the same list that queryArtists keeps growing, so by the time this runs
            // it may already hold more rows than are shown. Taking index artists.size() appends
            // exactly one row, in order. For example, with 3 rows read and 1 shown, the artist at
            // index 1 is added.
            try {

                // Each progress step adds the next artist that was read from the cursor
                artists.add(values[0].get(artists.size()));
                adapter.setArtists(artists);

            } catch (Exception e) {

                // If the add fails, the shown list's size does not change, so the next update
                // retries the same index.
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

        public ArrayList<Artist> queryArtists() {
            ArrayList<Artist> artists = new ArrayList<>();

            // With no stored preferences the clause becomes "ORDER BY artistName ASC". The
            // sort-type default carries its own leading space because the two values are joined
            // without one.
            final String ARTIST_QUERY = "SELECT * FROM ArtistTable ORDER BY "
                    + Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_ORDER, "artistName")
                    + Preferences.getInstance().getString(Preferences.PreferenceKey.ARTIST_SORT_TYPE, " ASC");

            final Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(ARTIST_QUERY, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    artists.add(new Artist(cursor.getLong(cursor.getColumnIndex("artistId")),
                            cursor.getString(cursor.getColumnIndex("artistName")),
                            cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                            cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                            cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))));
                    // Publishes the same list object every time, not a copy, which is what the
                    // index trick in onProgressUpdate relies on.
                    publishProgress(artists);

                } while (cursor.moveToNext());
            }
            // The cursor is closed once the loop ends, whether or not the query returned rows.
            if (cursor != null) {
                cursor.close();
            }
            return artists;
        }
    }
}
