package com.norvemex.ea.eps.main;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.host.PhoneHost;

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

    /** The app's database helper is a singleton that outlives a test: each test starts it empty. */
    public static void emptyDatabase() {
        SQLiteDatabase db = Common.getInstance().getDatabase().getWritableDatabase();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (tables.moveToNext()) {
                db.delete(tables.getString(0), null, null);
            }
        }
    }

    private Screens() {
    }
}
