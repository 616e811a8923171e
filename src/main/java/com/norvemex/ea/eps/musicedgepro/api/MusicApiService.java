/*
 * Declares the Retrofit endpoints. Two lookups, for artist and album, are posted to the client's
 * base URL with fixed method and format query parameters; a search is posted to a URL the caller
 * supplies. Gson turns each JSON body into the matching model class.
 */
package com.norvemex.ea.eps.musicedgepro.api;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import com.norvemex.ea.eps.musicedgepro.api.model.AlbumResponse;
import com.norvemex.ea.eps.musicedgepro.api.model.ArtistResponse;
import com.norvemex.ea.eps.musicedgepro.api.model.SearchResponse;

public interface MusicApiService {

    @POST("?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    Call<ArtistResponse> getArtistInfo(@Query("artist") String artist);

    @POST("?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    Call<AlbumResponse> getAlbumInfo(@Query("album") String album, @Query("artist") String artist);

    @POST
    Call<SearchResponse> searchItunes(@Url String path, @Query("term") String term, @Query("entity") String entity);

}
