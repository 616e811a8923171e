/*
 * Gates both touch entry points of ViewPager on one flag; while the flag is false, they return
 * false without running the pager's own handling.
 */
package com.norvemex.ea.eps.musicedgepro.nowPlaying;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; pages still change from code.
 */
public class NotScrollViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public NotScrollViewPager(Context context) {
        super(context);
    }

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * Not intercepting leaves every touch to the page views, so their own taps and scrolls keep
     * working.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here also stops any drag of the pager itself.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
