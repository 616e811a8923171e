/*
 * Draws and edits a colour choice as two stacked bars. The colour bar blends through the COLORS
 * list, and the alpha bar fades the current base colour from transparent to opaque. Each thumb is
 * placed by its 0 to 100 position. A touch picks a bar on the down event and drags that bar until
 * release. Setters and touches both clamp the position, redraw and notify through
 * onPositionChanged.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;

/**
 * Two sliders in one view: a colour bar (upper half) and an alpha bar (lower half), each with
 * positions 0 to 100. Every change, by touch or by a setter, reports both positions and the
 * resulting colour to the listener.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private static final int MAX_POSITION = 100;
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF colorBar = new RectF();
    private final RectF alphaBar = new RectF();
    private float thumbRadius;
    /**
     * Both bars start at the middle position.
     */
    private int colorBarPosition = 50;
    private int alphaBarPosition = 50;
    /**
     * This is set on the down event and kept for the whole gesture, so dragging across the midline
     * keeps moving the same bar.
     */
    private boolean touchingColorBar;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = DensityUtils.dpToPx(context, 8f);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        onPositionChanged();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        onPositionChanged();
    }

    /** The colour at the colour bar's position, with the alpha bar's alpha. */
    public int getColor() {
        // Alpha is worked out with integer arithmetic: position 50 gives 255*50/100 = 127, and
        // position 100 gives 255.
        return ColorUtils.setAlphaComponent(baseColor(), 255 * alphaBarPosition / MAX_POSITION);
    }

    private int baseColor() {
        // The position is mapped onto the 7 gaps between the 8 colours. Position 50 gives 3.5,
        // which blends GREEN and CYAN halfway. Position 100 gives 7.0, and capping the index at 6
        // blends MAGENTA to WHITE at 1.0, giving WHITE without reading past the array.
        float scaled = (float) colorBarPosition / MAX_POSITION * (COLORS.length - 1);
        int index = Math.min((int) scaled, COLORS.length - 2);
        return ColorUtils.blendARGB(COLORS[index], COLORS[index + 1], scaled - index);
    }

    private void onPositionChanged() {
        invalidate();
        if (listener != null) {
            listener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each bar is thumbRadius tall and centred at a quarter and three quarters of the height.
        // Both are inset by thumbRadius at each end, so a thumb at 0 or 100 stays inside the view.
        float barHalfHeight = thumbRadius / 2;
        colorBar.set(thumbRadius, h / 4f - barHalfHeight, w - thumbRadius, h / 4f + barHalfHeight);
        alphaBar.set(thumbRadius, h * 3 / 4f - barHalfHeight, w - thumbRadius, h * 3 / 4f + barHalfHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // The gradient spaces COLORS evenly, matching baseColor's mapping, so the thumb's fill
        // matches the bar under it.
        paint.setShader(new LinearGradient(colorBar.left, 0, colorBar.right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(colorBar, thumbRadius, thumbRadius, paint);
        int base = baseColor();
        // The alpha bar's gradient is built from the current base colour, so it changes whenever
        // the colour bar moves.
        paint.setShader(new LinearGradient(alphaBar.left, 0, alphaBar.right, 0,
                ColorUtils.setAlphaComponent(base, 0), ColorUtils.setAlphaComponent(base, 255), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(alphaBar, thumbRadius, thumbRadius, paint);
        // The shader is cleared so the thumbs are painted in plain colours.
        paint.setShader(null);
        drawThumb(canvas, colorBar, colorBarPosition, base);
        drawThumb(canvas, alphaBar, alphaBarPosition, getColor());
    }

    private void drawThumb(Canvas canvas, RectF bar, int position, int color) {
        // A position maps linearly along the bar: left plus width times position over 100.
        float x = bar.left + bar.width() * position / MAX_POSITION;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, bar.centerY(), thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thumbRadius / 4);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(x, bar.centerY(), thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The top half selects the colour bar. The parent is told not to intercept, so a
            // scrolling container does not take over the drag.
            touchingColorBar = event.getY() < getHeight() / 2f;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            RectF bar = touchingColorBar ? colorBar : alphaBar;
            // The touch x maps back to a position. With the bar's left at 24 and width 200, a
            // touch at 124 gives 50. Touches past either end give values below 0 or above 100,
            // which the setters clamp.
            int position = Math.round((event.getX() - bar.left) / bar.width() * MAX_POSITION);
            if (touchingColorBar) {
                setColorBarPosition(position);
            } else {
                setAlphaBarPosition(position);
            }
        }
        // Returning true for every action keeps the gesture coming to this view. Up and other
        // actions change nothing.
        return true;
    }
}
