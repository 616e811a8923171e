/*
 * Builds a blurred background bitmap off the main thread and sets it on the given ImageView when
 * done. doInBackground tries the current song's art first and the wallpaper second, and returns
 * null when both fail. onPostExecute runs on the main thread and shows either the bitmap or the
 * bundled resource.
 */
package com.norvemex.ea.eps.musicedgepro.edge.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.ArrayList;

/**
 * The default background of a screen: the current song's album art blurred, else the blurred
 * wallpaper, else the bundled def4. Without the playback service the song comes from the saved
 * queue and position.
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
        // Any failure in this block, such as a null current song, an empty queue, a saved position
        // past its end or unreadable art, drops through to the wallpaper attempt.
        try {
            Common app = (Common) activity.getApplicationContext();
            Song song;
            if (app.isServiceRunning()) {
                song = app.getService().getCurrentSong();
            } else {
                ArrayList<Song> queue = app.getDatabase().getQueue();
                // Without the service, the position saved in Preferences picks the song from the
                // stored queue; it defaults to the first entry.
                song = queue.get(Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0));
            }
            Bitmap art = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), MediaUris.getAlbumArtUri(song.albumId));
            return BitmapBlur.blur(art, 0.1f, 20);
        } catch (Exception e) {
            // no song or no art: the wallpaper below
        }
        try {
            Drawable wallpaper = WallpaperManager.getInstance(activity).getDrawable();
            // A wallpaper that is not a BitmapDrawable gives null, and so the bundled resource.
            if (wallpaper instanceof BitmapDrawable) {
                return BitmapBlur.blur(((BitmapDrawable) wallpaper).getBitmap(), 0.1f, 20);
            }
        } catch (Throwable t) {
            // Throwable also catches errors raised by the decode or the blur; they are printed and
            // the task returns null.
            t.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.def4);
        }
    }
}
