/*
 * Holds one album's id, name, artist and cover string as public fields, filled by the constructor
 * in argument order.
 */
package com.norvemex.ea.eps.musicedgepro.model;

public class Album {

    public long id;
    public String name;
    public String artist;
    public String cover;

    public Album(long id, String name, String artist, String cover) {

        this.id         = id;
        this.name       = name;
        this.artist     = artist;
        this.cover      = cover;

    }

}
