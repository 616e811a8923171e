/*
 * Records microphone audio and saves it as a music, alarm, notification or ringtone file
 * registered in the device media library, over a blurred album-art background. Tapping record
 * starts a worker thread running SoundFile.record, while a dialog shows the elapsed time and its
 * Stop or Cancel buttons end the recording through the shared recording flag. Save needs a typed
 * name and a chosen type; saveRecording then writes the captured SoundFile on another thread, .m4a
 * first and .wav as fallback, and reloads it as a check. finishSave then runs on the UI thread
 * through handler, adds a MediaStore row and may offer to make the file the default sound. The
 * background loads on an AsyncTask, and two image views take turns to cross-fade the result in.
 */
package com.norvemex.ea.eps.musicedgepro.songCutter.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.monetization.ads.AdManager;
import com.norvemex.ea.eps.musicedgepro.edge.model.BitmapBlur;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.utils.Preferences;
import com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid.PermissionChecker;
import com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid.audio.SoundFile;
import com.norvemex.ea.eps.musicedgepro.songCutter.dialogs.SetDefaultDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Keeps its state in instance fields shared between the UI thread and the record and save worker
 * threads, which hand results back by posting runnables to handler.
 */
public class RecordActivity extends AppCompatActivity implements View.OnClickListener  {
    /**
     * Created in onCreate on the UI thread, so runnables posted from the worker threads run on the
     * UI thread.
     */
    private Handler handler;
    /**
     * Type of the file being saved: 0 music, 1 alarm, 2 notification, 3 ringtone. It picks the
     * media folder in buildOutputPath and the IS_* flags in finishSave, and is copied from
     * selectedType when a save starts.
     */
    private int saveType;
    private String fileName;
    /**
     * Text of the last exception from recording, writing or checking a file; only ever assigned
     * here.
     */
    private String errorDetails;
    /**
     * Polled by the recording progress listener on the record thread, which stops SoundFile.record
     * once this turns false; Stop, Cancel and Back clear it on the UI thread.
     */
    private boolean recording;

    /**
     * Set by Cancel or Back so the record thread closes the activity instead of keeping the take.
     */
    private boolean cancelled;
    /**
     * Elapsed seconds from the latest progress callback, handed from the record thread to the UI
     * runnable that formats the timer.
     */
    private double currentSeconds;
    /**
     * Time in nowMillis units of the last timer refresh, used to space refreshes more than 5 ms
     * apart.
     */
    private long lastTimerUpdate;
    private Thread recordThread;
    /**
     * Result of the last finished recording; saveRecording refuses to run while it is still null.
     */
    private SoundFile soundFile;
    private AlertDialog recordDialog;
    private File outputFile;
    private TextView timerText;
    private ProgressDialog progressDialog;
    private String filename;
    private Thread saveThread;

    /**
     * Message whose target Handler starts a save; onSaveClicked fills in the name and the chosen
     * type before sending it.
     */
    private Message pendingMessage;

    private Toolbar toolbar;
    private ImageView recordButton;
    TextView textM, textR, textA, textN, buttonSave, timeRecord;
    EditText nameAudio;

    /**
     * Set up in onCreate and asked to show an interstitial when the user goes back.
     */
    private AdManager adManager = new AdManager();

    long startTime; // as you start recording
    long stopTime; // when you finished

    /**
     * Passed as is to setSystemUiVisibility in onCreate.
     */
    final int systemUiFlags = 2320;
    /**
     * bgToggle chooses whether toggleBackground posts the show task or the hide task next, and
     * flips on each call; firstBg lets the first bitmap appear on bgSub without a fade.
     */
    private boolean bgToggle = true, firstBg = true; // for display
    private Common app;
    private Song currentSong;

