/*
 * Reads the device's MediaStore audio playlists on a background thread and delivers them on the
 * main thread. With a PlaylistFragment, the results go to its showPlaylists. In every case they
 * are also passed to PlayListTab.updatePlayLists. Each instance collects into its own list and,
 * being an AsyncTask, runs once.
 */
package com.norvemex.ea.eps.musicedgepro.playList;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.norvemex.ea.eps.musicedgepro.edge.service.tabs.PlayListTab;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistRef;

import java.util.ArrayList;

public class PlaylistLoader extends AsyncTask<Void, Void, ArrayList<PlaylistRef>> {
    private PlaylistFragment listener = null;
    private Context context;
    private Cursor cursor;
    private ArrayList<PlaylistRef> playlists;

    public PlaylistLoader(PlaylistFragment listener) {
        this.context = listener.getContext();
        this.listener = listener;
        playlists = new ArrayList<>();
    }

    /**
     * With this constructor listener stays null, so the results reach PlayListTab only.
     */
    public PlaylistLoader(Context context) {
        this.context = context;
        playlists = new ArrayList<>();
    }

    protected ArrayList<PlaylistRef> queryPlaylists(Void... params) {
        try {
            // _ID appears twice, so column 1 is also the id; the loop reads the id from column 1
            // and the name from column 2.
            String[] projection = new String[]{
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists.DATA
            };
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = MediaStore.Audio.Playlists.NAME;

            cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                           projection, selection, selectionArgs, sortOrder);
            // moveToFirst is false for an empty result, leaving the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PlaylistRef info = new PlaylistRef(cursor.getLong(1),
                                                       cursor.getString(2));
                    playlists.add(info);
                } while (cursor.moveToNext());
            }
            // Closes and drops the cursor once rows are read; an exception skips this and returns
            // the rows gathered so far.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlists;
    }

    /**
     * Runs on the main thread via onPostExecute, so showPlaylists can touch views.
     */
    protected void onPlaylistsLoaded(ArrayList<PlaylistRef> list) {
        super.onPostExecute(list);
        if (listener != null) {
            listener.showPlaylists(list);
        }
        PlayListTab.updatePlayLists(list);
    }

    @Override
    protected ArrayList<PlaylistRef> doInBackground(Void... params) {
        return queryPlaylists(params);
    }

    @Override
    protected void onPostExecute(ArrayList<PlaylistRef> list) {
        onPlaylistsLoaded(list);
    }
}
