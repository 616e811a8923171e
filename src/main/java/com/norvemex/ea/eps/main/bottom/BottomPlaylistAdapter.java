/*
 * Backs a list of playlists in one of two modes, chosen by the constructor: a fragment mode that
 * lists playlists with multi-select editing, and a picker mode that shows three fixed rows and
 * then the playlists as targets for songs passed in. In fragment mode the selection lives in the
 * selected flag array, which runs parallel to playlists, and in selectedCount. Each toggle is
 * broadcast as ACTION_CLICK_ON_EDIT_MODE with the current count. setPlaylists must run before any
 * edit action, because it creates the flag array. The bulk actions gather the songs of the flagged
 * playlists into selectedSongs, act on them, and then broadcast ACTION_STOP_EDITMODE.
 */
package com.norvemex.ea.eps.main.bottom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.queue.CreatePlaylistDialog;
import com.norvemex.ea.eps.musicedgepro.queue.RenamePlaylistDialog;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistRef;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BottomPlaylistAdapter extends RecyclerView.Adapter {
    /**
     * In picker mode this is the activity's application context; in fragment mode it is the
     * fragment's own context.
     */
    Context context;
    Common app;
    AppCompatActivity activity;

    /**
     * A non-null fragment selects fragment mode and null selects picker mode; nearly every branch
     * in the adapter tests this.
     */
    private PlaylistFragment fragment = null;
    /**
     * Holds one flag per playlist, where 1 means selected and 0 means not. It is only created by
     * setPlaylists or exitEditMode, so it stays null in picker mode.
     */
    private int[] selected;
    boolean editMode = false;


    /**
     * Makes sure the NEED_UPDATE_TITLE extra goes out only on the first long press of an edit
     * session; exitEditMode clears it.
     */
    boolean titleSent = false;
    /**
     * Kept in step with the flags on every toggle, so broadcasts can send the count without
     * scanning the array.
     */
    int selectedCount = 0;
    /**
     * In picker mode this is the caller's list of songs to add. In fragment mode it is a buffer
     * that collectSelectedSongs clears and refills.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();

    private ArrayList<PlaylistRef> playlists = new ArrayList<>();
    /**
     * One holder type serves both modes, and its click handlers branch on fragment the same way
     * binding does.
     */
    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView leftIcon;
        private TextView titleText;
        private ImageView defaultImage;
        private RelativeLayout selectLayout;
        private ImageView chosenIcon, unchosenIcon;

        ItemHolder(View itemView) {
            super(itemView);

            leftIcon = itemView.findViewById(R.id.listViewLeftIcon);
            titleText = itemView.findViewById(R.id.listViewTitleText);

            defaultImage = itemView.findViewById(R.id.image_song_default);
            selectLayout = itemView.findViewById(R.id.select_song);
            chosenIcon = itemView.findViewById(R.id.has_choose);
            unchosenIcon = itemView.findViewById(R.id.has_not_choose);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if(fragment!=null){
                if(editMode){

                    // Toggles the flag and the count together; tapping an unselected row while 2
                    // are selected sets its flag to 1 and the count to 3.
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
                    // Lets the hosting screen update its selected count, and notifyDataSetChanged
                    // rebinds every row so the check icons match the flags.
                    context.sendBroadcast(intent);
                    notifyDataSetChanged();

                }
                else{
                    // Outside edit mode, opens ActivityCommon for this playlist, passing its name,
                    // the caller's simple class name and its id as a string.
                    Intent intent = new Intent(context, ActivityCommon.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TITLE_FRAGMENT",playlists.get(getAdapterPosition()).name);
                    intent.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
                    intent.putExtra("ADAPTER_VALUE", String.valueOf(playlists.get(getAdapterPosition()).id));
                    context.startActivity(intent);
                }
            }
            else{
                // A holder that is no longer bound reports NO_POSITION, so the tap is ignored.
                if(getAdapterPosition()==RecyclerView.NO_POSITION){
                    return;
                }
                else if(getAdapterPosition()==0){
                    // Row 0 opens the create-playlist dialog with the pending songs and returns
                    // early, so the picker activity stays open behind the dialog.
                    if (selectedSongs != null) {
                        CreatePlaylistDialog dialog = new CreatePlaylistDialog(context, selectedSongs);
                        dialog.show(activity.getSupportFragmentManager(), "FRAGMENT_TAG");
                    }
                    return;
                }
                else if(getAdapterPosition()==1){
                    app.getPlaybackController().setQueue(selectedSongs);
                }
                else if(getAdapterPosition()==2){
                    DatabaseHelper.getInstance(context).addToFavorites(selectedSongs);
                }
                else{
                    // Playlist rows follow the three fixed rows, so adapter position 3 maps to
                    // playlists index 0.
                    MediaUris.addToPlaylist(context,playlists.get(getAdapterPosition()-3).id,selectedSongs);
                }

                // Rows 1 and 2 and any playlist row close the picker once the songs are handed
                // off.
                activity.finish();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(fragment!=null){
                // A long press starts edit mode and toggles the pressed row, just as a tap does in
                // edit mode.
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
                // The broadcast also carries the total number of playlists along with the selected
                // count.
                intent.putExtra("SUM_ITEM",playlists.size());
                context.sendBroadcast(intent);
                notifyDataSetChanged();
                // consume the event so the following click does not toggle the selection back
                return true;
            }
            // In picker mode the long press is not consumed.
            return false;
        }
    }

    /**
     * Picker-mode constructor. It keeps fragment null and holds the given song list by reference,
     * so until setPlaylists is called only the three fixed rows show.
     */
    BottomPlaylistAdapter(AppCompatActivity activity, ArrayList<Song> selectedSongs) {
        this.activity = activity;
        context = activity.getApplicationContext();
        playlists = new ArrayList<>();
        this.selectedSongs = selectedSongs;
        app = (Common) activity.getApplicationContext();
    }

    /**
     * Fragment-mode constructor. The flag array stays null until setPlaylists supplies a list.
     */
    public BottomPlaylistAdapter(PlaylistFragment fragment) {
        playlists = new ArrayList<>();
        this.fragment = fragment;
        context = fragment.getContext();
        app = (Common) fragment.getContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        if(fragment!=null){
            if (playlists == null)
                return 0;
            return playlists.size();
        }
        else {
            // create playlist, current queue and favourites come before the playlists
            if(playlists==null){
                // The three fixed rows always show; for example, 4 playlists give 7 rows.
                return 3;
            }
            return 3+ playlists.size();
        }

    }

    /**
     * The view type is ignored, so every row inflates the same layout.
     */
    public ItemHolder createHolder(ViewGroup parent, int viewType) {

        View mainGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_botom, parent, false);

        return new ItemHolder(mainGroup);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemHolder) holder, position);
    }

    public void bindHolder(final ItemHolder holder, int position) {
        // Any exception while binding, such as a failed first-song lookup for a playlist, is
        // printed, and the row is left only partly bound.
        try {
            if(this.fragment!=null){
                // The select overlay appears only in edit mode, showing the chosen or unchosen
                // icon according to this position's flag.
                if(editMode){
                    holder.selectLayout.setVisibility(View.VISIBLE);
                    if(selected[position] == 1){
                        holder.chosenIcon.setVisibility(View.VISIBLE);
                        holder.unchosenIcon.setVisibility(View.GONE);
                    }
                    else{
                        holder.unchosenIcon.setVisibility(View.VISIBLE);
                        holder.chosenIcon.setVisibility(View.GONE);
                    }
                }
                else{
                    holder.selectLayout.setVisibility(View.GONE);
                }

                holder.leftIcon.setVisibility(View.VISIBLE);
                holder.titleText.setText(playlists.get(position).name);

                // The row's art comes from the album of the playlist's first song; if Picasso
                // fails to load it, the icon is hidden.
                final String uri = MediaUris.getAlbumArtUri(MediaQuery.getPlaylistFirstSong(String.valueOf(playlists.get(position).id)).albumId).toString();
                Picasso.get().load(uri).into(holder.leftIcon, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.leftIcon.setVisibility(View.GONE);
                    }
                });
            }
            else {
                // leftIcon starts hidden and becomes visible only after Picasso succeeds on a
                // playlist row, so the fixed rows show only defaultImage.
                holder.leftIcon.setVisibility(View.GONE);
                if (position == 0) {
                    holder.defaultImage.setImageResource(R.drawable.add_icon);
                    holder.titleText.setText(R.string.create_playlist);
                }
                else if (position == 1) {
                    holder.defaultImage.setImageResource(R.drawable.def_art);
                    holder.titleText.setText(R.string.current_queue);
                }
                else if (position == 2) {
                    holder.defaultImage.setImageResource(R.drawable.favorite_no);
                    holder.titleText.setText(R.string.favorites);

                }
                else {
                    // Recycled holders may still carry a fixed row's icon, so it is cleared before
                    // the art loads.
                    holder.defaultImage.setImageDrawable(null);
                    holder.titleText.setText(playlists.get(position-3).name);

                    final String uri = MediaUris.getAlbumArtUri(MediaQuery.getPlaylistFirstSong(String.valueOf(playlists.get(position-3).id)).albumId).toString();
                    Picasso.get().load(uri).into(holder.leftIcon, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.leftIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.leftIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the given list as is. In fragment mode it also starts a zeroed selection array sized
     * to the new list, with a count of 0.
     */
    public void setPlaylists(ArrayList<PlaylistRef> playlists) {
        this.playlists = playlists;
        if(fragment!=null){
            // A fresh array drops the old selection, because old indexes no longer match the new
            // list.
            selected = new int[playlists.size()];
            selectedCount = 0;
        }
        this.notifyDataSetChanged();
    }
    /**
     * Sets every flag and the count together; with 5 playlists, selecting all gives a count of 5.
     * This needs the flag array, so it only works in fragment mode after setPlaylists.
     */
    public void selectAll(boolean select) {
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
     * Broadcasts a count of 0 together with the title flag and the total, and leaves the existing
     * flags untouched.
     */
    public void enterEditMode(){
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE",0);
        intent.putExtra("NEED_UPDATE_TITLE",true);
        intent.putExtra("SUM_ITEM",playlists.size());
        context.sendBroadcast(intent);

        notifyDataSetChanged();
    }

    /**
     * Resets the mode, the title flag, the flags and the count, with the array sized to the
     * current list.
     */
    public void exitEditMode(){
        editMode = false;
        titleSent = false;
        selected = new int[playlists.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }
    /**
     * Plays the songs of every selected playlist from the first song, and broadcasts
     * ACTION_STOP_EDITMODE even when nothing was selected.
     */
    public void queueSelected(){
        collectSelectedSongs();
        if(selectedSongs!=null&&selectedSongs.size()>0){
            app.getPlaybackController().playQueueAt(selectedSongs,0);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }
    /**
     * Same flow as queueSelected, but it hands the collected songs to the add-to-playlist chooser
     * instead of playing them.
     */
    public void addSelectedToPlaylist(){
        collectSelectedSongs();
        if(selectedSongs!=null&&selectedSongs.size()>0){
            MediaUris.showAddToPlaylist(context,selectedSongs);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }
    /**
     * Opens a rename dialog only for the lowest-index selected playlist; the break stops after the
     * first match.
     */
    public void renameSelected(){
        for(int i=0;i<selected.length;i++){
            if(selected[i]==1){
                RenamePlaylistDialog playlistDialog = new RenamePlaylistDialog(fragment);
                Bundle args = new Bundle();
                args.putLong("PLAYLIST_ID", playlists.get(i).id);
                playlistDialog.setArguments(args);
                playlistDialog.show(fragment.getFragmentManager(), "RENAME_PLAYLIST");
                break;
            }
        }
    }
    /**
     * Deletes each flagged playlist by id. The adapter's own list and flags are not changed here.
     */
    public void deleteSelected(){
        for(int i=0;i<selected.length;i++){
            if(selected[i]==1){
                MediaUris.deletePlaylist(context,String.valueOf(playlists.get(i).id));
            }
        }
    }

    /**
     * Broadcasts the stop action before starting AddOptionActivity, and starts it only when at
     * least one song was collected, passing the songs wrapped in a SongList.
     */
    public void openAddOptions(){
        ArrayList<Song> mdata = collectSelectedSongs();
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
        if(mdata!=null&&mdata.size()>0){
            Intent intent1 = new Intent(context, AddOptionActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.putExtra("BOTTOM_ADD_DATA", new SongList(mdata));
            context.startActivity(intent1);
        }
    }
    /**
     * Clears the buffer, then appends the songs of each flagged playlist in list order, so a song
     * found in two selected playlists appears twice. The returned list is the field itself.
     */
    ArrayList<Song> collectSelectedSongs(){
        selectedSongs.clear();
        for(int i=0;i<selected.length;i++){
            if(selected[i]==1){
                selectedSongs.addAll(MediaQuery.getSongs("PLAYLISTS",String.valueOf(playlists.get(i).id)));
            }
        }
        return selectedSongs;
    }


}
