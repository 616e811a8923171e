/*
 * Feeds a RecyclerView grid in which position 0 is a header row with a sort button and every later
 * position shows one album from the list passed to setAlbums: its title, its artist and cover art
 * loaded through Picasso. Album i sits at adapter position i + 1, so every album lookup subtracts
 * one. While editMode is on, a parallel int array marks chosen albums; long-press enters the mode,
 * clicks toggle entries, and each change is broadcast as "ACTION_CLICK_ON_EDIT_MODE" with the
 * running count. The bulk actions gather the songs of all selected albums through MediaQuery, play
 * them, offer them for a playlist or pass them to AddOptionActivity, then broadcast
 * "ACTION_STOP_EDITMODE".
 */
package com.norvemex.ea.eps.musicedgepro.album;

import android.content.Context;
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

import com.norvemex.ea.eps.main.bottom.AddOptionActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.model.Album;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter
        implements SectionIndexer {

    /**
     * View types returned by getItemViewType: the header type is used only at position 0.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ALBUM = 1;

    /**
     * Shows the check icons on album rows and dims the header while true.
     */
    boolean editMode = false;
    /**
     * Makes the NEED_UPDATE_TITLE extra go out only on the first long press after resetState.
     */
    boolean titleSent = false;
    /**
     * Running count of 1 entries in selected, kept in step by the click handlers and selectAll.
     */
    int selectedCount = 0;
    /**
     * Reused buffer, cleared at the start of each collection; collectSelectedSongs returns this
     * same list, so a later collection changes a list a caller still holds.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();
    private Context mContext;
    private ArrayList<Album> albums;
    /**
     * One slot per album at the same index as albums, 1 for chosen and 0 otherwise; setAlbums and
     * resetState replace it with a zeroed array, dropping any selection.
     */
    private int[] selected;
    private AlbumFragment fragment;
    private Common app;

    public AlbumAdapter(AlbumFragment f) {
        fragment = f;
        mContext = f.getContext();
        // Used only to reach the playback controller in playSelectedAlbums.
        app = (Common) fragment.getContext().getApplicationContext();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return makeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItemView((BaseViewHolder) holder, position);
    }

    public BaseViewHolder makeViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;

        View v1 = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_view_item_pro, parent, false);
        // Any view type other than the header falls back to an album holder.
        if (viewType == TYPE_ALBUM
                ) {
            holder = new AlbumViewHolder(v1);
        }
        else if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_header, parent, false);
            holder = new HeaderViewHolder(header);
        }
        else
            holder = new AlbumViewHolder(v1);
        return holder;

    }

    /**
     * Called from onViewDetachedFromWindow so a row leaving the screen stops any running
     * animation.
     */
    public void clearHolderAnimation(BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    public void bindItemView(BaseViewHolder holder, int position) {
        // Converts the adapter position to an album index, e.g. position 3 reads albums.get(2);
        // the header branch never uses it.
        final int mPosition = position - 1;
        switch (getItemViewType(position))
        {
            case TYPE_ALBUM:
                final AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;

                //RELOAD ICON FOR EDIT MODE
                if (editMode) {
                    if (selected[mPosition] != 1) {
                        albumViewHolder.uncheckedIcon.setVisibility(View.VISIBLE);
                        albumViewHolder.checkedIcon.setVisibility(View.GONE);
                    } else {
                        albumViewHolder.checkedIcon.setVisibility(View.VISIBLE);
                        albumViewHolder.uncheckedIcon.setVisibility(View.GONE);
                    }
                }
                else {
                    // Both icons are hidden outside edit mode so a recycled row does not keep a
                    // check state from an earlier bind.
                    albumViewHolder.checkedIcon.setVisibility(View.GONE);
                    albumViewHolder.uncheckedIcon.setVisibility(View.GONE);
                }

                albumViewHolder.titleText.setText(albums.get(mPosition).name);
                albumViewHolder.subText.setText(albums.get(mPosition).artist);
                // The callback shows the cover on success and hides the image view on error, so
                // albums without art show no image; the catch only covers exceptions thrown while
                // building the request.
                try {
                    Picasso.get().load(MediaUris.getAlbumArtUri(albums.get(mPosition).id).toString())
                            .into(albumViewHolder.coverImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    albumViewHolder.coverImage.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    albumViewHolder.coverImage.setVisibility(View.GONE);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_HEADER:
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // In edit mode the float view is shown and the header is dimmed to 0.3 alpha.
                if (editMode) {
                    headerViewHolder.floatView.setVisibility(View.VISIBLE);
                    headerViewHolder.header.setAlpha(0.3f);
                }
                else {
                    headerViewHolder.floatView.setVisibility(View.GONE);
                    headerViewHolder.header.setAlpha(1.0f);

                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Albums plus one for the header, e.g. 5 albums give 6 items; with no list set only the
        // header shows.
        if (albums == null) return 1;
        else return albums.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        else return TYPE_ALBUM;
    }

    public void setAlbums(ArrayList<Album> albums) {
        try {
            this.albums = albums;
            // Resizing to the new list clears any earlier selection; a null list makes size()
            // throw after albums is already null, and the catch skips notifyDataSetChanged.
            selected = new int[this.albums.size()];
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        clearHolderAnimation((BaseViewHolder) holder);
    }

    @Override
    public String getSectionName(int position) {
        // Section label for the indexer is the first character of the album name at position - 1;
        // position 0 gives index -1, which throws and leaves "-", as does an empty name.
        String s = "-";
        try {
            s = String.valueOf(albums.get(position - 1).name
                    .charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Sets every slot to the flag's value and the count to the full length or zero, e.g. 7 albums
     * gives selectedCount 7; no count broadcast is sent.
     */
    void selectAll(boolean b) {
        if (b){
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 1;
            }
            selectedCount = selected.length;
        } else {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and clears titleSent so the next long press asks for a title update again;
     * with albums null the exception is caught and notifyDataSetChanged is skipped, but both flags
     * are already reset.
     */
    void resetState() {
        try {
            editMode = false;
            titleSent = false;
            selected = new int[albums.size()];
            selectedCount = 0;
            notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects songs album by album in list order, starts playback at the first song, then
     * broadcasts the stop action whether or not anything played.
     */
    void playSelectedAlbums() {
        try {
            selectedSongs.clear();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] == 1) {
                    selectedSongs.addAll(MediaQuery.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
                }
            }
            if (selectedSongs != null && selectedSongs.size() > 0){
                app.getPlaybackController().playQueueAt(selectedSongs, 0);
            }

            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            fragment.getContext().sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same collection as playSelectedAlbums but hands the songs to the add-to-playlist dialog;
     * unlike it, nothing here is wrapped in a try.
     */
    void addSelectedToQueue() {
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                selectedSongs.addAll(MediaQuery.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0){
            MediaUris.showAddToPlaylist(fragment.getContext(),selectedSongs);
        }

        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        fragment.getContext().sendBroadcast(intent);
    }

    public void addSelectedToOptions(){
        // Songs are gathered before the stop broadcast goes out, so the selection is read before
        // any receiver resets it.
        ArrayList<Song> songs = collectSelectedSongs();

        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        mContext.sendBroadcast(intent);
        if (songs != null && songs.size() > 0){
            Intent addIntent = new Intent(mContext,
                    AddOptionActivity.class);
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent.putExtra("BOTTOM_ADD_DATA", new SongList(songs));
            mContext.startActivity(addIntent);
        }
    }

    /**
     * Returns the shared selectedSongs buffer, not a new list.
     */
    ArrayList<Song> collectSelectedSongs(){
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                selectedSongs.addAll(MediaQuery.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        }
        return selectedSongs;
    }

    /**
     * Enters edit mode with a count of 0 and the album total, asking the receiver to update the
     * title; it leaves selected and titleSent as they are.
     */
    void startEditMode(){
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", albums.size());
        fragment.getContext().sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * Common base so onBindViewHolder and the detach handler can cast any holder this adapter
     * creates.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View v) {
            super(v);
        }
    }

    class AlbumViewHolder extends BaseViewHolder
            implements View.OnClickListener, View.OnLongClickListener
    {

        private TextView titleText;
        private TextView subText;
        private ImageView coverImage;
        private CardView cardView;
        private ImageView checkedIcon;
        private ImageView uncheckedIcon;

        public AlbumViewHolder(View v1) {
            super(v1);
            // Each cover card is the full screen width divided by the column count and 20dp
            // shorter, e.g. 1080px over 3 columns gives 360 wide and, at density 3, 360 - 60 = 300
            // high.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            final int imageWidth = width / Common.getGridColumnCount();
            titleText = (TextView) v1.findViewById(R.id.gridViewTitleText);
            subText = (TextView) v1.findViewById(R.id.gridViewSubText);
            coverImage = (ImageView) v1.findViewById(R.id.gridViewImage);
            cardView = (CardView) v1.findViewById(R.id.gridViewImage1);
            checkedIcon = (ImageView) v1.findViewById(R.id.has_choose);
            uncheckedIcon = (ImageView) v1.findViewById(R.id.has_not_choose);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.width = imageWidth;
            // set layoutParams
            params.height = imageWidth - DensityUtils.dpToPx(fragment.getContext(), 20.0F);
            cardView.setLayoutParams(params);

            // The whole item view takes clicks and long presses.
            v1.setOnClickListener(this);
            v1.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignored while the row has no adapter position, as after a data refresh before the
            // next layout; the header does the same.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // In edit mode a click toggles this album's slot, adjusts the count, broadcasts the
            // new count and rebinds all rows.
            if (editMode) {
                if (selected[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selected[getAdapterPosition() - 1] = 0;
                }
                else {
                    selectedCount++;
                    selected[getAdapterPosition() - 1] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                fragment.getContext().sendBroadcast(intent);

                notifyDataSetChanged();

            } else {
                // Outside edit mode the fragment gets the album's songs and index first; if
                // removeIfEmpty returns true the album is not opened, and an exception there is
                // logged and the album opens anyway.
                try {
                    if (fragment.removeIfEmpty(MediaQuery.getSongs("ALBUMS", "" + albums.get(getAdapterPosition() - 1).id), getAdapterPosition() - 1)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Opens AlbumActivity with the album id, name, artist, art URI and the card's
                    // transition name.
                    Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
                    intent.putExtra("EXTRA_ALBUM_ID", albums.get(getAdapterPosition() - 1).id);
                    intent.putExtra("EXTRA_ALBUM_NAME", albums.get(getAdapterPosition() - 1).name);
                    intent.putExtra("EXTRA_ALBUM_ARTIST", albums.get(getAdapterPosition() - 1).artist);
                    intent.putExtra("EXTRA_IMAGE_URI", MediaUris.getAlbumArtUri(albums.get(getAdapterPosition() - 1).id).toString());
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(cardView));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    fragment.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press enters edit mode and toggles the pressed album like a click, so
            // long-pressing an album already chosen deselects it.
            editMode = true;
            if (selected[getAdapterPosition() - 1] == 1) {
                selectedCount--;
                selected[getAdapterPosition() - 1] = 0;
            }
            else {
                selectedCount++;
                selected[getAdapterPosition() - 1] = 1;
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if (!titleSent) {
                titleSent = true;
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            // SUM_ITEM carries the album total alongside the selected count.
            intent.putExtra("SUM_ITEM", albums.size());
            fragment.getContext().sendBroadcast(intent);
            notifyDataSetChanged();
            // Returning true consumes the event so the click handler does not also run.
            return true;
        }
    }

    /**
     * Header row whose play-all and shuffle texts are hidden; only the sort button gets a
     * listener.
     */
    class HeaderViewHolder extends BaseViewHolder
        implements  View.OnClickListener{

        RelativeLayout header;
        TextView shuffleText, playAllText;
        ImageView sortButton;
        View floatView;

        public HeaderViewHolder(View itemView){
            super(itemView);

            header = (RelativeLayout) itemView.findViewById(R.id.header);
            sortButton = (ImageView) itemView.findViewById(R.id.sort_song);
            playAllText = (TextView) itemView.findViewById(R.id.song_playall);
            playAllText.setVisibility(View.GONE);
            shuffleText = (TextView) itemView.findViewById(R.id.song_shuffall);
            shuffleText.setVisibility(View.GONE);

            floatView = itemView.findViewById(R.id.float_view);

            sortButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The sort button is the only view registered, so this is the only case handled.
            switch (v.getId()){
                case R.id.sort_song:
                    fragment.showSortMenu(v);
                    break;
            }
        }
    }
}
