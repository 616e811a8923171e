/*
 * Feeds a RecyclerView with one header row at adapter position 0 followed by one row per song, so
 * song index equals adapter position minus 1 throughout. Alongside songs it keeps an int array,
 * selection, of the same length (1 means selected), plus selectedCount and editMode. Taps and long
 * presses change these and report through SelectionListener, and the package-level selection
 * actions scan the array in song order. Outside edit mode, a tap hands a copy of the list to the
 * application's PlaybackController and notifies the MainActivityCallback. setSongs() must run
 * before the selection methods, since selection stays null until then.
 */
package com.norvemex.ea.eps.musicedgepro.songs;

import android.content.Context;
import android.content.Intent;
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
import com.norvemex.ea.eps.musicedgepro.callbacks.MainActivityCallback;
import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.bar.MusicVisualizer;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;
import com.norvemex.ea.eps.musicedgepro.tagEditor.Id3TagEditorActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

public class SongAdapter extends RecyclerView.Adapter implements SectionIndexer {

    private final Context context;
    /**
     * Host fragment: it supplies the context, the source fields read by HeaderHolder, and the
     * target of startActivityForResult.
     */
    SongFragment host;
    private ArrayList<Song> songs;
    /**
     * Reused buffer: each selection action clears and refills this same list, so the object
     * returned by getSelectedSongs() is rewritten by later calls.
     */
    private ArrayList<Song> selectedSongs;
    /**
     * Parallel to songs: selection[i] is 1 when songs.get(i) is chosen and 0 otherwise. It is
     * replaced with a zeroed array whenever songs is set or the selection is cleared.
     */
    private int[] selection;
    /**
     * editMode shows the selection boxes and turns taps into toggles. longPressed becomes true
     * once a long press happens while already in edit mode.
     */
    private boolean editMode = false, longPressed = false;
    /**
     * Number of 1 entries in selection, kept in step by each toggle and by selectAll() and
     * clearSelection().
     */
    private int selectedCount = 0;

    private MainActivityCallback callback;

    private Common app;

    private SelectionListener listener;

    public SongAdapter(SongFragment host, MainActivityCallback callback, SelectionListener listener) {

        this.context = host.getContext();

        this.host = host;

        this.app = (Common)this.context.getApplicationContext();

        this.listener = listener;

        // Raw ArrayList that starts empty, so getItemCount() counts only the header until
        // setSongs() runs.
        this.songs = new ArrayList();

        this.selectedSongs = new ArrayList<>();

        this.callback = callback;

    }

