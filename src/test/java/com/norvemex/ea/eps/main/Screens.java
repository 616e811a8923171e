package com.norvemex.ea.eps.main;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences.PreferenceKey;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The phone these screens' tests start with, and what a finger and the passing of time do on them. */
public final class Screens {

    /** A phone with Song 1 to 3 (Band, album Record, genre Rock, tracks 1 to 3), each seconds long. */
    public static PhoneHost phone(TemporaryFolder folder, int seconds) throws Exception {
        File music = folder.newFolder("music");
        TestSongs.album(music, 3, seconds);
        return phone(music);
    }

    /** A phone with Song 1 and 2 by Band (Record, Rock; Song 2 in the folder live) and Song 3 by Solo (Alone, Jazz). */
    public static PhoneHost twoArtists(TemporaryFolder folder) throws Exception {
        File music = folder.newFolder("music");
        TestSongs.make(music, "Song 1", "Band", "Record", "Rock", 1, 3);
        TestSongs.make(new File(music, "live"), "Song 2", "Band", "Record", "Rock", 2, 3);
        TestSongs.make(music, "Song 3", "Solo", "Alone", "Jazz", 1, 3);
        return phone(music);
    }

    /** A phone with the folder's songs, its first start's remove-ads dialog already closed. */
    public static PhoneHost phone(File music) {
        PhoneHost host = new PhoneHost(music);
        Preferences.getInstance().putBoolean(PreferenceKey.SORRY_USER, false);
        return host;
    }

    /** Puts a 100 x 100 cover of one colour into the song's tag, as a tag editor does. */
    public static void cover(File song, int argb) throws Exception {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[100 * 100];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, 100, 100, pixels, 0, 100);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Artwork artwork = ArtworkFactory.getNew();
        artwork.setBinaryData(png.toByteArray());
        artwork.setMimeType("image/png");
        AudioFile audio = AudioFileIO.read(song);
        audio.getTag().setField(artwork);
        audio.commit();
    }

    /** Gives the song of that title in root/music a cover and saves it alone as the queue, as a stopped player leaves it. */
    public static void queueWithCover(PhoneHost host, File root, String title) throws Exception {
        cover(new File(root, "music/" + title.replaceAll("\\W", "_") + ".wav"), 0xFFCC2200);
        host.mediaStore.scan(root);
        ArrayList<Song> queue = MediaQuery.getSongs("SONGS", "");
        queue.removeIf(s -> !s.title.equals(title));
        Common.getInstance().getDatabase().saveQueue(queue);
    }

    /** Opens the library screen as the edge panel and the notification do. */
    public static SSmusicActivity openLibrary(PhoneHost host) {
        SSmusicActivity screen = (SSmusicActivity) host.start(new Intent(host.app, SSmusicActivity.class));
        host.pass(500);
        return screen;
    }

    public static String text(PhoneHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** The media store's id of the genre. */
    public static String genreId(String name) {
        try (Cursor cursor = Common.getInstance().getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + "=?", new String[]{name}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private Screens() {
    }
}
