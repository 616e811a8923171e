/*
 * Writes a silent 16-bit mono PCM WAV with writeSilence, then fills its title, artist, album,
 * genre and track through jaudiotagger and commits them; album repeats make for a numbered set.
 */
package com.norvemex.host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Makes short tagged WAV files for the media store stand-in. */
public final class TestSongs {

    /**
     * Creates dir if needed and names the file from the title with each non-word character
     * replaced by an underscore, so All I Want becomes All_I_Want.wav; the audio is 8000 Hz.
     */
    public static File make(File dir, String title, String artist, String album, String genre, int track, int seconds)
            throws Exception {
        dir.mkdirs();
        File file = new File(dir, title.replaceAll("\\W", "_") + ".wav");
        writeSilence(file, 8000, seconds);
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, genre);
        tag.setField(FieldKey.TRACK, String.valueOf(track));
        audio.commit();
        return file;
    }

    /** A 16-bit mono PCM WAV of silence. */
    /** Song 1 to count by Band (album Record, genre Rock, track i), each seconds long. */
    public static void album(File dir, int count, int seconds) throws Exception {
        // Runs i from 1 to count inclusive; a count of 0 makes no files.
        for (int i = 1; i <= count; i++) {
            make(dir, "Song " + i, "Band", "Record", "Rock", i, seconds);
        }
    }

    public static void writeSilence(File file, int sampleRate, int seconds) throws IOException {
        // Two bytes per mono 16-bit sample: 8000 Hz for 3 seconds gives 48000 data bytes.
        int bytes = sampleRate * 2 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes; the RIFF size is the 36 header bytes that follow it plus the data.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(sampleRate));
            out.writeInt(Integer.reverseBytes(sampleRate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            out.write(new byte[bytes]);
        }
    }

    private TestSongs() {
    }
}
