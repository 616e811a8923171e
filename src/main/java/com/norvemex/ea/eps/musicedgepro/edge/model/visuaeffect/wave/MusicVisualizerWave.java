/*
 * Draws a wave of smoothed curves whose heights jump to random targets and glide there over a few
 * frames. The constructor reads styled attributes into the fields, builds the paint, and calls
 * initialize, which sizes the point arrays from density. show posts refreshTask, which reposts
 * itself every 250 ms and invalidates the view. Each onDraw moves the points one step between
 * previous and target heights, and draws fresh targets every frameCount frames. hide, or the
 * window becoming GONE, removes the task, and onSizeChanged sets pointWidth to -1 so the next draw
 * lays out x positions again.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.wave;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;

import java.util.Random;

public class MusicVisualizerWave extends View {

    private float strokeWidth = 6f;
    private float density = 0.25f;
    private AnimationSpeed animationSpeed = AnimationSpeed.MEDIUM;
    private WaveAlignment alignment = WaveAlignment.BOTTOM;
    protected FillStyle style = FillStyle.FILL;
    private boolean running = true;

    Paint paint;

    private Random random;

    private float pointWidth;

    /**
     * Reposting before invalidating keeps one loop alive until removeCallbacks; a second post
     * would start a second loop, which is why show removes first.
     */
    private Runnable refreshTask = new Runnable() {
        @Override public void run() {
            MusicVisualizerWave.this.postDelayed(this, 250);
            MusicVisualizerWave.this.invalidate();
        }
    };

    private Rect clipBounds;

    private Path wavePath;

    /**
     * Number of segments; every array holds pointCount + 1 points so the last point reaches the
     * right edge.
     */
    private int pointCount;

    private int frameCount;

    /**
     * Zero means the next onDraw must pick new targets before tweening.
     */
    private int frameIndex;

    private PointF[] points;
    private float[] previousHeights;
    private float[] targetHeights;
    private PointF[] controlPoints1;
    private PointF[] controlPoints2;

    public MusicVisualizerWave(Context context) {
        this(context, null);
    }

    public MusicVisualizerWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.BaseVisualizer, 0, 0);
        // Attributes are read by index, and any that are unset keep the defaults passed here;
        // recycle runs in finally even if parsing throws.
        if (a != null && a.length() > 0) {
            try {
                density = a.getFloat(1, 0.25f);
                strokeWidth = a.getDimension(6, 6);

                // Upper bound in dp for the random heights; it stays 0 when no attributes are
                // given, which the guard in onDraw turns into a bound of 1.
                range = a.getInteger(3, 40);

                String fillStyle = a.getString(5);
                if (fillStyle != null && !fillStyle.equals("")) {
                    if(fillStyle.toLowerCase().equals("outline"))
                        style = FillStyle.OUTLINE;
                    else
                        style = FillStyle.FILL;
                }

                String align = a.getString(2);
                if (align != null && !align.equals("")) {
                    if(align.toLowerCase().equals("top"))
                        alignment = WaveAlignment.TOP;
                    else
                        alignment = WaveAlignment.BOTTOM;
                }

                String speed = a.getString(4);
                if (speed != null && !speed.equals("")) {
                    // Any text other than slow or fast falls back to MEDIUM.
                    animationSpeed = AnimationSpeed.MEDIUM;
                    if(speed.toLowerCase().equals("slow"))
                        animationSpeed = AnimationSpeed.SLOW;
                    else if(speed.toLowerCase().equals("fast"))
                        animationSpeed = AnimationSpeed.FAST;
                }
            } finally {
                a.recycle();
            }
        }

        // Set up the wave paint
        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        // The paint style is fixed here from style, once per instance.
        paint.setStyle(style == FillStyle.FILL ? Paint.Style.FILL : Paint.Style.STROKE);

        initialize();
        // Construction does not start animating; only show posts refreshTask.
        removeCallbacks(refreshTask);
    }

    /**
     * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this returns dp cut to
     * an int.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                dp, getResources().getDisplayMetrics());
    }

    private void initialize()  {
        // Example: the default density 0.25 gives 53 * 0.25 = 13.25, cut to 13 segments; the floor
        // of 3 keeps random.nextInt and the curve loop supplied with points.
        pointCount = (int) (53 * density);
        if (pointCount < 3) pointCount = 3;

        // -1 tells onDraw to lay out x positions on its next pass.
        pointWidth = -1;
        frameIndex = 0;
        // frameCount must be set before onDraw divides by it.
        setAnimationSpeed(animationSpeed);

        random = new Random();
        clipBounds = new Rect();

        wavePath = new Path();
        previousHeights = new float[pointCount + 1];
        targetHeights = new float[pointCount + 1];
        points = new PointF[pointCount + 1];
        controlPoints1 = new PointF[pointCount + 1];
        controlPoints2 = new PointF[pointCount + 1];

        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF();
            controlPoints1[i] = new PointF();
            controlPoints2[i] = new PointF();
        }
    }

    public void hide() {
        hidden = true;
        visible = false;
        setVisibility(View.GONE);
        removeCallbacks(refreshTask);
    }
    public void show() {
        removeCallbacks(refreshTask);
        visible = true;
        hidden = false;
        setVisibility(View.VISIBLE);
        // Fades in while the first refresh is queued.
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
        post(refreshTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pointWidth == -1) {
            // 获取View可见区域
            canvas.getClipBounds(clipBounds);
            //宽度除以点的数量得点与点的距离
            pointWidth = canvas.getWidth() / pointCount;

            for (int i = 0; i < points.length; i++) {
                float x = clipBounds.left + (i * pointWidth);
                // Alignment only sets the resting y; every later target is measured up from the
                // bottom.
                float y = alignment == WaveAlignment.TOP ? clipBounds.top : clipBounds.bottom;
                previousHeights[i] = y;
                targetHeights[i] = y;
                points[i].set(x, y);
            }
        }
        if (running) {
            wavePath.rewind();

            if (frameIndex == 0) {
                // The old target of a random index below pointCount is taken before the loop
                // overwrites it, then reused for the last point.
                float rand = targetHeights[random.nextInt(pointCount)];

                for (int i = 0; i < points.length; i++) {
                    // Example: with range 40 and level -1, heights fall in [0, dpToPx(41)); the
                    // guard keeps the dp argument at least 1.
                    float h = random.nextInt(DensityUtils.dpToPx(getContext(), range-level>0?range-level:1));
                    float y = clipBounds.bottom - (h);

                    // The new tween starts from the old target, which the points reached on the
                    // last frame.
                    previousHeights[i] = targetHeights[i];
                    targetHeights[i] = y;
                }

                targetHeights[points.length - 1] = rand;
            }

            // Incrementing first means MEDIUM (3 frames) moves 1/3, 2/3 and then exactly onto the
            // target.
            frameIndex++;

            // Tween points
            for (int i = 0; i < points.length; i++) {
                points[i].y = previousHeights[i] + ((float) frameIndex / frameCount * (targetHeights[i] - previousHeights[i]));
            }

            if (frameIndex == frameCount) {
                frameIndex = 0;
            }

            // Both control points sit at the segment's x midpoint with the y of each end, giving
            // flat tangents at every point; index 0 is unused.
            for (int i = 1; i < points.length; i++) {
                controlPoints1[i].set((points[i].x + points[i-1].x) / 2, points[i-1].y);
                controlPoints2[i].set((points[i].x + points[i-1].x) / 2, points[i].y);
            }

            wavePath.moveTo(points[0].x, points[0].y);

            for (int i = 1; i < points.length; i++) {
                wavePath.cubicTo(controlPoints1[i].x, controlPoints1[i].y,
                        controlPoints2[i].x, controlPoints2[i].y,
                        points[i].x, points[i].y);
            }

            if (style == FillStyle.FILL) {
                // Fill closes the curve down to both bottom corners.
                wavePath.lineTo(clipBounds.right, clipBounds.bottom);
                wavePath.lineTo(clipBounds.left, clipBounds.bottom);
                wavePath.close();
            }

            canvas.drawPath(wavePath, paint);

        }

        super.onDraw(canvas);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setAnimationSpeed(AnimationSpeed animationSpeed) {
        this.animationSpeed = animationSpeed;
        // SLOW has ordinal 0, giving 4 frames, or about one second per target at 250 ms each; FAST
        // gives 2.
        this.frameCount = 4 - this.animationSpeed.ordinal();
    }



    private boolean hidden = false;
    private boolean visible = false;

    int width;
    int height;
    int unitPx;
    int barWidth;
    int barGap;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces the next onDraw to recompute spacing for the new size.
        pointWidth = -1;
        this.height = dpToPx(h);
        this.width = dpToPx(w);
        this.unitPx = DensityUtils.dpToPx(getContext(), 1.0f);
        this.barWidth = width / DensityUtils.dpToPx(getContext(), 5.0f);
        this.barGap = width / DensityUtils.dpToPx(getContext(), 6.0f);
    }

    private int range;

    /**
     * At -1, range - level is range + 1.
     */
    private int level = -1;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only GONE stops the loop; INVISIBLE keeps posting redraws.
        if (visibility == View.GONE) {
            removeCallbacks(refreshTask);
        }

    }

    int[] colors = new int[]{
            R.color.color3, R.color.color4, R.color.color5, R.color.color6, R.color.color7, R.color.color8,
            R.color.color9, R.color.color10, R.color.color1, R.color.color2
    };

    int colorIndex = 0;

}
