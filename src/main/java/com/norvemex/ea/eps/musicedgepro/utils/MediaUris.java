/*
 * Static helpers for the media store and related system services. The playlist helpers write the
 * playlists and members tables through the content resolver. showAddToPlaylist reads every
 * playlist into a dialog and passes the chosen id to addToPlaylist. deleteSongs only decides
 * between a permission dialog and a delete confirmation, while the ringtone and storage helpers
 * check the platform level before acting. The rest format times and counts, build the album-art
 * URI and style the tab bar and status bar.
 */
package com.norvemex.ea.eps.musicedgepro.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.queue.DeleteFilesDialog;
import com.norvemex.ea.eps.musicedgepro.queue.PermissionRequestDialog;
import com.norvemex.ea.eps.musicedgepro.queue.WriteSettingsDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Media store URIs and the changes the app makes there: playlists, deleting songs, ringtones.
 */
public class MediaUris {

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /** Formats seconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatTime(Context context, int seconds) {
        // Seconds become milliseconds for Common.formatTime, e.g. 75 becomes 75000; anything over
        // 2,147,483 seconds overflows int.
        return Common.formatTime(seconds * 1000);
    }

    public static String formatCount(Context context, int pluralsId, int count) {
        // The count is passed twice: it picks the plural form and fills the string's number.
        return context.getResources().getQuantityString(pluralsId, count, count);
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The result may be null, which the caller must check.
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static long[] getSongIds(ArrayList<Song> songs) {
        // The ids keep the order of the list.
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).id;
        }
        return ids;
    }

    // ---- playlists ----

    /** Creates a playlist and returns its id, or -1 when the media store refuses it. */
    public static long createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The new playlist's id is the last segment of the URI the insert returns.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    public static void addToPlaylist(Context context, long playlistId, ArrayList<Song> songs) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int order = 0;
        Cursor cursor = context.getContentResolver().query(members,
                new String[]{"max(" + MediaStore.Audio.Playlists.Members.PLAY_ORDER + ")"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // New songs follow the highest PLAY_ORDER already present, e.g. a max of 4 makes
                // them 5, 6 and so on; with no result row they start at 0.
                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[songs.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).id);
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + i);
        }
        // All rows go in one bulkInsert, and the toast reports how many were sent, not how many
        // the store accepted.
        context.getContentResolver().bulkInsert(members, rows);
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.Ntracks, rows.length, rows.length),
                Toast.LENGTH_SHORT).show();
    }

    public static void removeFromPlaylist(Context context, long playlistId, long songId) {
        // Deletes every membership of that audio id, so a song listed twice leaves the playlist
        // entirely.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)});
    }

    public static void deletePlaylist(Context context, String playlistId) {
        // The playlist id arrives as a string and is bound as the selection argument.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{playlistId});
    }

    /** Lets the user pick one of the media store's playlists and adds the songs to it. */
    public static void showAddToPlaylist(final Context context, final ArrayList<Song> songs) {
        final ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        // ids and names are filled in step, so the index the dialog reports picks the matching
        // playlist id.
        while (cursor != null && cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
            names.add(cursor.getString(1));
        }
        if (cursor != null) {
            cursor.close();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.add_to_playlist)
                .setItems(names.toArray(new String[0]), (dialog, which) -> addToPlaylist(context, ids.get(which), songs))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---- deleting songs ----

    /**
     * Asks before deleting the songs' files. A file on a removable card that the app may not
     * write first needs the card's folder granted: the picker's answer comes back to the fragment
     * with request code 29, and the fragment calls this again.
     */
    public static void deleteSongs(Fragment fragment, ArrayList<Song> songs, AlbumActionListener listener) {
        if (songs.isEmpty()) {
            return; // every tab hears the edit bar's delete; only the one with a selection asks
        }
        for (Song song : songs) {
            // The permission dialog opens only for an existing file the app cannot write while it
            // holds no persisted URI grant at all; any single grant, for any folder, goes straight
            // to the confirmation.
            File file = new File(song.path);
            if (file.exists() && !file.canWrite()
                    && fragment.getContext().getContentResolver().getPersistedUriPermissions().isEmpty()) {
                new PermissionRequestDialog(fragment).show(fragment.getFragmentManager(), "PERMISSION");
                return;
            }
        }
        // The dialog gets the songs and the listener to call once the files are handled.
        DeleteFilesDialog dialog = new DeleteFilesDialog();
        dialog.setFiles(songs);
        dialog.setCallback(listener);
        dialog.show(fragment.getFragmentManager(), "DELETE_FILES");
    }

    // ---- sharing and ringtones ----

    public static void share(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /** Makes the song the default ringtone, once the app may write the system settings. */
    public static void setRingtone(AppCompatActivity activity, long songId) {
        // From API 23 changing system settings needs the user's grant; the dialog asks for it, and
        // nothing is set until this is called again.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(activity)) {
            new WriteSettingsDialog().show(activity.getSupportFragmentManager(), "WRITE_SETTINGS");
            return;
        }
        // The ringtone points at the song's media store row, not at its file path.
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
        Toast.makeText(activity, R.string.set_ringtone, Toast.LENGTH_SHORT).show();
    }

    /** True when the app may write shared storage; else asks for it and answers false. */
    public static boolean hasWritePermission(Activity activity) {
        // From API 29 this returns true without any check; below that the runtime permission
        // decides.
        if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: the answer reaches the activity's
        // onRequestPermissionsResult with request code 1, so the caller gets false for now.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    // ---- the launcher screen's look ----

    public static void setupTabLayout(Context context, TabLayout tabLayout) {
        // Unselected tab titles are light grey and the selected one white.
        tabLayout.setTabTextColors(Color.LTGRAY, Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.main_color_ss));
    }

    public static void setupActivity(Activity activity) {
        // Status bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
