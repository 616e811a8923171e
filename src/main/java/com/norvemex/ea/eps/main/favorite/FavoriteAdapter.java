/*
 * Backs the favourites grid, where position 0 is a fixed tile for favourite songs and every later
 * position p shows items.get(p - 1). A tap opens either AlbumActivity or ActivityCommon, depending
 * on the item type. A long press or enterEditMode starts multi-select, which uses a selected flag
 * array sized items plus one so that its indexes match adapter positions, tile included. The bulk
 * actions gather songs by each item's label, queue them or add them to a playlist, and broadcast
 * ACTION_STOP_EDITMODE. setItems must receive a non-null list before editing or tapping an item,
 * since it sets both items and the flags.
 */
package com.norvemex.ea.eps.main.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.main.ActivityCommon;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.genre.GenreAdapter;
import com.norvemex.ea.eps.musicedgepro.artists.SongListAdapter;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FavoriteAdapter extends RecyclerView.Adapter {
    Context context;

    /**
     * Supplies the context, and is also used by the holder to convert dp for card sizing.
     */
    FavoriteFragment fragment;
    /**
     * Index 0 is the favourites tile, and index i above 0 refers to items.get(i - 1).
     */
    private int[] selected;
    boolean editMode = false;

    /**
     * Stays null until setItems receives a non-null list; getItemCount then reports only the tile.
     */
    ArrayList<FavouriteItem> items;
    Common app;

    boolean titleSent = false;
    int selectedCount = 0;
    ArrayList<Song> selectedSongs = new ArrayList<>();
    public FavoriteAdapter(FavoriteFragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        app = (Common) fragment.getContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // position 0 is the fixed favourites tile, items follow from position 1
        if(items==null)
            return 1;
        return items.size()+1;
    }
    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleText,subText,centerText;
        private ImageView chosenIcon, unchosenIcon;
        private ImageView image;
        CardView cardView ;
        public ItemHolder(View itemView) {
            super(itemView);
            // The card width is the full screen width divided by the column count, and its height
            // is that width minus 20 dp. For example, 1080 px across 3 columns gives 360 px, and
            // if 20 dp converts to 60 px the height is 300 px.
            int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int cardItemWidth = displayWidth/ Common.getGridColumnCount();

            centerText = (TextView)itemView.findViewById(R.id.center_text1_fav);
            titleText = (TextView)itemView.findViewById(R.id.gridViewTitleText);
            subText = (TextView)itemView.findViewById(R.id.gridViewSubText) ;
            image = (ImageView) itemView.findViewById(R.id.gridViewImage);
            chosenIcon = (ImageView)itemView.findViewById(R.id.has_choose);
            unchosenIcon = (ImageView)itemView.findViewById(R.id.has_not_choose);

            cardView = (CardView) itemView.findViewById(R.id.gridViewImage1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.width = cardItemWidth ;
            int padding = DensityUtils.dpToPx(fragment.getContext(),20.0F);
            params.height = cardItemWidth-padding;
            cardView.setLayoutParams(params);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(editMode){
                // A holder that is no longer bound reports NO_POSITION, so the tap is ignored
                // before the flags are indexed.
                if(getAdapterPosition()==RecyclerView.NO_POSITION){
                    return;
                }
                // The tile at position 0 can be toggled like any item, so the flags count it too.
                if(selected[getAdapterPosition()]==1){
                    selectedCount--;
                    selected[getAdapterPosition()] = 0;
                }else{
                    selectedCount++;
                    selected[getAdapterPosition()] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE",selectedCount);

                context.sendBroadcast(intent);
                notifyDataSetChanged();

            }else{
                Intent intent = new Intent(context, ActivityCommon.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The tile passes "-2" as its value, the same value collectSelected uses with
                // PLAYLISTS to fetch the tile's songs.
                if(getAdapterPosition()==0){
                    intent.putExtra("TITLE_FRAGMENT",context.getResources().getString(R.string.favourites));
                    intent.putExtra("CALL_FROM_CLASS", FavoriteFragment.TAG);
                    intent.putExtra("ADAPTER_VALUE", "-2");

                }
                else if(getAdapterPosition()==RecyclerView.NO_POSITION){
                    return;
                }
                else{
                    // Album items replace the intent with one for AlbumActivity; the value must
                    // parse as a long, or Long.parseLong throws NumberFormatException.
                    if(items.get(getAdapterPosition()-1).type.equalsIgnoreCase(AlbumActivity.class.getSimpleName())){
                        intent = new Intent(context, AlbumActivity.class);
                        intent.putExtra("EXTRA_ALBUM_ID",Long.parseLong(items.get(getAdapterPosition()-1).value));
                        intent.putExtra("EXTRA_ALBUM_NAME",items.get(getAdapterPosition()-1).title);
                        intent.putExtra("EXTRA_ALBUM_ARTIST",items.get(getAdapterPosition()-1).artist);
                        intent.putExtra("EXTRA_IMAGE_URI",items.get(getAdapterPosition()-1).imageUrl);
                    }
                    else{
                        // Every other type is passed to ActivityCommon, with the item's type as
                        // the caller class and its value as the argument.
                        intent.putExtra("TITLE_FRAGMENT",items.get(getAdapterPosition()-1).title);
                        intent.putExtra("CALL_FROM_CLASS", items.get(getAdapterPosition()-1).type);
                        intent.putExtra("ADAPTER_VALUE", items.get(getAdapterPosition()-1).value);
                    }

                }
                context.startActivity(intent);
            }
        }


        @Override
        public boolean onLongClick(View v) {

            // A long press is always consumed and always enters edit mode, toggling the pressed
            // position.
            editMode = true;
            if(selected[getAdapterPosition()] == 1){
                selectedCount--;
                selected[getAdapterPosition()] = 0;
            }else{
                selectedCount++;
                selected[getAdapterPosition()] = 1;
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE",selectedCount);
            if(!titleSent){
                titleSent = true;
                intent.putExtra("NEED_UPDATE_TITLE",true);
            }
            // The total includes the tile, so 4 favourites report 5.
            intent.putExtra("SUM_ITEM",items.size()+1);
            context.sendBroadcast(intent);
            notifyDataSetChanged();

            return true;
        }
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {

        // Every cell inflates the same grid layout, whatever its view type.
        View mainGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_genre, parent, false);

        return new ItemHolder(mainGroup);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemHolder) holder, position);
    }

    public void bindHolder(final ItemHolder holder, int position) {
        // Both check icons are hidden outside edit mode, so a recycled cell never keeps a stale
        // check.
        if(editMode){
            if(selected[position]==1){
                holder.chosenIcon.setVisibility(View.VISIBLE);
                holder.unchosenIcon.setVisibility(View.GONE);
            }else{
                holder.unchosenIcon.setVisibility(View.VISIBLE);
                holder.chosenIcon.setVisibility(View.GONE);
            }
        }else{
            holder.chosenIcon.setVisibility(View.GONE);
            holder.unchosenIcon.setVisibility(View.GONE);
        }
        // The tile shows the favourites title and a fixed drawable, clears the sub text and hides
        // the center label.
        if(position==0){
            holder.centerText.setVisibility(View.GONE);
            holder.titleText.setText(R.string.favourites);
            holder.subText.setText("");
            Picasso.get().load(R.drawable.def4).into(holder.image);
        }else{
            holder.centerText.setVisibility(View.VISIBLE);
            // The center label follows the item's type: artist, genre or album.
            if(items.get(position-1).type.equalsIgnoreCase(SongListAdapter.callFrom)){
                holder.centerText.setText(R.string.artist);
            }
            else if(items.get(position-1).type.equalsIgnoreCase(GenreAdapter.CALL_FROM_GENRES)){
                holder.centerText.setText(R.string.genres);
            }
            else if(items.get(position-1).type.equalsIgnoreCase(AlbumActivity.class.getSimpleName())){
                holder.centerText.setText(R.string.album);
            }
            // The image load has empty callbacks, so a failed load leaves the view as Picasso sets
            // it.
            Picasso.get().load(items.get(position-1).imageUrl).into(holder.image, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {

                }
            });
            holder.titleText.setText(items.get(position-1).title);
            holder.subText.setText(items.get(position-1).subtitle);
        }
    }

    /**
     * A null list is ignored and the previous items stay. Otherwise the flags are reset with one
     * extra slot for the tile, so 4 items give 5 flags.
     */
    public void setItems(ArrayList<FavouriteItem> items) {
        if(items!=null){
            this.items = items;
            selected = new int[this.items.size()+1];
            notifyDataSetChanged();
        }
    }
    /**
     * Counts the tile as well, so with 4 items, selecting all gives a count of 5.
     */
    void selectAll(boolean select) {
        if(select){
            for(int i=0;i<selected.length;i++){
                selected[i] = 1;
            }
            selectedCount = selected.length;
        }else{
            for(int i=0;i<selected.length;i++){
                selected[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
    /**
     * Sends a count of 0, the title flag and a total that includes the tile, and leaves the flags
     * unchanged.
     */
    void enterEditMode(){
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE",0);
        intent.putExtra("NEED_UPDATE_TITLE",true);
        intent.putExtra("SUM_ITEM",items.size()+1);
        context.sendBroadcast(intent);

        notifyDataSetChanged();
    }
    /**
     * Resets the mode, the title flag, the flags sized items plus one, and the count.
     */
    void exitEditMode(){
        editMode = false;
        titleSent = false;
        selected = new int[items.size()+1];
        selectedCount = 0;
        notifyDataSetChanged();
    }
    /**
     * Plays the collected songs from the first one, and broadcasts ACTION_STOP_EDITMODE even when
     * none were found.
     */
    void queueSelected(){
        collectSelected();
        if(selectedSongs!=null&&selectedSongs.size()>0){
            app.getPlaybackController().playQueueAt(selectedSongs,0);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Same flow as queueSelected, but it opens the add-to-playlist chooser with the collected
     * songs.
     */
    void addSelectedToPlaylist(){
        collectSelected();
        if(selectedSongs!=null&&selectedSongs.size()>0){
            MediaUris.showAddToPlaylist(context,selectedSongs);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Skips index 0 because the tile has no stored favourite entry, and removes each selected item
     * through DatabaseHelper. The adapter's list and flags are left unchanged.
     */
    void removeSelected(){
        for(int i=0;i<selected.length;i++){
            if(i==0){
                continue;
            }
            if(selected[i]==1){
                FavouriteItem item = items.get(i-1);
                DatabaseHelper.getInstance(context).removeFavourite(item);
            }
        }
    }
    /**
     * Clears the buffer and appends songs for each flag: the tile adds the PLAYLISTS query with
     * "-2", and each item is matched by label against the localized album, artist and genre
     * strings, ignoring case. An item whose label matches none of these adds nothing. The returned
     * list is the field itself.
     */
    ArrayList<Song> collectSelected(){
        selectedSongs.clear();
        for(int i=0;i<selected.length;i++){
            if(selected[i]==1){
                if(i==0){
                    selectedSongs.addAll(MediaQuery.getSongs("PLAYLISTS","-2"));
                }
                else if(items.get(i-1).label.equalsIgnoreCase(context.getResources().getString(R.string.album))){
                    selectedSongs.addAll(MediaQuery.getSongs("ALBUMS",items.get(i-1).value));
                }else if(items.get(i-1).label.equalsIgnoreCase(context.getResources().getString(R.string.artist))){
                    selectedSongs.addAll(MediaQuery.getSongs("ARTIST",items.get(i-1).value));
                }
                else if(items.get(i-1).label.equalsIgnoreCase(context.getResources().getString(R.string.genres))){
                    selectedSongs.addAll(MediaQuery.getSongs("GENRES",items.get(i-1).value));
                }
            }
        }
        return  selectedSongs;
    }
}
