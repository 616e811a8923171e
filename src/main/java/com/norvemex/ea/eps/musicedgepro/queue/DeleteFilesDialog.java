/*
 * Asks the user to confirm permanent deletion of a list of songs. On yes, it passes that list to
 * DeleteFilesTask along with the listener from setCallback. setFiles must be called before the
 * dialog is shown, because onCreateDialog reads the list to build the message and a null list
 * would throw there.
 */
package com.norvemex.ea.eps.musicedgepro.queue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.callbacks.AlbumActionListener;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.tasks.DeleteFilesTask;

import java.io.File;
import java.util.ArrayList;

public class DeleteFilesDialog extends DialogFragment {
	private ArrayList<Song> files;
	private AlbumActionListener callback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete);
		StringBuilder message = new StringBuilder();
		message.append(getString(R.string.these_files_will_be_deleted_permanently)
				+ "\n \n");
		// Each song's path is reduced to its last name part, so a path such as /music/a.mp3 shows
		// as "a.mp3.", one per line.
		for (int i = 0; i < files.size(); i++) {
			File f = new File(files.get(i).path);
			message.append(f.getName() + ".\n");
		}
		builder.setMessage(message);
		builder.setNegativeButton(R.string.no,
				(dialog, which) -> dismiss());
		builder.setPositiveButton(R.string.yes,
				(dialog, which) -> {
					dismiss();
					try {
						// The task gets the same list that was shown in the message, and the
						// callback from setCallback, which stays null if setCallback was never
						// called.
						DeleteFilesTask dft = new DeleteFilesTask(getActivity());
						dft.setCallback(callback);
						dft.execute(files);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();

	}

	public void setCallback(AlbumActionListener callback) {
		this.callback = callback;
	}

	public void setFiles(ArrayList<Song> files) {
		this.files = files;
	}

}
