package com.norvemex.ea.eps.musicedgepro.api;

import c.b_2;
import c.c.o;
import c.c.t;
import c.c.x;

import com.norvemex.ea.eps.musicedgepro.api.model.AlbumResponse;
import com.norvemex.ea.eps.musicedgepro.api.model.ArtistResponse;
import com.norvemex.ea.eps.musicedgepro.api.model.SearchResponse;

public interface MusicApiService {

    /**
     * Method and format are fixed in the path string; only the artist name varies.
     */
    @o(a = "?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    b_2<ArtistResponse> getArtistInfo(@t(a = "artist") String artist);

    /**
     * Both the album name and the artist name are sent.
     */
    @o(a = "?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    b_2<AlbumResponse> getAlbumInfo(@t(a = "album") String album, @t(a = "artist") String artist);

    /**
     * The annotation gives no path, so path decides the target on every call.
     */
    @o
    b_2<SearchResponse> searchItunes(@x String path, @t(a = "term") String term, @t(a = "entity") String entity);

}
