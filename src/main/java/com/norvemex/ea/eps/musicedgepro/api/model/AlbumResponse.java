/*
 * Gson model for an album lookup reply; keeps only the image list under "album", reading each
 * entry's "#text" value into text.
 */
package com.norvemex.ea.eps.musicedgepro.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AlbumResponse{

    @SerializedName("album")
    public AlbumImages album;

    public static class AlbumImages {

        @SerializedName("image")
        public ArrayList<AlbumImage> images;

    }

    public static class AlbumImage {

        @SerializedName("#text")
        public String text;

    }

}
