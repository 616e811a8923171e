/*
 * Shows the user's favorites from the app database in a grid and drives the list's edit mode
 * through broadcasts. onCreateView builds the RecyclerView with a FavoriteAdapter and registers an
 * EditModeReceiver, and onDestroyView unregisters it. onResume reloads the favorites into the
 * adapter. The receiver maps each edit-mode action to an adapter call; a remove also reloads the
 * list and broadcasts the stop action, which returns to this same receiver.
 */
package com.norvemex.ea.eps.main.favorite;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;

@SuppressLint("ValidFragment")
public class FavoriteFragment extends Fragment{

    public static final String TAG = "c";
    Common app;
    View rootView;
    Context context;

    private RecyclerView recyclerView;
    FavoriteAdapter adapter;
    private EditModeReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        // The application object must be a Common; onResume later uses it to read the favorites
        // from its database.
        app = (Common) getContext().getApplicationContext();
        context = getContext();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.fav_recycle);
        // The adapter is created before the receiver is registered, because every receiver branch
        // except the stop branch calls the adapter without a null check.
        adapter = new FavoriteAdapter(this);



        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), Common.getGridColumnCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);



        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_REMOVE");
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        // The receiver is kept in a field so onDestroyView can unregister the same instance; each
        // new view registers a new receiver.
        getContext().registerReceiver(receiver = new EditModeReceiver(), intentFilter);



        return rootView;
    }

    /**
     * Despite its name, this only puts the adapter into edit mode; it does not reload items.
     */
    public void refresh(){
        adapter.enterEditMode();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the favorites on every resume, so changes made elsewhere appear on return; the
        // remove branch also calls this to show the shortened list.
        adapter.setItems(app.getDatabase().getFavorites());
    }

    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")){
                if(adapter != null)adapter.exitEditMode();
            }else if(intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")){
                // The extra uses the action string as its key; when it is missing, false is passed
                // to selectAll.
                boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                adapter.selectAll(checkAll);

            }else if(intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")){
                adapter.queueSelected();

            }else if(intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")){
                adapter.addSelectedToPlaylist();

            }else if(intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")){
                adapter.removeSelected();
                // The list is reloaded before edit mode is closed, and the stop broadcast comes
                // back to this receiver, where it calls exitEditMode.
                onResume();
                Intent i = new Intent();
                i.setAction("ACTION_STOP_EDITMODE");
                FavoriteFragment.this.context.sendBroadcast(i);
            }

        }
    }
}
