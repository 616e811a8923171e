/*
 * Queues one song through the app's playback controller and shows a short toast with the given
 * title. Nothing runs in the background; all the work happens in onPostExecute, on the main
 * thread.
 */
package com.norvemex.ea.eps.musicedgepro.queue;

import android.os.AsyncTask;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;

/**
 * Adds one song to the end of the queue (append) or right after the current song (play next).
 */
public class QueueItem extends AsyncTask<Void, Void, Void> {

    private final String title;
    private final boolean append;
    private final Song song;

    public QueueItem(String title, boolean append, Song song) {
        this.title = title;
        this.append = append;
        this.song = song;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The controller is reached through the Common singleton, so the task holds no Context of
        // its own.
        Common app = Common.getInstance();
        if (append) {
            app.getPlaybackController().addSong(song);
        } else {
            app.getPlaybackController().insertSong(song);
        }
        // The title passed to the constructor is the toast text.
        Toast.makeText(app, title, Toast.LENGTH_SHORT).show();
    }
}
