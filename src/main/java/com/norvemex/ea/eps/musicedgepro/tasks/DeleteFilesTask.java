package com.norvemex.ea.eps.musicedgepro.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.UriPermission;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the songs' files and their media store rows, and drops them from favourites and the play
 * history. A file the app may not delete directly (a removable card) is deleted through a folder
 * the user granted. The callback is told when all are done.
 */
@SuppressLint("StaticFieldLeak")
public class DeleteFilesTask extends AsyncTask<ArrayList<Song>, Void, Integer> {
    private final Activity activity;
    private AlbumActionListener callback;

    public DeleteFilesTask(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(AlbumActionListener callback) {
        this.callback = callback;
    }

    @SafeVarargs
    @Override
    protected final Integer doInBackground(ArrayList<Song>... lists) {
        int deleted = 0;
        for (Song song : lists[0]) {
            File file = new File(song.path);
            if (file.delete() || !file.exists() || deleteGranted(file)) {
                activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.id)});
                Common.getInstance().getDatabase().removeFavorite(song.id);
                Common.getInstance().getDatabase().removePlayed(song.id);
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * A granted tree's document id is "volume:folder", so /storage/volume/folder/a/b.mp3 is found as
     * a/b.mp3 below the tree.
     */
    private boolean deleteGranted(File file) {
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            String[] treeId = DocumentsContract.getTreeDocumentId(permission.getUri()).split(":", 2);
            String root = "/" + treeId[0] + "/" + (treeId.length > 1 ? treeId[1] : "");
            int start = file.getPath().indexOf(root);
            if (start < 0) {
                continue;
            }
            DocumentFile document = DocumentFile.fromTreeUri(activity, permission.getUri());
            for (String name : file.getPath().substring(start + root.length()).split("/")) {
                if (document != null && !name.isEmpty()) {
                    document = document.findFile(name);
                }
            }
            if (document != null && document.delete()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Integer deleted) {
        if (callback != null) {
            callback.onUpdateUi();
        }
    }
}
