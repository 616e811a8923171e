/*
 * A RelativeLayout that fills itself with the mini music skin preview; every constructor saves the
 * context first so init can inflate with it.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvemex.ea.eps.musicedgepro.R;

public class MusicLayout extends RelativeLayout {
    Context context;
    View contentView;

    public MusicLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public MusicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MusicLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        // With this as root, the preview's views become children of this layout, and contentView
        // refers to this layout itself.
        contentView = inflate(context, R.layout.skin_preview_music_mini, this);
    }
}
