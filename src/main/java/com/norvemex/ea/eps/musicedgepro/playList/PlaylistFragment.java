/*
 * Playlist screen: a fixed list of four built-in playlists above a scrolling list of the device's
 * MediaStore playlists. onResume starts a PlaylistLoader, which calls showPlaylists with the
 * results. Edit mode is driven entirely by broadcasts that the receiver turns into calls on the
 * bottom adapter. The receiver is registered in onStart and unregistered in onStop, so these
 * commands only arrive while the fragment is started. The add button opens a create-playlist
 * dialog after a storage-permission check on older Android versions.
 */
package com.norvemex.ea.eps.musicedgepro.playList;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvemex.ea.eps.main.bottom.BottomPlaylistAdapter;
import com.norvemex.ea.eps.main.playlists.PlaylistAdapter;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.Views.FastScroller;
import com.norvemex.ea.eps.musicedgepro.queue.CreatePlaylistDialog;
import com.norvemex.ea.eps.musicedgepro.callbacks.MainActivityCallback;
import com.norvemex.musicedgepro.launcherActivity.MainActivity;
import com.norvemex.ea.eps.musicedgepro.model.PlaylistRef;
import com.norvemex.ea.eps.musicedgepro.utils.ScrollListener;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private View rootView;
    private Context context;
    private ArrayList<PlaylistRef> playlists;
    private RecyclerView defaultRecyclerView;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private Common app;
    private BottomPlaylistAdapter bottomAdapter;
    TextView addPlaylistButton;
    private MainActivityCallback host;

    /**
     * Maps each edit-mode action to one call on the bottom adapter. UPDATE_PLAYLIST and the
     * now-playing update fall to the last branch and reload the list.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                //exit edit mode
                if (bottomAdapter != null) {
                    bottomAdapter.exitEditMode();
                }
                // The stop action ends edit mode both in the adapter and in this fragment's dimmed
                // views.
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                setEditMode(true);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                boolean is_checked = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                bottomAdapter.selectAll(is_checked);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                bottomAdapter.queueSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                bottomAdapter.openAddOptions();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                bottomAdapter.addSelectedToPlaylist();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                bottomAdapter.deleteSelected();
                // Reloads the list after the deletion, then broadcasts the stop action, which this
                // same receiver handles to leave edit mode.
                onResume();
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                PlaylistFragment.this.context.sendBroadcast(i);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_RENAME")) {
                bottomAdapter.renameSelected();
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                PlaylistFragment.this.context.sendBroadcast(i);
            } else {
                onResume();
            }
        }
    };

    /**
     * In edit mode the floating action bar is shown, and the built-in list and add button are
     * dimmed to 30% opacity.
     */
    private void setEditMode(boolean isEditMode) {
        View floatView = rootView.findViewById(R.id.float_view);
        if (isEditMode) {
            floatView.setVisibility(View.VISIBLE);
            defaultRecyclerView.setAlpha(0.3f);
            addPlaylistButton.setAlpha(0.3f);
        } else {
            floatView.setVisibility(View.GONE);
            defaultRecyclerView.setAlpha(1f);
            addPlaylistButton.setAlpha(1f);
        }
    }

    /**
     * The built-in entries use fixed negative ids. -2 is favorites, which AddSongToPlayList checks
     * for.
     */
    private ArrayList<PlaylistRef> buildDefaultPlaylists() {
        ArrayList<PlaylistRef> arrayList = new ArrayList<>();
        arrayList.add(0, new PlaylistRef(-1L, context.getString(R.string.recentyl_added)));
        arrayList.add(1, new PlaylistRef(-3L, context.getString(R.string.top_played)));
        arrayList.add(2, new PlaylistRef(-4L, context.getString(R.string.recently_played)));
        arrayList.add(3, new PlaylistRef(-2L, context.getString(R.string.favorites)));
        return arrayList;
    }

    private void setupAddButton() {
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 10 the app's own playlists need no storage permission, and it is no longer granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // if the permission is not granted...
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                    Toast.makeText(getContext(), "Not have WRITE_STORAGE permission. Please try again!", Toast.LENGTH_LONG).show();
                    return;
                }
                CreatePlaylistDialog dialog = new CreatePlaylistDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // host is set only when attached to MainActivity; otherwise it stays null.
        if (activity instanceof MainActivity) {
            this.host = (MainActivityCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All setup is inside one try, so a failure leaves the remaining views unset and returns
        // whatever rootView holds.
        try {
            rootView = inflater.inflate(R.layout.fragment_playlist_layout, container, false);
            context = getContext();
            setHasOptionsMenu(true);
            app = (Common) context.getApplicationContext();
            addPlaylistButton = (TextView) rootView.findViewById(R.id.add_playlist);
            setupAddButton();
            defaultRecyclerView = (RecyclerView) rootView.findViewById(R.id.default_playlist);
            // This PlaylistAdapter comes from another package and takes the fragment and its list
            // in the constructor.
            PlaylistAdapter defaultAdapter = new PlaylistAdapter(this, buildDefaultPlaylists());
            defaultRecyclerView.setAdapter(defaultAdapter);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(mLayoutManager);
            fastScroller = rootView.findViewById(R.id.fast_scroller);
            fastScroller.setRecyclerView(recyclerView);

            bottomAdapter = new BottomPlaylistAdapter(this);
            recyclerView.setAdapter(bottomAdapter);
            recyclerView.addOnScrollListener(new ScrollListener() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader runs on every resume, because an AsyncTask can only be executed once.
        new PlaylistLoader(this).execute();
    }

    public void showPlaylists(ArrayList<PlaylistRef> playlists) {
        try {
            this.playlists = playlists;
            bottomAdapter.setPlaylists(playlists);
            bottomAdapter.notifyDataSetChanged();


            // INVISIBLE hides an empty list but keeps its layout space.
            if (this.playlists.size() == 0) {
                recyclerView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAdapter() {
        bottomAdapter.enterEditMode();
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_PLAYLIST");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("EDIT_MODE_REMOVE");
        filter.addAction("EDIT_MODE_RENAME");
        filter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        // From Android 13 the receiver must be registered as not exported, so it only gets
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(receiver);
    }
}
