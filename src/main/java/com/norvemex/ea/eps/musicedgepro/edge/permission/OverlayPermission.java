package com.norvemex.ea.eps.musicedgepro.edge.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The "draw over other apps" permission the edge panel's windows need (asked for from API 23).
 */
public class OverlayPermission {

    public static boolean isGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Opens the system screen where the user grants it to the given package. */
    public static Intent buildRequestIntent(Context context, String packageName) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
    }
}
