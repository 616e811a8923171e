package com.norvemex.ea.eps.musicedgepro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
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
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

import java.util.ArrayList;

/**
 * A song list pushed over a screen's content: the songs of the album, artist or genre that the
 * FROM_WHERE and SELECTION_VALUE arguments name, under HEADER_TITLE, HEADER_SUB_TITLE and the
 * cover at COVER_PATH (an album's own art when no path is given). A tap plays the list from that
 * song; close() takes the fragment off the screen.
 */
public class DismissableFragment extends Fragment {

    private ArrayList<Song> songs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_song_list, container, false);
        Bundle args = getArguments();
        String category = args.getString("FROM_WHERE", "ALBUMS");
        long selection = args.getLong("SELECTION_VALUE");
        ((TextView) rootView.findViewById(R.id.header_title)).setText(args.getString("HEADER_TITLE"));
        ((TextView) rootView.findViewById(R.id.header_sub_title)).setText(args.getString("HEADER_SUB_TITLE"));
        String cover = args.getString("COVER_PATH",
                category.equals("ALBUMS") ? MediaUris.getAlbumArtUri(selection).toString() : null);
        ImageLoader.getInstance().displayImage(cover, (ImageView) rootView.findViewById(R.id.header_cover));

        songs = MediaQuery.getSongs(category, String.valueOf(selection));
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new SongRowAdapter());
        return rootView;
    }

    /**
     * Removes the fragment. A fragment of two pushed types gets one call per type; the second
     * removal changes nothing.
     */
    public void close() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    private class SongRowAdapter extends RecyclerView.Adapter<SongRowAdapter.SongHolder> {

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_item_song_page_pro, parent, false));
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            holder.titleText.setText(songs.get(position).title);
            holder.subText.setText(songs.get(position).artist + " - " + songs.get(position).album);
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        class SongHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView subText;

            SongHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.listViewTitleText);
                subText = itemView.findViewById(R.id.listViewSubText);
                itemView.setOnClickListener(v -> ((Common) v.getContext().getApplicationContext())
                        .getPlaybackController().playQueueAt(songs, getAdapterPosition()));
            }
        }
    }
}
