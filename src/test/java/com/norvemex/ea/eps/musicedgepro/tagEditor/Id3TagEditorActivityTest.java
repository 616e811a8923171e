/*
 * Writes a tagged MP3 into a temporary music folder, builds the host over it, launches on the
 * Songs tab, long-taps the song and sends the EDIT_MODE_TAG broadcast, so every test starts with
 * the tag editor on top. The tests then read the editor's fields and save edits, rereading them
 * from the file and through MediaQuery. They also check that a non-numeric year is refused with a
 * toast, and answer the storage grant dialog with No and, after a recreate, with Yes.
 */
package com.norvemex.ea.eps.musicedgepro.tagEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.queue.PermissionRequestDialog;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The tag editor, opened from the Songs tab's edit bar. */
@RunWith(RobolectricTestRunner.class)
public class Id3TagEditorActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhoneHost host;
    /**
     * The edited file; tests reread it with AudioFileIO, so the checks cover what reached the disk
     * rather than what the editor holds.
     */
    private File song;

    @Before
    public void editorOpenFromTheSongsTab() throws Exception {
        File music = folder.newFolder("music");
        // jaudiotagger 2.2.5 rewrites a tagged WAV with its chunks out of line, so an MP3 it is.
        song = new File(music, "draft.mp3");
        // The stream is closed by try-with-resources before AudioFileIO reads the file below.
        try (OutputStream out = new FileOutputStream(song)) {
            byte[] frame = new byte[417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 26 ms of silence
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x44;
            // 77 frames of 26 ms each give about two seconds of audio: 77 × 26 = 2002 ms.
            for (int i = 0; i < 77; i++) {
                out.write(frame);
            }
        }
        AudioFile audio = AudioFileIO.read(song);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "Draft");
        tag.setField(FieldKey.ARTIST, "Zoe");
        tag.setField(FieldKey.ALBUM, "Demos");
        tag.setField(FieldKey.GENRE, "Pop");
        tag.setField(FieldKey.TRACK, "3");
        // commit writes the fields into the file, and the host is only built over the folder after
        // this, so it meets the tagged file.
        audio.commit();
        host = new PhoneHost(music);
        // Set before launch so the app opens on the Songs tab, where the song's title row can be
        // long-tapped.
        PreferenceManager.getDefaultSharedPreferences(Common.getInstance()).edit()
                .putString("preference_key_startup_screen", "SONGS").commit();
        host.launch();
        host.tap("Ok");
        host.longTap("Draft");
        // The broadcast asks for tag editing of the selected song; settle lets the editor activity
        // start so host.top() returns it.
        Common.getInstance().sendBroadcast(new Intent("EDIT_MODE_TAG"));
        host.settle();
    }

    @Test
    public void showsChangesAndWritesTheTags() throws Exception {
        assertTrue(host.top() instanceof Id3TagEditorActivity);
        assertEquals("Zoe", ((EditText) host.top().findViewById(R.id.tag_artist)).getText().toString());
        assertEquals("3", ((EditText) host.top().findViewById(R.id.tag_track)).getText().toString());

        host.type("tag_title", "Final");
        host.type("tag_year", "2021");
        // Clearing the genre checks that an emptied field is written back as an empty value.
        host.type("tag_genre", "");
        host.tap("tag_save");
        assertNotNull(host.find("Final"));
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Final", tag.getFirst(FieldKey.TITLE));
        assertEquals("2021", tag.getFirst(FieldKey.YEAR));
        assertEquals("", tag.getFirst(FieldKey.GENRE));
        // The folder holds one song, so get(0) is it; the album, never edited, must survive the
        // save.
        Song row = MediaQuery.getSongs("SONGS", "").get(0);
        assertEquals("Final", row.title);
        assertEquals("Demos", row.album);
    }

    @Test
    public void aWrongNumberKeepsTheEditorAndDecliningTheGrantClosesIt() throws Exception {
        host.type("tag_year", "last year");
        host.tap("tag_save");
        assertTrue(host.top() instanceof Id3TagEditorActivity);
        assertEquals(host.top().getString(R.string.tag_number_error), ShadowToast.getTextOfLatestToast());
        // The year is still empty on disk, so the refused save wrote nothing.
        assertEquals("", AudioFileIO.read(song).getTag().getFirst(FieldKey.YEAR));

        Id3TagEditorActivity editor = (Id3TagEditorActivity) host.top();
        // The test shows the grant dialog itself, under the tag PERMISSION, on the editor's
        // fragment manager.
        new PermissionRequestDialog(editor).show(editor.getSupportFragmentManager(), "PERMISSION");
        host.settle();
        host.tap("No");
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theGrantDialogOutlivesARotationAndStillOpensThePicker() {
        Id3TagEditorActivity editor = (Id3TagEditorActivity) host.top();
        new PermissionRequestDialog(editor).show(editor.getSupportFragmentManager(), "PERMISSION");
        host.settle();
        // recreate replaces the activity as a configuration change does; Yes tapped on the
        // restored dialog must still launch the document-tree picker.
        editor.recreate();
        host.settle();
        host.tap("Yes");
        // Exactly one outside request is expected, for ACTION_OPEN_DOCUMENT_TREE.
        assertEquals("[(the app asks: " + Intent.ACTION_OPEN_DOCUMENT_TREE + " )]", host.news().toString());
    }
}
