/*
 * Shows songs as "title - artist" rows in a RecyclerView and, on a tap, starts playback of the
 * whole list from that row through the application's playback controller. setSongs replaces the
 * list as a whole, and the current list is passed to the controller on each tap. getSectionName
 * gives a title's first letter for a fast-scroll index. When announceListChange is set, a tap also
 * broadcasts UPDATE_NOW_PLAYING_UI with CHANGE_LIST_SONG set to true.
 */
package com.norvemex.ea.eps.musicedgepro.songs;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;

import java.util.ArrayList;

/**
 * The plain song list of the edge panel's song tab (SongAdapter needs a SongFragment host): one
 * row per song, a tap plays the list from that song.
 */
public class SongAdapter2 extends RecyclerView.Adapter<SongAdapter2.SongViewHolder> implements SectionIndexer {

    private final Context context;
    private final boolean announceListChange;
    /**
     * Starts empty so the adapter can be bound before setSongs; setSongs keeps the given list
     * rather than copying it.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    /**
     * @param announceListChange whether a tap also tells the now-playing screen that the queue
     *                           changed (CHANGE_LIST_SONG), as the panel's playlist tab does
     */
    public SongAdapter2(Context context, boolean announceListChange) {
        this.context = context;
        this.announceListChange = announceListChange;
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        // Refreshes every row, because the new list need not relate to the old one.
        notifyDataSetChanged();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleView.setText(song.title + " - " + song.artist);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public String getSectionName(int position) {
        String title = songs.get(position).title;
        // A null or empty title gives an empty section; otherwise the first character is
        // upper-cased, e.g. "abba" gives "A".
        return title == null || title.isEmpty() ? "" : title.substring(0, 1).toUpperCase();
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;

        SongViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ((Common) context.getApplicationContext()).getPlaybackController().playQueueAt(songs, getAdapterPosition());
            if (announceListChange) {
                Intent updateIntent = new Intent("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
                updateIntent.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(updateIntent);
            }
        }
    }
}
