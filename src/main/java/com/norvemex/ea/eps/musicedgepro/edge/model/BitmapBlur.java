/*
 * Returns a new, smaller blurred bitmap, or null for a null source; the source bitmap is left
 * unchanged. Shrinking first means the box blur, which reads (2·radius+1)² pixels for each output
 * pixel, runs over far fewer pixels.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap for the screens' backgrounds: it is scaled down by scale, blurred with a box
 * blur of the given radius, and returned at that small size (views stretch it back).
 */
public class BitmapBlur {

    public static Bitmap blur(Bitmap source, float scale, int radius) {
        if (source == null) {
            return null;
        }
        // A scale of 0.25 turns 400×200 into 100×50. Math.max(1, ...) keeps at least one pixel on
        // each side.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        // The copy is mutable ARGB_8888, so setPixels can write back into it.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Results go to a separate array, so each average uses neighbours that have not been
        // blurred yet.
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Clamping repeats the border pixels, so every window has n =
                        // (2·radius+1)² samples, for example 25 for radius 2.
                        int px = Math.min(width - 1, Math.max(0, x + dx));
                        int py = Math.min(height - 1, Math.max(0, y + dy));
                        int c = pixels[py * width + px];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        bitmap.setPixels(out, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
