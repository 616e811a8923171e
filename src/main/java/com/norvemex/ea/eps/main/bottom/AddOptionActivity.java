/*
 * Shows the songs handed over in the "BOTTOM_ADD_DATA" intent extra together with the device's
 * playlists, over a blurred album-art background. onCreate sets up the window, the list and its
 * adapter. Each onResume refreshes the background and starts a PlaylistLoader, whose result
 * reaches the adapter on the main thread. The background comes from the service's current song
 * while the service runs, or otherwise from the stored queue and saved position. In both cases the
 * shared lastAlbumId field stops the same album from being decoded again.
 */
package com.norvemex.ea.eps.main.bottom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistRef;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Owns a RecyclerView whose BottomPlaylistAdapter is built once in onCreate with the songs to add
 * and later given the playlist list.
 */
public class AddOptionActivity extends AppCompatActivity {
    private ImageView bgImage;
    private ArrayList<Song> songs;

    /**
     * Album id of the last background that was requested; updateBackground compares against it, so
     * returning to the activity on the same album skips decoding.
     */
    private long lastAlbumId;
    private Song currentSong;
    private Common app;
    /**
     * Holds the last blurred bitmap that was shown; it is assigned only when a decode succeeds.
     */
    private Bitmap background;
    /**
     * Set in the constructor and applied to the decor view in onCreate.
     */
    final int uiVisibility;

    private RecyclerView listView;
    private BottomPlaylistAdapter adapter;
    /**
     * Stays null if the extra is missing or of another type, and is passed to the adapter as is.
     */
    private ArrayList<Song> addItems;
    private Handler handler;

    public AddOptionActivity() {
        uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }

    @SuppressLint("StaticFieldLeak")
    private void updateBackground() {
        // Without the service there is no current song, so the persisted queue and position stand
        // in for it.
        if (!app.isServiceRunning()) {
            // If the service is not running, then use the saved song position
            // to get the album art of that song
            try {
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                    int blurRadius = 3;
                    float scale = 0.04f;
                    int position = 0;

                    // Runs on the worker thread and also overwrites the songs field there.
                    protected Bitmap decodeInBackground(Void... params) {
                        try {
                            songs = app.getDatabase().getQueue();
                            // Defaults to 0; an empty queue or an out-of-range position makes get
                            // throw, the catch returns null, and the old background stays.
                            position = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);

                            // Here lastAlbumId is updated before the decode, so a failing
                            // getBitmap still marks that album as handled.
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;
                                Uri uri = MediaUris.getAlbumArtUri(songs.get(position).albumId);
                                // The decoded art goes to BitmapBlur.blur with the task's scale
                                // and blurRadius values.
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, blurRadius);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    protected void showBitmap(Bitmap bitmap) {
                        // Runs on the main thread, so touching bgImage is allowed; a null result
                        // leaves the current image untouched.
                        super.onPostExecute(bitmap);
                        if (bitmap != null) {
                            background = bitmap;
                            bgImage.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return decodeInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        showBitmap(result);
                    }
                };

                task.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } else {
            // Otherwise, use the current song to get that info
            currentSong = app.getService().getCurrentSong();
            // lastAlbumId is updated here, before the task runs. A failed decode therefore still
            // blocks another attempt for this album.
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                // We have a current song, so using it's icon for the background
                lastAlbumId = currentSong.albumId;

                // Music is playing, so calculate the background from the current song
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                    int blurRadius = 3;
                    float scale = 0.04f;

                    protected Bitmap decodeInBackground(Void... params) {
                        // Reads the currentSong field when the task runs, not when it was created.
                        Uri uri = MediaUris.getAlbumArtUri(currentSong.albumId);
                        try {
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, blurRadius);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    protected void showBitmap(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null) {
                            background = bitmap;
                            bgImage.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return decodeInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        showBitmap(result);
                    }
                };

                task.execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the window extend past the screen decorations
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Applies the flags built in the constructor, after FLAG_LAYOUT_NO_LIMITS lets content
        // draw under the bars.
        getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

        // Set the content view of the activity
        setContentView(R.layout.activity_add_bottom);
        // The application object provides the service state and database that updateBackground
        // reads.
        app = (Common) getApplicationContext();

        handler = new Handler();

        bgImage = (ImageView) findViewById(R.id.img_bg);

        listView = (RecyclerView) findViewById(R.id.list_add_item);

        // Because the window extends under the navigation bar, the list gets a bottom margin of
        // that height so its last rows stay visible.
        int navigationBarHeight = DensityUtils.getNavigationBarHeight(this);
        if (navigationBarHeight > 0) {
            ((RelativeLayout.LayoutParams) listView.getLayoutParams()).setMargins(0, 0, 0, navigationBarHeight);
        }

        try {
            // A missing extra or a non-SongList value throws, and the exception is caught here,
            // leaving addItems null.
            addItems = ((SongList) getIntent().getSerializableExtra("BOTTOM_ADD_DATA")).getSongs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Show the songs to add in the list
        adapter = new BottomPlaylistAdapter(this, addItems);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a song change while away gets a new
        // background.
        updateBackground();
        // A new loader is needed each time because an AsyncTask can be executed only once.
        new PlaylistLoader(this).execute();
    }

    @SuppressLint("StaticFieldLeak")
    class PlaylistLoader extends AsyncTask<Void, Void, ArrayList<PlaylistRef>> {
        /**
         * Filled in the background and returned as the task result.
         */
        private ArrayList<PlaylistRef> playlists;
        private Context context;
        private Cursor cursor;

        PlaylistLoader(Context context) {
            super();
            this.context = context;
            playlists = new ArrayList<>();
        }

        protected ArrayList<PlaylistRef> loadPlaylists(Void... params) {
            try {
                String[] projection = new String[]{
                        BaseColumns._ID,
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME,
                        MediaStore.Audio.Playlists.DATA
                };

                // A null selection returns every external playlist, sorted by name.
                cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Audio.Playlists.NAME);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Column 1 is Playlists._ID and column 2 is NAME; columns 0 and 3 are read
                        // by nothing here.
                        PlaylistRef next = new PlaylistRef(cursor.getLong(1), cursor.getString(2));
                        playlists.add(next);
                    } while (cursor.moveToNext());
                }

                // Cleared after closing so the field never holds a closed cursor.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If the query fails, the list keeps whatever rows were added before the exception,
            // possibly none.
            return playlists;
        }

        protected void publishPlaylists(ArrayList<PlaylistRef> playlists) {
            super.onPostExecute(playlists);
            // Runs on the main thread, which makes it safe to hand the list to the adapter.
            adapter.setPlaylists(playlists);
        }

        @Override
        protected ArrayList<PlaylistRef> doInBackground(Void... params) {
            return loadPlaylists(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PlaylistRef> result) {
            publishPlaylists(result);
        }
    }
}
