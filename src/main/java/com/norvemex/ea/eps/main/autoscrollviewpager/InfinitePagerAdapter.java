/*
 * Presents another PagerAdapter's pages as a loop by adding a wrap-around copy at each end. The
 * position mapping in instantiateItem and destroyItem must match the count that getCount reports.
 * Saving and restoring state and the startUpdate and finishUpdate bracket are passed through to
 * the wrapped adapter when one is set.
 */
package com.norvemex.ea.eps.main.autoscrollviewpager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class InfinitePagerAdapter extends PagerAdapter {
    private PagerAdapter wrapped;

    InfinitePagerAdapter(final PagerAdapter adapter) {
        this.wrapped = adapter;
    }

    @Override
    public Parcelable saveState() {
        if (wrapped != null) {
            return wrapped.saveState();
        }
        // With no wrapped adapter this falls back to PagerAdapter's own saveState, which returns
        // null.
        return super.saveState();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        // Position 0 shows the last page and the extra last position shows the first
        if (position == 0) {
            // For example, with 3 wrapped pages, positions 0 to 4 map to pages 2, 0, 1, 2, 0. With
            // a single page, position 0 maps to page 0.
            return wrapped.instantiateItem(container, wrapped.getCount() - 1);
        } else if (position == wrapped.getCount() + 1) {
            return wrapped.instantiateItem(container, 0);
        } else {
            return wrapped.instantiateItem(container, position - 1);
        }
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        if (wrapped != null) {
            wrapped.restoreState(state, loader);
        }
        // The base restoreState runs whether or not a wrapped adapter exists.
        super.restoreState(state, loader);
    }

    @Override
    public void startUpdate(final ViewGroup container) {
        super.startUpdate(container);
        if (wrapped != null) {
            wrapped.startUpdate(container);
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The same positions as in instantiateItem
        if (position == 0) {
            wrapped.destroyItem(container, wrapped.getCount() - 1, object);
        } else if (position == wrapped.getCount() + 1) {
            wrapped.destroyItem(container, 0, object);
        } else {
            wrapped.destroyItem(container, position - 1, object);
        }
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // The page objects come from the wrapped adapter, so that adapter decides which view
        // belongs to which object.
        return wrapped.isViewFromObject(view, object);
    }

    @Override
    public int getCount() {

        if (wrapped == null) {
            return 0;
        } else {
            // Two extra wrap-around pages when there is more than one page
            if (wrapped.getCount() > 1) {
                return wrapped.getCount() + 2;
            } else {
                // With 0 or 1 pages no wrap-around copies are added, so the positions line up with
                // the wrapped adapter's own.
                return wrapped.getCount();
            }
        }
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        super.finishUpdate(container);
        if (wrapped != null) {
            wrapped.finishUpdate(container);
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Titles are not forwarded to the wrapped adapter, so this returns the base PagerAdapter's
        // null.
        return super.getPageTitle(position);
    }
}
