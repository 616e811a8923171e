/*
 * Owns one MediaPlayer and the queue list. currentIndex points into the queue, and originalSongs
 * holds the unshuffled order while shuffle is on. Transport calls funnel into playSongAt, which
 * loads, seeks and starts a song. onCompletion and the A-B watcher on the main-thread handler
 * decide what plays next from the repeat preferences and repeatsDone. Queue edits are written to
 * the database and the index and seek position to Preferences, so onCreate can rebuild the state.
 * Playback changes are broadcast through notifyUi; starts, pauses and song changes also refresh
 * the notification.
 */
package com.norvemex.ea.eps.musicedgepro.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.appWidget.QueueWidgetProvider;
import com.norvemex.ea.eps.musicedgepro.broadcastReceivers.HeadsetNotificationBroadcast;
import com.norvemex.ea.eps.musicedgepro.broadcastReceivers.HeadsetPlugReceiver;
import com.norvemex.ea.eps.musicedgepro.broadcastReceivers.NotificationBroadcastReceiver;
import com.norvemex.ea.eps.musicedgepro.equalizer.EqualizerActivity;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the queue. It registers itself with Common while it runs, restores the saved queue when it
 * starts, and tells the screens of every change with UPDATE_NOW_PLAYING_UI.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    public interface PlaybackListener {
        void onServiceReady(MusicService service);
    }

    /**
     * Actions handled by onStartCommand; the notification buttons carry the first four as their
     * broadcast actions.
     */
    public static final String ACTION_NEXT = "com.norvemex.ea.eps.musicedgepro.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.norvemex.ea.eps.musicedgepro.action.PREVIOUS";
    public static final String ACTION_PAUSE = "com.norvemex.ea.eps.musicedgepro.action.PAUSE";
    public static final String ACTION_STOP = "com.norvemex.ea.eps.musicedgepro.action.STOP";
    /**
     * Action of the UI broadcast; which extra key is set (EXTRA_PLAY_PAUSE or another name) tells
     * receivers what changed.
     */
    public static final String UPDATE_NOW_PLAYING_UI = "com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI";
    public static final String EXTRA_PLAY_PAUSE = "com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE";

    private static final String CHANNEL_ID = "music-channel";
    /**
     * The same id is used for both the foreground notification and the plain one, so one replaces
     * the other.
     */
    private static final int NOTIFICATION_ID = 1931;

    private Common app;
    private MediaPlayer mediaPlayer;
    /**
     * True only between a successful prepare and the next reset, stop or release; player calls
     * that need a loaded song check it first.
     */
    private boolean prepared;
    /**
     * Set only when an unplug paused playback, so plugging back in resumes only in that case.
     */
    private boolean pausedByUnplug;

    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Queue order from before shuffling, or null when shuffle is off; songs added while shuffled
     * are appended here too.
     */
    private ArrayList<Song> originalSongs;
    private int currentIndex;

    /**
     * Repeats already played under a repeat count; reset when another song starts or a repeat
     * action arrives.
     */
    private int repeatsDone;
    /**
     * Loop bounds in milliseconds; -1 means no A-B loop is active.
     */
    private int abStart = -1;
    private int abEnd = -1;

    private PlaybackListener playbackListener;
    private HeadsetPlugReceiver headsetPlugReceiver;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Polls every 200 ms on the main thread while a loop is set. For example, with abStart 10000
     * and abEnd 15000, the first check at or past 15000 ms seeks back to 10000 and counts one
     * repeat; once countReached holds, the loop is cleared and the song plays on. The watcher
     * stops reposting as soon as abStart is -1.
     */
    private final Runnable abWatcher = new Runnable() {
        @Override
        public void run() {
            if (Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0) != 3) {
                clearAbRepeat(); // a screen's repeat switch left A-B
            }
            // prepared is checked before the player is touched, so a song that failed to load is
            // never queried.
            if (abStart >= 0 && prepared && mediaPlayer.isPlaying()
                    && mediaPlayer.getCurrentPosition() >= abEnd) {
                if (countReached()) {
                    clearAbRepeat();
                } else {
                    repeatsDone++;
                    mediaPlayer.seekTo(abStart);
                }
            }
            if (abStart >= 0) {
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Common) getApplicationContext();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        songs = app.getDatabase().getQueue();
        // Clamps the saved index into the restored queue: a saved 7 with 5 songs gives 4, and an
        // empty queue gives 0.
        currentIndex = Math.max(0, Math.min(Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, 0),
                songs.size() - 1));
        // With shuffle saved as on, the restored order becomes the order to return to, since the
        // order from before shuffling is not saved here.
        if (Preferences.getInstance().getInt(PreferenceKey.SHUFFLE_MODE, 0) == 1) {
            originalSongs = new ArrayList<>(songs);
        }
        headsetPlugReceiver = new HeadsetPlugReceiver();
        registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(
                new ComponentName(this, HeadsetNotificationBroadcast.class));
        // Registration comes last, after the queue and index are restored, so the controller is
        // given a ready service.
        app.setService(this);
        app.getPlaybackController().onServiceReady(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_NEXT:
                    playNext();
                    break;
                case ACTION_PREVIOUS:
                    playPrevious();
                    break;
                case ACTION_PAUSE:
                    togglePlayPause();
                    break;
                case ACTION_STOP:
                    stopSelf();
                    break;
                case "ACTION_SHUFF":
                    shuffleSongs();
                    break;
                case "ACTION_SHUFF_OFF":
                    restoreSongOrder();
                    break;
                // Both repeat actions only zero the count and refresh the now-playing screen; the
                // mode itself is read from Preferences when it is needed.
                case "ACTION_REPEAT":
                case "TURNOFF_LOOP":
                    repeatsDone = 0;
                    notifyUi("UP_DATE_NOWACTIVITY_UI");
                    break;
                default:
                    break;
            }
        }
        // Not sticky: if the system kills the service, it is not recreated until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Order matters: pending watcher runs are dropped and the seek position saved while the
        // player is still usable, before it is released.
        handler.removeCallbacksAndMessages(null);
        saveSeek();
        unregisterReceiver(headsetPlugReceiver);
        stopForeground(true);
        mediaPlayer.release();
        // Cleared after release so that isPlaying and the other prepared checks never touch the
        // released player.
        prepared = false;
        app.setService(null);
        notifyUi(EXTRA_PLAY_PAUSE);
        super.onDestroy();
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    // ---- the queue ----

    public void setSongs(ArrayList<Song> newSongs) {
        // Copied so later edits by the caller do not change the queue; the shuffle order is
        // dropped and nothing starts playing here.
        songs = new ArrayList<>(newSongs);
        originalSongs = null;
        currentIndex = 0;
        saveQueue();
    }

    public void addSongs(ArrayList<Song> more) {
        songs.addAll(more);
        if (originalSongs != null) {
            originalSongs.addAll(more);
        }
        saveQueue();
    }

    public void addSong(Song song) {
        addSongs(new ArrayList<>(Collections.singletonList(song)));
    }

    public void insertSongs(ArrayList<Song> more) {
        // The songs go right after the current song, or at 0 when the queue is empty, so [A, B, C]
        // at index 0 plus X gives [A, X, B, C]. In originalSongs the same songs go at the end.
        songs.addAll(songs.isEmpty() ? 0 : currentIndex + 1, more);
        if (originalSongs != null) {
            originalSongs.addAll(more);
        }
        saveQueue();
    }

    public void insertSong(Song song) {
        insertSongs(new ArrayList<>(Collections.singletonList(song)));
    }

    /** The live queue: screens that reorder or clear it change the service's own list. */
    public ArrayList<Song> getSongList() {
        return songs;
    }

    public int getCurrentSongIndex() {
        return currentIndex;
    }

    public void setCurrentSongIndex(int index) {
        currentIndex = index;
        // Saved on every change so onCreate can restore it.
        Preferences.getInstance().putInt(PreferenceKey.CURRENT_SONG_POSITION, index);
    }

    public Song getCurrentSong() {
        return currentIndex >= 0 && currentIndex < songs.size() ? songs.get(currentIndex) : null;
    }

    /** Shuffles the queue; the current song moves to the top and stays current. */
    public void shuffleSongs() {
        // Kept from the first shuffle only, so shuffling again still restores the order from
        // before shuffle was turned on.
        if (originalSongs == null) {
            originalSongs = new ArrayList<>(songs);
        }
        Song current = getCurrentSong();
        Collections.shuffle(songs);
        if (current != null) {
            songs.remove(current);
            songs.add(0, current);
        }
        // The current song is now at 0, so the index follows it.
        setCurrentSongIndex(0);
        saveQueue();
        notifyUi("UP_DATE_NOWACTIVITY_UI");
    }

    /** Puts the queue back in the order it had before it was shuffled. */
    public void restoreSongOrder() {
        if (originalSongs == null) {
            return;
        }
        Song current = getCurrentSong();
        songs = originalSongs;
        originalSongs = null;
        // A current song missing from the restored order, or no current song at all, falls back to
        // index 0.
        setCurrentSongIndex(Math.max(0, songs.indexOf(current)));
        saveQueue();
        notifyUi("UP_DATE_NOWACTIVITY_UI");
    }

    public void enableShuffle() {
        Preferences.getInstance().putInt(PreferenceKey.SHUFFLE_MODE, 1);
        shuffleSongs();
    }

    public void disableShuffle() {
        Preferences.getInstance().putInt(PreferenceKey.SHUFFLE_MODE, 0);
        restoreSongOrder();
    }

    // ---- transport ----

    /**
     * Plays the song at index from the saved seek position (0 unless a paused song is resumed).
     */
    public void playSongAt(int index) {
        if (index < 0 || index >= songs.size()) {
            return;
        }
        // The count restarts only for a different song, so a repeat-one replay of the same index
        // keeps it.
        if (index != currentIndex) {
            repeatsDone = 0;
        }
        setCurrentSongIndex(index);
        Song song = songs.get(index);
        try {
            mediaPlayer.reset();
            // Cleared before loading so that a failed setDataSource or prepare leaves the service
            // unprepared, and play then retries with a full load.
            prepared = false;
            mediaPlayer.setDataSource(song.path);
            mediaPlayer.prepare();
            prepared = true;
            int seek = Preferences.getInstance().getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
            // The saved position is used only when it lies inside this song, and is then cleared
            // so the next song starts at 0.
            if (seek > 0 && seek < mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(seek);
            }
            Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
            Preferences.getInstance().putInt(PreferenceKey.SONG_TOTAL_SEEK_DURATION, mediaPlayer.getDuration());
            mediaPlayer.start();
            EqualizerActivity.applySaved(mediaPlayer.getAudioSessionId());
            // Reached only when the song has started; after an exception, the notification and UI
            // are still refreshed below.
            app.getDatabase().addToPlayed(song);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showNotification();
        notifyUi("JUST_UPDATE_UI");
    }

    public void play() {
        if (prepared) {
            mediaPlayer.start();
            showNotification();
            notifyUi(EXTRA_PLAY_PAUSE);
        } else {
            // Nothing is loaded, so the current song is loaded fully, starting from its saved seek
            // position.
            playSongAt(currentIndex);
        }
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The position is saved on pause so that a later load of this song resumes there.
            saveSeek();
        }
        showNotification();
        notifyUi(EXTRA_PLAY_PAUSE);
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void stop() {
        if (prepared) {
            saveSeek();
            mediaPlayer.stop();
            prepared = false;
        }
        stopForeground(true);
        notifyUi(EXTRA_PLAY_PAUSE);
    }

    public void playNext() {
        Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
        // Wraps to the first song after the last, so index 2 of 3 goes to 0; an empty queue does
        // nothing.
        if (currentIndex + 1 < songs.size()) {
            playSongAt(currentIndex + 1);
        } else if (!songs.isEmpty()) {
            playSongAt(0);
        }
    }

    /** Restarts the song when more than three seconds have played, else plays the one before. */
    public void playPrevious() {
        Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
        if (prepared && mediaPlayer.getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
        } else if (currentIndex > 0) {
            playSongAt(currentIndex - 1);
        } else if (!songs.isEmpty()) {
            playSongAt(songs.size() - 1);
        }
    }

    public void release() {
        stop();
        stopSelf();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
        int repeatMode = Preferences.getInstance().getInt(PreferenceKey.REPEAT_MODE, 0);
        boolean last = currentIndex + 1 >= songs.size();
        // Order of checks: repeat-one replays the same song until the count is reached, then the
        // queue moves on; repeat-all restarts only from the last song. For example, with
        // NEED_COUNT on and REPEAT_COUNT 2, mode 2 plays a song three times before moving on.
        if (repeatMode == 2 && !countReached()) {
            repeatsDone++;
            playSongAt(currentIndex);
        } else if (!last) {
            playSongAt(currentIndex + 1);
        } else if (repeatMode == 1 && !countReached()) {
            repeatsDone++;
            currentIndex = -1;
            playSongAt(0);
        } else {
            // Past the last song with no repeat left, playback stops and the service leaves the
            // foreground.
            stop();
        }
    }

    /** True when a repeat count is set (NEED_COUNT) and that many repeats have been played. */
    private boolean countReached() {
        // Without NEED_COUNT this is always false, so repeats never end; with NEED_COUNT on and
        // REPEAT_COUNT 0, it is true at once.
        return Preferences.getInstance().getBoolean(PreferenceKey.NEED_COUNT, false)
                && repeatsDone >= Preferences.getInstance().getInt(PreferenceKey.REPEAT_COUNT, 0);
    }

    /** Loops the part of the current song between startMs and endMs (REPEAT_MODE 3). */
    public void setAbRepeat(int startMs, int endMs) {
        abStart = startMs;
        abEnd = endMs;
        repeatsDone = 0;
        // Any watcher already running is removed first, so only one polling chain runs.
        handler.removeCallbacks(abWatcher);
        handler.post(abWatcher);
        if (prepared) {
            // Jumps to the loop start at once when a song is loaded; otherwise the watcher keeps
            // polling until one is.
            mediaPlayer.seekTo(startMs);
        }
    }

    public void clearAbRepeat() {
        abStart = -1;
        abEnd = -1;
        // Removing the callback stops polling at once, and abStart -1 keeps a run already in
        // progress from reposting.
        handler.removeCallbacks(abWatcher);
    }

    // ---- state ----

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void onHeadsetUnplugged() {
        if (isPlaying()) {
            pause();
            // Set after the pause, and only when something was playing.
            pausedByUnplug = true;
        }
    }

    public void onHeadsetPlugged() {
        if (pausedByUnplug) {
            pausedByUnplug = false;
            play();
        }
    }

    // ---- saving and telling ----

    private void saveQueue() {
        app.getDatabase().saveQueue(songs);
    }

    private void saveSeek() {
        // Only a prepared player has a position; otherwise the saved value stays as it was.
        if (prepared) {
            Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, mediaPlayer.getCurrentPosition());
        }
    }

    private void notifyUi(String extra) {
        Intent intent = new Intent(UPDATE_NOW_PLAYING_UI);
        // The given name is set as a true boolean extra, so receivers test which key is present.
        intent.putExtra(extra, true);
        Song song = getCurrentSong();
        if (song != null) {
            intent.putExtra("AUDIO_ID", song.id);
        }
        // Limited to this app's receivers; the widget then gets its own explicit broadcast.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        sendBroadcast(new Intent(this, QueueWidgetProvider.class).setAction(UPDATE_NOW_PLAYING_UI));
    }

    private PendingIntent action(String action) {
        Intent intent = new Intent(this, NotificationBroadcastReceiver.class).setAction(action);
        // All buttons share request code 0; their different actions keep the PendingIntents apart.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void showNotification() {
        Song song = getCurrentSong();
        if (song == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists has no effect, so this runs on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, NowPlayingActivity.class);
        open.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean playing = isPlaying();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_icon)
                .setContentTitle(song.title)
                .setContentText(song.artist)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, getString(R.string.previous), action(ACTION_PREVIOUS))
                .addAction(0, getString(playing ? R.string.pause : R.string.play), action(ACTION_PAUSE))
                .addAction(0, getString(R.string.next), action(ACTION_NEXT))
                .addAction(0, getString(R.string.stop), action(ACTION_STOP))
                .setOngoing(playing)
                .build();
        // While playing, the service runs in the foreground with an ongoing notification. When
        // paused, it leaves the foreground but keeps the notification, updated under the same id
        // so the user can dismiss it.
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }
}
