/*
 * Feeds a RecyclerView of songs where each row shows whether the song is ticked. setSongs swaps
 * the visible list while the ticked list stays as it is, and tickedIndex links the two by song id.
 * Binding reads the ticked list to choose which icon to show. A row tap edits that list and
 * rebinds only that row, and the chosen songs are read from the public songs field.
 */
package com.norvemex.ea.eps.musicedgepro.playList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;

import java.util.ArrayList;

/**
 * The songs to choose from when adding to the playlist playlistId (-2 for favourites). A tap ticks
 * or unticks a song; songs holds the ticked ones, kept by id across setSongs (the search filter).
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> implements SectionIndexer {
    /**
     * Ticked songs in the order they were tapped; public so code outside this class can read the
     * choice.
     */
    public ArrayList<Song> songs = new ArrayList<>();
    /**
     * Rows on screen, replaced whole by setSongs; it starts empty, so getItemCount is 0 before the
     * first call.
     */
    private ArrayList<Song> shown = new ArrayList<>();
    private final long playlistId;
    private final Context context;

    public SongListAdapter(long playlistId, Context context) {
        this.playlistId = playlistId;
        this.context = context;
    }

    /**
     * The list is kept as given and the ticks are not cleared, so a song ticked under one filter
     * still shows ticked when it comes back under another.
     */
    public void setSongs(ArrayList<Song> list) {
        shown = list;
        notifyDataSetChanged();
    }

    /**
     * Linear search by id rather than by object identity, because each filter pass may hand in new
     * Song objects for the same track; -1 means not ticked.
     */
    private int tickedIndex(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).id == song.id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.list_view_item_song_page_pro, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = shown.get(position);
        holder.titleText.setText(song.title);
        holder.subText.setText(song.artist + " - " + song.album);
        boolean ticked = tickedIndex(song) >= 0;
        holder.tickedIcon.setVisibility(ticked ? View.VISIBLE : View.GONE);
        holder.untickedIcon.setVisibility(ticked ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public String getSectionName(int position) {
        String title = shown.get(position).title;
        // Index letter for fast scrolling: the first character of the title, or "-" for a null or
        // empty title, so "Blue" gives "B".
        return title == null || title.isEmpty() ? "-" : title.substring(0, 1);
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView subText;
        View tickedIcon;
        View untickedIcon;

        SongViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.listViewTitleText);
            subText = itemView.findViewById(R.id.listViewSubText);
            tickedIcon = itemView.findViewById(R.id.has_choose);
            untickedIcon = itemView.findViewById(R.id.has_not_choose);
            // Every row built here shows the select_song view alongside the tick icons.
            itemView.findViewById(R.id.select_song).setVisibility(View.VISIBLE);
            // A tap toggles the tick: an existing match by id is removed, otherwise this Song
            // object is appended.
            itemView.setOnClickListener(v -> {
                Song song = shown.get(getAdapterPosition());
                int index = tickedIndex(song);
                if (index >= 0) {
                    songs.remove(index);
                } else {
                    songs.add(song);
                }
                // Only this row is rebound, which reruns onBindViewHolder and swaps the two icons.
                notifyItemChanged(getAdapterPosition());
            });
        }
    }
}
