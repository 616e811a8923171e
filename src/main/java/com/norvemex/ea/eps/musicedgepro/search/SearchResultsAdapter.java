/*
 * Drives the search results from one mixed, untyped list. getItemViewType maps each object's class
 * to a view type, onCreateViewHolder picks a layout for that type, and onBindViewHolder checks the
 * class again to fill the shared title, subtitle and image fields. Row listeners send taps to
 * open, which starts playback, opens AlbumActivity or pushes a fragment built by push. Long
 * presses go to the activity's playlist flow. Every step reads the same data list by position.
 */
package com.norvemex.ea.eps.musicedgepro.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.activities.ActivityFragment;
import com.norvemex.ea.eps.musicedgepro.album.AlbumActivity;
import com.norvemex.ea.eps.musicedgepro.fragments.DismissableFragment;
import com.norvemex.ea.eps.musicedgepro.model.Album;
import com.norvemex.ea.eps.musicedgepro.model.Artist;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistItem;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.queue.PermissionRequestDialog;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

import java.util.ArrayList;
import java.util.List;

/**
 * The search results: a header String before each group, then its Song, Album, Artist or
 * PlaylistItem (genre) rows. Headers (type 0) and songs (type 2) take the grid's full width. A tap
 * plays a song (the found songs from it), opens an album, or pushes an artist's or genre's song
 * list; a long press adds the row's songs to a playlist, after the SD-card grant if none is held.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {
    /**
     * The owning screen, used for strings, starting activities, pushing fragments and the
     * long-press playlist flow.
     */
    private final SearchActivity activity;
    /**
     * Mixed list of String, Song, Album, Artist and PlaylistItem objects, in display order.
     */
    private List data = new ArrayList();

    public SearchResultsAdapter(SearchActivity activity) {
        this.activity = activity;
    }

    public void setData(List data) {
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = data.get(position);
        // Type codes are 0 for a header, 1 for an album, 2 for a song, 3 for an artist and 4 for
        // any other object, which the binder treats as a PlaylistItem genre; the code is also the
        // index into the layouts array.
        return item instanceof String ? 0 : item instanceof Album ? 1 : item instanceof Song ? 2 : item instanceof Artist ? 3 : 4;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Indexed by view type; albums and artists share one grid layout, so type 3 inflates
        // grid_view_item_pro just as type 1 does.
        int[] layouts = {R.layout.list_layout_sv, R.layout.grid_view_item_pro, R.layout.list_view_item_song_page_pro,
                R.layout.grid_view_item_pro, R.layout.grid_view_item_genre};
        return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false));
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        Object item = data.get(position);
        if (item instanceof String) {
            holder.titleText.setText((String) item);
        } else if (item instanceof Song) {
            holder.titleText.setText(((Song) item).title);
            holder.subText.setText(((Song) item).artist);
            // A song row shows its album's art, found through the song's albumId.
            ImageLoader.getInstance().displayImage(MediaUris.getAlbumArtUri(((Song) item).albumId).toString(), holder.coverImage);
        } else if (item instanceof Album) {
            holder.titleText.setText(((Album) item).name);
            holder.subText.setText(((Album) item).artist);
            ImageLoader.getInstance().displayImage(MediaUris.getAlbumArtUri(((Album) item).id).toString(), holder.coverImage);
        } else if (item instanceof Artist) {
            holder.titleText.setText(((Artist) item).name);
            holder.subText.setText(((Artist) item).trackCount + " " + activity.getString(R.string.track_count));
            ImageLoader.getInstance().displayImage(((Artist) item).imageUri, holder.coverImage);
        } else {
            // The fallback branch casts to PlaylistItem, and genre rows get no image.
            holder.titleText.setText(((PlaylistItem) item).name);
            holder.subText.setText(((PlaylistItem) item).subtitle);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private void open(Object item) {
        if (item instanceof Song) {
            // A tapped song plays inside a queue made of only the Song rows, kept in list order,
            // with headers and other kinds skipped. For example, ["Songs", A, B, "Albums", X] with
            // B tapped gives the queue [A, B] at index 1.
            ArrayList<Song> songs = new ArrayList<>();
            for (Object result : data) {
                if (result instanceof Song) {
                    songs.add((Song) result);
                }
            }
            ((Common) activity.getApplicationContext()).getPlaybackController().playQueueAt(songs, songs.indexOf(item));
        } else if (item instanceof Album) {
            Album album = (Album) item;
            Intent intent = new Intent(activity, AlbumActivity.class);
            intent.putExtra("EXTRA_ALBUM_ID", album.id);
            intent.putExtra("EXTRA_ALBUM_NAME", album.name);
            intent.putExtra("EXTRA_ALBUM_ARTIST", album.artist);
            // The album screen receives its cover as the album-art URI string, not as a loaded
            // image.
            intent.putExtra("EXTRA_IMAGE_URI", MediaUris.getAlbumArtUri(album.id).toString());
            activity.startActivity(intent);
        } else if (item instanceof Artist) {
            Artist artist = (Artist) item;
            // The artist subtitle is built the same way as in the bound row: the track count, then
            // the localized word.
            push(new DismissableFragment(), artist.name, artist.trackCount + " " + activity.getString(R.string.track_count),
                    "ARTIST", artist.id, artist.imageUri);
        } else if (item instanceof PlaylistItem) {
            PlaylistItem genre = (PlaylistItem) item;
            // Genres pass a null cover path, so the pushed screen gets a null COVER_PATH.
            push(new ActivityFragment(), genre.name, genre.subtitle, "GENRES", genre.id, null);
        }
    }

    /**
     * Packs the header texts, the source tag ("ARTIST" or "GENRES") and the id into the fragment's
     * arguments before the activity pushes it.
     */
    private void push(Fragment fragment, String title, String subTitle, String fromWhere, long selection, String coverPath) {
        Bundle bundle = new Bundle();
        bundle.putString("HEADER_TITLE", title);
        bundle.putString("HEADER_SUB_TITLE", subTitle);
        bundle.putString("FROM_WHERE", fromWhere);
        bundle.putLong("SELECTION_VALUE", selection);
        bundle.putString("COVER_PATH", coverPath);
        fragment.setArguments(bundle);
        activity.pushFragment(fragment);
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView subText;
        ImageView coverImage;

        ResultViewHolder(View itemView) {
            super(itemView);
            // Grid ids are tried first; when the grid title id is absent from the inflated layout,
            // the row uses the list ids instead.
            titleText = itemView.findViewById(R.id.gridViewTitleText);
            subText = itemView.findViewById(R.id.gridViewSubText);
            coverImage = itemView.findViewById(R.id.gridViewImage);
            if (titleText == null) {
                titleText = itemView.findViewById(R.id.listViewTitleText);
                subText = itemView.findViewById(R.id.listViewSubText);
                coverImage = itemView.findViewById(R.id.listViewLeftIcon);
            }
            // The position is read at tap time rather than at bind time, so it stays correct after
            // rows move.
            itemView.setOnClickListener(v -> open(data.get(getAdapterPosition())));
            itemView.setOnLongClickListener(v -> {
                // Header rows return false, leaving the long press unconsumed.
                if (data.get(getAdapterPosition()) instanceof String) {
                    return false;
                }
                // The index is stored on the activity before either branch runs, so the row is
                // known whichever path goes on.
                activity.selectedIndex = getAdapterPosition();
                // With no persisted URI grant at all, the permission dialog is shown first; any
                // grant at all skips it.
                if (activity.getContentResolver().getPersistedUriPermissions().isEmpty()) {
                    new PermissionRequestDialog(activity).show(activity.getSupportFragmentManager(), "PERMISSION");
                } else {
                    activity.addSelectionToPlaylist();
                }
                return true;
            });
        }
    }
}
