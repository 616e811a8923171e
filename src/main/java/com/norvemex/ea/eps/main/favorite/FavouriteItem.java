package com.norvemex.ea.eps.main.favorite;

/**
 * A favourite album, artist or genre. type is the screen it came from (AlbumActivity, or the
 * CALL_FROM_CLASS of ActivityCommon), value its id, label the localised kind.
 */
public class FavouriteItem {

    public String title;
    public String type;
    public String value;
    public String imageUrl;
    public String subtitle;
    public String artist;
    public String label;

    public FavouriteItem(String title, String type, String value, String imageUrl, String subtitle, String artist, String label) {

        this.title      = title;
        this.type       = type;
        this.value      = value;
        this.imageUrl   = imageUrl;
        this.subtitle   = subtitle;
        this.artist     = artist;
        this.label      = label;

    }

}
