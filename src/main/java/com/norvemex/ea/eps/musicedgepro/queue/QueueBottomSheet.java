/*
 * Shows the playback queue in a bottom sheet, with an optional background image, a fast scroller
 * and drag-to-reorder rows. setupDialog builds everything: it takes the song list from the running
 * service, or from the queue saved in the database when no service runs, and hands it to a
 * QueueAdapter. It also attaches an ItemTouchHelper whose drags the adapter starts through
 * startDrag, since this sheet passes itself as the DragStartListener. The overflow menu either
 * clears the queue and closes the activity, or opens a playlist-creation dialog with the queue's
 * song ids. The list then scrolls to the current or last saved song.
 */
package com.norvemex.ea.eps.musicedgepro.queue;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norvemex.ea.eps.main.adapters.QueueAdapter;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.preferences.dragdrop.DragStartListener;
import com.norvemex.ea.eps.musicedgepro.preferences.dragdrop.QueueTouchCallback;

import java.util.ArrayList;

public class QueueBottomSheet extends android.support.design.widget.BottomSheetDialogFragment implements DragStartListener {

    ImageView bgImage;
    private View contentView;
    /**
     * Set in setupDialog; the adapter shows this same list object, and the clear action empties
     * it.
     */
    ArrayList<Song> songs;
    private Context context;

    private QueueAdapter adapter;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private ImageButton backButton, overflowButton;
    private android.support.v7.widget.helper.ItemTouchHelper touchHelper;
    private Common app;
    /**
     * Only the one-argument constructor sets this; a fragment the system re-creates goes through
     * the empty constructor and leaves it null, which setBackgroundBitmap ignores.
     */
    private Bitmap bitmap;

    public QueueBottomSheet() {}

    @SuppressLint("ValidFragment")
    public QueueBottomSheet(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int height) {
        super.setupDialog(dialog, height);
        // Inflated without a parent because the dialog takes it as its content view at the end of
        // this method.
        contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_bottomsheet_queue, null, false);
        // The application context outlives the activity and is used here only for the layout
        // manager.
        context = getActivity().getApplicationContext();

        bgImage = (ImageView) contentView.findViewById(R.id.bg_main);

        // bgImage has to be found first, since setBackgroundBitmap writes into it.
        setBackgroundBitmap(bitmap);

        setHasOptionsMenu(true);

        app = ((Common) getActivity().getApplicationContext());
        // Whether the service runs decides both where the list comes from and, further down, where
        // the starting scroll position comes from.
        songs = (app.isServiceRunning() ? app.getService().getSongList() : app.getDatabase().getQueue());

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        fastScroller = (FastScroller) contentView.findViewById(R.id.fast_scroller);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        backButton = (ImageButton) contentView.findViewById(R.id.image_back_button);
        overflowButton = (ImageButton) contentView.findViewById(R.id.image_button_overflow);

        backButton.setOnClickListener((view) -> this.dismiss());
        overflowButton.setOnClickListener((view) -> {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.inflate(R.menu.menu_playlist);
            popupMenu.setOnMenuItemClickListener(item -> {
                try {
                    if (item.getItemId() == R.id.menu_clear) {
                        // Exceptions thrown by either menu action are only printed by the catch
                        // below, and the handler still returns false.
                        // The listed queue (the service's own list while it runs) is emptied and saved empty.
                        songs.clear();
                        app.getDatabase().saveQueue(songs);
                        // With the service running, its current index is reset to 0 to match the
                        // now empty list.
                        if (app.isServiceRunning()) app.getService().setCurrentSongIndex(0);
                        // The now-playing pager pages this same list, so it is told before its next layout.
                        if (getActivity() instanceof NowPlayingActivity) {
                            ((NowPlayingActivity) getActivity()).pagerAdapter.notifyDataSetChanged();
                        }

                        // The service is stopped only after the pager has been told the list is
                        // empty.
                        if (app.isServiceRunning()) app.getService().stopSelf();

                        // The saved position and both seek values go back to 0, so the next read
                        // of these keys, such as the scroll below when no service runs, yields 0.
                        Preferences.getInstance().putInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                        Preferences.getInstance().putInt(Preferences.PreferenceKey.SONG_CURRENT_SEEK_DURATION, 0);
                        Preferences.getInstance().putInt(Preferences.PreferenceKey.SONG_TOTAL_SEEK_DURATION, 0);

                        // Finishing the host activity also removes this sheet along with its other
                        // fragments.
                        getActivity().finish();
                    }else if (item.getItemId() == R.id.menu_save) {
                        CreatePlaylistDialog cpl = new CreatePlaylistDialog();
                        Bundle args = new Bundle();
                        // The listed queue: the service's own list while it runs, else the saved one.
                        long [] playlist = MediaUris.getSongIds(songs);

                        // The ids travel in the dialog's arguments bundle, which a fragment keeps
                        // when it is re-created.
                        args.putLongArray("PLAYLIST_IDS", playlist);
                        cpl.setArguments(args);
                        cpl.show(this.getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                // Both branches, and the path through the catch, return false.
                return false;
            });

            popupMenu.show();
        });

        // The sheet passes itself so the adapter can start drags through startDrag; the dialog
        // goes to the adapter as well.
        adapter = new QueueAdapter(dialog, getActivity(), songs, this);

        recyclerView.setAdapter(adapter);

        QueueTouchCallback callback = new QueueTouchCallback(adapter);
        touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        // The callback wraps the adapter, so row gestures that the helper detects are handed to
        // it.
        touchHelper.attachToRecyclerView(recyclerView);

        fastScroller.setRecyclerView(recyclerView);


        if(app.isServiceRunning()){
            // While the service runs, the list opens at the playing song; otherwise it opens at
            // the last saved position, or 0 when none is stored.
            recyclerView.getLayoutManager().scrollToPosition(app.getService().getCurrentSongIndex());
        }else{
            int lastSong = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
            recyclerView.getLayoutManager().scrollToPosition(lastSong);
        }

        dialog.setContentView(contentView);
    }

    public void setBackgroundBitmap(Bitmap bitmap){
        if (bitmap != null){
            bgImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is only created in setupDialog, so drags can start only after the dialog has
        // been set up.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Null until setupDialog has run.
     */
    public QueueAdapter getAdapter() {
        return this.adapter;
    }
}
