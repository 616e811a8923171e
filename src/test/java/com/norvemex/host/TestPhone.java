package com.norvemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.time.Duration;

/**
 * What a phone does beyond PhoneHost: frames drawn as time passes, taps on rows of a list.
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
