/*
 * Shows an artist's albums as a grid of cards in a RecyclerView, each card with a title, the
 * artist and cover art, plus a per-position selection state that is used while editMode is true.
 * setAlbums must run before binding or clicks, because it installs the list and sizes
 * selectedFlags to match, and bindAlbum and onClick index both by position. Outside edit mode, a
 * tap starts AlbumActivity for that album. In edit mode, a tap toggles the position's flag and
 * updates selectedCount. It then broadcasts the new count, which ArtistFragment's receiver listens
 * for, and redraws the whole grid.
 */
package com.norvemex.ea.eps.main.artist;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.model.Album;
import com.norvemex.ea.eps.musicedgepro.model.MediaItem;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumGridAdapter extends RecyclerView.Adapter implements SectionIndexer
{

    private ArrayList<Album> albums;
    private ArtistFragment fragment;
    private Common app;
    /**
     * When true, bindAlbum shows a checked or unchecked icon on each card, and onClick toggles
     * selection instead of opening the album.
     */
    boolean editMode=false;
    boolean selectAllEnabled = false;
    /**
     * Holds one entry per album position: 1 when the album is selected and 0 otherwise. onClick
     * keeps selectedCount equal to the number of entries that are 1.
     */
    private int selectedFlags[];
    int selectedCount=0;
    ArrayList<MediaItem> cachedItems = new ArrayList<MediaItem>();
    public AlbumGridAdapter(ArtistFragment fragment)
    {
        this.fragment=fragment;
        // The application context is cast to Common, so this throws ClassCastException unless the
        // app's Application object is a Common.
        app=(Common)this.fragment.getContext().getApplicationContext();
    }

    @Override
    public String getSectionName(int position)
    {
        try
        {
            // Takes the name's first character, so "Abbey Road" gives "A". A null list, an
            // out-of-range position, a null name or an empty name throws, and the label falls back
            // to "-".
            return String.valueOf(albums.get(position).name.charAt(0));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "-";
        }
    }
    @Override
    public int getItemCount() {
        // Until setAlbums is called the list is null and the grid shows no items.
        if (albums == null)
            return 0;

        return albums.size();
    }

    public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView add the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_pro, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AlbumViewHolder instances.
        bindAlbum((AlbumViewHolder) holder, position);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener, View.OnLongClickListener {


        private TextView titleText;
        private TextView subtitleText;
        private ImageView coverImage;
        private CardView cardView;
        private ImageView checkedIcon;
        private ImageView uncheckedIcon;

        public AlbumViewHolder(final View itemView) {
            super(itemView);
            // The card size comes from the full screen width, not from the parent's width. For
            // example, a 1080 px screen with 3 columns gives a width of 360 px. The height is that
            // width minus what DensityUtils.dpToPx returns for 20.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            width = width / Common.getGridColumnCount();
            titleText = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            subtitleText = (TextView) itemView.findViewById(R.id.gridViewSubText);
            coverImage = (ImageView) itemView.findViewById(R.id.gridViewImage);
            cardView = (CardView) itemView.findViewById(R.id.gridViewImage1);
            checkedIcon = (ImageView)itemView.findViewById(R.id.has_choose);
            uncheckedIcon = (ImageView)itemView.findViewById(R.id.has_not_choose);
            // This cast requires the card's parent in grid_view_item_pro to be a RelativeLayout,
            // since the parent decides the layout params type.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            layoutParams.width=width;
            layoutParams.height = width- DensityUtils.dpToPx(fragment.getContext(),20.0F);
            cardView.setLayoutParams(layoutParams);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
        @Override
        public void onClick(View view)
        {
            if(editMode==true)
            {
                // getAdapterPosition returns the holder's current position, so the flag toggled is
                // the one for the album this card shows right now.
                if(selectedFlags[getAdapterPosition()]==1)
                {
                    selectedCount--;
                    selectedFlags[getAdapterPosition()]=0;
                }else
                {
                    selectedCount++;
                    selectedFlags[getAdapterPosition()]=1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE",selectedCount);
                fragment.getContext().sendBroadcast(intent);
                // A full refresh rebinds every card, so bindAlbum redraws the check icons to match
                // the new flags.
                AlbumGridAdapter.this.notifyDataSetChanged();
            }else {

                try {
                    Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
                    intent.putExtra("EXTRA_ALBUM_ID", albums.get(getAdapterPosition()).id);
                    intent.putExtra("EXTRA_ALBUM_NAME", albums.get(getAdapterPosition()).name);
                    intent.putExtra("EXTRA_ALBUM_ARTIST", albums.get(getAdapterPosition()).artist);
                    intent.putExtra("EXTRA_IMAGE_URI", MediaUris.getAlbumArtUri(albums.get(getAdapterPosition()).id).toString());
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(cardView));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragment.getContext().startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so releasing it neither opens the album nor
            // toggles its selection.
            return true;
        }
    }
    public void setAlbums(ArrayList<Album> albums)
    {
        this.albums=albums;
        // A new flags array resets every selection, and the count, to 0. It must be rebuilt with
        // the list, since bindAlbum and onClick index it by position.
        selectedFlags=new int[this.albums.size()];
        selectedCount=0;
        notifyDataSetChanged();
    }
    public void bindAlbum(final AlbumViewHolder holder, int position)
    {
        // In edit mode exactly one icon is visible, the checked one when the flag is 1. Outside
        // edit mode both icons are hidden, which also resets recycled cards that were bound during
        // edit mode.
        if(editMode==true)
        {
            if(selectedFlags[position]!=1)
            {
                holder.uncheckedIcon.setVisibility(View.VISIBLE);
                holder.checkedIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.checkedIcon.setVisibility(View.VISIBLE);
                holder.uncheckedIcon.setVisibility(View.GONE);
            }
        }else
        {
            holder.checkedIcon.setVisibility(View.GONE);
            holder.uncheckedIcon.setVisibility(View.GONE);
        }



        holder.titleText.setText(albums.get(position).name);
        holder.subtitleText.setText(albums.get(position).artist);


        try
        {
            // Visibility changes only in these callbacks. A card whose art fails to load is
            // hidden, and a recycled card that was hidden stays hidden until its new load
            // succeeds.
            Picasso.get().load(MediaUris.getAlbumArtUri(albums.get(position).id).toString()).into(holder.coverImage, new Callback() {
                @Override
                public void onSuccess() {
                    holder.coverImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    holder.coverImage.setVisibility(View.GONE);
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called from onViewDetachedFromWindow. It invokes the superclass method directly because
     * going through the override would call back into this method.
     */
    public void clearHolderAnimation(AlbumViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    /**
     * Runs the superclass onViewDetachedFromWindow() first, then clears the animation on holder.itemView.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        clearHolderAnimation((AlbumViewHolder) holder);
    }
}
