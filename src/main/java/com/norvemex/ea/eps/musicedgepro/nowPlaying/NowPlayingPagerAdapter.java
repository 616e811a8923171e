/*
 * Feeds the now-playing pager one new NowPlayingFragment per page, each given its page index as
 * the POSITION argument. The page count follows the running service's song list, or the activity's
 * songs when no service runs. It drops to 0 if either lookup throws NullPointerException.
 */
package com.norvemex.ea.eps.musicedgepro.nowPlaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.norvemex.ea.eps.musicedgepro.Common;

public class NowPlayingPagerAdapter extends FragmentStatePagerAdapter {
    private NowPlayingActivity activity;
    /**
     * Holds whichever fragment getItem built last, which need not be the visible page because the
     * pager also builds neighbouring pages.
     */
    Fragment currentFragment;
    private Common app;

    public NowPlayingPagerAdapter(NowPlayingActivity activity,
                                  android.support.v4.app.FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
        this.app = Common.getInstance();
    }

    @Override
    public Fragment getItem(int position) {
        currentFragment = new NowPlayingFragment();
        Bundle b = new Bundle();
        b.putInt("POSITION", position);
        currentFragment.setArguments(b);
        return currentFragment;
    }

    @Override
    public int getCount() {
        try {
            if (app.isServiceRunning()) {
                return app.getService()
                        .getSongList().size();
            } else {
                return activity.songs.size();
            }

        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only delegates; FragmentStatePagerAdapter saves the page fragment's state and removes
        // it.
        super.destroyItem(container, position, object);
    }
}
