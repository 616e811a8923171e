package com.norvemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.TextView;

import java.time.Duration;

/**
 * What a phone does beyond PhoneHost: frames drawn as time passes, a finger dragging a bar, taps on
 * rows of a list.
 */
public final class TestPhone {

    /**
     * Lets time pass: delayed steps run and the screen draws a frame each 16 ms, which is what
     * moves scrolling pagers and lists (PhoneHost.settle only runs what is due now).
     */
    public static void pass(PhoneHost host, int ms) {
        Bitmap frame = null;
        for (int elapsed = 0; elapsed < ms; elapsed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            View window = host.screen();
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                frame = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                        Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(frame));
        }
        host.settle();
    }

    /**
     * Drags a seek bar to the given share of its width, as a finger does: down at the end away from
     * the thumb, across the middle, and up at the place.
     */
    public static void drag(AbsSeekBar bar, float share) {
        float from = bar.getProgress() < bar.getMax() / 2 ? 1 : 0;
        float[] at = {from, 0.5f, share, share};
        int[] action = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < at.length; i++) {
            float x = bar.getPaddingLeft() + at[i] * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action[i], x, 1, 0));
        }
    }

    /** Taps the row of a list (a dialog's choices, a popup menu's window) that shows the text. */
    public static void tapRow(PhoneHost host, View window, String text) {
        View view = withText(window, text);
        while (!(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        AbsListView list = (AbsListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private TestPhone() {
    }
}
