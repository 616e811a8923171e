/*
 * Builds the edge panel's player page and keeps it in step with playback through setters its owner
 * calls. init inflates the layout, wires each control to a ControlButtons action, then seeds the
 * play icon and title from the service through Common and the mode icons from Preferences. Later
 * updates come one part at a time: play state and title, favourite mark, round cover and blurred
 * background. The title and background setters ignore null, so a partial update keeps what is
 * already shown.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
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
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

/**
 * Page 0 of the edge panel: the mini player over the blurred cover. The cover opens the full
 * player; the buttons go through ControlButtons like those of page 1.
 */
public class MusicEdgeView extends RelativeLayout {

    /**
     * backgroundImage shows the blurred cover behind everything; albumArt is the round cover that
     * also opens the full player.
     */
    private ImageView backgroundImage, albumArt, favoriteButton, playPauseButton, shuffleButton, repeatButton;
    private TextView titleText;

    public MusicEdgeView(Context context) {
        super(context);
        init();
    }

    public MusicEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.music_edge_view, this);
        // Taps between the buttons stay here instead of closing the panel behind.
        setClickable(true);
        backgroundImage = (ImageView) findViewById(R.id.edge_bg);
        albumArt = (ImageView) findViewById(R.id.edge_art);
        titleText = (TextView) findViewById(R.id.edge_title);
        // Marquee scrolling, when the layout asks for it, runs only while the TextView is
        // selected.
        titleText.setSelected(true);
        favoriteButton = (ImageView) findViewById(R.id.edge_favorite);
        playPauseButton = (ImageView) findViewById(R.id.edge_playpause);
        shuffleButton = (ImageView) findViewById(R.id.edge_shuffle);
        repeatButton = (ImageView) findViewById(R.id.edge_repeat);

        // Unlike the lock layer, this page hands its own context to ControlButtons.
        Context context = getContext();
        ControlButtons.attachPlayerControlListener(albumArt, context, "openactivity");
        ControlButtons.attachPlayerControlListener(favoriteButton, context, "addfavorite");
        ControlButtons.attachPlayerControlListener((ImageView) findViewById(R.id.edge_back), context, "previous");
        ControlButtons.attachPlayerControlListener(playPauseButton, context, "playpause");
        ControlButtons.attachPlayerControlListener((ImageView) findViewById(R.id.edge_next), context, "next");
        ControlButtons.attachPlayerControlListener(shuffleButton, context, "shuff");
        ControlButtons.attachPlayerControlListener(repeatButton, context, "repeat");

        Common app = (Common) context.getApplicationContext();
        // Both values check isServiceRunning first, so a stopped service gives the play icon and a
        // null title, which leaves the layout's own title text.
        boolean playing = app.isServiceRunning() && app.getService().isPlaying();
        updateSong(playing, app.isServiceRunning() && app.getService().getCurrentSong() != null
                ? app.getService().getCurrentSong().title : null);
        updateModeIcons();
    }

    /** Shows the stored shuffle and repeat modes. */
    public void updateModeIcons() {
        // The repeat icon is chosen by ControlButtons; only the shuffle icon is decided here.
        ControlButtons.updateRepeatIcon(repeatButton);
        // Shuffle mode 0 means off, and a missing key counts as 0; any other stored value shows
        // the on icon.
        shuffleButton.setImageResource(Preferences.getInstance().getInt(Preferences.PreferenceKey.SHUFFLE_MODE, 0) == 0
                ? R.drawable.shuff_off : R.drawable.shuff_on);
    }

    /** Opacity of the cover behind the controls, in percent. */
    public void setOpacity(int percent) {
        // Maps 0 to 100 onto alpha 0.0 to 1.0, so 40 gives 0.4; only the background fades, while
        // the controls above keep full opacity.
        backgroundImage.setAlpha(percent / 100f);
    }

    public void setTitle(String title) {
        // Unlike updateSong, this sets the text even when it is null.
        titleText.setText(title);
    }

    /** A null title keeps the one shown. */
    public void updateSong(boolean playing, String title) {
        playPauseButton.setImageResource(playing ? R.drawable.music_pause : R.drawable.music_play);
        if (title != null) {
            titleText.setText(title);
        }
    }

    public void updateSongState(boolean playing, String title, Boolean favorite) {
        // Going through updateSong means a null title here still keeps the current one.
        updateSong(playing, title);
        setFavorite(favorite);
    }

    /** As everywhere in the panel, no_love marks a favourite. */
    public void setFavorite(boolean favorite) {
        favoriteButton.setImageResource(favorite ? R.drawable.no_love : R.drawable.love);
    }

    public void loadAlbumArt(String imageUri) {
        // A loaded cover is cropped to a circle by DensityUtils.makeCircle before it is shown; a
        // failed load shows the placeholder resource instead.
        ImageLoader.getInstance().displayImage(imageUri, albumArt, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                albumArt.setImageBitmap(DensityUtils.makeCircle(loadedImage));
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                albumArt.setImageResource(R.drawable.song_image_item);
            }
        });
    }

    /** The blurred cover; null keeps the current one. */
    public void setBgEdge(Bitmap background) {
        if (background != null) {
            backgroundImage.setImageBitmap(background);
        }
    }
}
