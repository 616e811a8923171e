package com.norvemex.ea.eps.musicedgepro.queue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

import java.util.ArrayList;

/**
 * Asks for a name and creates a MediaStore playlist with it, holding the songs given to the
 * constructor or the song ids of the "PLAYLIST_IDS" argument (none for an empty playlist). Screens
 * that list playlists hear UPDATE_PLAYLIST.
 */
public class CreatePlaylistDialog extends DialogFragment {
    private ArrayList<Song> songs;

    public CreatePlaylistDialog() {
    }

    @SuppressLint("ValidFragment")
    public CreatePlaylistDialog(Context context, ArrayList<Song> songs) {
        this.songs = songs;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.create_playlist, null);
        final EditText nameField = view.findViewById(R.id.edit_text_playlist);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_playlist)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> createPlaylist(nameField.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void createPlaylist(String name) {
        Context context = getActivity().getApplicationContext();
        long playlistId = name.isEmpty() ? -1 : MediaUris.createPlaylist(context, name);
        if (playlistId < 0) {
            return;
        }
        ArrayList<Song> members = songs != null ? songs : new ArrayList<>();
        long[] ids = getArguments() == null ? null : getArguments().getLongArray("PLAYLIST_IDS");
        if (songs == null && ids != null) {
            // Adding a song to a playlist needs only its id.
            for (long id : ids) {
                members.add(new Song(id, "", "", -1, "", -1, "", 0, 0));
            }
        }
        if (!members.isEmpty()) {
            MediaUris.addToPlaylist(context, playlistId, members);
        }
        context.sendBroadcast(new Intent("UPDATE_PLAYLIST").setPackage(context.getPackageName()));
    }
}
