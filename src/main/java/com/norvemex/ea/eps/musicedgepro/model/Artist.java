/*
 * Holds one artist's id, name, image URI string, track count and album count as public mutable
 * fields, filled by the constructor in argument order.
 */
package com.norvemex.ea.eps.musicedgepro.model;

public class Artist {

    public long id;
    public String name;
    public String imageUri;
    public int trackCount;
    public int albumCount;

    public Artist(long id, String name, String imageUri, int trackCount, int albumCount) {

        this.id         = id;
        this.name       = name;
        this.imageUri   = imageUri;
        this.trackCount = trackCount;
        this.albumCount = albumCount;

    }

}
