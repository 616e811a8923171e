package com.norvemex.ea.eps.main.autoscrollviewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

class SpeedScroller extends Scroller {

    private double speedFactor = 1.0D;

    SpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /*  
        Multiplier applied to scroll durations: larger values animate more slowly
         - e.g. 2.0 doubles the duration of the animation
     */
    public double getSpeedFactor() {
        return speedFactor;
    }

    /**
     * No range check: the value is used as given, so factors below 1.0 shorten the animation.
     */
    public void setSpeedFactor(double speedFactor) {
        this.speedFactor = speedFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated to int: 250 ms at factor 1.5 gives 375 ms, and 3 ms at 0.5
        // gives 1 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * speedFactor));
    }
}
