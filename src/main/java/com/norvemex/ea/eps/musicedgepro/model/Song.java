/*
 * Mutable value object for one track. It is Serializable so song lists can travel in Intent
 * extras, and Cloneable so callers can take copies.
 */
package com.norvemex.ea.eps.musicedgepro.model;

import java.io.Serializable;

public class Song implements Serializable, Cloneable {

    public long id;
    public String title;
    public String artist;
    public long albumId;
    public String album;
    public long duration;
    public String path;
    public int trackNumber;
    public long artistId;

    /**
     * Parameter order differs from field order: album comes before albumId, artist and artistId
     * follow path-wise order, and duration comes last.
     */
    public Song(long id, String title, String album, long albumId, String artist, long artistId, String path, int trackNumber, long duration) {

        this.id             = id;
        this.title          = title;
        this.artist         = artist;
        this.albumId        = albumId;
        this.album          = album;
        this.duration       = duration;
        this.path           = path;
        this.trackNumber    = trackNumber;
        this.artistId       = artistId;

    }

    /**
     * Object.clone() copies every field one by one; the String fields are shared with the copy
     * rather than duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
