/*
 * Feeds the queue strip. updateData swaps in a new song list and redraws every page.
 * onBindViewHolder fills each page's title, artist and cover. Each holder's click goes through the
 * application's playback controller to open the now-playing screen.
 */
package com.norvemex.ea.eps.musicedgepro.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

import java.util.ArrayList;

/**
 * The bottom bar's queue strip: one full-width page per queued song. A tap opens the now-playing
 * screen.
 */
public class SongQueueAdapter extends RecyclerView.Adapter<SongQueueAdapter.SongViewHolder> {
    private final Fragment fragment;
    private final Context context;
    private ArrayList<Song> songs = new ArrayList<>();

    /**
     * The context inflates the pages, and the fragment is used only to reach the application from
     * a click.
     */
    public SongQueueAdapter(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void updateData(ArrayList<Song> songs) {
        // The caller's list is stored without copying, and every bind reads from it.
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.list_view_item_song_page_pro, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleText.setText(song.title);
        holder.subText.setText(song.artist);
        // The cover is loaded into the page's image view from the album-art URI built from the
        // song's album id.
        ImageLoader.getInstance().displayImage(MediaUris.getAlbumArtUri(song.albumId).toString(), holder.coverImage);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView subText;
        ImageView coverImage;

        SongViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.listViewTitleText);
            subText = itemView.findViewById(R.id.listViewSubText);
            coverImage = itemView.findViewById(R.id.listViewLeftIcon);
            // The listener ignores which page was tapped, so every page opens the same now-playing
            // screen. It reaches the controller through the fragment's activity, so the fragment
            // must be attached when the tap happens.
            itemView.setOnClickListener(v -> ((Common) fragment.getActivity().getApplicationContext())
                    .getPlaybackController().openNowPlaying());
        }
    }
}
