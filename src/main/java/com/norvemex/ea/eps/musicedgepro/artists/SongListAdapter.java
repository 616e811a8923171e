/*
 * Lists artists under one fixed header row, so adapter position p shows songs index p-1, and
 * position 0 is always the header. An edit mode lets the user mark rows in the int array selected,
 * which runs parallel to songs, while selectedCount keeps a running total. Each change is reported
 * to the fragment's context through "ACTION_CLICK_ON_EDIT_MODE" broadcasts. playSelected,
 * addSelectedToPlaylist and addSelectedToOptions each collect every song of the marked artists
 * through MediaQuery into the shared selectedSongs list, then broadcast "ACTION_STOP_EDITMODE".
 * setSongs must run before any selection method, because it sizes selected.
 */
package com.norvemex.ea.eps.musicedgepro.artists;

import android.content.Context;
import android.content.Intent;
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
import com.norvemex.ea.eps.musicedgepro.model.Artist;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.model.SongList;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
	/**
	 * bindHolder switches on the literals 0 and 1, so these two values must stay equal to those
	 * cases.
	 */
	private int TYPE_HEADER = 0;
	private int TYPE_ITEM = 1;
	private ArrayList<Artist> songs;
	private ArtistListFragment fragment;
	private Context context;
	private Common app;
	/**
	 * editMode decides whether rows show selection marks and clicks toggle them. titleUpdated
	 * makes a long press send NEED_UPDATE_TITLE only once, until resetSelection clears it.
	 */
	boolean editMode = false, titleUpdated = false;
	/**
	 * Holds 1 for a marked artist and 0 otherwise. Its length equals songs.size() after setSongs
	 * or resetSelection.
	 */
	private int[] selected;
	int selectedCount = 0;
	/**
	 * A single buffer reused by every collector: each one clears it first, and collectSelected
	 * returns this same list, so the next collection overwrites what it returned.
	 */
	ArrayList<Song> selectedSongs = new ArrayList<>();

	public SongListAdapter(ArtistListFragment f) {
		fragment = f;
		context = f.getContext();
		app = (Common) f.getContext().getApplicationContext();
	}

	@Override
	public int getItemCount() {
		// With no data the header row is still shown.
		if (songs == null) {
			return 1; // Header
		}
		return 1 + songs.size();
	}

	public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		// The song layout is inflated first. The header branch inflates its own layout in its
		// place, and an unknown view type falls back to a song row.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false);
		if (viewType == TYPE_ITEM) {
			return new SongViewHolder(itemView);
		}else if (viewType == TYPE_HEADER) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
			return new HeaderViewHolder(itemView);
		}else{
			return new SongViewHolder(itemView);
		}
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((BaseViewHolder) holder, position);
	}

	public void bindHolder(BaseViewHolder holder, final int position) {
	    // Removes the header offset: position 3 shows songs index 2. For the header, realPosition
	    // is -1, but case 0 never reads it.
	    final int realPosition = position - 1;
		switch (getItemViewType(position)) {
		case 0:
			HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
			// In edit mode the header is dimmed and the float view is shown over it.
			if (editMode){
				headerHolder.floatView.setVisibility(View.VISIBLE);
				headerHolder.headerLayout.setAlpha(0.3f);
			}
			else{
				headerHolder.floatView.setVisibility(View.GONE);
				headerHolder.headerLayout.setAlpha(1f);
			}//for normal mode
			break;
		case 1:
			final SongViewHolder vh = (SongViewHolder) holder;

			if (editMode){
				vh.selectLayout.setVisibility(View.VISIBLE);
				// Exactly one of the two check icons is visible, matching this row's flag.
				if (selected[realPosition] == 1){
					vh.checkedIcon.setVisibility(View.VISIBLE);
					vh.uncheckedIcon.setVisibility(View.GONE);
				}
				else{
					vh.uncheckedIcon.setVisibility(View.VISIBLE);
					vh.checkedIcon.setVisibility(View.GONE);
				}
			}
			else{
				vh.selectLayout.setVisibility(View.GONE);
			}
			vh.titleText.setText(songs.get(realPosition).name);

			// The icon becomes visible only after Picasso loads the image successfully; a failed
			// load hides it.
			if (fragment != null) {
				Picasso.get().load(songs.get(realPosition).imageUri).into(vh.leftIcon, new Callback() {
					@Override
					public void onSuccess() {
						vh.leftIcon.setVisibility(View.VISIBLE);
					}

					@Override
					public void onError(Exception e) {
						vh.leftIcon.setVisibility(View.GONE);
					}
				});
			} else {
				vh.leftIcon.setVisibility(View.GONE);
			}
			// Albums come before tracks here: albumCount 2 and trackCount 15 give "2 " plus
			// alb_count, then " | ", then "15 " plus track_count.
			String sumTrack = songs.get(realPosition).trackCount + " " + context.getResources().getString(R.string.track_count);
			String sumAlb = songs.get(realPosition).albumCount + " " + context.getResources().getString(R.string.alb_count);
			vh.subText.setText(sumAlb + " | " + sumTrack);
			break;
		}
	}

	public void setSongs(ArrayList<Artist> songs) {
		// If songs is null, size() throws after the field has already been set to null. The
		// exception is printed, selected keeps its old array, and getItemCount returns 1.
		try {
			this.songs = songs;
			// A fresh array of zeros, so any earlier selection is dropped.
			selected = new int[this.songs.size()];
			notifyDataSetChanged();
		}catch (Exception e){
            e.printStackTrace();
		}
	}
	void selectAll(boolean selectAll)
    {
        if (selectAll){
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 1;
            }
            // After marking every row, the count equals the number of artists.
            selectedCount = selected.length;
        }
        else {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }
	@Override
	public int getItemViewType(int position) {
		// Only the first position is the header; every other position is an artist row.
		if (position == 0)
			return TYPE_HEADER;
		else
			return TYPE_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	/**
	 * i is used as a songs index less the header row. An empty name or an out-of-range index
	 * falls back to "-".
	 */
	@Override
	public String getSectionName(int i) {
        try {
			return String.valueOf(songs.get(i - 1).name.charAt(0));
		}catch (Exception e){
            e.printStackTrace();
            return "-";
		}
	}
	void resetSelection()
	{
	    // Leaves edit mode and clears titleUpdated, so the next long press asks for a title update
	    // again.
	    editMode = false;
	    titleUpdated = false;
	    // Needs songs to be non-null. Replacing the array clears every flag at once.
	    selected = new int[songs.size()];
	    selectedCount = 0;
	    notifyDataSetChanged();
	}
	void playSelected()
	{
		selectedSongs.clear();
		// Songs are appended in list order: with selected = {1,0,1}, artist 0's songs come before
		// artist 2's.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] == 1){
				selectedSongs.addAll(MediaQuery.getSongs("ARTIST", String.valueOf(songs.get(i).id)));
			}
		}
		// Nothing plays when no songs were collected, but edit mode is still ended below.
		if (selectedSongs != null && selectedSongs.size() > 0) {
			app.getPlaybackController().playQueueAt(selectedSongs, 0);
		}
        // Sent whether or not anything played, so receivers leave edit mode either way.
        Intent i = new Intent();
        i.setAction("ACTION_STOP_EDITMODE");
        fragment.getContext().sendBroadcast(i);
	}
	void addSelectedToPlaylist()
    {
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1)
                selectedSongs.addAll(MediaQuery.getSongs("ARTIST", String.valueOf(songs.get(i).id)));
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            // The playlist picker opens only if there are songs to add.
            MediaUris.showAddToPlaylist(fragment.getContext(), selectedSongs);
        }
        Intent i = new Intent();
        i.setAction("ACTION_STOP_EDITMODE");
        fragment.getContext().sendBroadcast(i);
    }
	public void addSelectedToOptions()
    {
        // The songs are collected before the stop broadcast is sent, and the activity starts only
        // when at least one song was found.
        ArrayList<Song> s = collectSelected();
        Intent i = new Intent();
        i.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(i);
        if (s != null && s.size() > 0) {
            Intent intent = new Intent(context, AddOptionActivity.class);
            // Lets startActivity run from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BOTTOM_ADD_DATA", new SongList(s));
            context.startActivity(intent);
        }
    }
	ArrayList<Song> collectSelected()
	{
		selectedSongs.clear();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] == 1){
				selectedSongs.addAll(MediaQuery.getSongs("ARTIST", String.valueOf(songs.get(i).id)));
			}
		}
		return selectedSongs;
	}
	void enterEditMode()
	{
		// Enters edit mode with no rows marked. The broadcast reports a count of 0, asks for the
		// title to be updated, and gives the total number of artists.
		editMode = true;
		//updating title in activity
		Intent i = new Intent();
		i.setAction("ACTION_CLICK_ON_EDIT_MODE");
		i.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
		i.putExtra("NEED_UPDATE_TITLE", true);
		i.putExtra("SUM_ITEM", songs.size());
		fragment.getContext().sendBroadcast(i);

		//and, regenerate viewholder
		notifyDataSetChanged();
	}
	/**
	 * A shared base type, so bindHolder and createItemViewHolder can handle header and song
	 * holders alike.
	 */
	class BaseViewHolder extends RecyclerView.ViewHolder {
		public BaseViewHolder(View itemView) {
			super(itemView);
		}
	}

	class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {
		RelativeLayout headerLayout;
		ImageView sortIcon;
		View floatView;
		TextView playAllText;
		TextView shuffleText;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerLayout = itemView.findViewById(R.id.header);
			sortIcon = itemView.findViewById(R.id.sort_song);
			playAllText = itemView.findViewById(R.id.song_playall);
            // Play-all and shuffle are hidden in this header; only the sort icon gets a listener.
            playAllText.setVisibility(View.GONE);
			shuffleText = itemView.findViewById(R.id.song_shuffall);
            shuffleText.setVisibility(View.GONE);
			floatView = itemView.findViewById(R.id.float_view);
			sortIcon.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
		    int pos = getAdapterPosition();
		    // A -1 from getAdapterPosition() means the click is ignored.
		    if (pos == RecyclerView.NO_POSITION) return;
		    switch (v.getId()){
		        case R.id.sort_song:
		            // The fragment owns the sort menu; the header only passes the clicked view to
		            // it.
		            fragment.showSortMenu(v);
		            break;
            }
		}
	}

	class SongViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener{
		private TextView titleText;
		private TextView subText;
		private ImageView leftIcon, checkedIcon, uncheckedIcon;
		private RelativeLayout selectLayout;

		public SongViewHolder(View itemView) {
			super(itemView);
			titleText =  itemView.findViewById(R.id.listViewTitleText);
			subText =  itemView.findViewById(R.id.listViewSubText);
			leftIcon =  itemView.findViewById(R.id.listViewLeftIcon);
			checkedIcon =  itemView.findViewById(R.id.has_choose);
			uncheckedIcon =  itemView.findViewById(R.id.has_not_choose);
			selectLayout =  itemView.findViewById(R.id.select_song);
			itemView.setOnLongClickListener(this);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
            // Ignored while the row has no adapter position, as after a data refresh before the
            // next layout; the header does the same.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (editMode){
                // getAdapterPosition()-1 uses the same header offset as realPosition in bindHolder. The flag and
                // selectedCount are toggled together.
                if(selected[getAdapterPosition()-1] == 1){
                    selectedCount--; selected[getAdapterPosition()-1] = 0;
                }
                else { selectedCount++; selected[getAdapterPosition()-1] = 1; }

                Intent i = new Intent();
                i.setAction("ACTION_CLICK_ON_EDIT_MODE");
                i.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                fragment.getContext().sendBroadcast(i);
                // A full refresh redraws the check icons of every visible row.
                notifyDataSetChanged();
            }//end of editmode
            else{
                try {
					// Opens ActivityCommon for this artist, passing its name, its id as
					// ADAPTER_VALUE, its image URI, and the same album and track summary as
					// bindHolder.
					if (fragment != null) {
						Intent i = new Intent(fragment.getContext(), ActivityCommon.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("TITLE_FRAGMENT", songs.get(getAdapterPosition()-1).name);
						i.putExtra("CALL_FROM_CLASS", callFrom);
						i.putExtra("ADAPTER_VALUE", String.valueOf(songs.get(getAdapterPosition() - 1).id));
						i.putExtra("FAV_IMG_URI", songs.get(getAdapterPosition() - 1).imageUri);
						String sumTrack = songs.get(getAdapterPosition() - 1).trackCount + " " + context.getResources().getString(R.string.track_count);
						String sumAlb = songs.get(getAdapterPosition() - 1).albumCount + " " + context.getResources().getString(R.string.alb_count);
						i.putExtra("FAV_NUM_TRACK", sumAlb + " | " + sumTrack);
						fragment.getContext().startActivity(i);
					}
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
		}

        @Override
        public boolean onLongClick(View v) {
            // A long press enters edit mode and toggles the pressed row in one step, so the first
            // long press marks that row and the count becomes 1.
            editMode = true;
            if(selected[getAdapterPosition()-1] == 1){
                selectedCount--; selected[getAdapterPosition()-1] = 0;
            }
            else { selectedCount++; selected[getAdapterPosition()-1] = 1; }

            Intent i = new Intent();
            i.setAction("ACTION_CLICK_ON_EDIT_MODE");
            i.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            // Unlike enterEditMode, which always sends NEED_UPDATE_TITLE, a long press sends it
            // only the first time since the last resetSelection.
            if (!titleUpdated) {
                titleUpdated = true;
                i.putExtra("NEED_UPDATE_TITLE", true);
            }
            i.putExtra("SUM_ITEM", songs.size());
            fragment.getContext().sendBroadcast(i);
            notifyDataSetChanged();
            return true;
        }
    }
    /**
     * Public, static and shared by every instance; it is sent as CALL_FROM_CLASS when a row opens
     * ActivityCommon.
     */
    public static String callFrom = "FROM_ARTIST";
}
