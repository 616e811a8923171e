package com.norvemex.ea.eps.musicedgepro.queue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.preferences.FontUtils;
import com.norvemex.ea.eps.musicedgepro.tagEditor.Id3TagEditorActivity;

/**
 * The owner is passed through a constructor. Exactly one of fragment or activity is set, depending
 * on which constructor was used; a dialog the system re-creates (after a rotation) takes the owner
 * back as its target fragment, or else its activity.
 */
@SuppressLint("ValidFragment")
public class PermissionRequestDialog extends DialogFragment {

	private Fragment fragment = null;
	private Activity activity = null;

	public PermissionRequestDialog() {
	}

	public PermissionRequestDialog(Activity a) {
		this.activity = a;
	}

	public PermissionRequestDialog(Fragment f) {
		this.fragment = f;
		setTargetFragment(f, 29);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (fragment == null && activity == null) {
			fragment = getTargetFragment();
			if (fragment == null) activity = getActivity();
		}
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.ask_for_permission_dailog, null);
		TextView line1 = (TextView) view.findViewById(R.id.text_line_number_1);
		TextView line2 = (TextView) view.findViewById(R.id.text_line_number_2);
		TextView line3 = (TextView) view.findViewById(R.id.text_line_number_3);
		TextView line4 = (TextView) view.findViewById(R.id.text_line_number_4);
		TextView line5 = (TextView) view.findViewById(R.id.text_line_number_5);
		TextView line6 = (TextView) view.findViewById(R.id.text_line_number_6);
		TextView line7 = (TextView) view.findViewById(R.id.text_line_number_7);


		line1.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
		line2.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Bold-Font"));
		line3.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
		line4.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
		line5.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
		line6.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Bold-Font"));
		line7.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));


		builder.setView(view);
		builder.setTitle(R.string.grant_permission);
		builder.setNegativeButton(R.string.no,
				(dialog, which) -> {
					dialog.dismiss();
					// Declining closes the host only when it is an Id3TagEditorActivity. Anywhere
					// else, only the dialog closes.
					if(getActivity() instanceof Id3TagEditorActivity)
						getActivity().finish();
				});
		builder.setPositiveButton(R.string.yes,
				(dialog, which) -> {
					// Opens the system picker so the user can choose a directory tree. The result
					// comes back with request code 29, which the receiving onActivityResult must
					// match.
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					// When the dialog was built with a Fragment, the fragment starts the picker so
					// that its own onActivityResult gets the result. Otherwise the Activity starts
					// it.
					if(fragment == null)
						activity.startActivityForResult(intent, 29);
					else
						fragment.startActivityForResult(intent, 29);
					dialog.dismiss();
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
