/*
 * A RelativeLayout that shows the mini playlist-pager preview; each constructor stores the context
 * and then inflates that layout into itself.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.R;

public class NowPlayingLayout extends RelativeLayout {
    Context context;
    View contentView;

    public NowPlayingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public NowPlayingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public NowPlayingLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        // Because this is passed as root, the inflated views attach here and contentView holds
        // this layout rather than the inflated top element.
        contentView = inflate(context, R.layout.fragment_playlist_pager_fill_pro_mini, this);
    }
}
