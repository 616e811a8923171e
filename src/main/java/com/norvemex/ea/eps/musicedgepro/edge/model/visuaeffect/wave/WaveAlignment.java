/*
 * Names the edge where wave points rest before the first targets.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.wave;

public enum WaveAlignment {
    TOP,
    BOTTOM
}
