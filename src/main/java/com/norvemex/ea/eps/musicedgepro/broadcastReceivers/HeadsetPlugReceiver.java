/*
 * Passes headset plug changes to the music service while it runs. State 0 calls
 * onHeadsetUnplugged, state 1 calls onHeadsetPlugged, and any other value, including the -1 used
 * when the extra is missing, is ignored.
 */
package com.norvemex.ea.eps.musicedgepro.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvemex.ea.eps.musicedgepro.Common;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    /**
     * Set again on every broadcast from the context passed in.
     */
    private Common commonApp;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        commonApp = (Common) context.getApplicationContext();
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) && commonApp.isServiceRunning()) {
            int state = intent.getIntExtra("state", -1);
            Log.d("state" , "" + state);
            switch (state) {
                case 0:
                    commonApp.getService().onHeadsetUnplugged();
                    break;
                case 1:
                    commonApp.getService().onHeadsetPlugged();
                    break;
                default:
                    break;
            }
        }
    }

}
