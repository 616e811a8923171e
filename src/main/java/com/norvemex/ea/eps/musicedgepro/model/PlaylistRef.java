/*
 * Plain holder pairing a playlist identifier with its name.
 */
package com.norvemex.ea.eps.musicedgepro.model;

public class PlaylistRef {

    public long id;
    public String name;

    public PlaylistRef(long id, String name) {

        this.id         = id;
        this.name       = name;

    }

}
