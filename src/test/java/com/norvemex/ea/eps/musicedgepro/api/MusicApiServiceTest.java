/*
 * Runs the art lookup API through Retrofit against an ArtServiceStandIn that serves the files of a
 * temporary art folder. Artist, album and search calls are checked, including an artist with no
 * images.
 */
package com.norvemex.ea.eps.musicedgepro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvemex.ea.eps.musicedgepro.api.model.ArtistResponse;
import com.norvemex.ea.eps.musicedgepro.api.model.SearchResponse;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;
import com.norvemex.host.artserver.ArtServiceStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import retrofit2.Response;

/** The online art lookup, against the stand-in of its service on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class MusicApiServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void looksUpArtistAndAlbumImagesAndSearches() throws Exception {
        File art = folder.newFolder("art");
        // Both files get the same bytes; the image check later reads back the first of them, 0x89.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        // The file names follow "artist" and "artist - album", matching the artist and album
        // looked up below.
        for (String name : new String[]{"Ana Sol.png", "Ana Sol - Neon.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(art, name))) {
                out.write(png);
            }
        }
        // The song in the same folder gives the search call its track name, album and track
        // number.
        TestSongs.make(art, "Glow", "Ana Sol", "Neon", "Pop", 1, 1);
        // The host is created only for its effect on the app and is not kept; it gets no music
        // folder.
        new PhoneHost(null);
        ArtServiceStandIn server = new ArtServiceStandIn(art, 0);
        try {
            // The base URL is stored before the client is built, so the API calls go to this
            // server.
            Preferences.getInstance().putString(Preferences.PreferenceKey.API_BASE_URL, server.getBaseUrl());
            MusicApiService api = RetrofitProvider.getClient().create(MusicApiService.class);

            Response<ArtistResponse> artist = api.getArtistInfo("Ana Sol").execute();
            assertEquals("max-age=600", artist.headers().get("Cache-Control"));
            String image = artist.body().artist.images.get(0).text;
            // The first image URL is opened and must start with the first byte written to the
            // files.
            try (InputStream in = new URL(image).openStream()) {
                assertEquals(0x89, in.read());
            }
            assertTrue(api.getAlbumInfo("Neon", "Ana Sol").execute().body().album.images.get(0).text.endsWith(".png"));
            // An unknown artist gets a body whose image list is empty rather than missing.
            assertTrue(api.getArtistInfo("Nobody").execute().body().artist.images.isEmpty());

            // searchItunes takes a full URL as its first argument, here the server's search path.
            SearchResponse.SearchResult found = api.searchItunes(server.getBaseUrl() + "search", "glow", "song")
                    .execute().body().results.get(0);
            assertEquals("Glow", found.trackName);
            assertEquals("Neon", found.collectionName);
            assertEquals(1, found.trackNumber);
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
