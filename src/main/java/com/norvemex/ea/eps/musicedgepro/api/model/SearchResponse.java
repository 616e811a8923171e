package com.norvemex.ea.eps.musicedgepro.api.model;

import com.google.a.a.c_2;

import java.util.List;

public class SearchResponse {

    @c_2(a = "results")
    public List<SearchResult> results;

    public static class SearchResult {

        @c_2(a = "artistName")
        public String artistName;

        @c_2(a = "collectionName")
        public String collectionName;

        @c_2(a = "trackName")
        public String trackName;

        @c_2(a = "primaryGenreName")
        public String genreName;

        @c_2(a = "artworkUrl100")
        public String artworkUrl;

        /**
         * Kept as the raw string; no date parsing happens here.
         */
        @c_2(a = "releaseDate")
        public String releaseDate;

        /**
         * Primitive ints default to 0, so an absent trackCount or trackNumber reads as 0.
         */
        @c_2(a = "trackCount")
        public int trackCount;

        @c_2(a = "trackNumber")
        public int trackNumber;

    }

}
