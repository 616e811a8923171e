/*
 * Lists playlist names in a RecyclerView and starts playing a playlist when its row is tapped.
 * setItems replaces the whole list and refreshes the view. A tap loads that playlist's songs,
 * queues them from the first one and broadcasts a now-playing update. getSectionName supplies the
 * first letter of each name to a fast scroller.
 */
package com.norvemex.ea.eps.musicedgepro.playList;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistRef;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.preferences.FontUtils;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> implements SectionIndexer {
    private ArrayList<PlaylistRef> items;
    Context context;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // An adapter with no list set yet shows no rows.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public PlaylistAdapter.PlaylistViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false);
        return new PlaylistAdapter.PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaylistAdapter.PlaylistViewHolder holder, int position) {
        PlaylistRef playlist = items.get(position);
        holder.titleView.setText(playlist.name);
    }


    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;

        /**
         * Applies the Futura font and the click listener once per view holder, not on every bind.
         */
        public PlaylistViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            Typeface font = FontUtils.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font");
            titleView.setTypeface(font);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition maps the tapped view to its current row. The songs are queried on
            // the main thread using the playlist id as a string.
            ArrayList<Song> songs = MediaQuery.getSongs("PLAYLISTS", String.valueOf(items.get(getAdapterPosition()).id));
            // Nothing plays and nothing is broadcast for an empty playlist.
            if (songs.size() > 0) {
                Common application = (Common) context.getApplicationContext();
                application.getPlaybackController().playQueueAt(songs, 0);
                Intent updateIntent = new Intent("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
                // CHANGE_LIST_SONG marks the update as a new song list and not only a change of
                // the current song.
                updateIntent.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(updateIntent);
            }
        }
    }

    /**
     * The list is kept by reference, and every row is rebound after the change.
     */
    public  void setItems(ArrayList<PlaylistRef> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return newViewHolder(parent, i);
    }

    @Override
    public String getSectionName(int position) {
        try {
            // Returns "-" for an empty list. An empty or null name throws inside the try and also
            // yields "-".
            if (items.size() > 0) {
                return String.valueOf(items.get(position).name.charAt(0));
            }
            return "-";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }
}
