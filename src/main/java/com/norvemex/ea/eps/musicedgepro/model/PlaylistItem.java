/*
 * Plain mutable holder for one playlist row: identifier, display name, subtitle, position and
 * count, all set by the constructor.
 */
package com.norvemex.ea.eps.musicedgepro.model;

public class PlaylistItem {

    public long id;
    public String name;
    public String subtitle;
    public int position;
    public int count;

    public PlaylistItem(long id, String name, String subtitle, int position, int count) {

        this.id         = id;
        this.name       = name;
        this.subtitle   = subtitle;
        this.position   = position;
        this.count      = count;

    }

}
