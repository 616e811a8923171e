/*
 * A settings panel for the screen-edge handle that MainService draws, letting the user move it,
 * resize it, recolor it and choose its side. It inflates its layout, restores saved values from
 * ShortcutStore, and then attaches listeners. Seek bar moves are converted to sizes in
 * onProgressChanged, but they are only saved and applied to the overlay window in
 * onStopTrackingTouch. Side and color changes act at once. The overlay is reached through
 * MainService's static fields, so each change to it sits in a try block that logs any failure.
 */
package com.norvemex.ea.eps.musicedgepro.edge.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.edge.model.ColorSeekBar;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;

public class PositionView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    View rootView;
    ColorSeekBar colorBar;
    private SeekBar positionBar;
    private SeekBar widthBar;
    private SeekBar heightBar;
    private RadioButton rightButton;
    private RadioButton leftButton;
    private int positionProgress;
    private int widthProgress;
    private int heightProgress;
    private float positionPx;
    private float widthPx;
    private float heightPx;
    /**
     * Full-scale sizes in dp, scaled by bar progress over 100; progress 50 gives a width of 6.5
     * and a height of 75.
     */
    private final int baseWidth = 13;
    private final int baseHeight = 150;

    public PositionView(Context context) {
        super(context);
        init();
    }

    public PositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        rootView = inflate(getContext(), R.layout.setting_position_view, this);
        positionBar = rootView.findViewById(R.id.set_position);
        widthBar = rootView.findViewById(R.id.set_width);
        heightBar = rootView.findViewById(R.id.set_height);
        rightButton = rootView.findViewById(R.id.set_right);
        leftButton = rootView.findViewById(R.id.set_left);
        colorBar = rootView.findViewById(R.id.colorSlider);
        // Settings load before any listener is attached, so restoring the bars and buttons neither
        // writes the store nor starts the service; a bar's px field is worked out again when a
        // touch on it ends.
        loadSettings();

        // The two radio buttons are kept exclusive by hand, so each listener unchecks the other.
        // The other button's listener then fires with false and does nothing. On a check, the side
        // is saved and MainService is started with a matching action.
        rightButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                leftButton.setChecked(false);
                ShortcutStore.putString(getContext(), "SET_EDGE_DIRECTION", "right");
                try {
                    Intent mainService = new Intent(getContext(), MainService.class);
                    mainService.setAction("ACTION_RIGHT");
                    mainService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startService(mainService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        leftButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                rightButton.setChecked(false);
                ShortcutStore.putString(getContext(), "SET_EDGE_DIRECTION", "left");
                try {
                    Intent mainService = new Intent(getContext(), MainService.class);
                    mainService.setAction("ACTION_LEFT");
                    mainService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startService(mainService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        positionBar.setOnSeekBarChangeListener(this);
        widthBar.setOnSeekBarChangeListener(this);
        heightBar.setOnSeekBarChangeListener(this);

        // Recolors both edge backgrounds directly, then saves the color with both slider positions
        // so loadSettings can restore the slider. If the GradientDrawable cast or a MainService
        // field fails, nothing is saved either.
        colorBar.setOnColorChangeListener((position, alphaPosition, color) -> {
            try {
                GradientDrawable leftEdgeBackground = (GradientDrawable) MainService.swipeContainer.edgeLeft.getBackground();
                leftEdgeBackground.setColor(color);
                GradientDrawable rightEdgeBackground = (GradientDrawable) MainService.swipeContainer.edgeRight.getBackground();
                rightEdgeBackground.setColor(color);

                ShortcutStore.putInt(getContext(), "SET_EDGE_COLOR", color);
                ShortcutStore.putInt(getContext(), "SET_EDGE_COLOR_POS", position);
                ShortcutStore.putInt(getContext(), "SET_EDGE_COLOR_A_POS", alphaPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // -1993 is the stored value for "not set"
    private void loadSettings() {
        try {
            if (ShortcutStore.getInt(getContext(), "SEE_BAR_POS_VALUE") != -1993)
                positionBar.setProgress(ShortcutStore.getInt(getContext(), "SEE_BAR_POS_VALUE"));

            if (ShortcutStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE") != -1993)
                widthBar.setProgress(ShortcutStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE"));

            if (ShortcutStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE") != -1993)
                heightBar.setProgress(ShortcutStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE"));

            // Any stored direction other than "right", in any letter case, selects the left side.
            if (ShortcutStore.getValue(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightButton.setChecked(true);
                leftButton.setChecked(false);
            } else {
                rightButton.setChecked(false);
                leftButton.setChecked(true);
            }

            // Only SET_EDGE_COLOR is checked for the unset marker; the two positions are read on
            // the basis that the color listener always saves all three together.
            if (ShortcutStore.getInt(getContext(), "SET_EDGE_COLOR") != -1993) {
                colorBar.setColorBarPosition(ShortcutStore.getInt(getContext(), "SET_EDGE_COLOR_POS"));
                colorBar.setAlphaBarPosition(ShortcutStore.getInt(getContext(), "SET_EDGE_COLOR_A_POS"));
            } else {
                colorBar.setColorBarPosition(50);
                colorBar.setAlphaBarPosition(50);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.set_position) {
            positionProgress = progress;
            // Position is a percentage of the real screen height; for example, progress 25 on a
            // 2000 px tall screen gives 500, later used as the window's y offset.
            positionPx = (float) progress / 100f * MainService.getRealScreenSize(getContext()).y;
        }

        if (seekBar.getId() == R.id.set_width) {
            widthProgress = progress;
            // Width and height stay in dp here and are converted to pixels only when applied to
            // the window.
            widthPx = (float) baseWidth * ((float) progress / 100f);
        }

        if (seekBar.getId() == R.id.set_height) {
            heightProgress = progress;
            heightPx = (float) baseHeight * ((float) progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While the width bar is being dragged, the edge background is shown fully opaque so the
        // user can see the width; onStopTrackingTouch fades it out again.
        if (seekBar.getId() == R.id.set_width) {
            try {
                MainService.swipeContainer.edgeBackground.setAlpha(1f);
                MainService.swipeContainer.edgeBackground.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Recomputes the derived value from the bar's final progress. Without this, a touch that
        // ends with no progress change would save a derived value of zero for a bar restored by
        // loadSettings.
        onProgressChanged(seekBar, seekBar.getProgress(), true);
        if (seekBar.getId() == R.id.set_position) {
            // Two values are saved: the derived one, truncated to int, and the raw progress, which
            // is what loadSettings puts back on the bar.
            ShortcutStore.putInt(getContext(), "SET_EDGE_POS", (int) positionPx);
            ShortcutStore.putInt(getContext(), "SEE_BAR_POS_VALUE", positionProgress);

            try {
                // If the overlay view isn't attached, updateViewLayout throws; the value is still
                // stored, because the store writes come first.
                MainService.edgeParams.y = (int) positionPx;
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (seekBar.getId() == R.id.set_width) {
            ShortcutStore.putInt(getContext(), "SET_EDGE_WIDTH", (int) widthPx);
            ShortcutStore.putInt(getContext(), "SEE_BAR_WIDTH_VALUE", widthProgress);

            try {
                // The fade starts on a later frame and lasts one second, so it runs while the new
                // width is applied.
                MainService.swipeContainer.edgeBackground.animate().alpha(0f).setDuration(1000L);
                // The stored SET_EDGE_WIDTH is truncated (6.5 becomes 6), while the live window
                // uses the unrounded dp value.
                MainService.edgeParams.width = DensityUtils.dpToPx(getContext(), widthPx);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (seekBar.getId() == R.id.set_height) {
            ShortcutStore.putInt(getContext(), "SET_EDGE_HEIGHT", (int) heightPx);
            ShortcutStore.putInt(getContext(), "SEE_BAR_HEIGHT_VALUE", heightProgress);

            try {
                // Height follows the same path as width, from dp to pixels, but with no background
                // preview during the drag.
                MainService.edgeParams.height = DensityUtils.dpToPx(getContext(), heightPx);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
