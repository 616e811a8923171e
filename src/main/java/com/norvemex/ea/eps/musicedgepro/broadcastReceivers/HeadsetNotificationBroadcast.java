/*
 * Turns media button presses into commands on the application's playback controller. Only key-down
 * events are handled. A press within 500 ms of the last press that started an action becomes a
 * skip to the next track, whatever its key, and leaves the stored time unchanged. Otherwise the
 * time is stored and the key code picks pause, resume, toggle, next or previous.
 */
package com.norvemex.ea.eps.musicedgepro.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.norvemex.ea.eps.musicedgepro.Common;

import java.util.Objects;

public class HeadsetNotificationBroadcast extends BroadcastReceiver {

    /**
     * Time of the last press that started a new action, in elapsedRealtime milliseconds. Static:
     * each broadcast reaches a new instance of this receiver.
     */
    private static long lastPressTime = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Null inputs are ignored.
        if (context == null || intent == null)
            return;
        final Common commonApp = (Common) context.getApplicationContext();
        // requireNonNull makes a missing action, extras bundle or key event throw here, before the
        // try below.
        if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_MEDIA_BUTTON)) {
            final KeyEvent event = (KeyEvent) Objects.requireNonNull(intent.getExtras()).get(Intent.EXTRA_KEY_EVENT);
            // Up events are dropped, so each physical press counts once.
            if (Objects.requireNonNull(event).getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            try {
                // Example: presses at 1000 and 1300 ms, where the first stores 1000 and runs its
                // key, and the second, 300 ms later, plays next; a third at 1450 also skips, and
                // one at 1600 starts anew.
                if (SystemClock.elapsedRealtime() - lastPressTime < 500) {
                    // a second press within 500 ms skips to the next track
                    commonApp.getPlaybackController().playNext();
                } else {
                    lastPressTime = SystemClock.elapsedRealtime();
                    int keyCode = event.getKeyCode();
                    // Other key codes still store the time but do nothing.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            commonApp.getPlaybackController().pause();
                            break;
                        // A headset hook press resumes rather than toggling.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            commonApp.getPlaybackController().resume();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            commonApp.getPlaybackController().togglePlayPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            commonApp.getPlaybackController().playNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            commonApp.getPlaybackController().playPrevious();
                            break;

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
