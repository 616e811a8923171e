package com.norvemex.ea.eps.musicedgepro;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.playback.PlaybackController;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;

import java.util.Locale;

/**
 * The application object. Every screen reaches the playback service, the playback controller and
 * the app's own database through it.
 */
public class Common extends Application {

    private static Common instance;

    private MusicService service;
    private PlaybackController playbackController;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Common getInstance() {
        return instance;
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Columns of the album, genre and artist grids: two in portrait, four in landscape.
     */
    public static int getGridColumnCount() {
        return instance.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 4 : 2;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public boolean isServiceRunning() {
        return service != null;
    }

    public MusicService getService() {
        return service;
    }

    /**
     * Called by MusicService when it starts (with itself) and when it is destroyed (with null).
     */
    public void setService(MusicService service) {
        this.service = service;
    }

    public PlaybackController getPlaybackController() {
        if (playbackController == null) {
            playbackController = new PlaybackController(this);
        }
        return playbackController;
    }

    public DatabaseHelper getDatabase() {
        return DatabaseHelper.getInstance(this);
    }
}
