package com.norvemex.ea.eps.musicedgepro.preferences.dragdrop;

import android.support.v7.widget.RecyclerView;

/**
 * Told by a list's row that the user wants to drag it.
 */
public interface DragStartListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
