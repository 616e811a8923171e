/*
 * Binds a list of Song objects to inflated rows with title, artist and album art loaded by Picasso
 * from an album-art URI. The now-playing mark is not stored. Each bind asks the application object
 * for the running service's current song, which is why callers refresh it with updateNowPlaying
 * after a song change. A click hands the adapter's whole list and the clicked index to the
 * playback controller.
 */
package com.norvemex.ea.eps.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Songs of an album, artist or playlist, one row each. A tap plays the whole list from that song;
 * the song the service is on is marked.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    private final Context context;
    /**
     * Starts empty so getItemCount works before setTracks; if setTracks is given null,
     * getItemCount treats it as zero rows.
     */
    private ArrayList<Song> tracks = new ArrayList<>();

    public TrackAdapter(Context context) {
        this.context = context;
    }

    public void setTracks(ArrayList<Song> tracks) {
        // The caller's list is kept by reference, and a full refresh follows because any row may
        // differ.
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    /**
     * Rebinds the rows so the mark follows the current song.
     */
    public void updateNowPlaying() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        Song song = tracks.get(position);
        holder.titleText.setText(song.title);
        holder.subText.setText(song.artist);

        Common app = (Common) context.getApplicationContext();
        // With no running service there is no current song, so every row is drawn white.
        Song current = app.isServiceRunning() ? app.getService().getCurrentSong() : null;
        // Songs are matched by id, not by object, so the playing song is marked even in a list
        // built separately from the queue.
        if (current != null && current.id == song.id) {
            // Colour is set in both branches because a recycled holder would otherwise keep the
            // previous row's colour.
            holder.titleText.setTextColor(context.getResources().getColor(R.color.av_orange));
        } else {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
        }

        try {
            Picasso.get().load(MediaUris.getAlbumArtUri(song.albumId).toString()).into(holder.albumArt);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the image stops a recycled row from showing the art of the song it held
            // before.
            holder.albumArt.setImageResource(0);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleText, subText;
        ImageView albumArt;

        TrackHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subText = (TextView) itemView.findViewById(R.id.listViewSubText);
            albumArt = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Playback starts at this row's current index within the same list the adapter shows.
            Common.getInstance().getPlaybackController().playQueueAt(tracks, getAdapterPosition());
        }
    }
}
