package com.norvemex.ea.eps.musicedgepro.folder;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The Folders tab: browses the folders from the storage root down. A folder's audio files are the
 * media store's songs that lie directly in it; tapping one plays them all from that song on.
 */
public class DirectoryFragment extends Fragment {

    static final int TYPE_FOLDER = 0;
    static final int TYPE_AUDIO = 3;

    private FolderAdapter adapter;
    private String currentPath = Environment.getExternalStorageDirectory().getPath();
    private ArrayList<String> paths = new ArrayList<>();
    private ArrayList<Integer> types = new ArrayList<>();
    // The audio files of the current folder, in the order of their rows.
    private ArrayList<Song> songs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_directory, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FolderAdapter(this, getContext());
        recyclerView.setAdapter(adapter);
        open(currentPath);
        return recyclerView;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** Shows the parent of the current folder; the file system's root has none. */
    public void navigateUp() {
        File parent = new File(currentPath).getParentFile();
        if (parent != null) {
            open(parent.getPath());
        }
    }

    /** A folder row opens the folder; an audio row plays the folder's audio files from it. */
    public void onItemClick(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (types.get(position) == TYPE_FOLDER) {
            open(paths.get(position));
        } else if (types.get(position) == TYPE_AUDIO) {
            int index = 0;
            for (int i = 0; i < position; i++) {
                if (types.get(i) == TYPE_AUDIO) {
                    index++;
                }
            }
            playFile(index);
        }
    }

    /** The overflow of the file that is the index-th audio file of the folder: plays it. */
    public void onFileOverflow(View view, int index) {
        playFile(index);
    }

    /** The overflow of a folder row: opens the folder. */
    public void onFolderOverflow(View view, int position) {
        onItemClick(position);
    }

    private void playFile(int index) {
        ((Common) getContext().getApplicationContext()).getPlaybackController()
                .playQueueAt(new ArrayList<>(songs), index);
    }

    private void open(String path) {
        currentPath = path;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> subtexts = new ArrayList<>();
        paths = new ArrayList<>();
        types = new ArrayList<>();
        songs = new ArrayList<>();

        File[] folders = new File(path).listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File folder : folders) {
                names.add(folder.getName());
                subtexts.add(folder.getPath());
                paths.add(folder.getPath());
                types.add(TYPE_FOLDER);
            }
        }
        for (Song song : MediaQuery.getSongs("SONGS", null)) {
            if (path.equals(new File(song.path).getParent())) {
                songs.add(song);
            }
        }
        Collections.sort(songs, (a, b) -> new File(a.path).getName().compareToIgnoreCase(new File(b.path).getName()));
        for (Song song : songs) {
            names.add(new File(song.path).getName());
            subtexts.add(song.artist);
            paths.add(song.path);
            types.add(TYPE_AUDIO);
        }
        // The adapter puts the up row in front of the lists.
        adapter.setItems(names, types, subtexts, paths);
    }
}
