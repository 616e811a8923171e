/*
 * Pairs a drag handle with a RecyclerView, and setRecyclerView must be called before touches do
 * anything. After that, list scrolls move the handle and touches on this view move the list, and
 * both map through the same fraction of this view's height. During a drag, a text bubble follows
 * the handle when the adapter implements SectionIndexer; it is hidden when the finger lifts or the
 * gesture is cancelled.
 */
package com.norvemex.ea.eps.musicedgepro.Views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.utils.SectionIndexer;

/**
 * A handle beside a list: dragging it scrolls the list, and a bubble shows the section name of
 * the position under it when the list's adapter names its sections.
 */
public class FastScroller extends FrameLayout {

    private RecyclerView recyclerView;
    private final View handle;
    private final TextView bubble;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = new View(context);
        handle.setBackgroundColor(Color.GRAY);
        // A narrow handle: a wrapped scroller as wide as its parent would cover the list's rows.
        addView(handle, new LayoutParams((int) (12 * getResources().getDisplayMetrics().density), 120,
                Gravity.TOP | Gravity.END));
        bubble = new TextView(context);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(Color.DKGRAY);
        bubble.setVisibility(GONE);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // The scrollable range leaves out the visible extent. With range 5000, extent 1000
                // and offset 2000, the fraction is 2000/4000 = 0.5, so the handle sits halfway
                // down its track. A list that fits on screen has a range of 0 and keeps the handle
                // at the top.
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                float fraction = range <= 0 ? 0 : rv.computeVerticalScrollOffset() / (float) range;
                handle.setY(fraction * (getHeight() - handle.getHeight()));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no list or no adapter attached, touches fall through to FrameLayout's own handling.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(GONE);
            return true;
        }
        // The touch height is clamped to the 0 to 1 range. Math.max(1, ...) avoids dividing by
        // zero before the view has been laid out.
        float fraction = Math.max(0, Math.min(1, event.getY() / Math.max(1, getHeight())));
        int count = recyclerView.getAdapter().getItemCount();
        // With 40 items, a touch at the very bottom gives 40, which is capped to the last index,
        // 39. An empty adapter gives -1, so nothing scrolls.
        int position = Math.min(count - 1, (int) (fraction * count));
        if (position < 0) {
            return true;
        }
        // scrollToPositionWithOffset puts the item at the top of the list. Other layout managers
        // only make the item visible somewhere.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        handle.setY(fraction * (getHeight() - handle.getHeight()));
        if (recyclerView.getAdapter() instanceof SectionIndexer) {
            bubble.setText(((SectionIndexer) recyclerView.getAdapter()).getSectionName(position));
            bubble.setY(handle.getY());
            bubble.setVisibility(VISIBLE);
        }
        // Consuming every event, including the first down, keeps the rest of the drag coming to
        // this view.
        return true;
    }
}