    /**
     * Only selection is reset here; editMode and selectedCount keep their values, whereas
     * clearSelection() resets all three.
     */
    public void setSongs(ArrayList<Song> songs) {

        try {

            // A null list throws at size() after songs is already assigned; the exception is
            // printed, songs stays null and getItemCount() reports just the header.
            this.songs = songs;

            this.selection = new int[this.songs.size()];

            notifyDataSetChanged();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @Override
    public int getItemCount() {
        // additional 1 because of header
        return songs == null ? 1 : 1 + songs.size();
    }

    private boolean isHeaderPosition(int position) {
        // only the first position will be the header
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 is a song row.
        if (isHeaderPosition(position)) {
            return 0;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }

    /**
     * The song row layout is inflated first and kept for type 1 and for any unknown type; for the
     * header it is replaced by the header layout.
     */
    public BaseHolder createHolder(ViewGroup parent, int viewType) {

        BaseHolder holder;

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false);

        if (viewType == 1) {

            holder = new SongHolder(view);

        } else if (viewType == 0) {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);

            holder = new HeaderHolder(view);

        } else {

            holder = new SongHolder(view);

        }

        return holder;

    }

    public void bindHolder(BaseHolder holder, int position) {

        // Song index for this row: position 5 binds songs.get(4). For the header it is -1 and is
        // not used.
        int adjPosition = position - 1;

        switch (getItemViewType(position)) {

            case 0:
                // casting
                HeaderHolder headerHolder = (HeaderHolder) holder;

                // bind to whatever header view is
                if(editMode) {

                    // In edit mode the header's float view is shown and the header is dimmed to
                    // 30% opacity; otherwise the float view is hidden and the header is fully
                    // opaque.
                    headerHolder.floatView.setVisibility(View.VISIBLE);

                    headerHolder.header.setAlpha(0.3f);

                } else {

                    headerHolder.floatView.setVisibility(View.GONE);

                    headerHolder.header.setAlpha(1f);

                }

                break;

            case 1:

                // casting
                SongHolder songHolder = (SongHolder) holder;

                // Edit mode shows the select box, with the chosen or not-chosen icon picked by
                // selection[adjPosition]; outside edit mode the box is hidden.
                if(editMode) {

                    songHolder.selectBox.setVisibility(View.VISIBLE);

                    if(selection[adjPosition] == 1) {

                        songHolder.hasChosen.setVisibility(View.VISIBLE);

                        songHolder.hasNotChosen.setVisibility(View.GONE);

                    }else {

                        songHolder.hasNotChosen.setVisibility(View.VISIBLE);

                        songHolder.hasChosen.setVisibility(View.GONE);
                    }

                }else {

                    songHolder.selectBox.setVisibility(View.GONE);

                }

                // bind to whatever item view is
                songHolder.titleText.setText(songs.get(adjPosition).title);

                songHolder.subText.setText(songs.get(adjPosition).album);

                // Stays empty unless the service is playing, in which case it holds the playing
                // song's title.
                String currentSong = "";

                if(this.app.isServiceRunning() && this.app.getService().isPlaying()) {

                    Song item = this.app.getService().getCurrentSong();

                    currentSong = item.title;

                }

                // nextInt(3000000) gives 0..2999999, so colToUse lies in -3000999..-1000, which is
                // 0xFFD23559..0xFFFFFC18 as ARGB: always fully opaque, with a red byte of at least
                // 0xD2. A new colour is drawn on every bind.
                int colToUse = -1000 - new Random().nextInt(3000000);

                // Rows are matched to the playing song by title, ignoring case, so every row
                // sharing that title is highlighted; no row is highlighted in edit mode.
                if(!editMode && songs.get(adjPosition).title.equalsIgnoreCase(currentSong)) {

                    songHolder.titleText.setTextColor(colToUse);

                    songHolder.subText.setTextColor(colToUse);

                    songHolder.visualizer.setColor(colToUse);

                    if(this.app.isServiceRunning() && this.app.getService().isPlaying()) {

                        songHolder.visualizer.setVisibility(View.VISIBLE);

                    } else {

                        songHolder.visualizer.setVisibility(View.GONE);

                    }


                } else {

                    // Other rows get white text, a 70% opaque subtitle and no visualizer. Holders
                    // are recycled, so these values must be set again on every bind.
                    songHolder.titleText.setTextColor(context.getResources().getColor(R.color.white));

                    songHolder.subText.setTextColor(context.getResources().getColor(R.color.white));

                    songHolder.subText.setAlpha(0.7f);

                    songHolder.visualizer.setVisibility(View.GONE);

                }

                // The art URI is built from the song's albumId; if an exception occurs, the image
                // is cleared with resource 0.
                try {
                    // USE PICASSO TO LOAD ARTWORK
                    Picasso.get().load(MediaUris.getAlbumArtUri(songs.get(adjPosition).albumId).toString()).into(songHolder.albumArt);
                    songHolder.albumArt.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    songHolder.albumArt.setImageResource(0);
                }

                break;
        }
    }

    /**
     * Fast-scroll label: the first character of the song title at this adapter position. The
     * header (index -1), an empty title and a null title all throw, and the result is then "-".
     */
    @Override
    public String getSectionName(int position) {

        try {

            return String.valueOf(this.songs.get(position - 1).title.charAt(0));

        } catch (Exception e) {

            e.printStackTrace();

        }

        return "-";

    }

    /**
     * Callbacks from the rows and the header to the host.
     */
    public interface SelectionListener {

        public abstract void onSongClick(boolean inEditMode, int selectedCount, int position, TextView titleText, TextView subText, Song newSong);

        public abstract void onSelectionStarted(boolean lPressed, int position, int selectedCount);

        /**
         * Exactly one argument is non-null: the button that was tapped.
         */
        public abstract void onHeaderAction(ImageView sortButton, TextView playButton, TextView shuffleButton);

    }



    /**
     * Changes only stored data; songs and selection stay as they are, so the list must be reloaded
     * to show the removal. A key that is neither one of the listed ones nor a number makes
     * Long.parseLong throw; nothing here catches it, so the loop stops part way.
     */
    void applyToSelected(String playlistKey) {

        for(int i = 0; i < selection.length; i++) {

            if(selection[i] == 1) {

                // Removes the song from the list shown: "-2" favourites, "-3" and "-4" the played
                // songs; anything else is read as a playlist id.
                if(playlistKey.equalsIgnoreCase("-2")) {

                    DatabaseHelper.getInstance(this.context).removeFavorite(songs.get(i).id);

                } else if(playlistKey.equalsIgnoreCase("-3")) {

                    DatabaseHelper.getInstance(this.context).removePlayed(songs.get(i).id);

                }else if(playlistKey.equalsIgnoreCase("-4")) {

                    DatabaseHelper.getInstance(this.context).removePlayed(songs.get(i).id);

                } else {

                    MediaUris.removeFromPlaylist(this.context, Long.parseLong(playlistKey), songs.get(i).id);

                }

            }

        }

    }

    class BaseHolder extends RecyclerView.ViewHolder{

        public BaseHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Header row with sort, play-all and shuffle-all buttons, each reporting through
     * onHeaderAction().
     */
    class HeaderHolder extends BaseHolder implements View.OnClickListener {

        ImageView sortButton;

        TextView playAllButton, shuffleButton;

        RelativeLayout header;

        View floatView;

        public HeaderHolder(View v) {
            super(v);

            header          = (RelativeLayout) v.findViewById(R.id.header);

            sortButton      = (ImageView) v.findViewById(R.id.sort_song);

            playAllButton   = (TextView) v.findViewById(R.id.song_playall);

            shuffleButton   = (TextView) v.findViewById(R.id.song_shuffall);

            this.floatView  = v.findViewById(R.id.float_view);

            sortButton.setOnClickListener(this);

            playAllButton.setOnClickListener(this);

            shuffleButton.setOnClickListener(this);

            try {

                // The sort button is hidden for playlist sources, except the one keyed "-2". If
                // sourceType or sourceKey is null, the NullPointerException is printed and the
                // button stays visible.
                if(SongAdapter.this.host.sourceType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName()) && !SongAdapter.this.host.sourceKey.equalsIgnoreCase("-2")){

                    sortButton.setVisibility(View.GONE);

                }

            } catch (NullPointerException e) {

                e.printStackTrace();

            }

        }

        @Override
        public void onClick(View v) {

            if(SongAdapter.this.listener != null) {

                int position = getAdapterPosition(); // gets item position

                // NO_POSITION means the holder has no current adapter position, for example during
                // an update; the click is then ignored.
                if(position != RecyclerView.NO_POSITION) {

                    int id = v.getId();

                    switch (id) {

                        case R.id.sort_song:
                            SongAdapter.this.listener.onHeaderAction(sortButton, null, null);
                            break;
                        case R.id.song_playall:
                            SongAdapter.this.listener.onHeaderAction(null, playAllButton, null);
                            break;
                        case R.id.song_shuffall:
                            SongAdapter.this.listener.onHeaderAction(null, null, shuffleButton);
                            break;
                    }

                }

            }

        }

    }

    /**
     * Song row: a tap toggles selection in edit mode or starts playback otherwise, and a long
     * press enters edit mode.
     */
    class SongHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {

        private View itemView;

        private TextView titleText, subText;

        private ImageView albumArt, defaultIcon, hasChosen, hasNotChosen;

        private RelativeLayout selectBox;

        private MusicVisualizer visualizer;

        public SongHolder(View v) {
            super(v);

            this.itemView = v;

            this.titleText = (TextView) v.findViewById(R.id.listViewTitleText);

            this.subText = (TextView) v.findViewById(R.id.listViewSubText);

            this.albumArt = (ImageView) v.findViewById(R.id.listViewLeftIcon);

            this.defaultIcon = (ImageView) v.findViewById(R.id.image_song_default);

            // The default icon is made visible once here; bindHolder() never changes it.
            defaultIcon.setVisibility(View.VISIBLE);

            this.selectBox = (RelativeLayout) v.findViewById(R.id.select_song);

            this.visualizer = (MusicVisualizer) v.findViewById(R.id.visualizer);

            this.hasChosen = (ImageView) v.findViewById(R.id.has_choose);

            this.hasNotChosen = (ImageView) v.findViewById(R.id.has_not_choose);

            v.setOnClickListener(this);

            v.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {

            int position = getAdapterPosition(); // gets item position

            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            try {

                // Adapter position 3 maps to songs.get(2). Header clicks go to HeaderHolder, so
                // songIndex is normally 0 or more here.
                int songIndex = position - 1;

                if(SongAdapter.this.editMode) {

                    // Toggle: flip the entry and move selectedCount by one, then report the new
                    // count and redraw every row so the icons match.
                    if(SongAdapter.this.selection[songIndex] == 1) {

                        --SongAdapter.this.selectedCount;

                        SongAdapter.this.selection[songIndex] = 0;

                    } else {

                        ++SongAdapter.this.selectedCount;

                        SongAdapter.this.selection[songIndex] = 1;

                    }

                    if(SongAdapter.this.listener != null) {

                        SongAdapter.this.listener.onSongClick(true, SongAdapter.this.selectedCount, songIndex, this.titleText, this.subText, SongAdapter.this.songs.get(songIndex));

                    }

                    SongAdapter.this.notifyDataSetChanged();

                } else {

                    try {

                        // A copy is handed over, because the fragment clears its list on reload.
                        SongAdapter.this.app.getPlaybackController().playQueueAt(new ArrayList<>(SongAdapter.this.songs), songIndex);

                        SongAdapter.this.callback.onPlaybackStarted();

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                    // The listener is told after playback has been requested, with a selected
                    // count of 0.
                    if(SongAdapter.this.listener != null && songIndex != -1) {

                        SongAdapter.this.listener.onSongClick(false, 0, songIndex, this.titleText, this.subText, SongAdapter.this.songs.get(songIndex));

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        @Override
        public boolean onLongClick(View v) {

            int position = getAdapterPosition(); // gets item position

            // Shift to a song index; the header would give -1, which the check below excludes.
            position -= 1;

            if(SongAdapter.this.listener != null && position >= 0) {

                // A long press that arrives while already in edit mode is reported with lPressed
                // true; the first one, which turns edit mode on, reports false.
                if(SongAdapter.this.editMode) {

                    SongAdapter.this.longPressed = true;

                }

                SongAdapter.this.editMode = true;

                if(SongAdapter.this.selection[position] == 1) {

                    --SongAdapter.this.selectedCount;

                    SongAdapter.this.selection[position] = 0;

                } else {

                    ++SongAdapter.this.selectedCount;

                    SongAdapter.this.selection[position] = 1;

                }

                SongAdapter.this.listener.onSelectionStarted(SongAdapter.this.longPressed, position, SongAdapter.this.selectedCount);

                SongAdapter.this.notifyDataSetChanged();

            }

            // Returning true consumes the press so that onClick() does not also fire; this is true
            // even when nothing was changed.
            return true;

        }
    }

    /**
     * Sets every entry to 1 or to 0 and sets selectedCount to match; for example, 12 songs give a
     * count of 12 or 0.
     */
    void selectAll(boolean selectAll) {

        if(selectAll) {

            for(int i = 0; i < selection.length; i++) {

                selection[i] = 1;

            }

            this.selectedCount = selection.length;

        } else {

            for(int i = 0; i < selection.length; i++) {

                selection[i] = 0;

            }

            this.selectedCount = 0;
        }

        notifyDataSetChanged();

    }

    /**
     * Opens the tag editor for the first selected song only, passing its path and albumId; the
     * result returns to the host fragment under request code 3565.
     */
    void editSelectedTags() {

        for(int i = 0; i < selection.length; i++) {

            if(selection[i] == 1) {

                Intent tagEditorIntent =  new Intent(this.context, Id3TagEditorActivity.class);

                tagEditorIntent.putExtra("SONG_PATH", songs.get(i).path);

                tagEditorIntent.putExtra("ALBUM_ID",songs.get(i).albumId);

                this.host.startActivityForResult(tagEditorIntent, 3565);

                break;

            }

        }

    }

    /**
     * Leaves edit mode and replaces selection with a zeroed array sized to the current songs.
     */
    void clearSelection() {

        this.editMode = false;

        this.longPressed = false;

        this.selection = new int[this.songs.size()];

        this.selectedCount = 0;

        notifyDataSetChanged();

    }

    /**
     * Plays the selected songs in list order, starting from the first of them, then broadcasts
     * ACTION_STOP_EDITMODE, even when nothing was selected. A NullPointerException along the way
     * is printed and skips the broadcast.
     */
    void playSelected() {

        try {

            selectedSongs.clear();

            for(int i = 0; i < selection.length; i++) {

                if(selection[i] == 1) {

                    selectedSongs.add(songs.get(i));

                }

            }

            if(selectedSongs != null && selectedSongs.size() > 0) {

                this.app.getPlaybackController().playQueueAt(selectedSongs, 0);

            }

            Intent stopEditMode = new Intent();

            stopEditMode.setAction("ACTION_STOP_EDITMODE");

            this.context.sendBroadcast(stopEditMode);

        }catch(NullPointerException e) {

            e.printStackTrace();

        }

    }

    /**
     * Offers the selected songs for adding to a playlist, then broadcasts ACTION_STOP_EDITMODE
     * whether or not any song was selected.
     */
    void addSelectedToPlaylist() {

        selectedSongs.clear();

        for(int i = 0; i < selection.length; i++) {

            if(selection[i] == 1) {

                selectedSongs.add(songs.get(i));

            }

        }

        if(selectedSongs != null && selectedSongs.size() > 0) {

            MediaUris.showAddToPlaylist(this.context, selectedSongs);

        }

        Intent stopEditMode = new Intent();

        stopEditMode.setAction("ACTION_STOP_EDITMODE");

        this.context.sendBroadcast(stopEditMode);


    }

    /**
     * Opens AddOptionActivity with the selected songs wrapped in a SongList, so they travel as one
     * Serializable extra; FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context.
     * Nothing opens when no song is selected, and no broadcast is sent.
     */
    void openAddOption() {

        selectedSongs.clear();

        for(int i = 0; i < selection.length; i++) {

            if(selection[i] == 1) {

                selectedSongs.add(songs.get(i));

            }

        }

        if(selectedSongs != null && selectedSongs.size() > 0) {

            Intent addOptionIntent = new Intent(this.context, AddOptionActivity.class);

            addOptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            addOptionIntent.putExtra("BOTTOM_ADD_DATA", new SongList(selectedSongs));

            this.context.startActivity(addOptionIntent);

        }

    }

    /**
     * Rebuilds the shared buffer from selection and returns that same object.
     */
    ArrayList<Song> getSelectedSongs() {

        selectedSongs.clear();

        for(int i = 0; i < selection.length; i++) {

            if(selection[i] == 1) {

                selectedSongs.add(songs.get(i));

            }

        }

        return selectedSongs;

    }


    /**
     * Turns edit mode on without selecting anything and always reports position 0 and count 0,
     * whatever selectedCount holds. listener must be non-null here, because it is not checked.
     */
    void enterEditMode() {

        this.editMode = true;

        this.listener.onSelectionStarted(this.longPressed, 0, 0);

        notifyDataSetChanged();

    }

}
