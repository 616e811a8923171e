/*
 * Lays items out in one horizontal row with a plain LinearLayoutManager and snaps the item nearest
 * the middle to the centre after each scroll or fling. It feeds each item's offset to the
 * transformer and the listeners as it goes. The library's view instead runs its own layout manager
 * and can also be set vertical; here the row is fixed horizontal.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DiscreteScrollView of the carousel library com.yarolegovich:discrete-scrollview,
 * which no registry serves. Own code written from this project's callers, not the library's: a
 * horizontal RecyclerView that snaps the item nearest the middle to the centre, lets a transformer
 * shape the items by their distance from it, and reports scrolls and changes of the centred item.
 */
public class DiscreteScrollView extends RecyclerView {

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(T currentItemHolder, int adapterPosition);

        void onScrollEnd(T currentItemHolder, int adapterPosition);

        /**
         * scrollPosition runs from 0 to 1 (or -1) as the centre moves from currentPosition to
         * newPosition.
         */
        void onScroll(float scrollPosition, int currentPosition, int newPosition, T currentHolder, T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    private final LinearLayoutManager layoutManager;
    private final List<ScrollStateChangeListener> scrollStateChangeListeners = new ArrayList<>();
    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private boolean slideOnFling;
    private int slideOnFlingThreshold;
    private int itemTransitionTimeMillis = 150;
    private int currentPosition = NO_POSITION;
    // The item to centre once laid out (scrollToPosition, or the first item).
    private int pendingPosition = 0;
    private boolean scrolling;
    private boolean snapping;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        addItemDecoration(new EdgeDecoration());
        addOnScrollListener(new ScrollListener());
    }

    /**
     * With slide on fling, a fling faster than the threshold (pixels per second) glides over
     * several items before the snap; any other fling moves one item.
     */
    public void setSlideOnFling(boolean slideOnFling) {
        this.slideOnFling = slideOnFling;
    }

    public void setSlideOnFlingThreshold(int threshold) {
        this.slideOnFlingThreshold = threshold;
    }

    /**
     * Time of the final move onto a centred item.
     */
    public void setItemTransitionTimeMillis(int millis) {
        this.itemTransitionTimeMillis = millis;
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    /**
     * Items kept bound off screen, ready to scroll in.
     */
    public void setOffscreenItems(int items) {
        // This stub only sets RecyclerView's cache of detached item views, so no extra items are
        // laid out beyond the visible ones. The library instead reserves room for this many items
        // on each side of the view and lays them out there.
        setItemViewCacheSize(items);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.itemTransformer = transformer;
        transformItems();
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        scrollStateChangeListeners.add(listener);
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        onItemChangedListeners.add(listener);
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        super.scrollToPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        if (pendingPosition != NO_POSITION) {
            scrollToPosition(position);
            return;
        }
        View target = layoutManager.findViewByPosition(position);
        // Already centred, or as near the centre as the list can move it.
        if (target != null && (distanceToCentre(target) == 0 || !canScrollHorizontally(Integer.signum(distanceToCentre(target))))) {
            return;
        }
        LinearSmoothScroller scroller = new CentringScroller(getContext());
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (slideOnFling && Math.abs(velocityX) > slideOnFlingThreshold) {
            return super.fling(velocityX, velocityY);
        }
        View centre = findCentreView();
        if (centre == null || getAdapter() == null) {
            return false;
        }
        int position = getChildAdapterPosition(centre);
        int distance = distanceToCentre(centre);
        // An item not yet past the middle in the fling's direction is the one arriving.
        int target = distance != 0 && (velocityX > 0) == (distance > 0) ? position : position + (velocityX > 0 ? 1 : -1);
        if (target < 0 || target >= getAdapter().getItemCount()) {
            return false;
        }
        smoothScrollToPosition(target);
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The edge offsets depend on the width.
        invalidateItemDecorations();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingPosition != NO_POSITION) {
            View target = layoutManager.findViewByPosition(pendingPosition);
            if (target != null) {
                scrollBy(distanceToCentre(target), 0);
                pendingPosition = NO_POSITION;
                setCurrentItem(target);
            }
        }
        transformItems();
    }

    private int distanceToCentre(View child) {
        return (child.getLeft() + child.getRight()) / 2 - getWidth() / 2;
    }

    private View findCentreView() {
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(distanceToCentre(child));
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    private static float clamp(float position) {
        return Math.max(-1f, Math.min(1f, position));
    }

    private void transformItems() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() > 0) {
                itemTransformer.transformItem(child, clamp(distanceToCentre(child) / (float) child.getWidth()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setCurrentItem(View centre) {
        int position = getChildAdapterPosition(centre);
        if (position == currentPosition) {
            return;
        }
        currentPosition = position;
        for (OnItemChangedListener listener : onItemChangedListeners) {
            listener.onCurrentItemChanged(getChildViewHolder(centre), position);
        }
    }

    /**
     * Lets the first and the last item reach the centre.
     */
    private static class EdgeDecoration extends ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            int position = parent.getChildLayoutPosition(view);
            int last = state.getItemCount() - 1;
            if (position != 0 && position != last) {
                return;
            }
            view.measure(MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(parent.getHeight(), MeasureSpec.EXACTLY));
            int side = Math.max(0, (parent.getWidth() - view.getMeasuredWidth()) / 2);
            if (position == 0) {
                outRect.left = side;
            }
            if (position == last) {
                outRect.right = side;
            }
        }
    }

    private class CentringScroller extends LinearSmoothScroller {
        CentringScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
            return -distanceToCentre(view);
        }

        @Override
        protected int calculateTimeForDeceleration(int dx) {
            return dx == 0 ? 0 : Math.max(1, itemTransitionTimeMillis);
        }
    }

    private class ScrollListener extends OnScrollListener {
        @Override
        @SuppressWarnings("unchecked")
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState != SCROLL_STATE_IDLE) {
                if (!scrolling) {
                    scrolling = true;
                    ViewHolder holder = findViewHolderForAdapterPosition(currentPosition);
                    for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                        listener.onScrollStart(holder, currentPosition);
                    }
                }
                return;
            }
            View centre = findCentreView();
            if (centre == null) {
                return;
            }
            int distance = distanceToCentre(centre);
            // One snap per scroll; if the snap cannot move (an edge), the scroll ends where it is.
            if (distance != 0 && !snapping) {
                snapping = true;
                smoothScrollBy(distance, 0);
                return;
            }
            snapping = false;
            scrolling = false;
            int position = getChildAdapterPosition(centre);
            for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                listener.onScrollEnd(getChildViewHolder(centre), position);
            }
            setCurrentItem(centre);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            transformItems();
            View current = layoutManager.findViewByPosition(currentPosition);
            if (current == null || current.getWidth() == 0 || scrollStateChangeListeners.isEmpty()) {
                return;
            }
            float scrolled = clamp(-distanceToCentre(current) / (float) current.getWidth());
            int newPosition = currentPosition + (scrolled > 0 ? 1 : -1);
            ViewHolder newHolder = findViewHolderForAdapterPosition(newPosition);
            if (newHolder == null) {
                return;
            }
            for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                listener.onScroll(scrolled, currentPosition, newPosition, getChildViewHolder(current), newHolder);
            }
        }
    }
}
