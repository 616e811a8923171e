/*
 * Forwards playback commands from the UI to MusicService, which it reaches through the Common
 * application object. Each command first records a numeric code in pendingAction and any arguments
 * in queue, queuePosition or currentSong. If the service is running, the command runs at once;
 * otherwise the service is started and onServiceReady() later runs the stored code through its
 * switch. Only one code is held, so when several commands arrive before the service is ready, only
 * the last one runs. For example, playQueueAt(songs, 3) on a stopped service stores 231 and 3, and
 * onServiceReady() then sets the songs and plays index 3.
 */
package com.norvemex.ea.eps.musicedgepro.playback;

import android.content.Context;
import android.content.Intent;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;

import java.util.ArrayList;

public class PlaybackController implements MusicService.PlaybackListener{

    /**
     * Code of the command waiting for the service; 0 means nothing waits. Each command method
     * writes its own code, and onServiceReady() maps the code back to service calls.
     */
    private int pendingAction = 0;

    private Context context;
    private Common app;

    /**
     * Arguments kept for a deferred command; the next command that sets them overwrites them.
     */
    private ArrayList<Song> queue;
    private int queuePosition;
    private Song currentSong;


    public PlaybackController(Context context) {

        this.context = context;

        // The application object is the only place this class looks up the service and its running
        // state.
        this.app = (Common) this.context.getApplicationContext();

    }

    /**
     * Starting the service does not run the command itself; the stored code waits for
     * onServiceReady().
     */
    private void startPlaybackService() {

        Intent serviceIntent = new Intent(this.context, MusicService.class);

        this.context.startService(serviceIntent);

    }

    /**
     * Plays songs from the first entry in their given order, after clearing NEED_COUNT and
     * resetting the saved seek position to 0.
     */
    public void playQueue(ArrayList<Song> songs) {

        Preferences.getInstance().putBoolean(Preferences.PreferenceKey.NEED_COUNT, false);

        this.queue = songs;

        Preferences.getInstance().putInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION , 0);

        this.pendingAction = 931;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().setSongs(this.queue);

        // Same three steps, in the same order, as code 931 in onServiceReady().
        this.app.getService().restoreSongOrder();

