package com.norvemex.ea.eps.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvemex.ea.eps.musicedgepro.database.DatabaseHelper;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.host.PhoneHost;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** What a finger and the passing of time do on these screens, for their tests. */
public final class Screens {

    /** Lets time pass as on a phone: delayed steps run and the screen draws a frame each 16 ms. */
    public static void wait(PhoneHost host, int ms) {
        for (int frame = 0; frame < ms / 16; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            View window = host.screen();
            window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                    Bitmap.Config.ARGB_8888)));
        }
        host.settle();
    }

    /** A finger put down on the view and lifted dy pixels lower after ms milliseconds. */
    public static void touch(PhoneHost host, View view, float dy, long ms) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5 + dy, 0));
        host.settle();
    }

    /** A quick tap on a view that reacts to touches rather than clicks. */
    public static void press(PhoneHost host, String idOrText) {
        touch(host, host.find(idOrText), 0, 50);
    }

    /**
     * The app's settings and database are singletons that outlive a test's application: each
     * test starts with new ones, made for its own application.
     */
    public static void freshApp() {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    private Screens() {
    }
}
