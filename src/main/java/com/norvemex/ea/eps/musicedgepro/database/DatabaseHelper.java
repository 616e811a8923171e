/*
 * One SQLite file, opened through a single shared helper, holds six tables that onCreate creates
 * together. Song rows in the favourites, queue and played tables share one column set: songValues
 * writes it and songs() reads it back by column name, so all three tables load through the same
 * code. Each group of methods touches only its own table. buildLibrary refills the artist and
 * genre tables from the media store and must run before searchArtists or searchGenres find
 * anything. Writes that replace a whole table run inside one transaction.
 */
package com.norvemex.ea.eps.musicedgepro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.norvemex.ea.eps.main.favorite.FavouriteItem;
import com.norvemex.ea.eps.musicedgepro.model.Artist;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistItem;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.songs.SongAdapter;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.ArrayList;

/**
 * The app's own database: favourite songs and favourite albums, artists and genres, the saved
 * queue, what was played and how often, and the artist and genre tables built from the media
 * store.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * This column list is shared by three song tables. The keys in songValues and the names read
     * in songs() must match it exactly, including tackNo as spelled.
     */
    private static final String SONG_COLUMNS = "songId INTEGER, songTitle TEXT, songAlbum TEXT, albumId INTEGER, "
            + "songArtist TEXT, artistId INTEGER, songPath TEXT, tackNo INTEGER, songDuration INTEGER";

    /**
     * There is one helper per process, created lazily in getInstance. The synchronized method
     * stops two first calls from building two helpers.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // The application context keeps the static instance from holding on to whichever activity
        // passed its context in.
        super(context.getApplicationContext(), "music.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keying on songId lets each song appear once. The CONFLICT_REPLACE inserts below
        // overwrite a song's row instead of failing on a second insert.
        db.execSQL("CREATE TABLE FavoritesTable (" + SONG_COLUMNS + ", PRIMARY KEY (songId))");
        // The queue table has no key. Its order lives only in the position column, and saveQueue
        // rewrites the whole table.
        db.execSQL("CREATE TABLE QueueTable (position INTEGER, " + SONG_COLUMNS + ")");
        // Holds one row per song, with a play counter and the time of the last play in
        // milliseconds.
        db.execSQL("CREATE TABLE PlayedTable (" + SONG_COLUMNS + ", playCount INTEGER, lastPlayed INTEGER, PRIMARY KEY (songId))");
        // Albums, artists and genres are keyed by title alone, so an item with the same title as a
        // stored one counts as that item whatever its type.
        db.execSQL("CREATE TABLE FavouriteItems (title TEXT PRIMARY KEY, type TEXT, value TEXT, imageUrl TEXT, "
                + "subtitle TEXT, artist TEXT, label TEXT)");
        db.execSQL("CREATE TABLE ArtistTable (artistId INTEGER PRIMARY KEY, artistName TEXT, artistAlbumArt TEXT, "
                + "noOfTracksByArtist INTEGER, noOfAlbumsByArtist INTEGER)");
        db.execSQL("CREATE TABLE GenresTable (genreId INTEGER PRIMARY KEY, genreName TEXT, genreAlbumArt TEXT, "
                + "noOfAlbumsInGenre INTEGER, NO_OF_SONG_IN_GENRE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper keeps the opened database, so repeated calls return the same
        // connection. The first call creates the tables if the file is new.
        return getWritableDatabase();
    }

    private static ContentValues songValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("songId", song.id);
        values.put("songTitle", song.title);
        values.put("songAlbum", song.album);
        values.put("albumId", song.albumId);
        values.put("songArtist", song.artist);
        values.put("artistId", song.artistId);
        values.put("songPath", song.path);
        values.put("tackNo", song.trackNumber);
        values.put("songDuration", song.duration);
        return values;
    }

    /**
     * Columns are looked up by name, so SELECT * works on any of the three song tables; extra
     * columns such as position or playCount are ignored. The cursor is closed after every row has
     * been read.
     */
    private ArrayList<Song> songs(String sql, String... args) {
        ArrayList<Song> list = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            list.add(new Song(cursor.getLong(cursor.getColumnIndex("songId")),
                    cursor.getString(cursor.getColumnIndex("songTitle")),
                    cursor.getString(cursor.getColumnIndex("songAlbum")),
                    cursor.getLong(cursor.getColumnIndex("albumId")),
                    cursor.getString(cursor.getColumnIndex("songArtist")),
                    cursor.getLong(cursor.getColumnIndex("artistId")),
                    cursor.getString(cursor.getColumnIndex("songPath")),
                    cursor.getInt(cursor.getColumnIndex("tackNo")),
                    cursor.getLong(cursor.getColumnIndex("songDuration"))));
        }
        cursor.close();
        return list;
    }

    private boolean exists(String sql, String... args) {
        Cursor cursor = getDatabase().rawQuery(sql, args);
        // The result is true when the query returns at least one row.
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    // ---- favourite songs ----

    public boolean isFavorite(long songId) {
        return exists("SELECT songId FROM FavoritesTable WHERE songId = ?", String.valueOf(songId));
    }

    public void toggleFavorite(Song song) {
        // Checks the table first, then deletes the row or inserts it, so each call flips the
        // song's state.
        if (isFavorite(song.id)) {
            removeFavorite(song.id);
        } else {
            getDatabase().insertWithOnConflict("FavoritesTable", null, songValues(song), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void addToFavorites(ArrayList<Song> songs) {
        for (Song song : songs) {
            // Each song is inserted on its own without a transaction. A song that is already a
            // favourite has its row replaced, not duplicated.
            getDatabase().insertWithOnConflict("FavoritesTable", null, songValues(song), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void removeFavorite(long songId) {
        getDatabase().delete("FavoritesTable", "songId = ?", new String[]{String.valueOf(songId)});
    }

    public ArrayList<Song> getFavoriteSongs() {
        // NOCASE sorts "abba" and "Abba" next to each other instead of putting every capitalised
        // title first.
        return songs("SELECT * FROM FavoritesTable ORDER BY songTitle COLLATE NOCASE");
    }

    /**
     * Loads the favourite songs, sorted as SONG_SORT_ORDER_FAV says, into a song list.
     */
    public class FavoritesLoadTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        private final SongAdapter adapter;
        private final String sourceType;

        public FavoritesLoadTask(SongAdapter adapter, String sourceType) {
            this.adapter = adapter;
            this.sourceType = sourceType;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... params) {
            // The sort column comes from preferences and defaults to songTitle. It is pasted into
            // ORDER BY as text, so the stored value must be a FavoritesTable column name.
            String order = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER_FAV, "songTitle");
            return songs("SELECT * FROM FavoritesTable ORDER BY " + order + " COLLATE NOCASE");
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            // onPostExecute runs on the main thread, so the adapter is updated there.
            adapter.setSongs(songs);
        }
    }

    // ---- favourite albums, artists and genres ----

    public boolean isFavorite(String title) {
        return exists("SELECT title FROM FavouriteItems WHERE title = ?", title);
    }

    public void addFavourite(FavouriteItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.title);
        values.put("type", item.type);
        values.put("value", item.value);
        values.put("imageUrl", item.imageUrl);
        values.put("subtitle", item.subtitle);
        values.put("artist", item.artist);
        values.put("label", item.label);
        getDatabase().insertWithOnConflict("FavouriteItems", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFavourite(FavouriteItem item) {
        getDatabase().delete("FavouriteItems", "title = ?", new String[]{item.title});
    }

    public void toggleFavorite(FavouriteItem item) {
        if (isFavorite(item.title)) {
            removeFavourite(item);
        } else {
            addFavourite(item);
        }
    }

    public ArrayList<FavouriteItem> getFavorites() {
        ArrayList<FavouriteItem> items = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM FavouriteItems ORDER BY rowid", null);
        while (cursor.moveToNext()) {
            // Columns are read by index in CREATE order: title, type, value, imageUrl, subtitle,
            // artist, label.
            items.add(new FavouriteItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return items;
    }

    // ---- the saved queue ----

    public void saveQueue(ArrayList<Song> queue) {
        SQLiteDatabase db = getDatabase();
        // Deleting and reinserting inside one transaction leaves either the new queue or the old
        // one, never a partial mix. A queue of three songs is stored at positions 0, 1 and 2.
        db.beginTransaction();
        try {
            db.delete("QueueTable", null, null);
            for (int i = 0; i < queue.size(); i++) {
                ContentValues values = songValues(queue.get(i));
                values.put("position", i);
                db.insert("QueueTable", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<Song> getQueue() {
        // Ordering by position restores the order the queue was saved in.
        return songs("SELECT * FROM QueueTable ORDER BY position");
    }

    // ---- play counts and recently played ----

    public void addToPlayed(Song song) {
        SQLiteDatabase db = getDatabase();
        String[] id = {String.valueOf(song.id)};
        // An existing row is updated first. If the song has no row, the UPDATE matches nothing and
        // a new row with count 1 is inserted, so the first play stores 1 and the second play makes
        // it 2.
        db.execSQL("UPDATE PlayedTable SET playCount = playCount + 1, lastPlayed = ? WHERE songId = ?",
                new Object[]{System.currentTimeMillis(), song.id});
        if (!exists("SELECT songId FROM PlayedTable WHERE songId = ?", id)) {
            ContentValues values = songValues(song);
            values.put("playCount", 1);
            values.put("lastPlayed", System.currentTimeMillis());
            db.insert("PlayedTable", null, values);
        }
    }

    public void removePlayed(long songId) {
        getDatabase().delete("PlayedTable", "songId = ?", new String[]{String.valueOf(songId)});
    }

    public ArrayList<Song> getMostPlayedSongs() {
        // Songs with equal counts are ordered by the most recent play. At most 100 rows are
        // returned.
        return songs("SELECT * FROM PlayedTable ORDER BY playCount DESC, lastPlayed DESC LIMIT 100");
    }

    public ArrayList<Song> getRecentlyPlayedSongs() {
        return songs("SELECT * FROM PlayedTable ORDER BY lastPlayed DESC LIMIT 100");
    }

    // ---- artists and genres ----

    /**
     * Fills ArtistTable and GenresTable from the device's media store.
     */
    public void buildLibrary(Context context) {
        SQLiteDatabase db = getDatabase();
        // Both tables are cleared and refilled in one transaction, so readers see either the old
        // library or the complete new one.
        db.beginTransaction();
        try {
            db.delete("ArtistTable", null, null);
            db.delete("GenresTable", null, null);
            Cursor artists = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                            MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS},
                    null, null, null);
            // A null cursor skips the loop, which leaves the artist table empty.
            while (artists != null && artists.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("artistId", artists.getLong(0));
                values.put("artistName", artists.getString(1));
                // The artist's art field stores the first album id found among the artist's songs,
                // as text, or null when no song is found.
                values.put("artistAlbumArt", firstAlbumId(context, MediaStore.Audio.Media.ARTIST_ID + " = ?", artists.getLong(0)));
                values.put("noOfTracksByArtist", artists.getInt(2));
                values.put("noOfAlbumsByArtist", artists.getInt(3));
                db.insert("ArtistTable", null, values);
            }
            if (artists != null) {
                artists.close();
            }
            Cursor genres = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
            while (genres != null && genres.moveToNext()) {
                // Each genre needs its own members query, from which its song count, distinct
                // albums and art are worked out.
                Cursor members = context.getContentResolver().query(
                        MediaStore.Audio.Genres.Members.getContentUri("external", genres.getLong(0)),
                        new String[]{MediaStore.Audio.Media.ALBUM_ID}, null, null, null);
                int songs = 0;
                java.util.HashSet<Long> albums = new java.util.HashSet<>();
                String art = null;
                while (members != null && members.moveToNext()) {
                    songs++;
                    // The set counts distinct albums. Members in albums 5, 5 and 9 give 3 songs, 2
                    // albums and art "5".
                    albums.add(members.getLong(0));
                    if (art == null) {
                        art = String.valueOf(members.getLong(0));
                    }
                }
                if (members != null) {
                    members.close();
                }
                // Genres with no songs are not stored.
                if (songs == 0) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("genreId", genres.getLong(0));
                values.put("genreName", genres.getString(1));
                values.put("genreAlbumArt", art);
                values.put("noOfAlbumsInGenre", albums.size());
                values.put("NO_OF_SONG_IN_GENRE", songs);
                db.insert("GenresTable", null, values);
            }
            if (genres != null) {
                genres.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String firstAlbumId(Context context, String selection, long id) {
        // Returns the album id of the first song matching the selection, as text. It returns null
        // when no song matches or the query returns no cursor.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, selection, new String[]{String.valueOf(id)}, null);
        String albumId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumId = String.valueOf(cursor.getLong(0));
            }
            cursor.close();
        }
        return albumId;
    }

    public ArrayList<Artist> searchArtists(String query) {
        ArrayList<Artist> artists = new ArrayList<>();
        // The query is wrapped in % so it matches anywhere in the name, and SQLite's LIKE ignores
        // case for ASCII letters. An empty query matches every artist with a non-null name.
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM ArtistTable WHERE artistName LIKE ? ORDER BY artistName",
                new String[]{"%" + query + "%"});
        while (cursor.moveToNext()) {
            // Columns are read by index in the ArtistTable CREATE order.
            artists.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        return artists;
    }

    public ArrayList<PlaylistItem> searchGenres(String query) {
        ArrayList<PlaylistItem> genres = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM GenresTable WHERE genreName LIKE ? ORDER BY genreName",
                new String[]{"%" + query + "%"});
        while (cursor.moveToNext()) {
            // Columns are read by index in the GenresTable CREATE order, giving id, name, art,
            // album count and song count.
            genres.add(new PlaylistItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        return genres;
    }
}
