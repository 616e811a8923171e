package com.norvemex.ea.eps.musicedgepro.edge.support.activity;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the screen on while an attached activity shows its live preview; detach lets it sleep
 * again before the activity goes.
 */
public class ActivityHelper {

    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void detach() {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity = null;
        }
    }
}
