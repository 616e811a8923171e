/*
 * A LinearLayout that inflates set_time_pause_view and treats the seek bar's progress as minutes,
 * echoing it in the label while dragging. OK converts the minutes to seconds and Stop sends -1,
 * each through a SET_TIME_PAUSE intent to MainService before hiding. show() picks the label text
 * from MainService.remainingTime, and the panel appears and disappears through visibility changes
 * rather than as a window.
 */
package com.norvemex.ea.eps.musicedgepro.DialogNorvemex;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

/**
 * The edge panel's sleep-timer popup: minutes on a seek bar, OK starts MainService's countdown
 * (SET_TIME_PAUSE in seconds), Stop cancels it (-1). MainService writes each tick to timeLabel.
 */
public class SetTimePauseDialog extends LinearLayout {

    /**
     * Static, so each new instance's init replaces it and only the newest popup's label is
     * reachable from outside.
     */
    public static TextView timeLabel;
    private SeekBar minutesBar;

    public SetTimePauseDialog(Context context) {
        super(context);
        init();
    }

    public SetTimePauseDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.white);
        int padding = DensityUtils.dpToPx(getContext(), 16);
        setPadding(padding, padding, padding, padding);
        inflate(getContext(), R.layout.set_time_pause_view, this);
        timeLabel = (TextView) findViewById(R.id.time_pause_label);
        minutesBar = (SeekBar) findViewById(R.id.time_pause_seekbar);
        minutesBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label, so a countdown shown by show() is not
                // overwritten when progress is set by code.
                if (fromUser) {
                    timeLabel.setText(progress + " min");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.time_pause_ok).setOnClickListener(v -> {
            // Minutes become seconds: progress 15 sends 900.
            sendTime(minutesBar.getProgress() * 60);
            hide();
        });
        findViewById(R.id.time_pause_stop).setOnClickListener(v -> {
            // -1 is the value that cancels the countdown.
            sendTime(-1);
            // The label shows the stop text in place of a remaining time.
            timeLabel.setText(R.string.stop);
            hide();
        });
    }

    private void sendTime(int seconds) {
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", seconds);
        getContext().startService(intent);
    }

    public void show() {
        // A positive remainingTime means a countdown is running, so it is shown instead of the
        // bar's minutes.
        if (MainService.remainingTime > 0) {
            timeLabel.setText(MediaUris.formatTime(getContext(), MainService.remainingTime));
        } else {
            // With no countdown, the label repeats the bar's last setting.
            timeLabel.setText(minutesBar.getProgress() + " min");
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden popup takes no layout space.
        setVisibility(GONE);
    }
}