    private ImageView bgMain, bgSub;
    private ArrayList<Song> songs;
    private Bitmap background;
    /**
     * Album id of the last artwork that was blurred; a load only blurs again when the current
     * song's album id differs from this.
     */
    private long lastAlbumId;
    /**
     * Builds the screen, hooks every tappable view to this activity's onClick, starts ads and
     * begins loading the background.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // FLAG_LAYOUT_NO_LIMITS lets the window be laid out beyond the screen bounds, under the
        // system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.record_activity);

        // The application object is cast to Common; loadBackground relies on it for the playback
        // service and the song database.
        this.app = (Common) getApplicationContext();

        // A plain Handler built here binds to the main looper, which is what lets worker threads
        // post back to the UI.
        handler = new Handler();

        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar has run on the
        // line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_record);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, so it also shows the interstitial.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        recordButton = (ImageView) findViewById(R.id.btn_record);
        textM = findViewById(R.id.textM);
        textR = findViewById(R.id.textR);
        textA = findViewById(R.id.textA);
        textN = findViewById(R.id.textN);
        nameAudio = findViewById(R.id.name_audio);
        buttonSave = findViewById(R.id.button_save);
        timeRecord = findViewById(R.id.time_record);

        // Each type label and both buttons dispatch through the single onClick switch at the end
        // of this class.
        textM.setOnClickListener(this);
        textR.setOnClickListener(this);
        textA.setOnClickListener(this);
        textN.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        recordButton.setOnClickListener(this);

        adManager.initAds(this);

        loadBackground();
    }

    /**
     * Builds a free file path for the saved audio under external storage, in the media folder that
     * matches saveType. The title keeps only its letters and digits, so "My Song 2!" becomes
     * "MySong2". It then tries MySong2.m4a, MySong21.m4a, MySong22.m4a and so on up to suffix 99.
     * Returns null once all 100 names exist, which both callers turn into a no-unique-filename
     * error.
     */
    private String buildOutputPath(CharSequence title, String extension) {
        // Try the SD card directory first
        String parentDir = Environment.getExternalStorageDirectory().getPath();
        if (!parentDir.endsWith("/")) {
            parentDir += "/";
        }

        String androidSDDir = "media/audio/music/";
        // Ringtone 3, notification 2, alarm 1; music (0) and any other value keep the music
        // folder.
        if (saveType == 3) {
            androidSDDir = "media/audio/ringtones/";
        } else if (saveType == 2) {
            androidSDDir = "media/audio/notifications/";
        } else if (saveType == 1) {
            androidSDDir = "media/audio/alarms/";
        }
        String destDir = parentDir + androidSDDir;

        // Get (create if necessary) the destination subdirectory
        File f = new File(destDir);
        // The result of mkdirs is ignored; the isDirectory check below is what decides whether the
        // folder can be used.
        f.mkdirs();

        if (!f.isDirectory()) {
            // The directory truly doesn't exist (and can't be created)! Save to root
            destDir = parentDir;
        }

        // Turn the title into a filename
        String filename = "";
        // A title with no letters or digits leaves an empty base, so the candidate names are just
        // the extension, then the number and the extension.
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                filename += title.charAt(i);
            }
        }

        // Try $DIR/$FILENAME.ext, then $DIR/$FILENAME1.ext, $DIR/$FILENAME2.ext, etc.
        String path = null;
        int num = 0;
        // Each candidate is opened for reading as a test. Success means the name is taken and the
        // next number is tried, and the first failure claims the name.
        while (num < 100) {
            String testPath;
            if (num > 0) {
                testPath = destDir + filename + num + extension;
            } else {
                testPath = destDir + filename + extension;
            }

            try {
                RandomAccessFile r = new RandomAccessFile(new File(testPath), "r");
                r.close();
                num++;
            } catch (Exception e) {
                // A FileNotFoundException is what we're looking for, but other errors indicate
                // a problem with the SD card (for example, SD card is read-only).
                // So, we will assume that any error means we should try a new filename.
                path = testPath;
                break;
            }
        }

        // Null here means every candidate from suffix 0 to 99 opened, so the loop never set path.
        return path;
    }

    /**
     * Saves the whole recording under the given title on a background thread while an
     * indeterminate, non-cancelable spinner shows. All outcomes, success or failure, reach the UI
     * thread by posting to handler. Precondition: a recording has finished and Stop set stopTime,
     * because the length is taken from the stop and start times.
     */
    private void saveRecording(CharSequence title) {
        double mSelectionStart = 0.0;
        // The selection always runs from the start of the recording to its stopped length; for
        // example 12 345 ms between start and Stop gives 12.345 s.
        double mSelectionEnd = (stopTime - startTime) / 1000.0;
        // Save can be tapped before any recording has finished, and then there is nothing to
        // write.
        if (soundFile == null) {
            Toast.makeText(this, "Nothing to save.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The selection is turned into frame indices with the sound file's own rate and frame
        // size, and writeFile and writeWavFile take the start frame and a frame count.
        int startFrame = toFrame(mSelectionStart, soundFile.getSampleRate(), soundFile.getSamplesPerFrame());
        int endFrame = toFrame(mSelectionEnd, soundFile.getSampleRate(), soundFile.getSamplesPerFrame());
        // The cast applies before the multiplication, so the length is rounded to whole seconds
        // first: 7.6 s gives (int) 8.1 = 8, then 8000 ms, which finishSave stores as DURATION.
        int duration = (int) (mSelectionEnd - mSelectionStart + 0.5) * 1000;

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The write runs off the UI thread. Each failure path dismisses the spinner, posts an
        // error dialog and returns, and only a verified file reaches finishSave.
        saveThread = new Thread() {
            public void run() {
                // Try AAC first.
                String outPath = buildOutputPath(title, ".m4a");
                // Every name from the bare title up to suffix 99 is taken, so no .m4a path could
                // be built.
                if (outPath == null) {
                    progressDialog.dismiss();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResult(new Exception(), R.string.no_unique_filename);
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                File outFile = new File(outPath);
                // Set when the AAC write throws, so a second attempt is made as .wav with a fresh
                // unique name.
                Boolean fallbackToWAV = false;
                try {
                    // Write the new file
                    soundFile.writeFile(outFile, startFrame, endFrame - startFrame);
                } catch (Exception e) {
                    // log the error and try to create a .wav file instead
                    if (outFile.exists()) {
                        // A partial .m4a left by the failed write is removed, so it cannot take up
                        // the name or be mistaken for a good file.
                        outFile.delete();
                    }
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                    Log.e("Ringdroid", "Error: Failed to create " + outPath);
                    Log.e("Ringdroid", writer.toString());
                    fallbackToWAV = true;
                }

                // Try to create a .wav file if creating a .m4a file failed.
                if (fallbackToWAV) {
                    // The .wav name is looked up separately because .wav names are checked apart
                    // from the .m4a ones.
                    outPath = buildOutputPath(title, ".wav");
                    if (outPath == null) {
                        progressDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResult(new Exception(), R.string.no_unique_filename);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                    // From here outFile and outPath name the .wav file, so the check and
                    // finishSave below use it.
                    outFile = new File(outPath);

                    try {
                        // create the .wav file
                        soundFile.writeWavFile(outFile, startFrame, endFrame - startFrame);
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        errorDetails = e.toString();
                        CharSequence errorMessage;
                        Exception error;
                        // The exception message is compared with the exact text "No space left on
                        // device" to show the out-of-space text; anything else shows the general
                        // write error.
                        if (e.getMessage() != null
                                && e.getMessage().equals("No space left on device")) {
                            errorMessage = getResources().getText(R.string.no_space_error);
                            error = e;
                        } else {
                            errorMessage = getResources().getText(R.string.write_error);
                            error = e;
                        }
                        // Copied into final locals so the posted runnable can capture them.
                        final CharSequence finalErrorMessage = errorMessage;
                        final Exception finalException = error;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResult(finalException, finalErrorMessage);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                }

                // Try to load the new file to make sure it worked
                try {
                    // Parsing the finished file again is the check that it is readable; the result
                    // is thrown away and only an exception counts.
                    SoundFile.create(outPath,
                            new SoundFile.ProgressListener() {
                                @Override
                                public boolean reportProgress(double fractionComplete) {
                                    // Returning true tells the parser to keep going, so the check
                                    // runs to the end.
                                    return true;
                                }
                            });
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    errorDetails = e.toString();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResult(e, getResources().getText(R.string.write_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                // Reached only when the write succeeded and the reread did too.
                progressDialog.dismiss();

                // finishSave needs the extension of the path actually written to pick the MIME
                // type, so the final path is passed on.
                final String finalOutputFilename = outPath;
                Runnable runnable = new Runnable() {
                    public void run() {
                        finishSave(title, finalOutputFilename, duration);
                    }
                };
                handler.post(runnable);
            }
        };

        saveThread.start();
    }

    /**
     * Runs on the UI thread after a verified write. It rejects files of 512 bytes or less and
     * inserts a MediaStore audio row pointing at the file. It then returns the new content Uri as
     * a RESULT_OK result and decides by saveType whether to offer setting a default before the
     * activity closes.
     */
    private void finishSave(CharSequence title, String outPath, int duration) {
        // Add the new file to the library
        File outFile = new File(outPath);
        long fileSize = outFile.length();
        // A file of 512 bytes or less is deleted and reported as too short; the activity stays
        // open behind the dialog, because its OK button has no listener.
        if (fileSize <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // Create the database record, pointing to the existing file path
        String mimeType;
        // The MIME type follows the extension chosen in saveRecording: .m4a for the AAC write,
        // .wav for the fallback.
        if (outPath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (outPath.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else {
            // This should never happen.
            mimeType = "audio/mpeg";
        }

        // Concatenating with an empty string turns the CharSequence resource into a String for
        // ContentValues.
        String artist = "" + getResources().getText(R.string.artist_name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        // Exactly one IS_* flag is true for saveType 0 to 3: ringtone 3, notification 2, alarm 1,
        // music 0.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, saveType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, saveType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, saveType == 0);

        // getContentUriForPath picks the media collection whose storage volume holds outPath.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);
        final Uri savedUri = getContentResolver().insert(uri, values);
        // The caller receives the inserted row's Uri whichever dialog follows.
        setResult(RESULT_OK, new Intent().setData(savedUri));

        // Music (0) and alarm (1) skip straight to the success toast; notification (2) and
        // ringtone (3) are asked about becoming the default.
        if (saveType != 0 && saveType != 1) {
            if (saveType == 2) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_title_success)
                        .setMessage(R.string.set_default_notification)
                        .setPositiveButton(
                                R.string.alert_yes_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Without the write-settings permission the default is
                                        // left alone, but the activity still finishes.
                                        if (PermissionChecker.hasWriteSettingsPermission(RecordActivity.this))
                                        RingtoneManager.setActualDefaultRingtoneUri(RecordActivity.this.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, savedUri);
                                        finish();
                                    }
                                })
                        .setNegativeButton(
                                R.string.alert_no_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                        .setCancelable(false)
                        .show();
            } else {
                // The dialog reports which button was pressed through this message's arg1, which
                // this Handler reads on the main looper.
                Message message = Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // arg1 carries the view id of the button pressed in SetDefaultDialog.
                        switch (msg.arg1) {
                            // Choosing a contact returns before finish, so the activity stays
                            // open.
                            case R.id.button_choose_contact:
                                // Leave the activity open
                                return;
                            case R.id.button_make_default:
                                // Without the write-settings permission the switch breaks without
                                // setting the ringtone, and the activity still finishes below.
                                if (!PermissionChecker.hasWriteSettingsPermission(RecordActivity.this))
                                    break;
                                RingtoneManager.setActualDefaultRingtoneUri(RecordActivity.this.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, savedUri);
                                Toast.makeText(RecordActivity.this.getApplicationContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                        // Every case but the contact choice ends here and closes the activity.
                        finish();
                    }
                });

                // SetDefaultDialog receives the message and sends it back with arg1 set once a
                // choice is made.
                new SetDefaultDialog(this, message).show();
            }

        } else {
            // Music and alarm need no further choice, so a toast confirms the save and the
            // activity closes.
            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Resolves a string resource and defers to the CharSequence overload.
     */
    private void showResult(Exception e, int title) {
        showResult(e, getResources().getText(title));
    }

    /**
     * Shows a one-button dialog whose OK always finishes the activity; a non-null exception picks
     * the failure title and a null one the success title. Every call in this class passes an
     * exception, using a fresh one where there is no real cause, so the failure path is taken.
     */
    private void showResult(Exception e, CharSequence message) {
        CharSequence title;
        if (e != null) {
            Log.e("Ringdroid", "Error: " + message);
            title = getResources().getText(R.string.alert_title_failure);
            // On failure the caller gets RESULT_CANCELED, replacing any earlier result.
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.v("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }
        // The dialog can't be dismissed by Back, so the only way out is OK, which closes the
        // activity.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Loads a blurred copy of the current song's album art into background and then calls
     * toggleBackground to show it. Without the playback service it reads the queue and saved
     * position from the database and preferences on a background thread. With the service it asks
     * for the current song first and only starts a task when there is a song and its album
     * changed.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadBackground() {
        // The song source depends on the playback service: without it the queue and saved position
        // are read from the database and preferences; with it the service's current song is used.
        if (!this.app.isServiceRunning()) {
            try {
                // doInBackground runs loadBlur off the UI thread, and onPostExecute passes the
                // result to applyBitmap on the UI thread.
                new AsyncTask<Void, Void, Bitmap>() {
                    // Both values are passed straight to BitmapBlur.blur.
                    float blurScale = .04f;
                    int blurRadius = 3;
                    int songIndex;

                    protected Bitmap loadBlur(Void... params) {
                        try {
                            // An empty queue or a saved position out of range throws here; the
                            // outer catch swallows it and a null result follows.
                            songs = app.getDatabase().getQueue();
                            songIndex = Preferences.getInstance().getInt(Preferences.PreferenceKey.CURRENT_SONG_POSITION, 0);
                            // lastAlbumId skips the blur when the album has not changed since the
                            // last load.
                            if (lastAlbumId != songs.get(songIndex).albumId) {
                                lastAlbumId = songs.get(songIndex).albumId;
                                Uri uri = MediaUris.getAlbumArtUri(songs.get(songIndex).albumId);
                                try {
                                    return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), blurScale, blurRadius);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Null, here or from an unchanged album or unreadable art, still reaches
                        // applyBitmap, and the background then shows the solid colour.
                        return null;
                    }

                    // Stores the result and flips the background, so each finished load produces
                    // one toggle, null or not.
                    protected void applyBitmap(Bitmap result) {
                        super.onPostExecute(result);
                        background = result;
                        toggleBackground();
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        applyBitmap(result);
                    }

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return loadBlur();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When there is no current song or the album is unchanged, no task runs and the
            // background is left as it is.
            currentSong = this.app.getService().getCurrentSong();
            if (currentSong != null) {
                // The album id is recorded before the blur runs, so a failed art load is not
                // retried for that album.
                if (lastAlbumId != currentSong.albumId) {
                    lastAlbumId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {
                        float scale = .04f;
                        int radius = 3;

                        // Only IOException is caught here, so a null bitmap reaches applyBitmap
                        // when the album art can't be read.
                        protected Bitmap loadBlur(Void... params) {
                            Uri uri = MediaUris.getAlbumArtUri(currentSong.albumId);
                            try {
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, radius);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        protected void applyBitmap(Bitmap result) {
                            super.onPostExecute(result);
                            background = result;
                            toggleBackground();
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            applyBitmap(result);
                        }

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            return loadBlur();
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Milliseconds from System.nanoTime, a monotonic clock, so timer spacing is not affected by
     * wall-clock changes.
     */
    private long nowMillis() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Converts seconds to the nearest frame index. For example, 10 s at 44 100 Hz with 1024
     * samples per frame gives 441 000 / 1024 = 430.66, which rounds to 431.
     */
    public int toFrame(double seconds, int sampleRate, int samplesPerFrame) {
        double frame = 1.0 * seconds * sampleRate / samplesPerFrame;
        // Adding 0.5 before truncating rounds to nearest, but only for values of zero or more,
        // which is all this class passes.
        return (int) (frame + 0.5); // round to nearest
    }

    /**
     * Alternates between the show and hide tasks on each call, starting with show because bgToggle
     * begins true.
     */
    public void toggleBackground() {
        if (bgToggle) {
            bgToggle = false;
            // Removing a pending copy first means repeated calls queue at most one of each task.
            handler.removeCallbacks(showBackgroundTask);
            handler.post(showBackgroundTask);
        } else {
            bgToggle = true;
            handler.removeCallbacks(hideBackgroundTask);
            handler.post(hideBackgroundTask);
        }
    }

    /**
     * The interstitial is requested before the normal back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        adManager.showInterstitial();
        super.onBackPressed();
    }

    /**
     * Puts the new background on bgSub and fades it in over bgMain; a null bitmap becomes the
     * solid main colour.
     */
    Runnable showBackgroundTask = new Runnable() {
        @Override
        public void run() {
            // Without a bitmap the colour is shown with the fade, and firstBg is cleared so a
            // later bitmap also fades in.
            if (background == null) {
                firstBg = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgSub.setImageResource(0);
            } else {
                // The very first bitmap appears at once, with no fade.
                if (firstBg) {
                    firstBg = false;
                    bgSub.setImageBitmap(background);
                    bgSub.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // Clears any colour filter so the fresh bitmap is drawn as is.
                    bgSub.clearColorFilter();
                    bgSub.setImageBitmap(background);
                }
            }
            bgSub.setVisibility(View.VISIBLE);
            Animation fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_in_bg_main);
            bgSub.startAnimation(fadeInAnim);
        }
    };

    /**
     * Puts the new background, or the solid colour when it is null, on bgMain underneath, then
     * fades bgSub out to reveal it.
     */
    Runnable hideBackgroundTask = new Runnable() {
        @Override
        public void run() {
            // Both branches fade bgSub out and hide it when the fade ends; they differ only in
            // what bgMain is given first.
            if (background == null) {
                firstBg = false;
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgMain.setImageResource(0);
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_out_bg_main);
                // Setting bgSub invisible at the end keeps it hidden after the fade, ready for the
                // next show task.
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // It is bgSub that fades out, uncovering the new content already placed on bgMain.
                bgSub.startAnimation(fadeOutAnim);
            } else {
                // Clears any colour filter so the bitmap is drawn unaltered.
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(background);
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_out_bg_main);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Any exception from starting the fade is logged and the background stays as it
                // is.
                try {
                    bgSub.startAnimation(fadeOutAnim);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Checks that a name and a type are present, then sends pendingMessage; its Handler copies the
     * type into saveType and calls saveRecording with the name.
     */
    private void onSaveClicked() {
        // The Handler is created on the UI thread, so sendToTarget delivers to the main looper and
        // the save starts there.
        pendingMessage = Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                CharSequence name = (CharSequence) msg.obj;
                // The Handler checks the name again itself before it sets the type and saves.
                if (name.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please Input name", Toast.LENGTH_SHORT).show();
                    return;
                }
                // saveType is only set here, just before the save that reads it starts.
                saveType = msg.arg1;
                saveRecording(name);
            }
        });
        // The EditText's live text is handed over as the CharSequence title.
        pendingMessage.obj = nameAudio.getText();

        // An empty name stops the save with a prompt before any type check.
        if (nameAudio.getText().toString().matches("")) {
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_SHORT).show();
        } else {
            // selectedType still at 5 means no type label has been tapped yet.
            pendingMessage.arg1 = selectedType;
            if (pendingMessage.arg1 == 5) {
                Toast.makeText(getApplicationContext(), "Please choose type audio", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a message with a name and a type 0 to 3 is sent.
            pendingMessage.sendToTarget();
        }
    }

    /**
     * Type picked by the last tapped label: 0 music, 1 alarm, 2 notification, 3 ringtone; 5 means
     * none chosen yet.
     */
    private int selectedType = 5;

    /**
     * Clears the highlight from all four type labels so only the one tapped afterwards stands out.
     */
    private void resetTypeButtons() {
        textM.setBackgroundColor(getResources().getColor(R.color.transparent3));
        textR.setBackgroundColor(getResources().getColor(R.color.transparent3));
        textA.setBackgroundColor(getResources().getColor(R.color.transparent3));
        textN.setBackgroundColor(getResources().getColor(R.color.transparent3));
    }

    /**
     * Shows the recording dialog and records on a worker thread until Stop, Cancel or Back clears
     * recording.
     */
    private void startRecording() {
        // A fresh take resets the timing and flags; startTime is the reference that the Stop
        // button and saveRecording subtract from.
        startTime = System.currentTimeMillis();
        outputFile = null;
        fileName = null;
        filename = null;
        // Sets the starting time for the first timer refresh.
        lastTimerUpdate = nowMillis();
        recording = true;
        cancelled = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.progress_dialog_recording));
        builder.setCancelable(true);
        // Cancel marks the take as cancelled, so the record thread closes the activity once record
        // returns.
        builder.setNegativeButton(getResources().getText(R.string.progress_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recording = false;
                        cancelled = true;
                    }
                });
        // Stop keeps the take: it clears recording and sets stopTime, which saveRecording uses to
        // work out the length.
        builder.setPositiveButton(
                getResources().getText(R.string.progress_dialog_stop),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recording = false;
                        stopTime = System.currentTimeMillis();
                        // The millisecond difference is cast to int before dividing, so 12 345 ms
                        // shows as "Time: 12 s".
                        timeRecord.setText("Time: " + (int) (stopTime - startTime) / 1000 + " s");
                    }
                });
        // Back cancels the dialog, which ends the recording as Cancel does.
        builder.setOnCancelListener(dialog -> {
            recording = false;
            cancelled = true;
        });
        // The dialog's layout contains the timer TextView looked up after show.
        builder.setView(getLayoutInflater().inflate(R.layout.record_audio, null));
        recordDialog = builder.show();
        // findViewById only returns the view once the dialog has been shown on the line above.
        timerText = (TextView) recordDialog.findViewById(R.id.record_audio_timer);

        // SoundFile.record calls this with the elapsed seconds; its return value is the recording
        // flag, so returning false ends the capture.
        SoundFile.ProgressListener listener =
                new SoundFile.ProgressListener() {
                    @Override
                    public boolean reportProgress(double elapsedTime) {
                        long now = nowMillis();
                        // Refreshes the timer text only when more than 5 ms have passed since the
                        // last refresh.
                        if (now - lastTimerUpdate > 5) {
                            currentSeconds = elapsedTime;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    double sec = currentSeconds;
                                    // Splits the seconds into whole minutes and the rest: 75.3 s
                                    // gives min 1 and sec 15.3, shown as "1:15.30".
                                    int min = (int) (sec / 60.0);
                                    sec -= (double) (60 * min);
                                    timerText.setText(
                                            String.format("%d:%05.2f", min, (float) sec));
                                }
                            });
                            lastTimerUpdate = now;
                        }
                        // The flag is read on the record thread, so a Stop, Cancel or Back on the
                        // UI thread ends the capture at the next callback.
                        return recording;
                    }
                };

        // Record the audio stream
        recordThread = new Thread() {
            // Records until the listener returns false, then keeps or drops the take depending on
            // cancelled.
            public void run() {
                try {
                    // Blocks until the listener returns false; a null result is treated as a
                    // recording error, like an exception.
                    soundFile = SoundFile.record(listener);
                    if (soundFile == null) {
                        recordDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showResult(new Exception(), getResources().getText(R.string.record_error));
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                } catch (final Exception e) {
                    // The recording dialog is dismissed before the error dialog is posted to the
                    // UI thread.
                    recordDialog.dismiss();
                    e.printStackTrace();
                    errorDetails = e.toString();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showResult(e, getResources().getText(R.string.record_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                // Reached after Stop, Cancel or Back ends the capture; soundFile now holds the
                // take for a later save.
                recordDialog.dismiss();
                // Cancel or Back closes the activity once the capture has stopped.
                if (cancelled) {
                    finish();
                    return;
                }

                // After Stop nothing more is needed here; the take waits in soundFile until Save
                // is tapped.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Nothing left to do once recording has stopped
                    }
                };
                handler.post(runnable);
            }
        };
        // Starting the thread begins capture at once; the dialog shown above stays until the
        // thread dismisses it.
        recordThread.start();
    }

    /**
     * Single click handler for the type labels, the save button and the record button.
     */
    @Override
    public void onClick(View v) {
        // Each type label clears the other highlights, marks itself and sets selectedType, which
        // onSaveClicked copies into the message.
        switch (v.getId()) {
            case R.id.textM:
                resetTypeButtons();
                textM.setBackground(getResources().getDrawable(R.drawable.button_bg));
                // Music maps to 0, alarm (textA) to 1, notification (textN) to 2 and ringtone
                // (textR) to 3, matching the saveType values.
                selectedType = 0;
                break;
            case R.id.textR:
                resetTypeButtons();
                textR.setBackground(getResources().getDrawable(R.drawable.button_bg_tim));
                selectedType = 3;
                break;
            case R.id.textA:
                resetTypeButtons();
                textA.setBackground(getResources().getDrawable(R.drawable.button_bg));
                selectedType = 1;
                break;
            case R.id.textN:
                resetTypeButtons();
                textN.setBackground(getResources().getDrawable(R.drawable.button_bg_tim));
                selectedType = 2;
                break;
            case R.id.button_save:
                // Save only goes ahead when MediaUris reports write permission.
                if (MediaUris.hasWritePermission(this)) {
                    onSaveClicked();
                }
                break;
            case R.id.btn_record:
                // Recording only starts once PermissionChecker reports the record permission.
                if(PermissionChecker.hasRecordPermission(this)) startRecording();
                break;
        }
    }
}
