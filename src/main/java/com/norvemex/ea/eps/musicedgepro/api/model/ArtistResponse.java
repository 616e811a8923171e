/*
 * Gson model for an artist lookup reply; keeps only the image list under "artist", reading each
 * entry's "#text" value into text.
 */
package com.norvemex.ea.eps.musicedgepro.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ArtistResponse {

    @SerializedName("artist")
    public ArtistImages artist;

    public static class ArtistImages {

        @SerializedName("image")
        public ArrayList<ArtistImage> images;

    }

    public static class ArtistImage {

        @SerializedName("#text")
        public String text;

    }

}
