/*
 * Drives one shared Equalizer effect on the player's audio session and saves each band's level in
 * the private equalizer preferences, under band followed by its index. applySaved is the entry
 * point used when a song starts: it replaces any earlier effect and replays the saved levels. The
 * activity reuses that effect when one exists, otherwise creates one, then builds a label and a
 * seek bar for each band. Moving a bar writes the level both to the effect and to the preferences.
 */
package com.norvemex.ea.eps.musicedgepro.equalizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;

/**
 * The equalizer: one bar per band of the player's audio session. The levels are saved and applied
 * again whenever the service starts a song.
 */
public class EqualizerActivity extends AppCompatActivity {

    private static final String PREFS = "equalizer";

    /** Keeps the effect alive while its session plays. */
    private static Equalizer equalizer;

    /** Attaches the equalizer to the session and applies the saved levels, if any were saved. */
    public static Equalizer applySaved(int audioSessionId) {
        SharedPreferences prefs = Common.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // Releasing the old effect first keeps only one effect from this class alive.
            if (equalizer != null) {
                equalizer.release();
            }
            equalizer = new Equalizer(0, audioSessionId);
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                // Bands with no saved level keep the effect's default.
                if (prefs.contains("band" + band)) {
                    equalizer.setBandLevel(band, (short) prefs.getInt("band" + band, 0));
                }
            }
            equalizer.setEnabled(true);
        } catch (RuntimeException e) {
            equalizer = null;
        }
        return equalizer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        Common app = (Common) getApplicationContext();
        // With no running service this is session 0, which the platform treats as the global
        // output mix.
        int session = app.isServiceRunning() ? app.getService().getMediaPlayer().getAudioSessionId() : 0;
        final Equalizer eq = equalizer != null ? equalizer : applySaved(session);
        LinearLayout bandsView = findViewById(R.id.equalizer_bands);
        // With no effect, the bands list is left empty.
        if (eq == null) {
            return;
        }
        final short min = eq.getBandLevelRange()[0];
        short max = eq.getBandLevelRange()[1];
        for (short band = 0; band < eq.getNumberOfBands(); band++) {
            final short index = band;
            TextView label = new TextView(this);
            // getCenterFreq reports milliHertz, so 60000 shows as 60 Hz.
            label.setText((eq.getCenterFreq(band) / 1000) + " Hz");
            SeekBar bar = new SeekBar(this);
            // Seek bars start at 0, so levels are shifted by min: for a range of -1500 to 1500
            // millibels the bar spans 0 to 3000, and progress 1500 means 0 mB.
            bar.setMax(max - min);
            bar.setProgress(eq.getBandLevel(band) - min);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress during setup also calls this listener; the fromUser check keeps
                    // it from writing the starting level back.
                    if (fromUser) {
                        setLevel(eq, index, (short) (progress + min));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandsView.addView(label);
            bandsView.addView(bar);
        }
    }

    private void setLevel(Equalizer eq, short band, short level) {
        eq.setBandLevel(band, level);
        // Uses the same band key that applySaved reads, so the level is applied again at the next
        // song start.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("band" + band, level).apply();
    }
}
