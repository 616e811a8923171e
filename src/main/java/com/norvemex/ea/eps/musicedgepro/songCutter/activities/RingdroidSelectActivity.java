/*
 * Lists the songs MediaQuery returns and, for a tapped one, asks for a name, a start and end in
 * seconds, and a sound type, then cuts the song on a background thread. cut converts seconds to
 * frames, writes that span as a WAV file under a per-type folder of external storage, and hands
 * the file to save on the UI thread. save inserts a media store row and shows SetDefaultDialog,
 * whose answer comes back through a Message carrying the pressed button's id in arg1. The type
 * index 0, 1 or 2 selects from TYPES, FOLDERS and FLAGS alike, so the three arrays must stay in
 * the same order.
 */
package com.norvemex.ea.eps.musicedgepro.songCutter.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid.PermissionChecker;
import com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid.audio.SoundFile;
import com.norvemex.ea.eps.musicedgepro.songCutter.dialogs.SetDefaultDialog;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;

import java.io.File;
import java.util.ArrayList;

/**
 * The song cutter: lists the library's songs; a picked song is cut between a start and an end
 * (in seconds) and saved as a WAV ringtone, alarm or notification sound, added to the media store
 * and offered as the default. SoundFile reads 16-bit PCM WAV songs only; others report an error.
 */
public class RingdroidSelectActivity extends AppCompatActivity {

    // Per sound type, in the order of the dialog's radio buttons: ringtone, alarm, notification.
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM,
            RingtoneManager.TYPE_NOTIFICATION};
    /**
     * Paths relative to the external storage root; cut creates the folder when it is missing.
     */
    private static final String[] FOLDERS = {"media/audio/ringtones", "media/audio/alarms",
            "media/audio/notifications"};
    /**
     * The media store column set to true for the saved file, marking which kind of sound it is.
     */
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION};

    private ArrayList<Song> songs;
    /**
     * A field rather than a local, so that save or the error path on the UI thread can dismiss the
     * dialog that cut showed.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.nav_song_cutter);
        ListView list = new ListView(this);
        setContentView(list);
        songs = MediaQuery.getSongs("SONGS", null);
        ArrayList<String> rows = new ArrayList<>();
        for (Song song : songs) {
            rows.add(song.title + " - " + song.artist);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // Positions match because rows was built from songs in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> showCutDialog(songs.get(position)));
    }

    private void showCutDialog(Song song) {
        View view = getLayoutInflater().inflate(R.layout.cut_song_dialog, null);
        EditText name = view.findViewById(R.id.cut_name);
        EditText start = view.findViewById(R.id.cut_start);
        EditText end = view.findViewById(R.id.cut_end);
        RadioGroup type = view.findViewById(R.id.cut_type);
        name.setText(song.title);
        start.setText("0");
        // Dividing by 1000 turns the song's duration into whole seconds for the default end, e.g.
        // 215400 gives 215.
        end.setText(String.valueOf(song.duration / 1000));
        new AlertDialog.Builder(this)
                .setTitle(song.title)
                .setView(view)
                .setPositiveButton(R.string.cut_save, (dialog, which) -> {
                    double from, to;
                    try {
                        from = Double.parseDouble(start.getText().toString());
                        to = Double.parseDouble(end.getText().toString());
                    } catch (NumberFormatException e) {
                        // Input that cannot be parsed becomes 0 to 0, which the range check below
                        // rejects.
                        from = to = 0;
                    }
                    // The start must be non-negative and before the end; an end past the song is
                    // accepted and clamped in cut.
                    if (from < 0 || from >= to) {
                        Toast.makeText(this, R.string.cut_range_error, Toast.LENGTH_SHORT).show();
                    } else if (MediaUris.hasWritePermission(this)) {
                        int checked = type.getCheckedRadioButtonId();
                        cut(song, name.getText().toString(), from, to,
                                checked == R.id.cut_alarm ? 1 : checked == R.id.cut_notification ? 2 : 0);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Reads the song, writes the chosen frames to a new WAV file off the UI thread, then saves it. */
    private void cut(Song song, String title, double from, double to, int type) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        // Not cancelable, because the background thread keeps running once started.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(() -> {
            try {
                // The listener always answers true, so create reads the whole file and either
                // returns the audio or throws.
                SoundFile soundFile = SoundFile.create(song.path, fraction -> true);
                int startFrame = toFrame(from, soundFile);
                // The end is clamped to the frames the song has; the start is not, but
                // writeWavFile clamps it to the audio that exists.
                int endFrame = Math.min(toFrame(to, soundFile), soundFile.getNumFrames());
                File folder = new File(Environment.getExternalStorageDirectory(), FOLDERS[type]);
                folder.mkdirs();
                // Only letters and digits are kept for the file name, e.g. "My Song!" becomes
                // "MySong"; if none remain, "cut" is used.
                String base = title.replaceAll("[^\\p{L}\\p{N}]", "");
                if (base.isEmpty()) {
                    base = "cut";
                }
                File out = new File(folder, base + ".wav");
                // Appends 1, 2, ... to the name until no file of that name exists, e.g.
                // MySong.wav, then MySong1.wav, so earlier cuts are not overwritten.
                for (int n = 1; out.exists(); n++) {
                    out = new File(folder, base + n + ".wav");
                }
                soundFile.writeWavFile(out, startFrame, endFrame - startFrame);
                // Duration in milliseconds from whole frames, computed in long: 100 frames at
                // 44100 Hz give 100 * 1024 * 1000 / 44100 = 2321; a start past the end counts as 0
                // frames.
                long duration = (long) Math.max(endFrame - startFrame, 0) * soundFile.getSamplesPerFrame() * 1000
                        / soundFile.getSampleRate();
                // A final copy for the lambda, because out is reassigned in the loop above.
                File saved = out;
                runOnUiThread(() -> save(saved, title, song.artist, duration, type));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    // Any read or write failure closes the progress dialog and shows the
                    // exception's message.
                    Toast.makeText(this, getString(R.string.write_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private int toFrame(double seconds, SoundFile soundFile) {
        // Rounds to the nearest frame: 1.5 s at 44100 Hz is 66150 / 1024 = 64.6, giving frame 65.
        return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
    }

    /** Adds the new file to the media store and offers to make it the default sound of its type. */
    private void save(File file, String title, String artist, long duration, int type) {
        progressDialog.dismiss();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(FLAGS[type], true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
        // Without a row there is no URI to make the default, so the dialog is skipped.
        if (uri == null) {
            return;
        }
        // The handler runs on the main looper when SetDefaultDialog sends the message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), msg -> {
            // Only the make-default button acts; when the grant is missing,
            // hasWriteSettingsPermission opens the system settings screen instead and no default
            // is set.
            if (msg.arg1 == R.id.button_make_default && PermissionChecker.hasWriteSettingsPermission(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, TYPES[type], uri);
                Toast.makeText(this, R.string.default_sound_set, Toast.LENGTH_SHORT).show();
            }
            // True marks the message as handled.
            return true;
        }));
        new SetDefaultDialog(this, message).show();
    }
}
