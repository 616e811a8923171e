package com.norvemex.ea.eps.musicedgepro.api.model;

import com.google.a.a.c_2;

import java.util.ArrayList;

public class ArtistResponse {

    @c_2(a = "artist")
    public ArtistImages artist;

    public static class ArtistImages {

        @c_2(a = "image")
        public ArrayList<ArtistImage> images;

    }

    public static class ArtistImage {

        /**
         * The key "#text" is not a valid Java name, hence the field name text.
         */
        @c_2(a = "#text")
        public String text;

    }

}
