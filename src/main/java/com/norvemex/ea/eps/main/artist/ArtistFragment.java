/*
 * Shows one artist as a two-page ViewPager with tabs. Page 0 lists the artist's tracks in a
 * TrackAdapter filled by MediaLoadTask, and page 1 shows the artist's albums in an
 * AlbumGridAdapter; both pages query by artistId. ArtistPagerAdapter.instantiateItem builds the
 * pages on demand and assigns the fragment's page and adapter fields, so those fields stay null
 * until the pager asks for that page. Between onStart and onStop a receiver listens for
 * now-playing updates and for the edit-mode broadcasts that AlbumGridAdapter sends.
 */
package com.norvemex.ea.eps.main.artist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.main.adapter.TrackAdapter;
import com.norvemex.ea.eps.main.media.MediaLoadTask;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;

public class ArtistFragment extends Fragment {
    View rootView;
    ViewPager viewPager;
    RelativeLayout page1Layout,page2Layout;
    private TrackAdapter listAdapter;
    private RecyclerView listView,gridView;
    private AlbumGridAdapter gridAdapter;

    private String artistId;

    public ArtistFragment()
    {

    }
    /**
     * artistId is set only here. The no-argument constructor leaves it null, and both pages
     * query by it.
     */
    @SuppressLint("ValidFragment")
    public ArtistFragment(String artistId)
    {
        this.artistId = artistId;
    }
    private void loadListPage(RelativeLayout container){
        // Because the root is not null, View.inflate attaches the layout to container and returns
        // container itself. So page1Layout is the same service_pager layout that instantiateItem
        // then adds to the pager.
        page1Layout = (RelativeLayout) View.inflate(getContext(), R.layout.artist_page1,container) ;
        listView=(RecyclerView) page1Layout.findViewById(R.id.recyclerViewArtist);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new TrackAdapter(getContext());
        listView.setAdapter(listAdapter);
        // The track list is filled by MediaLoadTask, which is given the adapter plus the ARTIST
        // filter and artistId, instead of being queried here.
        MediaLoadTask task = new MediaLoadTask(listAdapter, "ARTIST",artistId);
        task.execute();
    }

    private void loadGridPage(RelativeLayout container){
        page2Layout= (RelativeLayout) View.inflate(getContext(), R.layout.artist_page2,container) ;
        gridView=(RecyclerView) page2Layout.findViewById(R.id.recyclerViewArtist);
        // Uses the same column count that AlbumViewHolder divides the screen width by when it
        // sizes each card.
        gridView.setLayoutManager(new GridLayoutManager(getContext(), Common.getGridColumnCount()));
        gridAdapter=new AlbumGridAdapter(this);
        gridView.setAdapter(gridAdapter);
        // Unlike the track list, albums are queried right here, on the thread that calls
        // instantiateItem.
        gridAdapter.setAlbums(MediaQuery.getAlbums("ARTIST",artistId));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_artist_ss,container,false);
        viewPager = (ViewPager) rootView.findViewById(R.id.artist_vp);
        // The pager adapter receives the application context and uses it to inflate pages and read
        // the tab titles.
        viewPager.setAdapter(new ArtistPagerAdapter(getContext().getApplicationContext()));
        viewPager.setCurrentItem(0);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norvemex.ea.eps.musicedgepro.action.UPDATE_NOW_PLAYING_UI");
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        // The receiver is registered here and unregistered in onStop, so it is active only while
        // the fragment is started. The two calls must stay paired, because unregistering a
        // receiver that is not registered throws.
        getContext().registerReceiver(receiver,intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(receiver);
    }
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            // Actions are compared ignoring case. The only registered action that matches neither
            // edit-mode branch is the now-playing update, which falls through to the last branch.
            if(i.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE"))
            {

            }
            else if(i.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE"))
            {
                if(i.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE"))
                {

                }
                if(i.hasExtra("NEED_UPDATE_TITLE"))
                {

                }
                if(i.hasExtra("SUM_ITEM"))
                {

                }
            }
            else
            {
                if(i.hasExtra("com.norvemex.ea.eps.musicedgepro.action.PLAY_PAUSE"))
                {

                }
                listAdapter.notifyDataSetChanged();

            }
        }
    };
    /**
     * instantiateItem inflates a service_pager container and fills it through loadListPage or
     * loadGridPage. It then returns that same layout as the page key, which isViewFromObject
     * compares by identity.
     */
    class ArtistPagerAdapter extends PagerAdapter {

        private Context context;
        ArtistPagerAdapter(Context context) {
            this.context=context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.service_pager, container, false);
            // Any position other than 0 builds the grid page, and with getCount fixed at 2 that
            // can only be position 1.
            if(position==0) {
                loadListPage(layout);
                container.addView(page1Layout);
                return page1Layout;
            }
            else {
                loadGridPage(layout);
                container.addView(page2Layout);
                return page2Layout;
            }
        }

        @Override
        public int getCount() {
            // Fixed at two pages, the track list and the album grid, titled by getPageTitle().
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position==0)
                return context.getString(R.string.title_track);
            else
                return context.getString(R.string.title_alb);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view leaves the fragment's page and adapter fields in place. If the
            // pager instantiates the page again, new ones replace them.
            container.removeView((RelativeLayout) object);
        }
    }

}
