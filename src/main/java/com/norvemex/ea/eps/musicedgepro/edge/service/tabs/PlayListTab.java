/*
 * Shows playlists in a linear RecyclerView with a fast scroller. init inflates the layout,
 * connects the scroller, stores a new PlaylistAdapter in a static field and starts a
 * PlaylistLoader. updatePlayLists is static and writes to whatever adapter that field holds, so a
 * caller can refresh the list without a reference to the tab.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service.tabs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistRef;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistAdapter;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistLoader;

import java.util.ArrayList;

public class PlayListTab extends RelativeLayout {

    /**
     * This field is static, so all instances share it. Each new tab replaces the adapter, and from
     * then on only the latest tab's list receives updatePlayLists.
     */
    private static PlaylistAdapter adapter;

    View contentView;
    Context context;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;

    public PlayListTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        contentView = inflate(context, R.layout.fragment_album_layout_sv, this);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller = (FastScroller) contentView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        // The adapter is set before the loader starts, so updatePlayLists reaches this tab's
        // adapter from that point on.
        adapter = new PlaylistAdapter(context);
        recyclerView.setAdapter(adapter);

        new PlaylistLoader(context).execute();
    }

    /**
     * Replaces the items of the most recently created tab's adapter, then calls notifyDataSetChanged() on it. If no
     * tab exists yet, the adapter is null and the exception is printed and dropped.
     */
    public static void updatePlayLists(ArrayList<PlaylistRef> playlists) {
        try {
            adapter.setItems(playlists);
            adapter.notifyDataSetChanged();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
