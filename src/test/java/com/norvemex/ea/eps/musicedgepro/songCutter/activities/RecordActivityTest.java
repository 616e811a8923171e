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

    /** The microphone: a tone of so many samples, then nothing until the test has pressed Stop. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final int samples;
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch emptied = new CountDownLatch(1);
        volatile Thread reader;
        int given;

        Microphone(int samples) {
            this.samples = samples;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            reader = Thread.currentThread();
            if (given == samples) {
                emptied.countDown();
                try {
                    stopped.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return 0;
            }
            int count = Math.min(size, samples - given);
            for (int i = 0; i < count; i++) {
                data[offset + i] = (short) ((given + i) % 100 < 50 ? 3000 : -3000);
            }
            given += count;
            return count;
        }
    }

    @Before
    public void recorderOpen() {
        host = new PhoneHost(null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder = host.start(new Intent(app, RecordActivity.class));
    }

    @After
    public void microphoneBack() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Records the microphone's samples, pressing Stop after at least the given time: the recorder
     * keeps the span of the wall clock, cut to the audio there is.
     */
    private void record(int samples, long millis) throws InterruptedException {
        Microphone microphone = new Microphone(samples);
        ShadowAudioRecord.setSource(microphone);
        host.tap("btn_record");
        microphone.emptied.await();
        Thread.sleep(millis);
        host.tap("Stop");
        microphone.stopped.countDown();
        microphone.reader.join();
        host.settle();
    }

    /** Saves under a name and type, and waits for the saving thread's answer. */
    private void save(String name, String type, BooleanSupplier answered) throws InterruptedException {
        host.type("name_audio", name);
        host.tap(type);
        host.tap("button_save");
        for (int i = 0; i < 3000 && !answered.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.settle();
    }

    private Song saved(String title) {
        for (Song song : MediaQuery.getSongs("SONGS", "")) {
            if (song.title.equals(title)) {
                return song;
            }
        }
        return null;
    }

    @Test
    public void recordingIsSavedAsMusicAndReadsBack() throws Exception {
        record(43 * 1024, 1500);
        save("Memo 1", "Music", recorder::isFinishing);
        assertTrue(recorder.isFinishing());
        Song memo = saved("Memo 1");
        assertTrue(memo.path.endsWith("/media/audio/music/Memo1.wav"));
        assertTrue(memo.duration >= 1000);
        assertEquals(43, SoundFile.create(memo.path, fraction -> true).getNumFrames());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
    }

    @Test
    public void ringtoneIsOfferedAsTheDefault() throws Exception {
        record(44100, 0);
        save("Bell", "Ringtone", () -> ShadowDialog.getLatestDialog() instanceof SetDefaultDialog);
        assertFalse(MediaQuery.getSongs("SONGS", "").size() > 0);
        host.tap("button_make_default");
        assertEquals(shadowOf(recorder).getResultIntent().getData(),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void withoutTheMicrophoneGrantItAsksFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap("btn_record");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSilentMicrophoneGivesNothingToKeep() throws Exception {
        record(0, 0);
        save("Empty", "Alarm", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && host.find("Failure") != null);
        assertTrue(host.find(app.getString(R.string.too_small_error)) != null);
        host.tap("OK");
        assertFalse(recorder.isFinishing());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "media/audio/alarms").list().length);
    }
}
