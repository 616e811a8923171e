package com.norvemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

/**
 * Lets time pass as on a phone: delayed steps run and the screen draws a frame each 16 ms, which is
 * what moves scrolling pagers and lists (PhoneHost.settle only runs what is due now).
 */
public final class TestFrames {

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

    private TestFrames() {
    }
}
