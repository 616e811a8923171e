/*
 * Loads the songs of an album, artist, genre, playlist or the whole library on a background thread
 * and hands them to a TrackAdapter. doInBackground calls queryTracks, which builds a MediaStore
 * query from type and id, drops songs whose folder is set to "hide", and publishes the growing
 * list after each accepted song. On the UI thread each progress update copies one more song into
 * its own list and pushes it to the adapter, and onPostExecute pushes the complete list. Playlist
 * ids "-2", "-3" and "-4" come from the app database instead of a cursor.
 */
package com.norvemex.ea.eps.main.media;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.norvemex.ea.eps.main.adapter.TrackAdapter;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.io.File;
import java.util.ArrayList;

public class MediaLoadTask extends AsyncTask<Void, ArrayList<Song>, Void> {

    /**
     * Receives the list on the UI thread, both during progress updates and once in onPostExecute.
     */
    TrackAdapter callback;

    /**
     * Owned by the UI thread; it grows by one song per progress update.
     */
    ArrayList<Song> tracks;
    // The whole list once loaded: the database lists (-2/-3/-4) are not published song by song.
    ArrayList<Song> loaded;

    String type;
    /**
     * An album, artist, genre or playlist id, or one of the special playlist ids "-1" to "-4".
     */
    String id;

    public MediaLoadTask(TrackAdapter callback, String type, String id) {
        this.callback = callback;
        this.type = type;
        this.id = id;

        tracks = new ArrayList<>();
    }

    private ArrayList<Song> queryTracks(String type, String id){
        Common app = Common.getInstance();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID};

        String select = null;
        String sort = null;
        String whereVal[] = null;
        Uri media = null;

        if(type.equalsIgnoreCase("ALBUMS")){
            // Only music rows with a non-empty title from the given album, bound through the "?"
            // placeholder.
            select = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
            media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            sort = MediaStore.Audio.Media.TITLE_KEY;
            whereVal = new String[]{id};
        }else if(type.equalsIgnoreCase("ARTIST")){
            select = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            sort = MediaStore.Audio.Media.TITLE_KEY;
            whereVal = new String[]{id};
        }else if(type.equalsIgnoreCase("GENRES")){
            // No selection here, so every member of the genre is returned; a non-numeric id makes
            // Long.parseLong throw NumberFormatException, which loadSongs does not catch.
            media = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(id));
            sort = MediaStore.Audio.Media.TITLE_KEY;
        } else if(type.equalsIgnoreCase("PLAYLISTS")){

            // "-1" lists the songs added within the configured number of weeks
            if (id.equalsIgnoreCase("-1"))
            {
                int recentlyAddedWeeks = Preferences.getInstance().getInt(Preferences.PreferenceKey.RECENTLY_ADDED_WEEKS,  1);
                // Converts weeks to seconds: with 2 weeks this is 2 * 604800 = 1,209,600 seconds.
                int recentlySeconds = recentlyAddedWeeks * 7 * 24 * 60 * 60;

                // DATE_ADDED is in seconds, so the current time is divided by 1000 before
                // subtracting; newest songs come first through the DESC sort.
                select = MediaStore.Audio.Media.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - recentlySeconds)
                        + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sort = MediaStore.Audio.Media.DATE_ADDED + " DESC";

            } else if (id.equalsIgnoreCase("-2"))
            {
                // These database lists return before any cursor is opened, so no progress is
                // published and the hidden-folder filter is not applied.
                return app.getDatabase().getFavoriteSongs();
            } else if (id.equalsIgnoreCase("-3"))
            {
                return app.getDatabase().getMostPlayedSongs();
            } else if (id.equalsIgnoreCase("-4"))
            {
                return app.getDatabase().getRecentlyPlayedSongs();
            } else{
                // In the playlist members table _ID is the member row, so the first column is
                // replaced by AUDIO_ID, which holds the song id.
                projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                media = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
            }
        }else if(type.equalsIgnoreCase("SONGS")){

            select = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";
            media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The order column and the direction are joined as one string; with the defaults this
            // gives TITLE_KEY followed by " ASC".
            sort = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY)
                    + Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_TYPE, " ASC");
        }

        ArrayList<Song> tracks = new ArrayList<Song>();
        Cursor mCursor = Common.getInstance().getContentResolver().query(media, projection, select, whereVal, sort);
        int idColumn = mCursor.getColumnIndex(MediaStore.Audio.Media._ID);

        // Only cursors over playlist members read the song id from AUDIO_ID; "-1" queries the
        // media table, where _ID is the song id.
        if (!id.equalsIgnoreCase("-1") && type.equalsIgnoreCase("PLAYLISTS"))
        {
            idColumn = mCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        }

        if (mCursor != null && mCursor.moveToFirst()) {
            do
            {
                // get id
                long songId = mCursor.getLong(idColumn);
                // get title
                String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                // get album
                String album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                // get album Id
                long albumId = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                // get artist
                String artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                // get artist id
                long artistId = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                // get songUrl
                String songUrl = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // get track
                int track = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
                // get duration
                long duration = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                Song t = new Song(songId, title, album, albumId, artist, artistId, songUrl, track, duration);


                File f = new File(t.path);
                String parentFolder = f.getParent();

                // skip songs from hidden folders
                if (!Preferences.getInstance().getFolderVisibility(parentFolder).equalsIgnoreCase("hide"))
                {
                    tracks.add(t);

                    // Publishes the same list object each time; publishTracks copies only the next
                    // unseen song from it.
                    publishProgress(tracks);
                }
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return  tracks;
    }

    protected Void loadSongs(Void... param) {
        try {
            // A NullPointerException from the query is printed and swallowed, which leaves loaded
            // null so onPostExecute skips its final update.
            loaded = queryTracks(type, id);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void publishTracks(ArrayList<Song>... tracks){
        super.onProgressUpdate(tracks);
        try{
            // Takes the element at the index equal to the current copy's size: with two songs
            // already copied, the update adds the song at index 2. Any exception is only logged,
            // and that update is skipped.
            this.tracks.add(tracks[0].get(this.tracks.size()));
            callback.setTracks(this.tracks);
        }catch(Exception ex){
            Log.d("onProgressUpdate", "  update fail  ");
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadSongs(params);
    }

    @Override
    protected void onProgressUpdate(ArrayList<Song>... values) {
        publishTracks(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Replaces the progressively built list with the full result, which for the database
        // playlists is the only update.
        if (loaded != null) {
            callback.setTracks(loaded);
        }
    }
}
