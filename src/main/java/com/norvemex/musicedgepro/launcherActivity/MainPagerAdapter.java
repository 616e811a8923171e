package com.norvemex.musicedgepro.launcherActivity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.norvemex.ea.eps.main.favorite.FavoriteFragment;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.album.AlbumFragment;
import com.norvemex.ea.eps.musicedgepro.artists.ArtistListFragment;
import com.norvemex.ea.eps.musicedgepro.edge.setting.SettingFragment;
import com.norvemex.ea.eps.musicedgepro.folder.DirectoryFragment;
import com.norvemex.ea.eps.musicedgepro.genre.GenreFragment;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;
import com.norvemex.ea.eps.musicedgepro.songs.SongFragment;

/**
 * One page per title. The launcher passes fixed upper-case titles, SSmusicActivity the localised
 * R.string.title_* ones; both name the same fragments.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final Activity activity;
    private final Fragment[] fragments;

    public MainPagerAdapter(FragmentManager fragmentManager, String[] titles, Activity activity) {
        super(fragmentManager);
        this.titles = titles;
        this.activity = activity;
        this.fragments = new Fragment[titles.length];
    }

    private boolean isTitle(String title, String launcherTitle, int titleId) {
        return title.equals(launcherTitle) || title.equals(activity.getString(titleId));
    }

    @Override
    public Fragment getItem(int position) {
        String title = titles[position];
        if (isTitle(title, "SONGS", R.string.title_track)) {
            return new SongFragment();
        } else if (isTitle(title, "ALBUMS", R.string.title_alb)) {
            return new AlbumFragment();
        } else if (isTitle(title, "ARTISTS", R.string.title_artist)) {
            return new ArtistListFragment();
        } else if (isTitle(title, "PLAYLIST", R.string.title_playlist)) {
            return new PlaylistFragment();
        } else if (isTitle(title, "GENRES", R.string.title_genres)) {
            return new GenreFragment();
        } else if (isTitle(title, "DIRECTORY", R.string.title_folder)) {
            return new DirectoryFragment();
        } else if (title.equals(activity.getString(R.string.favorite))) {
            return new FavoriteFragment();
        }
        // EDGE and the localised settings title
        return new SettingFragment();
    }

    /**
     * The pager may hand back a fragment it restored instead of calling getItem, so each page is
     * recorded here as it is attached.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    /** The page's fragment, or null before the pager has created it. */
    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
