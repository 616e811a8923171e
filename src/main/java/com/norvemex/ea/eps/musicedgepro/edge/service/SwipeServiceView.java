/*
 * Shows one edge handle on the side given by the SET_EDGE_DIRECTION setting and colours both
 * handles with the SET_EDGE_COLOR setting. Both settings are read once, during construction, so a
 * changed setting shows only on a newly created view.
 */
package com.norvemex.ea.eps.musicedgepro.edge.service;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;

public class SwipeServiceView extends RelativeLayout {

    public View edgeLeft, edgeRight, edgeBackground;

    public SwipeServiceView(Context context) {
        super(context);
        initView();
    }

    public SwipeServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SwipeServiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.swipe_service_view, this);
        edgeLeft = view.findViewById(R.id.edg_left);
        edgeRight = view.findViewById(R.id.edg_right);
        edgeBackground = view.findViewById(R.id.edg_bg);
        // Only "right", in any letter case, selects the right handle; any other value shows the
        // left one.
        if (ShortcutStore.getValue(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            edgeRight.setVisibility(VISIBLE);
            edgeLeft.setVisibility(GONE);
        } else {
            edgeRight.setVisibility(GONE);
            edgeLeft.setVisibility(VISIBLE);
        }
        updateEdgeColor();
    }

    /**
     * Both handles are coloured, the hidden one too, so the colour is already set whichever side
     * is visible; the casts require each handle's background to be a GradientDrawable.
     */
    private void updateEdgeColor() {
        int color = ShortcutStore.getInt(getContext(), "SET_EDGE_COLOR");
        // -1993 means no custom edge color was set
        if (color != -1993) {
            ((GradientDrawable) edgeLeft.getBackground()).setColor(color);
            ((GradientDrawable) edgeRight.getBackground()).setColor(color);
        }

    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }
}
