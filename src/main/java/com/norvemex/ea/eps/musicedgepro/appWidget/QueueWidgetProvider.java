/*
 * Keeps every queue widget on the home screen in step with playback, and every broadcast it
 * receives, including its own play/pause tap, rebuilds the views of all its widget ids. onReceive
 * first toggles play/pause when the action is "use_custom_class", then stores the application
 * object and the current widget ids in fields and calls onUpdate. onUpdate reads the current song
 * and the player state from the application's service, then sets the album art, the titles and the
 * button intents. It also binds the list to QueueWidgetService. onUpdate reads those fields, so it
 * depends on onReceive having set them first.
 */
package com.norvemex.ea.eps.musicedgepro.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

import com.norvemex.ea.eps.main.now.NowActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;
import com.norvemex.ea.eps.musicedgepro.services.QueueWidgetService;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

import java.io.InputStream;

public class QueueWidgetProvider extends AppWidgetProvider {

    /**
     * Application object cast from the context, set in onReceive and read by onUpdate for the
     * service state.
     */
    private Common commonApp;
    /**
     * Ids of all widgets of this provider, refreshed on every broadcast; onUpdate reads it by the
     * same index as its parameter and passes the whole array to notifyAppWidgetViewDataChanged.
     */
    private int[] appWidgetIds;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The widget's own play/pause tap arrives here, and the toggle runs before the refresh
        // below, which sets the play button icon from the player's isPlaying.
        if ("use_custom_class".equals(intent.getAction()) )
        {
            // A failed toggle is printed and the widgets are still refreshed.
            try {
                commonApp = (Common) context.getApplicationContext();
                commonApp.getPlaybackController().togglePlayPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every broadcast, whatever its action, falls through to a rebuild of all widgets, with
        // the ids taken from the manager rather than from the intent.
        commonApp = (Common) context.getApplicationContext();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context
                .getPackageName(), QueueWidgetProvider.class.getName()));
        this.onUpdate(context, widgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        int length = appWidgetIds.length;
        for (int i = 0; i < length; i++) {
            int appWidget = appWidgetIds[i];
            // Built fresh for each widget, and updateAppWidget replaces that widget's whole view
            // set with it.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.queue_widget_layout);

            // When the service is not running or has no current song, nothing is pushed and each
            // widget keeps whatever it last showed.
            if (commonApp.isServiceRunning() && commonApp.getService().getCurrentSong() != null) {
                // The art is looked up by album id in the media store, and a null result, from no
                // cover or a failed read, falls back to the launcher icon.
                Bitmap albumArt = loadAlbumArt(context, commonApp.getService().getCurrentSong().albumId);
                if (albumArt != null) {
                    remoteViews.setImageViewBitmap(R.id.widget_album_art, albumArt);
                } else {
                    remoteViews.setImageViewResource (R.id.widget_album_art, R.mipmap.ic_launcher);
                }
                remoteViews.setTextViewText(R.id.songName5, commonApp.getService().getCurrentSong().title);
                remoteViews.setTextViewText(R.id.artistName, commonApp.getService().getCurrentSong().artist);

                /*******BUTTONS AND REMOTE VIEW COMMANDS*********/
                Intent intent = new Intent();
                intent.setAction(MusicService.ACTION_PAUSE);
                intent.setPackage(context.getPackageName());
                intent.putExtra("isfromSmallWidget", true);
                // setPackage limits this broadcast to receivers inside the app.
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));

                // Replaces the click handler set just above with a broadcast back to this provider
                Intent intent2 = new Intent(context, QueueWidgetProvider.class);
                intent2.setAction("use_custom_class");
                // The explicit component makes this tap come back to this provider's onReceive,
                // where the action is matched.
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                Intent intent3 = new Intent();
                intent3.setAction(MusicService.ACTION_PREVIOUS);
                intent3.setPackage(context.getPackageName());
                // All these broadcasts use request code 0, but they stay separate PendingIntents
                // because their actions differ, and the action counts in intent equality.
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent3, PendingIntent.FLAG_IMMUTABLE));

                Intent intent4 = new Intent();
                intent4.setAction(MusicService.ACTION_NEXT);
                intent4.setPackage(context.getPackageName());
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent4, PendingIntent.FLAG_IMMUTABLE));

                Intent intent5 = new Intent(context, NowActivity.class);
                intent5.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
                intent5.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK is needed to start an activity from a context outside an activity, and
                // the album art tap opens NowActivity with LAUNCHED_FROM_NOTIFICATION set.
                remoteViews.setOnClickPendingIntent(R.id.widget_album_art, PendingIntent.getActivity(context, 0, intent5, PendingIntent.FLAG_IMMUTABLE));

                // Shows the pause icon while the player is playing and the play icon otherwise.
                if (commonApp.isServiceRunning() && commonApp.getService().getMediaPlayer().isPlaying()) {
                    remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_pause_light);
                } else {
                    remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_play_light);
                }


                Intent intent6 = new Intent();
                intent6.setAction(MusicService.ACTION_STOP);
                intent6.setPackage(context.getPackageName());
                // Mutable, so that a list row's click can fill in its INDEX.
                PendingIntent stopServiceIntent = PendingIntent.getBroadcast(commonApp.getApplicationContext(), 0, intent6, PendingIntent.FLAG_MUTABLE);
                // Click template for every list row, with each row's fill-in intent merged into
                // this stop broadcast.
                remoteViews.setPendingIntentTemplate(R.id.listview, stopServiceIntent);

                Intent serviceIntent = new Intent(commonApp.getApplicationContext(), QueueWidgetService.class);
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetIds[i]);
                // Extras don't count in intent equality, so the intent's own URI goes into its
                // data to make the adapter intent differ per widget id.
                serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                remoteViews.setRemoteAdapter( R.id.listview, serviceIntent);

                // Asks the lists of every widget to reload from the service, once per pass of the
                // loop.
                appWidgetManager.notifyAppWidgetViewDataChanged(this.appWidgetIds, R.id.listview);
                try {
                    // Update failures are ignored so one widget can't end the loop.
                    appWidgetManager.updateAppWidget(appWidget, remoteViews);
                } catch (Exception e) {}
            }

        }
    }

    /** The album's cover from the media store, or null when it has none. */
    private static Bitmap loadAlbumArt(Context context, long albumId) {
        // try-with-resources closes the stream, and any exception, such as no art file, returns
        // null through the catch, as does data that decodeStream can't decode.
        try (InputStream in = context.getContentResolver().openInputStream(MediaUris.getAlbumArtUri(albumId))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
