package com.norvemex.ea.eps.musicedgepro;

/**
 * The visualizer views' attribute sets (res/values/attrs.xml), by the names the views read them.
 * The views read the attributes by index: MyVisuaView [0] shaped; BaseVisualizer [0] avColor,
 * [1] avDensity, [2] avGravity, [3] avRange, [4] avSpeed, [5] avType, [6] avWidth.
 */
public final class StyleableAttrs {

    public static final class Styleable {
        public static final int[] MyVisuaView = R.styleable.MyVisuaView;
    }

    public static final class VisualizerStyleable {
        public static final int[] BaseVisualizer = R.styleable.BaseVisualizer;
    }
}
