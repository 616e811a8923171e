/*
 * Maps animation progress t to 1 − e^(−t/0.5)·cos(5t), which starts at 0, overshoots and swings
 * back.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model;

import android.view.animation.Interpolator;

public class DampedCosineInterpolator implements Interpolator{

    private double dampingFactor = 1;
    private double angularFrequency = 10;

    public DampedCosineInterpolator() {

        this.dampingFactor = 0.5;
        this.angularFrequency = 5;
    }

    /**
     * Exponentially damped cosine oscillation settling at 1.
     *
     * @param t Time parameter.
     * @return Value.
     */
    @Override
    public final float getInterpolation(float t) {
            // At t = 0.63, 5t ≈ π, giving 1 + e^(−1.26) ≈ 1.28.
            return (float) (1 - Math.pow(Math.E, -t / dampingFactor) * Math.cos(angularFrequency * t));
    }
}