        this.app.getService().playSongAt(0);

    }

    /**
     * Plays songs shuffled from index 0 and stores shuffle mode 1. On a running service the mode
     * is written after playback starts; on the deferred path (229) it is written first.
     */
    public void playShuffled(ArrayList<Song> songs) {

        this.pendingAction = 229;

        this.queue = songs;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().setSongs(this.queue);

        this.app.getService().shuffleSongs();

        this.app.getService().playSongAt(0);

        Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 1);

    }

    /**
     * Plays songs from position. Like playQueue(), it clears NEED_COUNT and resets the saved seek
     * to 0, but it keeps the current shuffle mode and applies it after playback has started.
     */
    public void playQueueAt(ArrayList<Song> songs, int position) {

        Preferences.getInstance().putBoolean(Preferences.PreferenceKey.NEED_COUNT, false);

        this.queue = songs;

        this.queuePosition = position;

        Preferences.getInstance().putInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION , 0);

        this.pendingAction = 231;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().setSongs(this.queue);

        this.app.getService().playSongAt(this.queuePosition);

        if(Preferences.getInstance().getInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0) == 1) {

            this.app.getService().shuffleSongs();

        }

    }

    /**
     * On a running service this only calls play(). On the deferred path (230) it resets the saved
     * seek to 0 and plays the song at the saved CURRENT_SONG_POSITION, which defaults to 0.
     */
    public void resume() {

        this.pendingAction = 230;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().play();

    }

    /**
     * Makes the same call as resume() on a running service. Deferred (238), it plays the saved
     * CURRENT_SONG_POSITION without touching the saved seek.
     */
    public void replay() {

        this.pendingAction = 238;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().play();

    }

    public void playNext() {

        this.pendingAction = 235;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().playNext();

    }

    public void pause() {

        this.pendingAction = 236;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().pause();

    }

    public void stop() {

        this.pendingAction = 234;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().stop();

    }

    /**
     * Appends songs to the service's list through addSongs(), both now and deferred (228), rather
     * than replacing that list.
     */
    public void setQueue(ArrayList<Song> songs) {

        this.queue = songs;

        this.pendingAction = 228;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().addSongs(this.queue);

    }

    /**
     * When the service is not running this goes to play(), which starts the service and leaves
     * code 237 to run later.
     */
    public void togglePlayPause() {

        if(this.app.isServiceRunning() && this.app.getService().isPlaying()) {

            this.pause();

        } else {

            this.play();

        }

    }

    public void play() {

        this.pendingAction = 237;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().play();

    }

    public void playPrevious() {

        this.pendingAction = 239;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().playPrevious();

    }

    /**
     * currentSong holds the argument so that the deferred path (226) can pass it to the service.
     */
    public void addSong(Song song) {

        this.currentSong = song;

        this.pendingAction = 226;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().addSong(this.currentSong);

    }

    /**
     * Like addSong(), but goes through the service's insertSong() and is deferred as code 227.
     */
    public void insertSong(Song song) {

        this.currentSong = song;

        this.pendingAction = 227;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.app.getService().insertSong(this.currentSong);

    }

    /**
     * When the service already runs, this calls onServiceReady() directly, which registers the
     * listener again and runs case 232.
     */
    public void openNowPlaying() {

        this.pendingAction = 232;

        if(!this.app.isServiceRunning()) {

            this.startPlaybackService();

            return;

        }

        this.onServiceReady(this.app.getService());

    }

    /**
     * Any exception from the service's release() is printed and swallowed.
     */
    public void release() {

        try{

            if(this.app.isServiceRunning()) {

                this.app.getService().release();

            }

        }catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * The service argument is not used: every call goes through app.getService(), and app is read
     * again from the context. This controller is registered as the playback listener on every
     * call.
     */
    @Override
    public void onServiceReady(MusicService service) {

        this.app = (Common)this.context.getApplicationContext();

        this.app.getService().setPlaybackListener(this);

        // A command that throws is printed and then dropped, because the reset below still runs.
        try {

            switch (this.pendingAction) {

                case 225:
                    this.context.startActivity(new Intent(this.context, EqualizerActivity.class));

                    break;
                case 228:
                    this.app.getService().addSongs(this.queue);

                    break;
                case 226:
                    this.app.getService().addSong(this.currentSong);

                    break;
                case 227:
                    this.app.getService().insertSong(this.currentSong);

                    break;
                case 229:
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.SHUFFLE_MODE, 1);

                    this.app.getService().setSongs(this.queue);

                    this.app.getService().shuffleSongs();

                    this.app.getService().playSongAt(0);

                    break;
                case 233:
                    this.app.getService().insertSongs(this.queue);

                    break;
                case 231:
                    this.app.getService().setSongs(this.queue);

                    this.app.getService().playSongAt(this.queuePosition);

                    // As on a running service: the shuffle follows when shuffle mode is 1.
                    if(Preferences.getInstance().getInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0) == 1) {

                        this.app.getService().shuffleSongs();

                    }

                    break;
                case 234:
                    this.app.getService().stop();

                    break;
                // The saved seek is cleared before the saved position is played, which 238 does
                // not do.
                case 230:
                    Preferences.getInstance().putInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);

                    this.app.getService().playSongAt(Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0));

                    break;
                case 238:
                    this.app.getService().playSongAt(Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0));

                    break;
                case 931:
                    this.app.getService().setSongs(this.queue);

                    this.app.getService().restoreSongOrder();

                    this.app.getService().playSongAt(0);

                    break;
                // Opens the now playing screen only when the service holds at least one song.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                case 232:
                    if(this.app.getService().getSongList().size() > 0) {

                        Intent newIntent = new Intent(this.context, NowPlayingActivity.class);

                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        this.context.startActivity(newIntent);
                    }

                    break;

                case 235:
                    this.app.getService().playNext();
                    break;
                case 236:
                    this.app.getService().pause();
                    break;
                case 237:
                    this.app.getService().play();
                    break;
                case 239:
                    this.app.getService().playPrevious();
                    break;
                default:
                    break;
            }
        }catch (Exception e) {

            e.printStackTrace();

        }

        // Each command runs once: a later start of the service must not replay it.
        this.pendingAction = 0;

    }

}
