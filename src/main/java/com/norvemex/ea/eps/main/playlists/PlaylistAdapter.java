/*
 * Lists playlist references in a RecyclerView and opens one in ActivityCommon when it is tapped.
 * Each row shows the playlist name, and the first four positions get fixed images. A tap passes
 * the name, the calling fragment's class name and the playlist id as extras. Section labels for
 * fast scrolling are the first character of each name.
 */
package com.norvemex.ea.eps.main.playlists;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistRef;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter implements SectionIndexer {

    Context context;
    private PlaylistFragment fragment = null;
    private ArrayList<PlaylistRef> items = null;

    public PlaylistAdapter(PlaylistFragment fragment, ArrayList<PlaylistRef> playlists){
        this.fragment = fragment;
        // Keeps the application context, which outlives the fragment; starting activities from it
        // is why the click sets FLAG_ACTIVITY_NEW_TASK.
        context = this.fragment.getContext().getApplicationContext();
        items = playlists;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView draws no rows.
        if(items == null)return 0;
        return items.size();
    }

    public PlaylistViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.default_playlist_item, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        bindViewHolder((PlaylistViewHolder)v, position);
    }

    public void bindViewHolder(PlaylistViewHolder holder, final int position) {

        holder.titleView.setText(items.get(position).name);
        // Only positions 0 to 3 set an image; later rows leave the image view as it is.
        if(position == 0){
            holder.defImageView.setImageResource(R.drawable.def1);
        }
        else if(position == 1){
            holder.defImageView.setImageResource(R.drawable.def2);
        }
        else if(position == 2){
            holder.defImageView.setImageResource(R.drawable.def3);
        }
        else if(position == 3){
            holder.defImageView.setImageResource(R.drawable.def4);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    // first letter of the title as section label (A, B, C...)
    @Override
    public String getSectionName(int position) {
        // "-" is returned only when the list is empty; otherwise the label is the first character
        // of the playlist name.
        String s = "-";
        if(items.size() > 0){
           s = String.valueOf(items.get(position).name.charAt(0));
        }
        return s;
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private TextView subTitleView;
        private ImageView defImageView;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subTitleView = (TextView) itemView.findViewById(R.id.sub_title);
            defImageView = (ImageView)itemView.findViewById(R.id.def_image);

            defImageView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, ActivityCommon.class);
            // Required because the activity is started from the application context, not an
            // Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // getAdapterPosition gives the row's current position, so the extras match the tapped
            // playlist; the id is passed as a string.
            i.putExtra("TITLE_FRAGMENT", items.get(getAdapterPosition()).name);
            i.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
            i.putExtra("ADAPTER_VALUE", String.valueOf(items.get(getAdapterPosition()).id));

            context.startActivity(i);
        }
    }
}
