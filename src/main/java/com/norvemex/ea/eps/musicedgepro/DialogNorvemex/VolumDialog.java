/*
 * Ties a volume panel to the music stream. init inflates the layout once and wires the seek bar.
 * show() reads the current volume again each time before making the panel visible, and hide()
 * removes it from layout. Only drags by the user change the volume.
 */
package com.norvemex.ea.eps.musicedgepro.DialogNorvemex;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.norvemex.ea.eps.musicedgepro.R;

/**
 * The edge panel's volume popup: one seek bar over the music stream's steps.
 */
public class VolumDialog extends LinearLayout {

    private AudioManager audioManager;
    private SeekBar volumeBar;

    public VolumDialog(Context context) {
        super(context);
        init();
    }

    public VolumDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundResource(R.color.white);
        inflate(getContext(), R.layout.volume_dialog, this);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        volumeBar = (SeekBar) findViewById(R.id.volume_seekbar_sv);
        // The bar's maximum is the stream's step count, so each bar position is one volume step.
        // With 15 steps, position 7 sets volume 7.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in show() also fires this callback, and this guard keeps that call
                // from writing the volume back. Flags of 0 ask for no system volume UI.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void show() {
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
