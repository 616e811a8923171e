/*
 * Shows a bottom bar with a horizontally paged, snapping list of queued songs, a play/pause
 * button, a seek bar with elapsed time and a visualizer wave. When the music service runs,
 * updateUi takes the song list, player state and position from it. Otherwise a background task
 * loads the saved queue and saved positions, and keeps the queue in the shared songs field. A
 * receiver registered from onStart to onStop refreshes the bar on now-playing broadcasts.
 * progressUpdater re-posts itself every second on the shared handler while the player plays, and
 * settling the list on a different song starts that song.
 */
package com.norvemex.ea.eps.musicedgepro.nowPlaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.adapters.SongQueueAdapter;
import com.norvemex.ea.eps.musicedgepro.preferences.FontUtils;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;

import java.util.ArrayList;

/**
 * Fields are assigned in onCreateView; the lifecycle callbacks and listeners below dereference
 * them and rely on that having run first.
 */
public class NowPlayingBottomBarFragment extends Fragment{
    private View bottomBarView;
    private Handler handler;
    private SongQueueAdapter queueAdapter;
    private RecyclerView songRecycler;
    private FloatingActionButton playFab;
    private Common app;
    private TextView durationText;
    private Animation fadeInAnimation;
    private SeekBar seekBar;
    /**
     * Null until updateUi's background task has loaded the saved queue, which only happens when no
     * service is running; the scroll listener hands this list to playQueueAt.
     */
    private ArrayList<Song> songs;
    private MusicVisualizerWave visualizerWave;

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onCreateView assigned the wave view.
        super.onDestroy();
        if (visualizerWave != null) {
            visualizerWave.hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bottomBarView = inflater.inflate(R.layout.fragment_bottom_bar, container, false);
        app = (Common) getActivity().getApplicationContext();
        // The bar starts hidden, and updateUi reveals it only for a running service or a non-empty
        // saved queue.
        bottomBarView.setVisibility(View.GONE);

        visualizerWave = (MusicVisualizerWave) bottomBarView.findViewById(R.id.wave_visua);
        // The effect is on unless the stored EFFECT_ENABLE value equals "false" ignoring case; a
        // stored color equal to -1993 falls back to the color51 resource instead.
        if (!ShortcutStore.getValue(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            if (ShortcutStore.getInt(getContext(), "COLOR_EFFECT_INT") != -1993) {
                visualizerWave.setColor(ShortcutStore.getInt(getContext(), "COLOR_EFFECT_INT"));
            }
            else
            {
                visualizerWave.setColor(getResources().getColor(R.color.color51));
            }
            visualizerWave.setVisibility(android.view.View.VISIBLE);
        }
        songRecycler = (RecyclerView) bottomBarView.findViewById(R.id.recycler_view);
        songRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        queueAdapter = new SongQueueAdapter(this, getContext());
        songRecycler.setAdapter(queueAdapter);

        // Snapping one item per page means that, once scrolling stops,
        // findFirstCompletelyVisibleItemPosition in the scroll listener resolves to a single song.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(songRecycler);

        durationText = (TextView) bottomBarView.findViewById(R.id.duration_text);
        durationText.setTypeface(FontUtils.getTypeface(Common.getInstance(), "Futura-Bold-Font"));

        seekBar = (SeekBar) bottomBarView.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // A failure to load the transparent thumb is only logged and leaves the default thumb in
        // place.
        try {
            seekBar.setThumb(android.support.v4.content.ContextCompat.getDrawable(Common.getInstance(),
                    R.drawable.transparent_drawable));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The no-argument Handler binds to the thread running onCreateView, the UI thread, so
        // progressUpdater may touch views directly.
        handler = new Handler();

        playFab = (FloatingActionButton) bottomBarView.findViewById(R.id.fab);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.fadein);
        // After toggling, the seek bar is re-synced to the player; if reading the duration throws
        // NullPointerException, the icon is forced back to play.
        playFab.setOnClickListener(view -> {
            app.getPlaybackController().togglePlayPause();
            try {
                setupSeekBar(app.getService().getMediaPlayer().getDuration());
            } catch (NullPointerException e) {
                e.printStackTrace();
                playFab.setImageResource(R.drawable.play_fab);
            }

        });
        // Once scrolling settles on another song, switch playback to it
        songRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Returns -1 while no item is fully visible, for example mid-snap, and that
                    // case is ignored below.
                    int newPosition = ((LinearLayoutManager) songRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    int position;
                    // The current index comes from the service when it runs, otherwise from the
                    // saved preference, defaulting to 0.
                    if (app.isServiceRunning()) {
                        position = app.getService().getCurrentSongIndex();
                    } else {
                        position = Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, 0);
                    }

                    if (newPosition != -1) {

                        // Both branches clear the saved seek offset before switching; example:
                        // current index 2, list settles on 3, so playSongAt(3) runs with a
                        // service, playQueueAt(songs, 3) without one, and settling back on 2 does
                        // nothing.
                        if (app.isServiceRunning() && newPosition != position) {
                            Preferences.getInstance()
                                    .putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
                            app.getService().playSongAt(newPosition);

                        } else if (position != newPosition) {
                            Preferences.getInstance()
                                    .putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
                            // Without a service the restored queue is handed over with the new
                            // index, so songs must already have been loaded by updateUi's
                            // background task.
                            app.getPlaybackController()
                                    .playQueueAt(songs, newPosition);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return bottomBarView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // API 33 added the flag argument, and RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(playbackReceiver, new IntentFilter(MusicService.UPDATE_NOW_PLAYING_UI), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(playbackReceiver, new IntentFilter(MusicService.UPDATE_NOW_PLAYING_UI));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must stay paired with the registration in onStart, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(playbackReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are not received while stopped, so the whole bar is rebuilt each time the
        // fragment returns to the foreground.
        updateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the one-second progress loop in the background; onResume restarts it through
        // updateUi and setupSeekBar.
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * onProgressChanged fires for code-driven progress changes as well as user drags, and each
     * time resets the maximum to the player's current duration.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int position, boolean b) {
            if (app.isServiceRunning()) {
                try {
                    seekBar.setMax(
                            app.getService().getMediaPlayer().getDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops automatic updates during a drag so progressUpdater does not move the thumb
            // under the finger.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {


            // With a service the player seeks and the progress loop resumes; without one the
            // position is saved to the preference that updateUi's restore path reads back, and
            // only the label is updated.
            int position = seekBar.getProgress();

            if (app.isServiceRunning()) {
                app.getService().getMediaPlayer().seekTo(position);
                handler.post(progressUpdater);
            } else {
                Preferences
                        .getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION,
                                position);
                durationText.setText(Common.formatTime(
                        NowPlayingBottomBarFragment.this.seekBar.getProgress()));
            }

        }
    };

    /**
     * Copies the player position into the seek bar and elapsed label, then re-posts itself after
     * 1000 ms only while the service runs and the player is playing; otherwise it removes pending
     * copies. An exception is logged and also ends the loop, because nothing is re-posted.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                int position = app.getService().getMediaPlayer().getCurrentPosition();
                seekBar.setProgress(position);
                durationText.setText(Common.formatTime(seekBar.getProgress()));
                if (app.isServiceRunning()) {
                    if (app.getService().getMediaPlayer().isPlaying())
                        handler.postDelayed(progressUpdater, 1000);
                    else {
                        handler.removeCallbacks(progressUpdater);
                    }
                } else {
                    handler.removeCallbacks(progressUpdater);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * Duration and position are both MediaPlayer milliseconds, so they share one scale; the first
     * automatic refresh comes a second after the immediate one here.
     */
    private void setupSeekBar(int duration) {
        seekBar.setMax(duration);
        seekBar.setProgress(app.getService().getMediaPlayer().getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
        durationText.setText(Common.formatTime(seekBar.getProgress()));
    }

    /**
     * Rebuilds the bar from scratch: visualizer settings first, then either live service data or
     * the saved queue.
     */
    private void updateUi() {
        if (!ShortcutStore.getValue(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            if (ShortcutStore.getInt(getContext(), "COLOR_EFFECT_INT") != -1993) {
                visualizerWave.setColor(ShortcutStore.getInt(getContext(), "COLOR_EFFECT_INT"));
            }
            else
            {
                visualizerWave.setColor(getResources().getColor(R.color.color51));
            }
            visualizerWave.setVisibility(android.view.View.VISIBLE);
        }
        else
        {
            visualizerWave.setVisibility(android.view.View.GONE);
        }
        if (app.isServiceRunning()) {
            queueAdapter.updateData(app.getService().getSongList());

            if (app.isServiceRunning()) {
                if (app.getService().getMediaPlayer().isPlaying()) {
                    playFab.setImageResource(R.drawable.pause_fab);
                    // The wave shows only while playing with the effect enabled; a paused player
                    // always hides it.
                    if (!ShortcutStore.getValue(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
                        if (ShortcutStore.getInt(getContext(), "COLOR_EFFECT_INT") != -1993) {
                            visualizerWave.setColor(ShortcutStore.getInt(getContext(), "COLOR_EFFECT_INT"));
                        }
                        else
                        {
                            visualizerWave.setColor(getResources().getColor(R.color.color51));
                        }
                        visualizerWave.show();
                    }
                    else
                    {
                        visualizerWave.hide();
                    }
                }
                else
                {
                    playFab.setImageResource(R.drawable.play_fab);
                    visualizerWave.hide();
                }

            }

            // Fades in only on the transition from hidden, so repeated refreshes do not replay the
            // animation.
            if (bottomBarView.getVisibility() == View.GONE) {
                bottomBarView.setVisibility(View.VISIBLE);
                bottomBarView.startAnimation(fadeInAnimation);
            }

            try {
                setupSeekBar(
                        app.getService().getMediaPlayer().getDuration());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Aligns the paged list with the service's current song; this does not trigger
            // playback, because the scroll listener sees the same index as the current one.
            songRecycler.scrollToPosition(app.getService().getCurrentSongIndex());
        } else {
            playFab.setImageResource(R.drawable.play_fab);
            visualizerWave.hide();


            // No running service: restore the saved queue and position
            try {
                // Database and preference reads run off the UI thread, and onPostExecute applies
                // their results back on the UI thread.
                new AsyncTask<Void, Void, Void>() {
                    // Carry the saved values from doInBackground to onPostExecute.
                    int songPosition, seekDuration;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // This writes the shared songs field that the scroll listener later passes
                        // to playQueueAt.
                        songs = app.getDatabase().getQueue();
                        songPosition = Preferences.getInstance()
                                .getInt(PreferenceKey.CURRENT_SONG_POSITION, 0);
                        seekDuration = Preferences.getInstance()
                                .getInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // An empty saved queue keeps the bar hidden; example: saved total 200000
                        // and seek 50000 put the thumb a quarter of the way along, with the label
                        // from formatTime(50000).
                        if (songs.size() > 0) {

                            bottomBarView.setVisibility(View.VISIBLE);
                            queueAdapter.updateData(songs);

                            seekBar.setMax(Preferences
                                    .getInstance().getInt(
                                            PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0));
                            seekBar.setProgress(seekDuration);

                            songRecycler.scrollToPosition(
                                    songPosition);
                            durationText.setText(Common.formatTime(
                                    seekBar.getProgress()));

                        } else
                            bottomBarView.setVisibility(View.GONE);

                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * EXTRA_PLAY_PAUSE only swaps the icon and wave, an AUDIO_ID extra is ignored, and any other
     * update reruns updateUi in full.
     */
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {

                if (app.isServiceRunning()) {
                    if (app.getService().getMediaPlayer().isPlaying()) {
                        playFab.setImageResource(R.drawable.pause_fab);
                        visualizerWave.show();
                    } else {
                        playFab.setImageResource(R.drawable.play_fab);
                        visualizerWave.hide();
                    }
                }
            } else {
                if (intent.hasExtra("AUDIO_ID")) {
                    return;
                }
                updateUi();
            }
        }
    };

}
