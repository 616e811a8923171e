package com.norvemex.host.artserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the online art service the app's api.MusicApiService talks to (Last.fm's
 * artist.getinfo and album.getinfo, and the iTunes-style search whose URL the caller gives),
 * which can't be reached here. A small HTTP server on 127.0.0.1, built from a folder:
 * <ul>
 * <li>image files (png, jpg, jpeg, gif, webp) named "&lt;artist&gt;.png" or
 * "&lt;artist&gt; - &lt;album&gt;.png" (names match case-insensitively), served at
 * /images/&lt;file&gt;;</li>
 * <li>the tags of the audio files in the folder and its subfolders, read with jaudiotagger.</li>
 * </ul>
 * Requests, by any HTTP method (the app POSTs them):
 * <ul>
 * <li>?method=artist.getinfo&amp;artist=A → {"artist":{"name":A,"image":[{"#text":url,"size":s}…]}};</li>
 * <li>?method=album.getinfo&amp;album=B&amp;artist=A → {"album":{"name":B,"artist":A,"image":[…]}};</li>
 * <li>…/search?term=T&amp;entity=E → {"resultCount":n,"results":[…]}: one result per artist
 * (E = musicArtist), per album (E = album) or else per track whose artist, album and title
 * hold every word of T, with artistName, collectionName, trackName, primaryGenreName,
 * artworkUrl100, releaseDate, trackCount and trackNumber as the tags give them.</li>
 * </ul>
 * An artist or album without an image file answers an empty image list; a search that matches
 * nothing answers no results. Run: {@code main(folder, port)}, port 0 for any; it prints the base URL.
 */
public class ArtServiceStandIn {

    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};
    private static final List<String> IMAGE_TYPES = Arrays.asList("png", "jpg", "jpeg", "gif", "webp");
    /** Held so that its level stays set: jaudiotagger logs every chunk it reads. */
    private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");

    private final File folder;
    private final HttpServer server;
    /** One entry per audio file: artist, album, title, genre, year, track, track total. */
    private final List<String[]> tracks = new ArrayList<>();

    public ArtServiceStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        TAG_LOG.setLevel(Level.OFF);
        scan(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ArtServiceStandIn standIn = new ArtServiceStandIn(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println(standIn.getBaseUrl());
    }

    /** Ends with "/", as Retrofit wants a base URL. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            Tag tag;
            try {
                tag = AudioFileIO.read(file).getTag();
            } catch (Exception e) {
                continue;
            }
            tracks.add(new String[]{first(tag, FieldKey.ARTIST), first(tag, FieldKey.ALBUM),
                    first(tag, FieldKey.TITLE), first(tag, FieldKey.GENRE), first(tag, FieldKey.YEAR),
                    first(tag, FieldKey.TRACK), first(tag, FieldKey.TRACK_TOTAL)});
        }
    }

    private static String first(Tag tag, FieldKey key) {
        try {
            String value = tag == null ? null : tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/images/")) {
            File image = image(path.substring("/images/".length()));
            if (image == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, URLConnection.guessContentTypeFromName(image.getName()),
                        Files.readAllBytes(image.toPath()));
            }
            return;
        }
        JsonObject answer = new JsonObject();
        if (path.endsWith("/search")) {
            JsonArray results = search(query.get("term"), query.get("entity"));
            answer.addProperty("resultCount", results.size());
            answer.add("results", results);
        } else if ("artist.getinfo".equals(query.get("method"))) {
            JsonObject artist = new JsonObject();
            artist.addProperty("name", query.get("artist"));
            artist.add("image", images(query.get("artist")));
            answer.add("artist", artist);
        } else if ("album.getinfo".equals(query.get("method"))) {
            JsonObject album = new JsonObject();
            album.addProperty("name", query.get("album"));
            album.addProperty("artist", query.get("artist"));
            album.add("image", images(query.get("artist") + " - " + query.get("album")));
            answer.add("album", album);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The image file of the folder whose name without extension is the given one, or null. */
    private File image(String name) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            if (file.isFile() && dot > 0 && IMAGE_TYPES.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT))
                    && (fileName.equals(name) || fileName.substring(0, dot).equalsIgnoreCase(name))) {
                return file;
            }
        }
        return null;
    }

    private String imageUrl(String name) {
        File image = image(name);
        if (image == null) {
            return null;
        }
        try {
            return new URI("http", null, "127.0.0.1", server.getAddress().getPort(),
                    "/images/" + image.getName(), null, null).toASCIIString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The image in every size the service lists, or none when the folder has no such image. */
    private JsonArray images(String name) {
        JsonArray images = new JsonArray();
        String url = imageUrl(name);
        for (int size = 0; url != null && size < SIZES.length; size++) {
            JsonObject image = new JsonObject();
            image.addProperty("#text", url);
            image.addProperty("size", SIZES[size]);
            images.add(image);
        }
        return images;
    }

    private JsonArray search(String term, String entity) {
        JsonArray results = new JsonArray();
        Set<String> seen = new HashSet<>();
        String[] words = Objects.toString(term, "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        boolean byArtist = "musicArtist".equals(entity), byAlbum = "album".equals(entity);
        for (String[] track : tracks) {
            String text = (Objects.toString(track[0], "") + " " + (byArtist ? "" : Objects.toString(track[1], "")
                    + " " + (byAlbum ? "" : Objects.toString(track[2], "")))).toLowerCase(Locale.ROOT);
            boolean matches = !words[0].isEmpty();
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (!matches || (byArtist && !seen.add(track[0])) || (byAlbum && !seen.add(track[0] + " - " + track[1]))) {
                continue;
            }
            JsonObject result = new JsonObject();
            result.addProperty("wrapperType", byArtist ? "artist" : byAlbum ? "collection" : "track");
            result.addProperty("artistName", track[0]);
            result.addProperty("primaryGenreName", track[3]);
            if (!byArtist) {
                result.addProperty("collectionName", track[1]);
                result.addProperty("artworkUrl100", imageUrl(track[0] + " - " + track[1]));
                result.addProperty("releaseDate", track[4]);
                result.addProperty("trackCount", trackCount(track));
            }
            if (!byArtist && !byAlbum) {
                result.addProperty("trackName", track[2]);
                result.addProperty("trackNumber", number(track[5]));
            }
            results.add(result);
        }
        return results;
    }

    /** The album's track total from the tag, else the number of its files in the folder. */
    private int trackCount(String[] track) {
        Integer total = number(track[6]);
        if (total != null) {
            return total;
        }
        int count = 0;
        for (String[] other : tracks) {
            if (Objects.equals(other[0], track[0]) && Objects.equals(other[1], track[1])) {
                count++;
            }
        }
        return count;
    }

    /** The leading number of a tag value such as "3/12", or null. */
    private static Integer number(String value) {
        int end = 0;
        while (value != null && end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(value.substring(0, end));
    }
}
