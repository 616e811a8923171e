/*
 * Builds a full-screen player layer whose title, artist, icons and cover mirror the playback
 * service, and whose buttons send action names through ControlButtons. init inflates the layout,
 * binds the views and ends with refresh, which reads the service through the Common application
 * and passes plain values to updateContent. Touch handling tracks a vertical drag from downY and
 * either springs the layer back or calls dismiss. dismiss slides the layer out, then sends its
 * intent, and leaves the layer translated off screen until reset is called.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.ControlButtons;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

/**
 * The player layer MainService puts up when the screen goes off (SHOW_ON_LOCK). Swiping it up, or
 * tapping its close line, slides it away and asks MainService to remove it (HIDE_LOCK).
 */
public class LockScreenView extends RelativeLayout {

    private ImageView albumArt, playPauseButton, favoriteButton;
    private TextView titleText, artistText;
    /**
     * Y of the last ACTION_DOWN in view coordinates; the MOVE and UP branches measure the drag
     * from it.
     */
    private float downY;

    public LockScreenView(Context context) {
        super(context);
        init();
    }

    public LockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.lock_screen_view, this);
        albumArt = (ImageView) findViewById(R.id.lock_art);
        titleText = (TextView) findViewById(R.id.lock_title);
        artistText = (TextView) findViewById(R.id.lock_artist);
        playPauseButton = (ImageView) findViewById(R.id.lock_playpause);
        favoriteButton = (ImageView) findViewById(R.id.lock_favorite);
        // The service inflates this layer, and the buttons need the application (Common).
        Context context = getContext().getApplicationContext();
        // Each string names the command ControlButtons runs when that view is tapped; the back and
        // next views need no field because nothing redraws them later.
        ControlButtons.attachPlayerControlListener((ImageView) findViewById(R.id.lock_back), context, "previous");
        ControlButtons.attachPlayerControlListener(playPauseButton, context, "playpause");
        ControlButtons.attachPlayerControlListener((ImageView) findViewById(R.id.lock_next), context, "next");
        ControlButtons.attachPlayerControlListener(favoriteButton, context, "addfavorite");
        findViewById(R.id.lock_close).setOnClickListener(v -> dismiss());
        // Runs last because it writes to the fields bound above.
        refresh();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // min(0, ...) keeps the offset at zero or below, so a downward drag leaves the layer
            // in place and an upward one lifts it by the drag distance.
            setTranslationY(Math.min(0, event.getY() - downY));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Dismisses only when the finger ends more than a quarter of the height above where it
            // went down: for a 1600 px layer, a 400 px upward drag springs back and a 401 px one
            // dismisses.
            if (downY - event.getY() > getHeight() / 4f) {
                dismiss();
            } else {
                animate().translationY(0).setDuration(200);
            }
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    private void dismiss() {
        // MainService is told only after the slide ends, so the layer leaves the screen before its
        // removal; the offset it leaves behind stays until reset.
        animate().translationY(-getHeight()).setDuration(300).withEndAction(() -> {
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("HIDE_LOCK");
            getContext().startService(intent);
        });
    }

    /** Undoes the slide of the last dismiss, for the layer's next showing. */
    public void reset() {
        // Cancelling first keeps a slide that is still running from overwriting the zero offset
        // set next.
        animate().cancel();
        setTranslationY(0);
    }

    /** Shows the playback service's current song, when there is one. */
    public void refresh() {
        Common app = (Common) getContext().getApplicationContext();
        // With no running service or no current song nothing is updated, and the views keep what
        // they already show.
        Song song = app.isServiceRunning() ? app.getService().getCurrentSong() : null;
        if (song != null) {
            updateContent(MediaUris.getAlbumArtUri(song.albumId).toString(), app.getService().isPlaying(),
                    song.title, song.artist, app.getDatabase().isFavorite(song.id));
        }
    }

    public void updateContent(String artUri, boolean playing, String title, String artist, boolean favorite) {
        titleText.setText(title);
        artistText.setText(artist);
        playPauseButton.setImageResource(playing ? R.drawable.music_pause : R.drawable.music_play);
        favoriteButton.setImageResource(favorite ? R.drawable.no_love : R.drawable.love);
        // The cover loads asynchronously; a loaded bitmap is shown as is, without cropping, and a
        // failed load shows the bundled placeholder.
        ImageLoader.getInstance().displayImage(artUri, albumArt, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                albumArt.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                albumArt.setImageResource(R.drawable.song_image_item);
            }
        });
    }
}
