/*
 * Groups static helpers that keep no state of their own: pixel sizes read from resources and the
 * display, bitmap decoding and circular cropping, and a donation dialog that hands the purchase to
 * BillingHelper.
 */
package com.norvemex.ea.eps.musicedgepro.edge.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.WindowManager;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.BillingHelper;

/**
 * Screen sizes, unit conversion and small bitmap helpers.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 48 dp at density 2.75 is 132 px, and 10.5 dp at density 1.5
        // is 15.75, which rounds to 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getNavigationBarHeight(Context context) {
        // Looks up the platform's own dimension by name; getIdentifier returns 0 when no such
        // resource exists, and that gives 0 here.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static Bitmap decodeBitmap(byte[] data) {
        // A null array gives null, as does any data BitmapFactory cannot decode.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** A round copy of the bitmap's centre square. */
    public static Bitmap makeCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Draws an opaque disc first; SRC_IN then keeps the source's pixels only where that disc
        // is.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the longer side: a 300x200 source gives a 200 px square drawn
        // from x -50, so 50 px are cut from each side.
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
        return output;
    }

    /** Offers a donation, bought through the billing helper. */
    public static void showDonateDialog(final BillingHelper helper, Activity activity) {
        // The cancel button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.donate)
                .setMessage(R.string.donate_message)
                .setPositiveButton(R.string.donate, (dialog, which) -> helper.purchase("norvemex_donate"))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
