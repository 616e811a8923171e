/*
 * Serializable wrapper that lets a whole song list travel as one Intent extra; the list is kept by
 * reference, not copied.
 */
package com.norvemex.ea.eps.musicedgepro.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SongList implements Serializable {

    private ArrayList<Song> songs;

    public SongList(ArrayList<Song> songs) {
        this.songs = songs;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

}
