package com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.R;

/**
 * The permissions of the recorder and the song cutter. Each check answers true when the app holds
 * the permission; otherwise it asks for it and answers false, so the user acts again once granted.
 */
public class PermissionChecker {

    public static boolean hasRecordPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        return false;
    }

    /** Setting a default ringtone, alarm or notification sound needs the write-settings grant. */
    public static boolean hasWriteSettingsPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(activity)) {
            return true;
        }
        Toast.makeText(activity, R.string.write_settings_desc, Toast.LENGTH_LONG).show();
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }
}
