/*
 * Shows queue rows with album art through Universal Image Loader and supplies section names from
 * each title's first letter. Reordering is driven from outside: a long press starts a drag, and
 * moveSong applies each move. That method edits the shared list, realigns the current-song index
 * wherever it is kept, saves the queue to the database and only then notifies the RecyclerView.
 * Taps go to the service when it runs, otherwise to the playback controller with this list.
 */
package com.norvemex.ea.eps.main.adapters;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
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
import com.norvemex.ea.eps.musicedgepro.preferences.dragdrop.DragStartListener;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;

import java.util.ArrayList;

/**
 * The play queue in the queue sheet. songs is the service's live list while it runs (else the
 * saved queue), so moving a row reorders what plays. A tap plays that song and closes the sheet; a
 * long press starts dragging the row.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> implements SectionIndexer {
    private final Dialog dialog;
    private final FragmentActivity activity;
    /**
     * Held by reference, so every edit here changes the caller's list as well.
     */
    private final ArrayList<Song> songs;
    private final DragStartListener dragStartListener;
    private final Common app;

    public QueueAdapter(Dialog dialog, FragmentActivity activity, ArrayList<Song> songs, DragStartListener dragStartListener) {
        this.dialog = dialog;
        this.activity = activity;
        this.songs = songs;
        this.dragStartListener = dragStartListener;
        this.app = (Common) activity.getApplicationContext();
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_item_song_page_pro, parent, false));
    }

    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleText.setText(song.title);
        holder.subText.setText(song.artist);
        ImageLoader.getInstance().displayImage(MediaUris.getAlbumArtUri(song.albumId).toString(), holder.coverImage);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Moves a song within the queue; the current index follows the playing song, so 3 moved to 0
     * while 1 plays makes 2 the current index.
     */
    public void moveSong(int from, int to) {
        // The insert uses indices after removal: [a,b,c,d] moved from 3 to 0 becomes [d,a,b,c].
        songs.add(to, songs.remove(from));
        // The index is read from the same place it is written back to below, either the service or
        // the saved preference.
        int current = app.isServiceRunning() ? app.getService().getCurrentSongIndex()
                : Preferences.getInstance().getInt(PreferenceKey.CURRENT_SONG_POSITION, 0);
        if (current == from) {
            current = to;
        } else if (from < current && to >= current) {
            current--;
        } else if (from > current && to <= current) {
            current++;
        }
        if (app.isServiceRunning()) {
            app.getService().setCurrentSongIndex(current);
        } else {
            Preferences.getInstance().putInt(PreferenceKey.CURRENT_SONG_POSITION, current);
        }
        app.getDatabase().saveQueue(songs);
        // Only a move is reported, so the rows animate into place instead of every row rebinding.
        notifyItemMoved(from, to);
    }

    @Override
    public String getSectionName(int position) {
        String title = songs.get(position).title;
        // A null or empty title gives "-", so substring never runs on an empty string; "Zebra"
        // gives "Z".
        return title == null || title.isEmpty() ? "-" : title.substring(0, 1);
    }

    class QueueViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView subText;
        ImageView coverImage;

        QueueViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.listViewTitleText);
            subText = itemView.findViewById(R.id.listViewSubText);
            coverImage = itemView.findViewById(R.id.listViewLeftIcon);
            itemView.setOnClickListener(v -> {
                // The chosen song starts from its beginning, not from a saved pause position.
                Preferences.getInstance().putInt(PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
                if (app.isServiceRunning()) {
                    // The running service plays the index within its own queue; without it, the
                    // controller is handed this list and the index.
                    app.getService().playSongAt(getAdapterPosition());
                } else {
                    app.getPlaybackController().playQueueAt(songs, getAdapterPosition());
                }
                // The sheet closes on both paths.
                dialog.dismiss();
            });
            itemView.setOnLongClickListener(v -> {
                dragStartListener.startDrag(this);
                // Returning true consumes the long press, so no click follows the drag start.
                return true;
            });
        }
    }
}
