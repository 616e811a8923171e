/*
 * A RelativeLayout that, whichever constructor is used, saves the context and inflates the
 * main-screen edge-skin preview as its own children.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.R;

public class EdgeMainLayout extends RelativeLayout {
    Context context;
    View contentView;

    public EdgeMainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public EdgeMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public EdgeMainLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        // Passing this as root attaches the layout's views here and returns this view, not the top
        // element of the inflated layout.
        contentView = inflate(context, R.layout.skin_preview_edge_main_screen, this);
    }
}
