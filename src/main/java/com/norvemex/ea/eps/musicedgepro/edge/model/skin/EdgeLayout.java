/*
 * A RelativeLayout that inflates the mini edge-skin preview into itself. It exposes the title text
 * and the back, next and play/pause images as public fields for callers to fill. Each constructor
 * stores the context before calling init, since init needs it to inflate.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.R;

public class EdgeLayout extends RelativeLayout {
    Context context;
    View shapeView;
    View previewRoot;

    public ImageView backButton;
    public TextView songTitle;
    public ImageView nextButton;
    public ImageView playPauseButton;


    public EdgeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public EdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public EdgeLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        // With this layout as root, the inflated views become its children and the call returns
        // this layout, so previewRoot.findViewById and findViewById search the same tree.
        previewRoot = inflate(context, R.layout.skin_preview_edge_mini, this);
        shapeView = previewRoot.findViewById(R.id.shape_edg);
        songTitle = (TextView) findViewById(R.id.text_song_edg);
        nextButton = (ImageView) findViewById(R.id.image_next);
        playPauseButton = (ImageView) findViewById(R.id.image_playpause);
        backButton = (ImageView) findViewById(R.id.image_back);


    }
}
