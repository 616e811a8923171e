/*
 * Draws a row of narrow bars whose heights change at random on each redraw, with the fill stepping
 * through ten color resources, one per frame. onSizeChanged works out bar count, slot width and
 * gap from the width, and onDraw lays the bars out from them. With the shaped attribute on, which
 * is the default, bars near both ends stay short. The 250 ms refresh runs after startRefreshing or
 * when the window turns visible. It stops on stopRefreshing or when the window goes GONE.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;

import java.util.Random;

public class MusicVisualizerCustom extends View {


    Paint barPaint;

    boolean  shaped;

    public MusicVisualizerCustom(Context context) {
        this(context, null);
    }

    public MusicVisualizerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyVisuaView);
        // Index 0 is the first attribute of MyVisuaView, and an unset attribute gives true; the
        // array is recycled once read.
        shaped = typedArray.getBoolean(0, true);
        typedArray.recycle();

        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        // No refresh is posted here, so drawing repeats only after startRefreshing or a visibility
        // change.
        removeCallbacks(refreshTask);

    }

    Random random;

    {
        random = new Random();
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, dp, getResources().getDisplayMetrics()
        );
    }

    public void stopRefreshing(){
        removeCallbacks(refreshTask);
    }

    /**
     * Removing before posting keeps one refresh chain even if this is called again.
     */
    public void startRefreshing(){
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    private Runnable refreshTask = new Runnable() {
        public void run() {
            postDelayed(this, 250);
            invalidate();
        }
    };

    int[] barColors = {
            R.color.color1,
            R.color.color2,
            R.color.color3,
            R.color.color4,
            R.color.color5,
            R.color.color6,
            R.color.color7,
            R.color.color8,
            R.color.color9,
            R.color.color10
    };

    int colorIndex = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each frame takes the next of the ten colors and wraps to the first after the tenth, so a
        // color given to setColor lasts only until the next frame.
        barPaint.setColor(getResources().getColor(barColors[colorIndex]));
        colorIndex++;
        if (colorIndex >= 10) {
            colorIndex = 0;
        }
        // Catches the ArithmeticException when slotCount is 0, and nextInt's exception when a view
        // so short makes its bound 0; the rest of that frame is then skipped.
        try {
            // Draws bars 2 through barCount−1, so barCount 50 gives 48 bars. Each left edge is the
            // slot width times (i−1), plus one gap per bar drawn before it.
            for (int i = 2; i < barCount; i++) {
                if (!shaped){
                    // Unshaped, every bar gets the full top range [0, height/1.2).
                    canvas.drawRect(dpToPx((widthPx / slotCount) * (i - 1) + (gap * (i - 2))), dpToPx(random.nextInt((int) (getHeight() / 1.2f))), dpToPx((widthPx / slotCount) * (i) + (gap * (i-2))), dpToPx(heightPx), barPaint);
                } else {
                    // bars near both edges stay lower than the bars in the middle
                    if (i < 5){
                        // The top is the height minus up to a quarter of it, so these bars rise at
                        // most a quarter; the half branches rise at most half. With barCount 50, i
                        // 2–4 and 46–49 use a quarter, 5–7 and 43–45 use half, and 8–42 use the
                        // full range. Left-side tests come first, so on narrow views they win over
                        // the right-side ones.
                        canvas.drawRect(dpToPx((widthPx / slotCount) * (i - 1) + (gap * (i - 2))), dpToPx(getHeight() - random.nextInt((int) (getHeight() / 4))), dpToPx((widthPx / slotCount) * (i ) + (gap * (i - 2))), dpToPx(heightPx), barPaint);
                    } else
                    if (i < 8){
                        canvas.drawRect(dpToPx((widthPx / slotCount) * (i - 1) + (gap * (i - 2))), dpToPx(getHeight() - random.nextInt((int) (getHeight() / 2))), dpToPx((widthPx / slotCount) * (i ) + (gap * (i - 2))), dpToPx(heightPx), barPaint);
                    } else
                    if (i > barCount - 5){
                        canvas.drawRect(dpToPx((widthPx / slotCount) * (i - 1) + (gap * (i - 2))), dpToPx(getHeight() - random.nextInt((int) (getHeight() / 4))), dpToPx((widthPx / slotCount) * (i ) + (gap * (i-2))), dpToPx(heightPx), barPaint);
                    } else
                    if (i > barCount - 8){
                        canvas.drawRect(dpToPx((widthPx / slotCount) * (i - 1) + (gap * (i - 2))), dpToPx(getHeight() - random.nextInt((int) (getHeight() / 2))), dpToPx((widthPx / slotCount) * (i ) + (gap * (i-2))), dpToPx(heightPx), barPaint);
                    } else {
                        canvas.drawRect(dpToPx((widthPx / slotCount) * (i - 1) + (gap * (i - 2))), dpToPx(random.nextInt((int) (getHeight() / 1.2f))), dpToPx((widthPx / slotCount) * (i) + (gap * (i - 2))), dpToPx(heightPx), barPaint);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    int heightPx;
    int widthPx;

    int slotCount;

    int barCount;

    int gap;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        heightPx = dpToPx(h);
        widthPx = dpToPx(w);

        // One dp in pixels, added between neighbouring bars.
        gap  = DensityUtils.dpToPx(getContext(), 1.0f);
        // slotCount is how many 5 dp units fit in the width, so widthPx / slotCount comes out near
        // 5 dp. With 1 dp = 2 px and width 600, slotCount is 60 and barCount 50. Each bar is then
        // 10 px wide with a 2 px gap: bar 2 spans 10–20 and bar 3 spans 22–32.
        slotCount = widthPx / DensityUtils.dpToPx(getContext(), 5.0f);
        // barCount is below slotCount, so bars stop short of the right edge.
        barCount = widthPx / DensityUtils.dpToPx(getContext(), 6.0f);

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            removeCallbacks(refreshTask);
            post(refreshTask);
        } else if (visibility == View.GONE) {
            removeCallbacks(refreshTask);
        }
    }

    public void setColor(int color) {
        barPaint.setColor(color);
        invalidate();

    }
}
