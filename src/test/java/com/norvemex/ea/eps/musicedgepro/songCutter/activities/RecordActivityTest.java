/*
 * Opens RecordActivity with the microphone permission granted and drives recordings through
 * Robolectric's AudioRecord shadow. record() holds the recording for a span of real time before
 * pressing Stop. save() names the result, picks its type and polls the main looper until a
 * caller-given condition shows that the background save has answered. The tests check a music save
 * as a wav file in the library, a ringtone save offering SetDefaultDialog, the permission request,
 * back cancelling, and the "too small" error for a recording with no samples. The Silence source
 * replaces the microphone in one test and is removed after each test.
 */
package com.norvemex.ea.eps.musicedgepro.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.model.Song;
import com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid.audio.SoundFile;
import com.norvemex.ea.eps.musicedgepro.songCutter.dialogs.SetDefaultDialog;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.ea.eps.main.Screens;
import com.norvemex.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The recorder: record, stop, name, save as a type, read back, media store, default sound. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private final Common app = Common.getInstance();
    private PhoneHost host;
    private Activity recorder;

    /** A silent microphone: nothing until the test has pressed Stop. */
    static class Silence implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Released when the recording thread first reads, so the test knows recording has begun.
         */
        final CountDownLatch reading = new CountDownLatch(1);
        /**
         * Released by the test after pressing Stop; until then each read blocks.
         */
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * The thread doing the reads, kept so the test can join it; volatile because the recording
         * thread writes it and the test thread reads it.
         */
        volatile Thread reader;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            reader = Thread.currentThread();
            reading.countDown();
            try {
                // Each read blocks until Stop has been pressed, then returns 0, so the recording
                // ends with no samples.
                stopped.await();
            } catch (InterruptedException e) {
                // The override cannot throw InterruptedException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return 0;
        }
    }

    @Before
    public void recorderOpen() {
        // No music folder: the recorder needs no library.
        host = new PhoneHost(null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder = host.start(new Intent(app, RecordActivity.class));
    }

    @After
    public void microphoneBack() {
        // The source is held statically by ShadowAudioRecord, so it would otherwise carry over
        // into later tests.
        ShadowAudioRecord.clearSource();
    }

    /** Records what the phone's microphone hears for the given real time, then presses Stop. */
    private void record(long millis) throws InterruptedException {
        host.tap("btn_record");
        // waitForWork ends early once the main thread is quiet for a while, as it can be before
        // the recorder's first report; the whole time must pass.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.waitForWork(end - System.currentTimeMillis());
        }
        // Stop ends the recording; the following wait lets the recorder finish handling it.
        host.tap("Stop");
        host.waitForWork(3000);
    }

    /** Saves under a name and type, and waits for the saving thread's answer. */
    private void save(String name, String type, BooleanSupplier answered) throws InterruptedException {
        host.type("name_audio", name);
        host.tap(type);
        host.tap("button_save");
        // Polls for up to 3000 rounds of 10 ms, about 30 s, idling the main looper each round so
        // work posted by the saving thread is handled. A timeout does not fail here; the test's
        // own assertions then fail.
        for (int i = 0; i < 3000 && !answered.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.settle();
    }

    private Song saved(String title) {
        // Looks the title up among the library's songs; null if it was not added.
        for (Song song : MediaQuery.getSongs("SONGS", "")) {
            if (song.title.equals(title)) {
                return song;
            }
        }
        return null;
    }

    @Test
    public void recordingIsSavedAsMusicAndReadsBack() throws Exception {
        record(1500);
        // A music save finishes the activity, so isFinishing marks the answer.
        save("Memo 1", "Music", recorder::isFinishing);
        assertTrue(recorder.isFinishing());
        Song memo = saved("Memo 1");
        // The name "Memo 1" is saved as Memo1.wav, with the space removed.
        assertTrue(memo.path.endsWith("/media/audio/music/Memo1.wav"));
        assertTrue(memo.duration >= 1000);
        SoundFile sound = SoundFile.create(memo.path, fraction -> true);
        // Seconds kept = frames × samples per frame ÷ sample rate; a 1.5 s recording must give
        // more than 1.3 s.
        assertTrue("the 1.5 s heard are kept", (double) sound.getNumFrames() * sound.getSamplesPerFrame() / sound.getSampleRate() > 1.3);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
    }

    @Test
    public void ringtoneIsOfferedAsTheDefault() throws Exception {
        record(1000);
        // A ringtone save keeps the activity open, so its answer is the SetDefaultDialog
        // appearing.
        save("Bell", "Ringtone", () -> ShadowDialog.getLatestDialog() instanceof SetDefaultDialog);
        // The ringtone is not listed among the library's songs.
        assertFalse(MediaQuery.getSongs("SONGS", "").size() > 0);
        host.tap("button_make_default");
        // The URI returned to the caller is the one now set as the default ringtone.
        assertEquals(shadowOf(recorder).getResultIntent().getData(),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void withoutTheMicrophoneGrantItAsksFirstAndRecordsOnceAllowed() throws Exception {
        // Revokes the grant given in setup, so the record button asks for it instead of showing
        // the recording dialog.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap("btn_record");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals("[(the app asks: " + Manifest.permission.RECORD_AUDIO + ")]", host.news().toString());
        host.allow();
        // Once allowed, recording works; 1.2 s shows as "Time: 1 s", in whole seconds.
        record(1200);
        assertEquals("Time: 1 s", Screens.text(host, "time_record"));
    }

    @Test
    public void backOnTheRecordingDialogEndsTheRecordingAsCancelDoes() throws Exception {
        host.tap("btn_record");
        host.waitForWork(500);
        // Back while the recording dialog shows ends the recording and finishes the activity.
        host.back();
        host.waitForWork(3000);
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void aSilentMicrophoneGivesNothingToKeep() throws Exception {
        Silence silence = new Silence();
        ShadowAudioRecord.setSource(silence);
        host.tap("btn_record");
        // Waits until the recording thread is inside a read, so Stop arrives mid-recording.
        silence.reading.await();
        host.tap("Stop");
        silence.stopped.countDown();
        // The read is released only after Stop; joining the reader makes sure the recording thread
        // has ended before saving.
        silence.reader.join();
        host.settle();
        // Saving counts as answered once a dialog titled "Failure" is showing.
        save("Empty", "Alarm", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && host.find("Failure") != null);
        assertTrue(host.find(app.getString(R.string.too_small_error)) != null);
        host.tap("OK");
        assertFalse(recorder.isFinishing());
        // The alarms folder exists but holds no file, so nothing was written.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "media/audio/alarms").list().length);
    }
}
