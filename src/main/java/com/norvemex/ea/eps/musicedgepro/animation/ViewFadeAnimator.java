package com.norvemex.ea.eps.musicedgepro.animation;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Fades a view from one alpha to another over a duration; the view is shown first, so a view
 * left invisible fades in.
 */
public class ViewFadeAnimator {

    private final View view;
    private final int duration;
    private final float from;
    private final float to;
    private final Interpolator interpolator;

    public ViewFadeAnimator(View view, int duration, float from, float to, Interpolator interpolator) {
        this.view = view;
        this.duration = duration;
        this.from = from;
        this.to = to;
        this.interpolator = interpolator;
    }

    public void start() {
        view.setAlpha(from);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(to).setDuration(duration).setInterpolator(interpolator).start();
    }
}
