package com.norvemex.host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's MediaStore audio provider (authority "media") when the app runs
 * under Robolectric, which has none: there every query of MediaStore.Audio answers null.
 * <p>
 * It keeps the audio rows, playlists and their members in an in-memory SQLite database and
 * answers the URIs the app uses: Audio.Media (and per id), Albums, Artists, Genres and
 * Genres.Members, Playlists and Playlists.Members (per position for moves), and album art
 * (audio/albumart/&lt;albumId&gt;). Albums and artists are derived from the music rows; the
 * ids of artists, albums (by name) and genres stay the same for the life of the store.
 * Projection, selection, arguments and sort order go to SQLite as given.
 * <p>
 * The host (a test or the start command) registers it and fills it from a folder of audio
 * files, whose tags jaudiotagger reads (MP3, FLAC, OGG, M4A/MP4, WMA, WAV, AIFF, DSF):
 * <pre>
 * MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
 * store.scan(folder);
 * for (Map.Entry&lt;String, Long&gt; song : store.durations().entrySet())
 *     ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getKey()),
 *             new ShadowMediaPlayer.MediaInfo(song.getValue().intValue(), 0));
 * </pre>
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final int AUDIO = 1, ALBUMS = 2, ARTISTS = 3, GENRES = 4, GENRE_MEMBERS = 5,
            PLAYLISTS = 6, PLAYLIST_MEMBERS = 7, ALBUM_ART = 8, ARTIST_ALBUMS = 9, ONE = 10;

    /** Table or view read for each match, and its default order. */
    private static final String[] READ = {null, "audio", "album_info", "artist_info", "genres",
            "genre_members", "playlists", "playlist_audio", null, "album_info"};
    private static final String[] ORDER = {null, "title_key", "album_key", "artist_key", "name",
            "title_key", "name", "play_order", null, "album_key"};

    private static final String[] AUDIO_COLUMNS = {"_data TEXT", "_display_name TEXT",
            "_size INTEGER", "mime_type TEXT", "title TEXT", "title_key TEXT", "artist TEXT",
            "artist_id INTEGER", "artist_key TEXT", "album TEXT", "album_id INTEGER",
            "album_key TEXT", "genre TEXT", "genre_id INTEGER", "duration INTEGER",
            "track INTEGER", "year INTEGER", "date_added INTEGER", "date_modified INTEGER",
            "is_music INTEGER", "is_ringtone INTEGER", "is_notification INTEGER",
            "is_alarm INTEGER"};

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {null, "media", "albums", "artists", "genres", null, "playlists"};
        for (int match = AUDIO; match < paths.length; match++) {
            if (paths[match] != null) {
                matcher.addURI(MediaStore.AUTHORITY, "*/audio/" + paths[match], match);
                matcher.addURI(MediaStore.AUTHORITY, "*/audio/" + paths[match] + "/#", match + ONE);
            }
        }
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members/#", PLAYLIST_MEMBERS + ONE);
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/albumart/#", ALBUM_ART);
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder();
        for (String column : AUDIO_COLUMNS) {
            columns.append(", ").append(column.substring(0, column.indexOf(' ')));
        }
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(", ", AUDIO_COLUMNS) + ")");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE, album_art TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, audio.album AS album,"
                + " album_key, artist, artist_id, artist_key, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear, albums.album_art AS album_art FROM audio"
                + " JOIN albums ON albums._id = album_id WHERE is_music = 1 GROUP BY album_id");
        db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio WHERE is_music = 1 GROUP BY artist_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio");
        db.execSQL("CREATE VIEW playlist_audio AS SELECT playlist_members._id AS _id, playlist_id,"
                + " audio_id, play_order" + columns + " FROM playlist_members"
                + " JOIN audio ON audio._id = audio_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        if (READ[match % ONE] == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String scope = scope(uri, match);
        Cursor cursor = db.query(READ[match % ONE], projection, where(scope, match, selection),
                args(scope, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? ORDER[match % ONE] : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        values = new ContentValues(values);
        long id;
        switch (match) {
            case AUDIO:
                derive(values, true);
                id = db.insert("audio", null, values);
                break;
            case PLAYLISTS:
                long now = System.currentTimeMillis() / 1000;
                values.put("date_added", now);
                values.put("date_modified", now);
                id = db.insert("playlists", null, values);
                break;
            case PLAYLIST_MEMBERS:
                values.put("playlist_id", scope(uri, match));
                if (!values.containsKey("play_order")) {
                    values.put("play_order", members(scope(uri, match)).size());
                }
                id = db.insert("playlist_members", null, values);
                break;
            case GENRES:
                id = idFor("genres", "name", values.getAsString("name"));
                break;
            case GENRE_MEMBERS:
                id = values.getAsLong("audio_id");
                ContentValues genre = new ContentValues();
                genre.put("genre_id", scope(uri, match));
                genre.put("genre", name("genres", "name", scope(uri, match)));
                db.update("audio", genre, "_id=?", new String[]{String.valueOf(id)});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        String scope = scope(uri, match);
        values = new ContentValues(values);
        int count;
        switch (match) {
            case AUDIO:
            case AUDIO + ONE:
                derive(values, false);
                count = db.update("audio", values, where(scope, match, selection), args(scope, selectionArgs));
                break;
            case PLAYLISTS:
            case PLAYLISTS + ONE:
                values.put("date_modified", System.currentTimeMillis() / 1000);
                count = db.update("playlists", values, where(scope, match, selection), args(scope, selectionArgs));
                break;
            case PLAYLIST_MEMBERS + ONE:
                // Playlists.Members.moveItem: the last segment is the position moved from and
                // play_order the position moved to.
                List<Long> members = members(scope);
                members.add(values.getAsInteger("play_order"),
                        members.remove(Integer.parseInt(uri.getLastPathSegment())));
                ContentValues order = new ContentValues();
                for (int position = 0; position < members.size(); position++) {
                    order.put("play_order", position);
                    db.update("playlist_members", order, "_id=?", new String[]{String.valueOf(members.get(position))});
                }
                count = 1;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String scope = scope(uri, match);
        String rows = "_id IN (SELECT _id FROM " + READ[match % ONE]
                + (where(scope, match, selection) == null ? "" : " WHERE " + where(scope, match, selection)) + ")";
        String[] args = args(scope, selectionArgs);
        int count;
        switch (match) {
            case AUDIO:
            case AUDIO + ONE:
                db.delete("playlist_members", "audio_id IN (SELECT _id FROM audio WHERE " + rows + ")", args);
                count = db.delete("audio", rows, args);
                break;
            case PLAYLISTS:
            case PLAYLISTS + ONE:
                db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists WHERE " + rows + ")", args);
                count = db.delete("playlists", rows, args);
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_members", rows, args);
                break;
            case GENRE_MEMBERS:
                ContentValues genre = new ContentValues();
                genre.putNull("genre_id");
                genre.putNull("genre");
                count = db.update("audio", genre, rows, args);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Album art: the artwork embedded in the tag of one of the album's files, as scan() kept it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != ALBUM_ART) {
            throw new FileNotFoundException(uri.toString());
        }
        String art = name("albums", "album_art", uri.getLastPathSegment());
        if (art == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(art), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Adds (or, for a path already known, updates) a music row for each audio file in the folder
     * and its subfolders, from the file's tags, and keeps the first artwork found for each album.
     * Files jaudiotagger cannot read are skipped. Returns the number of files added or updated.
     */
    public int scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += scan(file);
                continue;
            }
            AudioFile audio;
            try {
                audio = AudioFileIO.read(file);
            } catch (Exception e) {
                continue;
            }
            Tag tag = audio.getTag();
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("title", first(tag, FieldKey.TITLE));
            values.put("artist", first(tag, FieldKey.ARTIST));
            values.put("album", first(tag, FieldKey.ALBUM));
            values.put("genre", first(tag, FieldKey.GENRE));
            values.put("track", number(first(tag, FieldKey.TRACK)));
            values.put("year", number(first(tag, FieldKey.YEAR)));
            values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
            values.put("mime_type", mimeType(file.getName()));
            values.put("is_music", true);
            if (update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_data=?",
                    new String[]{file.getAbsolutePath()}) == 0) {
                insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            count++;
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            String albumId = name("audio", "album_id", file.getAbsolutePath(), "_data");
            if (artwork != null && name("albums", "album_art", albumId) == null) {
                keepArt(albumId, artwork.getBinaryData());
            }
        }
        return count;
    }

    /** The path and duration in milliseconds of every audio row, for the host's media player. */
    public Map<String, Long> durations() {
        Map<String, Long> durations = new LinkedHashMap<>();
        try (Cursor cursor = db.query("audio", new String[]{"_data", "duration"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                durations.put(cursor.getString(0), cursor.getLong(1));
            }
        }
        return durations;
    }

    private void keepArt(String albumId, byte[] data) {
        File art = new File(getContext().getCacheDir(), "albumart/" + albumId);
        art.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(art)) {
            out.write(data);
        } catch (IOException e) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("album_art", art.getAbsolutePath());
        db.update("albums", values, "_id=?", new String[]{albumId});
    }

    /**
     * Fills what the media store works out itself: names from the path, defaults for a title,
     * artist or album left empty (the file name, MediaStore.UNKNOWN_STRING, the folder name),
     * dates on insert, sort keys, and the artist, album and genre ids for the names given.
     */
    private void derive(ContentValues values, boolean inserting) {
        String path = values.getAsString("_data");
        File file = path == null ? null : new File(path);
        if (file != null) {
            values.put("_display_name", file.getName());
        }
        if (inserting || file != null) {
            String name = file == null ? "" : file.getName();
            if (TextUtils.isEmpty(values.getAsString("title"))) {
                values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            }
            if (TextUtils.isEmpty(values.getAsString("artist"))) {
                values.put("artist", MediaStore.UNKNOWN_STRING);
            }
            if (TextUtils.isEmpty(values.getAsString("album"))) {
                values.put("album", file == null || file.getParentFile() == null
                        ? MediaStore.UNKNOWN_STRING : file.getParentFile().getName());
            }
        }
        if (inserting) {
            if (!values.containsKey("_size") && file != null) {
                values.put("_size", file.length());
            }
            values.put("date_added", System.currentTimeMillis() / 1000);
            values.put("date_modified", file == null ? 0 : file.lastModified() / 1000);
        }
        if (values.containsKey("title")) {
            values.put("title_key", MediaStore.Audio.keyFor(values.getAsString("title")));
        }
        if (values.containsKey("artist")) {
            values.put("artist_id", idFor("artists", "artist", values.getAsString("artist")));
            values.put("artist_key", MediaStore.Audio.keyFor(values.getAsString("artist")));
        }
        if (values.containsKey("album")) {
            values.put("album_id", idFor("albums", "album", values.getAsString("album")));
            values.put("album_key", MediaStore.Audio.keyFor(values.getAsString("album")));
        }
        if (values.containsKey("genre")) {
            String genre = values.getAsString("genre");
            values.put("genre_id", genre == null ? null : idFor("genres", "name", genre));
        }
    }

    /** The id of the row holding this name, added when there is none. */
    private long idFor(String table, String column, String value) {
        String id = name(table, "_id", value, column);
        if (id != null) {
            return Long.parseLong(id);
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    private String name(String table, String column, String id) {
        return name(table, column, id, "_id");
    }

    /** One column of the first row whose key column equals the value, or null. */
    private String name(String table, String column, String value, String key) {
        try (Cursor cursor = db.query(table, new String[]{column}, key + "=?", new String[]{value},
                null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The member row ids of a playlist in play order. */
    private List<Long> members(String playlistId) {
        List<Long> members = new ArrayList<>();
        try (Cursor cursor = db.query("playlist_members", new String[]{"_id"}, "playlist_id=?",
                new String[]{playlistId}, null, null, "play_order")) {
            while (cursor.moveToNext()) {
                members.add(cursor.getLong(0));
            }
        }
        return members;
    }

    private static int match(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The id the URI names (a row, or the genre or playlist whose members it lists), or null. */
    private static String scope(Uri uri, int match) {
        if (match == GENRE_MEMBERS || match == PLAYLIST_MEMBERS || match == PLAYLIST_MEMBERS + ONE
                || match == ARTIST_ALBUMS) {
            return uri.getPathSegments().get(3);
        }
        return match > ONE ? uri.getLastPathSegment() : null;
    }

    private static String where(String scope, int match, String selection) {
        if (scope == null) {
            return TextUtils.isEmpty(selection) ? null : selection;
        }
        String column = match == GENRE_MEMBERS ? "genre_id" : match == ARTIST_ALBUMS ? "artist_id"
                : match == PLAYLIST_MEMBERS || match == PLAYLIST_MEMBERS + ONE ? "playlist_id" : "_id";
        return TextUtils.isEmpty(selection) ? column + "=?" : column + "=? AND (" + selection + ")";
    }

    private static String[] args(String scope, String[] selectionArgs) {
        if (scope == null) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = scope;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private static String first(Tag tag, FieldKey key) {
        try {
            String value = tag == null ? null : tag.getFirst(key);
            return TextUtils.isEmpty(value) ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** The leading number of a tag value such as "3/12" or "2001-05-03", or null. */
    private static Integer number(String value) {
        int end = 0;
        while (value != null && end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(value.substring(0, end));
    }

    private static String mimeType(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
            case "mp3": return "audio/mpeg";
            case "flac": return "audio/flac";
            case "ogg": return "audio/ogg";
            case "m4a": case "m4b": case "m4p": case "mp4": return "audio/mp4";
            case "wma": return "audio/x-ms-wma";
            case "wav": return "audio/x-wav";
            case "aif": case "aiff": case "aifc": return "audio/x-aiff";
            case "dsf": return "audio/x-dsf";
            default: return "audio/*";
        }
    }
}
