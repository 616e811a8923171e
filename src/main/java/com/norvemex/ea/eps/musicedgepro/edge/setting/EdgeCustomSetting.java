/*
 * Settings screen for the screen-edge swipe handle that MainService keeps in a window: its side,
 * vertical position, width, height and color. bindViews loads saved values into the controls and
 * only then attaches listeners. Each change is written to ShortcutStore and applied at once to
 * MainService's static views and layout params through its WindowManager. Seek bar progress is
 * treated as a percentage and converted in onProgressChanged, and onStopTrackingTouch stores both
 * the converted value and the raw progress that restoreSettings reads back. Leaving by the back
 * key or the toolbar arrow shows an interstitial ad first.
 */
package com.norvemex.ea.eps.musicedgepro.edge.setting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.ads.AdManager;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.edge.model.ColorSeekBar;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;

public class EdgeCustomSetting extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    Toolbar toolbar;
    ImageView fullScrollButton;
    ScrollView scrollContainer;
    ColorSeekBar colorSeekBar;
    /**
     * These flags give an immersive, stable layout with a light navigation bar. They are applied
     * in onCreate before the content view is set.
     */
    final int uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    /**
     * Set when a set_opacity seek bar reports progress here; this class neither stores nor applies
     * it.
     */
    int opacity;
    private SeekBar positionSeekBar, widthSeekBar, heightSeekBar;
    private RadioButton rightButton, leftButton;
    private int positionProgress, widthProgress, heightProgress;
    private float edgePosition, edgeWidth, edgeHeight;
    /**
     * Edge width in dp at progress 100; the width bar maps linearly from 0 up to this value.
     */
    private final int maxWidth = 13;
    /**
     * Edge height in dp at progress 100; the height bar maps linearly from 0 up to this value.
     */
    private final int maxHeight = 150;
    private AdManager adManager;

    public EdgeCustomSetting() {
        // The ad manager is created with the activity and initialized in onCreate with the
        // application context.
        adManager = new AdManager();
    }

    private void bindViews() {
        positionSeekBar = (SeekBar) findViewById(R.id.set_position);
        widthSeekBar = (SeekBar) findViewById(R.id.set_width);
        heightSeekBar = (SeekBar) findViewById(R.id.set_height);
        rightButton = (RadioButton) findViewById(R.id.set_right);
        leftButton = (RadioButton) findViewById(R.id.set_left);
        colorSeekBar = (ColorSeekBar) findViewById(R.id.colorSlider);

        // Restoring runs before any listener is attached, so setting the saved progress and checks
        // does not trigger writes or service starts.
        restoreSettings();

        // Only the checked event does any work. Unchecking the other button fires its listener
        // with false, which does nothing, so the pair behaves as a radio group. The side is saved,
        // then MainService is started with an action naming it.
        rightButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                leftButton.setChecked(false);
                ShortcutStore.putString(this, "SET_EDGE_DIRECTION", "right");
                try {
                    Intent i = new Intent(this, MainService.class);
                    i.setAction("ACTION_RIGHT");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Mirrors the right-side listener: it saves "left" and sends ACTION_LEFT.
        leftButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                rightButton.setChecked(false);
                ShortcutStore.putString(this, "SET_EDGE_DIRECTION", "left");
                try {
                    Intent i = new Intent(this, MainService.class);
                    i.setAction("ACTION_LEFT");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        positionSeekBar.setOnSeekBarChangeListener(this);
        widthSeekBar.setOnSeekBarChangeListener(this);
        heightSeekBar.setOnSeekBarChangeListener(this);

        // Recolors both edge backgrounds on the service's views, then saves the color and both bar
        // positions. If recoloring throws, the save lines are never reached and nothing is stored.
        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            try {
                ((GradientDrawable) MainService.swipeContainer.edgeLeft.getBackground()).setColor(color);
                ((GradientDrawable) MainService.swipeContainer.edgeRight.getBackground()).setColor(color);
                ShortcutStore.putInt(this, "SET_EDGE_COLOR", color);
                ShortcutStore.putInt(this, "SET_EDGE_COLOR_POS", colorBarPosition);
                ShortcutStore.putInt(this, "SET_EDGE_COLOR_A_POS", alphaBarPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void restoreSettings() {
        try {
            // -1993 marks a value that was never stored
            if (ShortcutStore.getInt(this, "SEE_BAR_POS_VALUE") != -1993) {
                positionSeekBar.setProgress(ShortcutStore.getInt(this, "SEE_BAR_POS_VALUE"));
            }

            if (ShortcutStore.getInt(this, "SEE_BAR_WIDTH_VALUE") != -1993) {
                widthSeekBar.setProgress(ShortcutStore.getInt(this, "SEE_BAR_WIDTH_VALUE"));
            }

            if (ShortcutStore.getInt(this, "SEE_BAR_HEIGHT_VALUE") != -1993) {
                heightSeekBar.setProgress(ShortcutStore.getInt(this, "SEE_BAR_HEIGHT_VALUE"));
            }

            // Any stored direction other than "right" selects the left side.
            if (ShortcutStore.getValue(this, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightButton.setChecked(true);
                leftButton.setChecked(false);
            } else {
                rightButton.setChecked(false);
                leftButton.setChecked(true);
            }

            // The stored color acts as the marker that a color was ever chosen. Without one, both
            // bars start at position 50.
            if (ShortcutStore.getInt(this, "SET_EDGE_COLOR") != -1993) {
                colorSeekBar.setColorBarPosition(ShortcutStore.getInt(this, "SET_EDGE_COLOR_POS"));
                colorSeekBar.setAlphaBarPosition(ShortcutStore.getInt(this, "SET_EDGE_COLOR_A_POS"));
            } else {
                colorSeekBar.setColorBarPosition(50);
                colorSeekBar.setAlphaBarPosition(50);
            }

        } catch (Exception e) {
            // An exception at any step leaves the remaining controls at their layout defaults.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is requested before super finishes the activity.
        adManager.showInterstitial();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.full_scroll:
                // Jumps the settings list to its bottom.
                scrollContainer.fullScroll(View.FOCUS_DOWN);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_LAYOUT_NO_LIMITS lets the window draw under the system bars. That is why the scroll
        // area and the button get navigation-bar margins at the end of onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_setting_edg);
        adManager.initAds(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Edge Custom");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // bindViews runs before scrollContainer is assigned. onClick needs scrollContainer, but it
        // is set a few lines later, before any click can arrive.
        bindViews();
        fullScrollButton = (ImageView) findViewById(R.id.full_scroll);
        fullScrollButton.setOnClickListener(this);
        scrollContainer = (ScrollView) findViewById(R.id.layout_container);

        // The bottom margin equal to the navigation bar height keeps the scrolling content from
        // sitting under that bar.
        int navHeight = DensityUtils.getNavigationBarHeight(this);

        RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) scrollContainer.getLayoutParams();
        scrollParams.setMargins(0, 0, 0, navHeight);
        scrollContainer.setLayoutParams(scrollParams);

        RelativeLayout.LayoutParams scrollButtonParams = (RelativeLayout.LayoutParams) fullScrollButton.getLayoutParams();
        // The button sits 20 dp from the right edge and 20 dp above the navigation bar.
        scrollButtonParams.setMargins(0, 0, DensityUtils.dpToPx(this, 20.0F), navHeight + DensityUtils.dpToPx(this, 20.0F));
        fullScrollButton.setLayoutParams(scrollButtonParams);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.set_position) {
            positionProgress = progress;
            // Maps progress to a y offset on the real screen height. For example, progress 25 on a
            // screen height of 2400 gives 600.
            edgePosition = (float) positionProgress / 100 * MainService.getRealScreenSize(this).y;

        }

        if (seekBar.getId() == R.id.set_width) {
            widthProgress = progress;
            // Progress 50 gives 6.5 dp. The store keeps the truncated 6, but the layout uses the
            // full 6.5.
            edgeWidth = (float) widthProgress / 100 * maxWidth;
        }

        if (seekBar.getId() == R.id.set_height) {
            heightProgress = progress;
            // Progress 40 gives 60 dp of the 150 maximum.
            edgeHeight = (float) heightProgress / 100 * maxHeight;
        }

        if (seekBar.getId() == R.id.set_opacity) {
            opacity = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.set_width) {
            try {
                // While the width bar is dragged, the edge background is shown fully opaque so the
                // width can be seen. Releasing the bar fades it out again.
                MainService.swipeContainer.edgeBackground.setAlpha(1.0f);
                MainService.swipeContainer.edgeBackground.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Recomputes the derived values from the final progress, so the stored and applied values
        // match where the bar stopped.
        onProgressChanged(seekBar, seekBar.getProgress(), true);
        if (seekBar.getId() == R.id.set_position) {
            // Saves both the converted value and the raw progress. restoreSettings reads only the
            // raw progress back into the bar.
            ShortcutStore.putInt(this, "SET_EDGE_POS", (int) edgePosition);
            ShortcutStore.putInt(this, "SEE_BAR_POS_VALUE", positionProgress);
            try {
                // The converted value is used directly as the window's y, then pushed to the
                // handle view with updateViewLayout.
                MainService.edgeParams.y = (int) edgePosition;
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (seekBar.getId() == R.id.set_width) {
            ShortcutStore.putInt(this, "SET_EDGE_WIDTH", (int) edgeWidth);
            ShortcutStore.putInt(this, "SEE_BAR_WIDTH_VALUE", widthProgress);
            try {
                // Fades the background shown in onStartTrackingTouch back to transparent over 1000
                // ms.
                MainService.swipeContainer.edgeBackground.animate().alpha(0.0f).setDuration(1000);
                // The unrounded width in dp is converted to pixels for the layout params.
                MainService.edgeParams.width = DensityUtils.dpToPx(this, edgeWidth);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (seekBar.getId() == R.id.set_height) {
            ShortcutStore.putInt(this, "SET_EDGE_HEIGHT", (int) edgeHeight);
            ShortcutStore.putInt(this, "SEE_BAR_HEIGHT_VALUE", heightProgress);
            try {
                // The unrounded height in dp is converted to pixels and applied the same way as
                // the width.
                MainService.edgeParams.height = DensityUtils.dpToPx(this, edgeHeight);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
