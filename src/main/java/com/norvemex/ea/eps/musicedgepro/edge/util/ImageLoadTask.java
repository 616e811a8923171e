package com.norvemex.ea.eps.musicedgepro.edge.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.ArrayList;

/**
 * The default now-playing background: the current song's album art, blurred. A song without art
 * leaves the view as it is.
 */
@SuppressLint("StaticFieldLeak")
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final Activity activity;
    private final ImageView imageView;

    public ImageLoadTask(Activity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            Common app = (Common) activity.getApplicationContext();
            Song song;
            if (app.isServiceRunning()) {
                song = app.getService().getCurrentSong();
            } else {
                ArrayList<Song> queue = app.getDatabase().getQueue();
                song = queue.get(Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0));
            }
            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(activity.getContentResolver(),
                    MediaUris.getAlbumArtUri(song.albumId)), 0.04f, 3);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
