/*
 * Draws three filled bars that jump to random heights. A task that reposts itself redraws them
 * every 250 ms while the window is visible. Bars start white, and setColor repaints them in a
 * given color.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norvemex.ea.eps.musicedgepro.R;

import java.util.Random;

public class MusicVisualizer extends View {


    Paint barPaint;

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(getResources().getColor(R.color.white));
        // Removing first keeps a single refresh chain running.
        removeCallbacks(refreshTask);
        post(refreshTask);

    }


    Random random;

    {
        random = new Random();
    }


    /**
     * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the result equals the
     * input.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, dp, getResources().getDisplayMetrics()
        );
    }

    /**
     * Reposts itself before invalidating, so redraws keep coming about four times a second until
     * removeCallbacks cancels it.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            postDelayed(this, 250);
            invalidate();
        }
    };


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Bars sit at fifths of the width, shifted by 0, 5 and 10 px; with width 100 they span
        // 20–40, 45–65 and 70–90. Each top is random in [0, height/1.2) and each bottom is the
        // view height, so every bar is more than a sixth of the height tall.
        canvas.drawRect(dpToPx(0 + widthPx / 5 * 1), dpToPx(random.nextInt((int) (getHeight() / 1.2f))), dpToPx(0 + widthPx / 5 * 2), dpToPx(heightPx), barPaint);
        canvas.drawRect(dpToPx(5 + widthPx / 5 * 2), dpToPx(random.nextInt((int) (getHeight() / 1.2f))), dpToPx(5 + widthPx / 5 * 3), dpToPx(heightPx), barPaint);
        canvas.drawRect(dpToPx(10 + widthPx / 5 * 3), dpToPx(random.nextInt((int) (getHeight() / 1.2f))), dpToPx(10 + widthPx / 5 * 4), dpToPx(heightPx), barPaint);

    }

    int heightPx;
    int widthPx;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        heightPx = dpToPx(h);
        widthPx = dpToPx(w);


    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only GONE stops the task; INVISIBLE leaves it running.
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
