/*
 * Gson model for a search reply: a results list whose entries map JSON keys onto fields. Two
 * fields take different names: primaryGenreName becomes genreName and artworkUrl100 becomes
 * artworkUrl.
 */
package com.norvemex.ea.eps.musicedgepro.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {

    @SerializedName("results")
    public List<SearchResult> results;

    public static class SearchResult {

        @SerializedName("artistName")
        public String artistName;

        @SerializedName("collectionName")
        public String collectionName;

        @SerializedName("trackName")
        public String trackName;

        @SerializedName("primaryGenreName")
        public String genreName;

        @SerializedName("artworkUrl100")
        public String artworkUrl;

        @SerializedName("releaseDate")
        public String releaseDate;

        /**
         * A missing numeric key leaves these ints at 0; releaseDate is kept as the raw string.
         */
        @SerializedName("trackCount")
        public int trackCount;

        @SerializedName("trackNumber")
        public int trackNumber;

    }

}
