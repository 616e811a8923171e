package com.norvemex.ea.eps.musicedgepro.api.model;

import com.google.a.a.c_2;

import java.util.ArrayList;

public class AlbumResponse{

    @c_2(a = "album")
    public AlbumImages album;

    public static class AlbumImages {

        @c_2(a = "image")
        public ArrayList<AlbumImage> images;

    }

    public static class AlbumImage {

        /**
         * The key "#text" is not a valid Java name, hence the field name text.
         */
        @c_2(a = "#text")
        public String text;

    }

}
