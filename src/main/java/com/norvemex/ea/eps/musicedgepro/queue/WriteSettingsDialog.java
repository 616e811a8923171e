/*
 * Explains, under the set-ringtone title, that the app needs the permission to modify system
 * settings. On OK it opens the system screen that grants that permission for this app's package.
 */
package com.norvemex.ea.eps.musicedgepro.queue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.norvemex.ea.eps.musicedgepro.R;

public class WriteSettingsDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_ringtone);
		builder.setMessage(R.string.write_settings_desc);
		builder.setPositiveButton(R.string.ok,
				(dialog, which) -> {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI with this app's package name opens the settings entry for
					// this app itself rather than a general list.
					intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
					getActivity().startActivity(intent);
					dismiss();
				});
		builder.setNegativeButton(R.string.cancel,
				(dialog, which) ->
					dismiss());

		// Create the AlertDialog object and return it
		return builder.create();

	}
}
