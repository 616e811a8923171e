/*
 * Sets up an ItemTouchHelper for the queue list that allows only vertical drags and no swipes, and
 * passes each step of a drag to QueueAdapter.moveSong.
 */
package com.norvemex.ea.eps.musicedgepro.preferences.dragdrop;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.norvemex.ea.eps.main.adapters.QueueAdapter;

/**
 * Moves queue rows up and down while dragged; a drag starts from DragStartListener.startDrag, and
 * rows are not swiped away.
 */
public class QueueTouchCallback extends ItemTouchHelper.Callback {
    private final QueueAdapter adapter;

    public QueueTouchCallback(QueueAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are up and down; swipe flags are 0, so onSwiped is never reached.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Off, so a drag begins only when ItemTouchHelper.startDrag is called for a row.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // Called for each row crossed; returning true tells the helper that the adapter has moved
        // the row.
        adapter.moveSong(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
