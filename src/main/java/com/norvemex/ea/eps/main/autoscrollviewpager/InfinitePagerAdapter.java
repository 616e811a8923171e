package com.norvemex.ea.eps.main.autoscrollviewpager;

import android.os.Parcelable;
import android.support.v4.view.p;
import android.view.View;
import android.view.ViewGroup;

class InfinitePagerAdapter extends p {
    private p wrapped;

    InfinitePagerAdapter(final p adapter) {
        this.wrapped = adapter;
    }

    /**
     * Saved state comes from the wrapped adapter when one is set, and restoring state hands it
     * back to the wrapped adapter before super.
     */
    @Override
    public Parcelable a() {
        if (wrapped != null) {
            return wrapped.a();
        }
        return super.a();
    }

    @Override
    public Object a(final ViewGroup container, final int position) {

        // Position 0 shows the last page and the extra last position shows the first
        if (position == 0) {
            // With three wrapped pages, positions 0..4 map to wrapped pages 2, 0, 1, 2, 0.
            return wrapped.a(container, wrapped.b() - 1);
        } else if (position == wrapped.b() + 1) {
            return wrapped.a(container, 0);
        } else {
            return wrapped.a(container, position - 1);
        }
    }

    @Override
    public void a(final Parcelable state, final ClassLoader loader) {
        if (wrapped != null) {
            wrapped.a(state, loader);
        }
        super.a(state, loader);
    }

    @Override
    public void a(final ViewGroup container) {
        super.a(container);
        if (wrapped != null) {
            wrapped.a(container);
        }
    }

    @Override
    public void a(final ViewGroup container, final int position, final Object object) {
        wrapped.a(container, position, object);
    }

    @Override
    public boolean a(final View view, final Object object) {
        return wrapped.a(view, object);
    }

    @Override
    public int b() {

        // Returns 0 with no wrapped adapter. One or zero wrapped pages get no extra positions, so
        // nothing wraps around.
        if (wrapped == null) {
            return 0;
        } else {
            // Two extra wrap-around pages when there is more than one page
            if (wrapped.b() > 1) {
                return wrapped.b() + 2;
            } else {
                return wrapped.b();
            }
        }
    }

    @Override
    public void b(final ViewGroup container) {
        super.b(container);
        if (wrapped != null) {
            wrapped.a(container);
        }
    }

    @Override
    public CharSequence c(final int position) {
        return super.c(position);
    }
}
