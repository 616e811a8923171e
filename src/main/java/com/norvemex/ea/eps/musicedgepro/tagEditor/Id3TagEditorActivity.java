/*
 * Reads a song file's tags with jaudiotagger into six text fields and, on save, writes them back
 * to the file and to the song's media store row. KEYS, COLUMNS and the fields array share one
 * index order (title, artist, album, genre, year, track), so each field maps to one tag key and
 * one column. When the app cannot write the file, open works on a copy in the cache directory;
 * save commits the copy, streams it over the original through a granted document, then deletes the
 * copy. A grant answered with request code 29 is persisted so that save can later find it.
 */
package com.norvemex.ea.eps.musicedgepro.tagEditor;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.queue.PermissionRequestDialog;
import com.norvemex.ea.eps.musicedgepro.tasks.DeleteFilesTask;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows and changes a song file's title, artist, album, genre, year and track (extras SONG_PATH
 * and ALBUM_ID), then updates its media store row and answers RESULT_OK. A file the app may not
 * write (on a removable card) is tagged as a copy and written back through the folder the user
 * grants (request code 29); declining the grant closes the editor.
 */
public class Id3TagEditorActivity extends AppCompatActivity {

    private static final FieldKey[] KEYS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE,
            FieldKey.YEAR, FieldKey.TRACK};
    private static final String[] COLUMNS = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.TRACK};

    private File file;
    private EditText[] fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);
        // A missing SONG_PATH extra makes new File throw a NullPointerException.
        file = new File(getIntent().getStringExtra("SONG_PATH"));
        ((ImageView) findViewById(R.id.tag_cover)).setImageURI(
                MediaUris.getAlbumArtUri(getIntent().getLongExtra("ALBUM_ID", -1)));
        fields = new EditText[]{findViewById(R.id.tag_title), findViewById(R.id.tag_artist),
                findViewById(R.id.tag_album), findViewById(R.id.tag_genre), findViewById(R.id.tag_year),
                findViewById(R.id.tag_track)};
        findViewById(R.id.tag_save).setOnClickListener(view -> save());

        // The dialog is shown only when the file is not writable and no URI grant has been
        // persisted yet; a persisted grant for any folder skips it.
        if (!file.canWrite() && getContentResolver().getPersistedUriPermissions().isEmpty()) {
            new PermissionRequestDialog(this).show(getSupportFragmentManager(), "PERMISSION");
        }
        try {
            // Asking for the tag this way gives an empty default tag when the file has none, so
            // the fields show blank instead of failing.
            Tag tag = open().getTagOrCreateAndSetDefault();
            for (int i = 0; i < KEYS.length; i++) {
                fields[i].setText(tag.getFirst(KEYS[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tag_read_error, Toast.LENGTH_SHORT).show();
            // A file that cannot be read or copied closes the editor.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 29 && resultCode == RESULT_OK) {
            // Persisting both read and write keeps the grant after a restart and allows save to
            // write the original back.
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /** The file itself when the app may write it, else a copy in the cache. */
    private AudioFile open() throws Exception {
        if (file.canWrite()) {
            return AudioFileIO.read(file);
        }
        // The copy is named after the original and is made again on every call to open, so each
        // save starts from the current original.
        File copy = new File(getCacheDir(), file.getName());
        copy(new FileInputStream(file), new FileOutputStream(copy));
        return AudioFileIO.read(copy);
    }

    private void save() {
        String year = fields[4].getText().toString().trim();
        String track = fields[5].getText().toString().trim();
        // Year and track must be digits only or empty; "12a" is rejected before anything is
        // written.
        if (!year.matches("\\d*") || !track.matches("\\d*")) {
            Toast.makeText(this, R.string.tag_number_error, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            AudioFile audioFile = open();
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            ContentValues values = new ContentValues();
            for (int i = 0; i < KEYS.length; i++) {
                String value = fields[i].getText().toString().trim();
                // An empty field removes the tag field and sets the column to null, rather than
                // storing an empty string.
                if (value.isEmpty()) {
                    tag.deleteField(KEYS[i]);
                    values.putNull(COLUMNS[i]);
                } else {
                    tag.setField(KEYS[i], value);
                    values.put(COLUMNS[i], value);
                }
            }
            // commit writes the tags to whichever file open returned, either the original or the
            // cache copy.
            audioFile.commit();
            // A different file means open worked on the cache copy, which still has to be written
            // over the original.
            if (!audioFile.getFile().equals(file)) {
                DocumentFile document = DeleteFilesTask.findGrantedDocument(this, file);
                if (document == null) {
                    throw new IOException("No write grant for " + file);
                }
                // The "wt" mode truncates the document first, so the tagged copy fully replaces
                // the old bytes.
                copy(new FileInputStream(audioFile.getFile()), getContentResolver().openOutputStream(document.getUri(), "wt"));
                audioFile.getFile().delete();
            }
            // The media store row is matched by the original path in its DATA column, not by the
            // copy's path.
            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{file.getPath()});
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tag_write_error, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams passed in are closed here, even on failure, so callers can open them
        // inline.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
