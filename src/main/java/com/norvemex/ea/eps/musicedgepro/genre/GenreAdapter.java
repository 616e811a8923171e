/*
 * Feeds a RecyclerView with one header row followed by one grid cell per genre, and keeps a
 * multi-select edit mode over those genres. Adapter position 0 is the header, and position n maps
 * to genres[n-1] and selection[n-1], where a 1 marks a chosen genre. A long press enters edit mode
 * and toggles a cell; taps then toggle, while outside edit mode a tap opens the genre's track list
 * in ActivityCommon. Selection changes are announced through broadcasts, and the bulk actions
 * gather the songs of every selected genre from MediaQuery for a playlist dialog, the add-option
 * screen or the playback queue. setGenres must run before any cell is bound or clicked, because it
 * allocates the selection array.
 */
package com.norvemex.ea.eps.musicedgepro.genre;

import android.annotation.SuppressLint;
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
import com.norvemex.ea.eps.main.bottom.AddOptionActivity;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistItem;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * getSectionName supplies the first letter of each genre name for the SectionIndexer.
 */
public class GenreAdapter extends RecyclerView.Adapter implements SectionIndexer {
    private static final int HEADER_VIEW = 0;
    private static final int ITEM_VIEW = 1;
    /**
     * Sent as the "CALL_FROM_CLASS" extra so ActivityCommon knows the list came from genres.
     */
    public static String CALL_FROM_GENRES = "FROM_GENRES";
    /**
     * While true, cells show chosen or not-chosen icons, the header is dimmed, and taps toggle
     * selection instead of navigating.
     */
    boolean editMode = false;
    /**
     * Makes the NEED_UPDATE_TITLE extra go out only on the first long press after resetSelection.
     */
    boolean titleSent = false;
    /**
     * Raised and lowered by each toggle and set by selectAll, so it matches the number of 1
     * entries in selection.
     */
    int selectedCount = 0;
    /**
     * A shared buffer that each gathering method clears before refilling, so earlier results are
     * overwritten.
     */
    ArrayList<Song> mSelectedSongs = new ArrayList<>();
    /**
     * Holds one slot per genre, 1 for chosen and 0 otherwise; setGenres and resetSelection replace
     * it with a new all-zero array.
     */
    private int[] selection;
    /**
     * Time of the last accepted normal tap, used for a 1000 ms debounce.
     */
    private long lastClickTime = 0L;
    // Context obtained from the fragment
    private Context context;
    private GenreFragment listener;
    private Common app;
    private ArrayList<PlaylistItem> genres;

