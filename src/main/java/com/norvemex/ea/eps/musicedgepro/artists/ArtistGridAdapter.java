/*
 * Shows artists as grid cells, each with the artist name and a line of track and album counts.
 * Tapping a cell queues that artist's songs and starts playback. setArtists supplies the list and
 * refreshes the grid, and onCreateViewHolder and onBindViewHolder hand off to createItemViewHolder
 * and bindHolder. GridViewHolder reads the outer artists list at its adapter position when
 * clicked, then sends a broadcast so the now-playing UI can refresh.
 */
package com.norvemex.ea.eps.musicedgepro.artists;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Artist;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.preferences.FontUtils;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;

import java.util.ArrayList;

/**
 * Artist grid with no header, where every adapter position is directly an index into artists. It
 * keeps no selection state.
 */
public class ArtistGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
    /**
     * Null until setArtists is called; setArtists stores the caller's list itself, so every read
     * below goes to that same object.
     */
    private ArrayList<Artist> artists;
    private Context context;
    private Common app;

    public ArtistGridAdapter(Context context) {
        this.context = context;
        // The Common application is used only in the click handler, to reach the playback
        // controller.
        app = (Common)Common.getInstance().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // Lets the RecyclerView ask for a count before setArtists runs; with zero items,
        // bindHolder is never called on a null list.
        if (artists == null) {
            return 0;
        }
        return artists.size();
    }

    public GridViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_sv, parent, false);
        return new GridViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GridViewHolder) holder, position);
    }

    public void bindHolder(GridViewHolder viewHolder, final int position) {
        viewHolder.titleText.setText(artists.get(position).name);

        // Both counts go through plural resources, so an artist with 12 tracks and 1 album gets
        // the two quantity strings for 12 and 1, joined by " | ".
        final String sumTrack = MediaUris.formatCount(context, R.plurals.Ntracks, artists.get(position).trackCount);
        final String sumAlb = MediaUris.formatCount(context.getApplicationContext(), R.plurals.Nalbums, artists.get(position).albumCount);
        viewHolder.subText.setText(sumTrack + " | " + sumAlb);
    }

    public void setArtists(ArrayList<Artist> artists) {
        this.artists = artists;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView subText;

        public GridViewHolder(View itemView) {
            super(itemView);
            titleText =  itemView.findViewById(R.id.gridViewTitleText);
            subText =  itemView.findViewById(R.id.gridViewSubText);
            // Both text views look up the same typeface by the same name.
            titleText.setTypeface(FontUtils.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));
            subText.setTypeface(FontUtils.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition() is used with no offset because the grid has no header.
            ArrayList<Song> data = MediaQuery.getSongs("ARTIST", String.valueOf(artists.get(getAdapterPosition()).id));

            // An empty query result starts nothing and sends no broadcast.
            if (data.size() > 0 ){
                // Index 0 starts playback at the first song the query returned.
                app.getPlaybackController().playQueueAt(data, 0);
                Intent it = new Intent("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
                // The extra tells receivers of the broadcast that the playing list itself has
                // changed.
                it.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(it);
            }
        }
    }

    @Override
    public String getSectionName(int i) {
        // The catch covers a null or empty name and an index outside the list, and each returns
        // "-".
        try {
            return String.valueOf(artists.get(i).name.charAt(0));
        }catch (Exception e){
            e.printStackTrace();
            return "-";
        }
    }
}
