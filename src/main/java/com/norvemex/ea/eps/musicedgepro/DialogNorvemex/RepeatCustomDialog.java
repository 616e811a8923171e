/*
 * Builds an AlertDialog from repeat_custom_dialog in which two buttons capture the media player's
 * current position, in milliseconds, as pointA and pointB, redrawing the label after each. OK
 * checks the pair, writes the repeat settings to Preferences, hands the points to the service and
 * then sends ACTION_REPEAT to MusicService. The points live only in fields of this fragment.
 */
package com.norvemex.ea.eps.musicedgepro.DialogNorvemex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;

/**
 * A-B repeat: A and B are taken from the playing position; OK loops that part (REPEAT_MODE 3),
 * as many times as the count says (NEED_COUNT and REPEAT_COUNT), or without end when it is empty.
 * Opened only while the playback service runs.
 */
public class RepeatCustomDialog extends DialogFragment {

    /**
     * -1 marks "not set"; 0 is a valid A because positions count from the start of the song.
     */
    private int pointA = -1;
    private int pointB = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Common app = (Common) getActivity().getApplicationContext();
        View view = View.inflate(getActivity(), R.layout.repeat_custom_dialog, null);
        final TextView pointsText = (TextView) view.findViewById(R.id.repeat_points_text);
        final EditText countEdit = (EditText) view.findViewById(R.id.repeat_count);
        // Each press overwrites its point, so A and B can be set in any order and as often as
        // wanted; order is only checked on OK.
        view.findViewById(R.id.repeat_point_a).setOnClickListener(v -> {
            pointA = app.getService().getMediaPlayer().getCurrentPosition();
            showPoints(pointsText);
        });
        view.findViewById(R.id.repeat_point_b).setOnClickListener(v -> {
            pointB = app.getService().getMediaPlayer().getCurrentPosition();
            showPoints(pointsText);
        });
        // The first draw shows "A -   B -" until a point is taken.
        showPoints(pointsText);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // B must come strictly after A: A=30000 with B=30000 is rejected, and nothing
                    // is stored.
                    if (pointA < 0 || pointB <= pointA) {
                        Toast.makeText(app, "Set A, then B after it", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String count = countEdit.getText().toString();
                    Preferences.getInstance().putInt(PreferenceKey.REPEAT_MODE, 3);
                    // An empty count stores NEED_COUNT false and REPEAT_COUNT 0; "3" stores true
                    // and 3.
                    Preferences.getInstance().putBoolean(PreferenceKey.NEED_COUNT, !count.isEmpty());
                    Preferences.getInstance().putInt(PreferenceKey.REPEAT_COUNT, count.isEmpty() ? 0 : Integer.parseInt(count));
                    app.getService().setAbRepeat(pointA, pointB);
                    // The service then tells the now-playing screens to redraw the repeat icon and label.
                    Intent intent = new Intent(app, MusicService.class);
                    intent.setAction("ACTION_REPEAT");
                    app.startService(intent);
                })
                .create();
    }

    private void showPoints(TextView pointsText) {
        // Positions are shown as m:ss, so A=75000 reads "1:15".
        pointsText.setText("A " + (pointA < 0 ? "-" : Common.formatTime(pointA))
                + "   B " + (pointB < 0 ? "-" : Common.formatTime(pointB)));
    }
}