    public GenreAdapter(GenreFragment listener) {
        this.listener = listener;
        this.context = listener.getContext();
        this.app = (Common) listener.getContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // With no genres only the header row exists; otherwise one extra row is counted for the
        // header.
        if (genres == null) {
            return 1;
        } else {
            return genres.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_VIEW;
        } else {
            return ITEM_VIEW;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The genre layout is inflated for every view type, and for the header it is discarded.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_view_item_genre, parent, false);
        if (viewType == ITEM_VIEW) {
            return new GenreViewHolder(v);
        } else if (viewType == HEADER_VIEW) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_header, parent, false);
            return new HeaderViewHolder(v1);
        }
        // Only reached for a view type other than the two that getItemViewType returns.
        return new GenreViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @SuppressLint("SetTextI18n")
    public void bindViewHolder(BaseViewHolder v, int position) {
        // Shifts past the header row, e.g. adapter position 3 binds genres[2] and selection[2].
        int p = position - 1;
        switch (getItemViewType(position)) {
            case HEADER_VIEW:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) v;
                // In edit mode the header fades to 0.3 alpha and the float view is shown over it.
                if (editMode) {
                    headerViewHolder.floatView.setVisibility(View.VISIBLE);
                    headerViewHolder.header.setAlpha(0.3f);
                } else {
                    headerViewHolder.floatView.setVisibility(View.GONE);
                    headerViewHolder.header.setAlpha(1);
                }
                break;
            case ITEM_VIEW:
                GenreViewHolder genreViewHolder = (GenreViewHolder) v;
                if (editMode) {
                    // Any value other than 1 counts as not chosen.
                    if (selection[p] != 1) {
                        genreViewHolder.notChosenIcon.setVisibility(View.VISIBLE);
                        genreViewHolder.chosenIcon.setVisibility(View.GONE);
                    } else {
                        genreViewHolder.chosenIcon.setVisibility(View.VISIBLE);
                        genreViewHolder.notChosenIcon.setVisibility(View.GONE);
                    }
                } else {
                    genreViewHolder.chosenIcon.setVisibility(View.GONE);
                    genreViewHolder.notChosenIcon.setVisibility(View.GONE);
                }
                // Load image
                Picasso.get()
                        .load(this.genres.get(p).subtitle)
                        .into(genreViewHolder.image, new Callback() {
                            // Both callbacks are empty, so a failed image load is ignored.
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
                // The track count runs a full song query for the genre on every bind; if the name
                // or count throws, the sub-text is hidden as INVISIBLE, so its space in the layout
                // stays.
                try {
                    // Load text
                    genreViewHolder.titleText.setText(genres.get(p).name);
                    genreViewHolder.subText.setVisibility(View.VISIBLE);
                    // Produces, for example, "12 " followed by the track_count string.
                    genreViewHolder.subText.setText(String.valueOf(MediaQuery.getSongs("GENRES",
                            "" + genres.get(p).id).size()) + " " + context.getResources().getString(R.string.track_count));
                } catch (Exception e) {
                    e.printStackTrace();
                    genreViewHolder.subText.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Replacing the list also discards every earlier selection, since the new array starts at all
     * zeros.
     */
    public void setGenres(ArrayList<PlaylistItem> genres) {
        try {
            this.genres = genres;
            this.selection = new int[this.genres.size()];
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSectionName(int position) {
        try {
            // The position less the header row indexes genres. A null or empty name,
            // or an out-of-range position, falls back to "-".
            return String.valueOf(this.genres.get(position - 1).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    /**
     * Sets every slot to 1 or 0 and sets the count to match; unlike a toggle, it sends no
     * broadcast.
     */
    void selectAll(boolean checked) {
        if (checked) {
            for (int i = 0; i < selection.length; i++) {
                selection[i] = 1;
            }
            selectedCount = selection.length;
        } else {
            for (int i = 0; i < selection.length; i++) {
                selection[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and clears the title flag, the selection and the count for the current list
     * size.
     */
    void resetSelection() {
        editMode = false;
        titleSent = false;
        selection = new int[genres.size()];
        selectedCount = 0;
        notifyDataSetChanged();

    }


    /**
     * Announces edit mode with a count of 0, a title update and the total genre count; it does not
     * clear an existing selection.
     */
    void enterEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", genres.size());
        listener.getContext().sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * Gathers the songs of each selected genre in list order; the playlist dialog opens only if
     * some were found, but the stop-edit-mode broadcast is always sent.
     */
    void sendSelectedToPlayer() {
        mSelectedSongs.clear();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] == 1) {
                mSelectedSongs.addAll(MediaQuery.getSongs("GENRES", "" + genres.get(i).id));
            }
        }
        if (mSelectedSongs != null && mSelectedSongs.size() > 0) {
            MediaUris.showAddToPlaylist(listener.getContext(), mSelectedSongs);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        listener.getContext().sendBroadcast(intent);
    }

    /**
     * Same gathering as the bulk actions, but an exception stops it and is logged; the returned
     * list is the shared buffer itself, so the next gather empties it.
     */
    ArrayList<Song> collectSelectedTracks() {
        try {
            mSelectedSongs.clear();
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] == 1) {
                    mSelectedSongs.addAll(MediaQuery.getSongs("GENRES", "" + genres.get(i).id));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSelectedSongs;
    }

    /**
     * Edit mode is told to stop before the add-option screen opens, and the screen opens only when
     * at least one song was gathered.
     */
    public void openAddOptionWithSelection() {
        ArrayList<Song> selectedTrack = collectSelectedTracks();
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);

        if (selectedTrack != null && selectedTrack.size() > 0) {
            Intent intent1 = new Intent(context, AddOptionActivity.class);
            // Needed because the activity is started from a Context rather than through an
            // Activity.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.putExtra("BOTTOM_ADD_DATA", new SongList(selectedTrack));
            this.context.startActivity(intent1);
        }
    }

    /**
     * Starts playback of the gathered songs from index 0 when there are any, and always ends edit
     * mode.
     */
    void enqueueSelectedTracks() {
        mSelectedSongs.clear();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] == 1) {
                mSelectedSongs.addAll(MediaQuery.getSongs("GENRES", "" + genres.get(i).id));
            }
        }
        if (mSelectedSongs != null && mSelectedSongs.size() > 0) {
            this.app.getPlaybackController().playQueueAt(mSelectedSongs, 0);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        listener.getContext().sendBroadcast(intent);
    }

    // View Holder custom
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * A grid cell that toggles selection in edit mode and otherwise opens the genre.
     */
    class GenreViewHolder extends BaseViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private TextView titleText;
        private TextView subText;
        private ImageView image;
        private ImageView chosenIcon;
        private ImageView notChosenIcon;

        GenreViewHolder(View itemView) {
            super(itemView);
            // Each cell takes an equal share of the screen width, e.g. 1080 px across 3 columns
            // gives 360 px; if 20dp converts to 60 px, the card is 360 by 300 px.
            int cellWidth = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getGridColumnCount();
            titleText = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            subText = (TextView) itemView.findViewById(R.id.gridViewSubText);
            image = (ImageView) itemView.findViewById(R.id.gridViewImage);
            chosenIcon = (ImageView) itemView.findViewById(R.id.has_choose);
            notChosenIcon = (ImageView) itemView.findViewById(R.id.has_not_choose);
            CardView cardView = itemView.findViewById(R.id.gridViewImage1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            //set cái độ rộng của object theo ý muốn
            params.width = cellWidth;
            // Height is the width minus 20dp
            params.height = cellWidth - DensityUtils.dpToPx(listener.getContext(), 20);
            cardView.setLayoutParams(params);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The toggle broadcast carries only the new count, and the return skips navigation.
            if (editMode) {
                if (selection[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selection[getAdapterPosition() - 1] = 0;
                } else {
                    selectedCount++;
                    selection[getAdapterPosition() - 1] = 1;
                }

                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                listener.getContext().sendBroadcast(intent);
                notifyDataSetChanged();
                return;
            }
            // A tap within 1000 ms of the last accepted one is dropped, e.g. last at 5000 ms and
            // now at 5600 ms.
            long now = System.currentTimeMillis();
            if (now - lastClickTime < 1000) {
                return;
            }
            lastClickTime = now;

            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // When removeIfEmpty, given the genre's songs and index, returns true, navigation
            // stops; if the check throws, the error is logged and the genre opens anyway.
            try {
                if (listener.removeIfEmpty(MediaQuery.getSongs("GENRES", "" + genres.get(getAdapterPosition() - 1).id), getAdapterPosition() - 1)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Passes the genre's name, id, image source and track count so the next screen can
                // show its header.
                Intent i = new Intent(context, ActivityCommon.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("TITLE_FRAGMENT", genres.get(getAdapterPosition() - 1).name);
                i.putExtra("CALL_FROM_CLASS", GenreAdapter.CALL_FROM_GENRES);
                i.putExtra("ADAPTER_VALUE", "" + genres.get(getAdapterPosition() - 1).id);
                i.putExtra("FAV_IMG_URI", String.valueOf(genres.get(getAdapterPosition() - 1).subtitle));
                i.putExtra("FAV_NUM_TRACK", String.valueOf(MediaQuery.getSongs("GENRES",
                        "" + genres.get(getAdapterPosition() - 1).id).size()) + " " +
                        context.getResources().getString(R.string.track_count));
                context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press always switches edit mode on, toggles this cell, and sends the total
            // genre count along with the new selected count.
            editMode = true;
            if (selection[getAdapterPosition() - 1] == 1) {
                selectedCount--;
                selection[getAdapterPosition() - 1] = 0;
            } else {
                selectedCount++;
                selection[getAdapterPosition() - 1] = 1;
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if (!titleSent) {
                titleSent = true;
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }

            intent.putExtra("SUM_ITEM", genres.size());
            listener.getContext().sendBroadcast(intent);
            notifyDataSetChanged();

            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Header row whose play-all and shuffle labels are hidden, leaving only the sort button
     * active.
     */
    class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {
        ImageView sortButton;
        RelativeLayout header;
        TextView playAllText;
        TextView shuffleText;
        View floatView;

        HeaderViewHolder(View itemView) {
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
        public void onClick(View view) {
            // Clicks are ignored while the header has no adapter position, such as during a layout
            // change.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            switch (view.getId()) {
                case R.id.sort_song:
                    listener.showSortMenu(view);
                    break;
            }

        }
    }
}
