package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Part of the stand-in for the DiscreteScrollView carousel library (see DiscreteScrollView):
 * shapes one item by its place relative to the centre.
 */
public interface DiscreteScrollItemTransformer {

    /**
     * position is 0 for the centred item and runs to -1 (one item width to the left) and 1 (one
     * to the right); items further away get -1 or 1.
     */
    void transformItem(View item, float position);
}
