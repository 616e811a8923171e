package com.norvemex.ea.eps.musicedgepro.tasks;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.UriPermission;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the songs' files and their media store rows off the main thread, then tells the
 * callback on the main thread. A file the app may not delete directly (on a removable card) is
 * deleted through a folder the user granted earlier (the request code 29 picker).
 */
public class DeleteFilesTask extends AsyncTask<ArrayList<Song>, Void, Void> {

    private final Context context;
    private AlbumActionListener callback;

    public DeleteFilesTask(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void setCallback(AlbumActionListener callback) {
        this.callback = callback;
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(ArrayList<Song>... lists) {
        for (Song song : lists[0]) {
            File file = new File(song.path);
            if (!file.delete() && file.exists() && !deleteThroughGrant(file)) {
                continue;
            }
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id), null, null);
            Common.getInstance().getDatabase().removeFavorite(song.id);
            Common.getInstance().getDatabase().removePlayed(song.id);
        }
        return null;
    }

    private boolean deleteThroughGrant(File file) {
        DocumentFile document = findGrantedDocument(context, file);
        return document != null && document.delete();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (callback != null) {
            callback.onUpdateUi();
        }
    }

    /**
     * The file under one of the persisted write grants of folders, or null. A grant's tree id is
     * "volume:folder", the volume being "primary" or a card mounted at /storage/volume.
     */
    public static DocumentFile findGrantedDocument(Context context, File file) {
        for (UriPermission grant : context.getContentResolver().getPersistedUriPermissions()) {
            try {
                String[] tree = DocumentsContract.getTreeDocumentId(grant.getUri()).split(":", 2);
                String base = tree[0].equals("primary") ? Environment.getExternalStorageDirectory().getPath()
                        : "/storage/" + tree[0];
                if (tree.length > 1 && !tree[1].isEmpty()) {
                    base += "/" + tree[1];
                }
                if (!grant.isWritePermission() || !file.getPath().startsWith(base + "/")) {
                    continue;
                }
                DocumentFile document = DocumentFile.fromTreeUri(context, grant.getUri());
                for (String name : file.getPath().substring(base.length() + 1).split("/")) {
                    document = document == null ? null : document.findFile(name);
                }
                if (document != null) {
                    return document;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
