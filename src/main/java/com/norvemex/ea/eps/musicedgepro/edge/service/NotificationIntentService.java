/*
 * Runs intents in the background and handles only the action "stop_service". That action stops
 * MainService, saves NOTI_SERVICE and SERVICE_ON as "false" in ShortcutStore, and broadcasts
 * ACTION_UPDATE_SETTING_UI so settings screens can refresh. Other actions do nothing.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;

@SuppressLint("Registered")
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            String action = intent.getAction();

            // Switching on a null action throws NullPointerException, which the surrounding catch
            // absorbs.
            switch (action) {

                case "stop_service":

                    getApplicationContext().stopService(new Intent(getApplicationContext(), MainService.class));

                    ShortcutStore.putString(getApplicationContext(), "NOTI_SERVICE", "false");
                    ShortcutStore.putString(getApplicationContext(), "SERVICE_ON", "false");

                    getApplicationContext().sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI"));

                    break;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
