package com.norvemex.ea.eps.musicedgepro.utils;

import android.support.v7.widget.RecyclerView;

/**
 * A list scroll listener that does nothing until a subclass overrides its callbacks.
 */
public class ScrollListener extends RecyclerView.OnScrollListener {
}
