/*
 * Supplies the rows of a home-screen widget's list from the running playback service's song list.
 * The host calls onDataSetChanged before it reads rows, so the snapshot list it builds is the only
 * state that getCount and getViewAt share. When the service is not running, the snapshot is empty
 * and the list shows no rows. Each row carries its position as the INDEX extra, which is merged
 * into the widget's click template.
 */
package com.norvemex.ea.eps.musicedgepro.services;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;

import java.util.ArrayList;

/**
 * Fills the home-screen widget's list with the playback service's queue. A row's click fills in
 * INDEX, which NotificationBroadcastReceiver plays.
 */
public class QueueWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is passed because onDataSetChanged casts it to Common.
        return new QueueFactory(getApplicationContext());
    }

    static class QueueFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * Starts empty, so getCount answers 0 if the host reads before the first onDataSetChanged;
         * each refresh replaces the list rather than changing it.
         */
        private ArrayList<Song> songs = new ArrayList<>();

        QueueFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        /** Takes a copy of the queue, so the rows stay stable while the widget reads them. */
        @Override
        public void onDataSetChanged() {
            Common app = (Common) context;
            songs = app.isServiceRunning() ? new ArrayList<>(app.getService().getSongList()) : new ArrayList<>();
        }

        @Override
        public void onDestroy() {
            songs.clear();
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.queue_widget_item);
            row.setTextViewText(R.id.widget_item_title, songs.get(position).title);
            row.setTextViewText(R.id.widget_item_artist, songs.get(position).artist);
            Intent fillIn = new Intent();
            // The position indexes the snapshot, so it matches the service's queue as of the last
            // refresh.
            fillIn.putExtra("INDEX", position);
            // Both text views get the same fill-in, so a tap on either one plays that row.
            row.setOnClickFillInIntent(R.id.widget_item_title, fillIn);
            row.setOnClickFillInIntent(R.id.widget_item_artist, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which shift when the queue changes, so they are not stable.
            return false;
        }
    }
}
