/*
 * Builds media store queries from a category and key, runs them through the app's content
 * resolver, and turns each cursor row into Song or Album objects. getSongs picks the URI, filter,
 * arguments and sort order for each category, and three playlist keys skip the media store and
 * read the app database instead. Library sort order and the recently-added window come from
 * Preferences. readSongs and readAlbums close each cursor they read. isExcluded and
 * getPlaylistFirstSong both build on getSongs.
 */
package com.norvemex.ea.eps.musicedgepro.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Album;
import com.norvemex.ea.eps.musicedgepro.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads songs and albums from the device's media store.
 */
public class MediaQuery {

    /**
     * readSongs reads these columns by index 0 to 8, so their order must match its constructor
     * call.
     */
    private static final String[] SONG_PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION};

    /**
     * Only rows flagged as music with a non-empty title; most song queries start from this filter.
     */
    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";

    private static String[] tabTitles;

    /** Keeps the titles of the library tabs, in their order. */
    public static void setTabTitles(String[] titles) {
        tabTitles = titles;
    }

    /**
     * The songs of an album, artist or genre (by id), of a playlist (by id, or -1 recently added,
     * -2 favourites, -3 most played, -4 recently played), or of the whole library (SONGS).
     */
    public static ArrayList<Song> getSongs(String category, String key) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A copy, because genre and playlist member queries replace column 0 and must not change
        // the shared array.
        String[] projection = SONG_PROJECTION.clone();
        String selection = MUSIC;
        String[] args = null;
        String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        if (category.equalsIgnoreCase("ALBUMS")) {
            selection += " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
            args = new String[]{key};
            // An album plays in track order, with the title key breaking ties between equal track
            // numbers.
            sortOrder = MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY;
        } else if (category.equalsIgnoreCase("ARTIST")) {
            selection += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            args = new String[]{key};
        } else if (category.equalsIgnoreCase("GENRES")) {
            // The key must be a numeric genre id, or Long.parseLong throws; the music filter still
            // applies to the members.
            uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(key));
            projection[0] = MediaStore.Audio.Genres.Members.AUDIO_ID;
        } else if (category.equalsIgnoreCase("PLAYLISTS")) {
            if (key.equals("-1")) {
                // The window is weeks times 604800 seconds back from now, in seconds to match
                // DATE_ADDED; e.g. 2 weeks at now 2,000,000 s gives rows added after 790,400.
                long since = System.currentTimeMillis() / 1000
                        - Preferences.getInstance().getInt(Preferences.PreferenceKey.RECENTLY_ADDED_WEEKS, 1) * 604800L;
                selection += " AND " + MediaStore.Audio.Media.DATE_ADDED + ">?";
                args = new String[]{String.valueOf(since)};
                sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            } else if (key.equals("-2")) {
                // These three lists come straight from the app database, without the media store
                // filter or sort.
                return Common.getInstance().getDatabase().getFavoriteSongs();
            } else if (key.equals("-3")) {
                return Common.getInstance().getDatabase().getMostPlayedSongs();
            } else if (key.equals("-4")) {
                return Common.getInstance().getDatabase().getRecentlyPlayedSongs();
            } else {
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(key));
                projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                // With no filter, every member row comes back, in the playlist's own play order.
                selection = null;
                sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            }
        } else {
            // Covers SONGS and any unmatched category; column and direction are concatenated, e.g.
            // "title_key" + " ASC", so a stored direction must carry its own leading space.
            sortOrder = Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY)
                    + Preferences.getInstance().getString(Preferences.PreferenceKey.SONG_SORT_TYPE, " ASC");
        }
        return readSongs(Common.getInstance().getContentResolver().query(uri, projection, selection, args, sortOrder));
    }

    /** Songs from a cursor over SONG_PROJECTION (the first column may be a member's audio id). */
    static ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        // A failed query yields an empty list instead of null.
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            // For member tables column 0 is the audio id, so the Song id is the track's id rather
            // than the member row's.
            songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                    cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getInt(7), cursor.getLong(8)));
        }
        cursor.close();
        return songs;
    }

    public static ArrayList<Song> searchSongs(String query) {
        // The query is wrapped in % so it matches anywhere in the title; any % or _ it contains
        // acts as a LIKE wildcard.
        return readSongs(Common.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_PROJECTION, MUSIC + " AND " + MediaStore.Audio.Media.TITLE + " LIKE ?",
                new String[]{"%" + query + "%"}, MediaStore.Audio.Media.TITLE_KEY));
    }

    /**
     * True when every song of the album or artist lies in a folder the user hid.
     */
    public static boolean isExcluded(String category, String id) {
        // Returns false at the first song outside a hidden folder; an album or artist with no
        // songs counts as excluded.
        for (Song song : getSongs(category, id)) {
            // The song's exact parent path is checked, so hiding a folder does not hide the songs
            // in its subfolders.
            if (!Preferences.getInstance().getFolderVisibility(new File(song.path).getParent()).equalsIgnoreCase("hide")) {
                return false;
            }
        }
        return true;
    }

    /** The albums that hold songs of an artist (ARTIST, artist id). */
    public static ArrayList<Album> getAlbums(String category, String id) {
        // The id is taken as an artist id and must be numeric; the artist's albums come back
        // sorted by name.
        return readAlbums(Common.getInstance().getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(id)),
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ALBUM_ART}, null, null, MediaStore.Audio.Albums.ALBUM));
    }

    public static ArrayList<Album> searchAlbums(Context context, String query) {
        return readAlbums(context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums.ALBUM + " LIKE ?", new String[]{"%" + query + "%"}, MediaStore.Audio.Albums.ALBUM));
    }

    private static ArrayList<Album> readAlbums(Cursor cursor) {
        ArrayList<Album> albums = new ArrayList<>();
        if (cursor == null) {
            return albums;
        }
        while (cursor.moveToNext()) {
            // Column order follows the four-column projections in getAlbums and searchAlbums.
            albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return albums;
    }

    /** The first song of a playlist, or an empty song when it has none. */
    public static Song getPlaylistFirstSong(String playlistId) {
        ArrayList<Song> songs = getSongs("PLAYLISTS", playlistId);
        // An empty playlist gets a placeholder with -1 ids and empty strings.
        return songs.isEmpty() ? new Song(-1, "", "", -1, "", -1, "", 0, 0) : songs.get(0);
    }
}
