/*
 * Lets the user rename the MediaStore playlist whose id comes from the PLAYLIST_ID argument.
 * onCreateDialog loads the current name into the text field, and each text change re-runs
 * updateRenameButton. That method disables the positive button for a blank name and labels it
 * overwrite when another playlist already has the typed name. On confirm, any such other playlist
 * is deleted first, then the row with playlistId gets the new name and the given PlaylistFragment,
 * if any, is refreshed through onResume.
 */
package com.norvemex.ea.eps.musicedgepro.queue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.playList.PlaylistFragment;
import com.norvemex.ea.eps.musicedgepro.preferences.FontUtils;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

public class RenamePlaylistDialog extends DialogFragment {
	private EditText nameField;
	private Common appContext;
	private Long playlistId;
	/**
	 * Name loaded when the dialog is built; typing it back counts as a rename, never an overwrite,
	 * both in the button label and in the confirm handler.
	 */
	private String originalName;
	/**
	 * Set only by the one-argument constructor; a dialog made with the empty constructor skips the
	 * refresh after renaming.
	 */
	PlaylistFragment listener;

	public RenamePlaylistDialog() {
	}

	@SuppressLint("ValidFragment")
	public RenamePlaylistDialog(PlaylistFragment listener) {
		this.listener = listener;
	}

	/**
	 * Returns the NAME of the playlist with this _id, or an empty name when the query finds no row.
	 */
	private String getPlaylistName(long pid) {
		Cursor c = MediaUris.query(
				appContext.getApplicationContext(),
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Playlists.NAME}, "_id=?", new String[]{Long.valueOf(pid)
						+ ""}, MediaStore.Audio.Playlists.NAME);
		String playListName = "";
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				playListName = c
						.getString(0);
			}
			c.close();
		}
		return playListName;
	}

	private void updateRenameButton() {
		String name = nameField.getText().toString();
		// Names of only whitespace count as empty, so three spaces disable the button, while the
		// confirm handler itself rejects only a zero-length name.
		if ((name.trim().length() == 0)) {
			((AlertDialog) getDialog()).getButton(
					DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		} else {

			((AlertDialog) getDialog()).getButton(
					DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			// Example: when renaming Rock while a playlist Jazz exists, typing Jazz finds an id of
			// 0 or more that differs from Rock, so the label becomes overwrite; typing Rock again
			// keeps rename.
			if (findPlaylistId(name) < 0 || originalName.equals(name)) {
				((AlertDialog) getDialog()).getButton(
						DialogInterface.BUTTON_POSITIVE).setText(
						R.string.rename);
			} else {
				((AlertDialog) getDialog()).getButton(
						DialogInterface.BUTTON_POSITIVE).setText(
						R.string.overwrite);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction

		appContext = (Common) getActivity().getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflate = getActivity().getLayoutInflater();
		View view = inflate.inflate(R.layout.create_playlist, null);
		nameField = (EditText) view
				.findViewById(R.id.edit_text_playlist);
		nameField.requestFocus();
		nameField.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Book-Font"));
		// The id must be stored in the arguments under PLAYLIST_ID; Bundle.getLong yields 0 when
		// that key is absent.
		playlistId = getArguments().getLong(
				"PLAYLIST_ID");
		originalName = getPlaylistName(playlistId);
		nameField.setText(originalName);
		nameField.setSelection(originalName.length());
		nameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s,
									  int start, int before, int count) {
				updateRenameButton();
			}
		});
		builder.setView(view);
		builder.setTitle(R.string.rename_playlist);
		builder.setPositiveButton(R.string.rename,
				(dialog, which) -> {
					String name = (nameField)
							.getText().toString();
					if (name != null && name.length() > 0) {
						ContentResolver resolver = getActivity()
								.getContentResolver();
						// Overwrite: the other playlist of this name gives way to the renamed one.
						int other = findPlaylistId(name);
						// Skipped when the name is unchanged, because the match found would then
						// be this playlist itself.
						if (other >= 0 && !originalName.equals(name)) {
							MediaUris.deletePlaylist(getActivity(), String.valueOf(other));
						}
						ContentValues values = new ContentValues(1);
						values.put(MediaStore.Audio.Playlists.NAME,
								name);
						// The row is chosen by playlistId, so after an overwrite the renamed
						// playlist keeps its own id.
						resolver.update(
								MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
								values, "_id=?",
								new String[]{playlistId + ""});
						Toast.makeText(
								getActivity(),
								R.string.play_list_renamed,
								Toast.LENGTH_SHORT).show();
						if(listener!=null)
							listener.onResume();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				(dialog, which) ->
						dialog.dismiss());

		// Create the AlertDialog object and return it
		return builder.create();

	}

	/**
	 * Returns the _id of the first playlist whose name matches exactly, or -1 when none matches or
	 * the query returns a null cursor.
	 */
	public int findPlaylistId(String name) {
		ContentResolver resolver = getActivity()
				.getContentResolver();
		Cursor c = resolver
				.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Audio.Playlists._ID},
						"name=?", new String[]{name},
						MediaStore.Audio.Playlists.NAME);
		int id = -1;
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				id = c.getInt(0);

			}
			c.close();
		}
		return id;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateDialog, so getDialog() already holds the AlertDialog whose window is
		// changed here.
		super.onActivityCreated(savedInstanceState);
		// Show the soft keyboard automatically
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
