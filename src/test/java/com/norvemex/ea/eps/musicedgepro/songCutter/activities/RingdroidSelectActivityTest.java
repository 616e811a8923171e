/*
 * Opens the song cutter from the launcher and cuts a range out of a song. The library holds one
 * generated song and one 64-byte file registered in the media store by hand. cut() picks a song by
 * its "title - artist" row, types start and end seconds, picks a sound type, saves and polls until
 * a toast marks the result. The tests check a one-second alarm cut written as wav and made the
 * default alarm. They also check that a start after the end and a file the cutter cannot read are
 * refused with toasts.
 */
package com.norvemex.ea.eps.musicedgepro.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.songCutter.Ringdroid.audio.SoundFile;
import com.norvemex.ea.eps.musicedgepro.songCutter.dialogs.SetDefaultDialog;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The song cutter, opened from the EDGE tab's "Ringtone cutter". */
@RunWith(RobolectricTestRunner.class)
public class RingdroidSelectActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Common app = Common.getInstance();
    private PhoneHost host;

    @Before
    public void cutterOpen() throws Exception {
        File music = folder.newFolder("music");
        TestSongs.make(music, "Long song", "Zoe", "Demos", "Pop", 1, 4);
        File mp3 = new File(music, "Odd.mp3");
        // A 64-byte file that is not audio, for the unreadable-file case.
        try (FileOutputStream notWav = new FileOutputStream(mp3)) {
            notWav.write(new byte[64]);
        }
        host = new PhoneHost(music);
        ContentValues odd = new ContentValues();
        odd.put(MediaStore.Audio.Media.DATA, mp3.getPath());
        odd.put(MediaStore.Audio.Media.TITLE, "Odd");
        odd.put(MediaStore.Audio.Media.ARTIST, "Abe");
        odd.put(MediaStore.Audio.Media.DURATION, 3000);
        odd.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Registered in the media store by hand, as music with a 3 s duration, so the cutter lists
        // it as "Odd - Abe".
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, odd);
        host.launch();
        host.tap("Ok");
        host.tap("Ringtone cutter");
    }

    private void cut(String song, String from, String to, String type) throws InterruptedException {
        host.tap(song);
        host.type("cut_start", from);
        host.type("cut_end", to);
        host.tap(type);
        host.tap(app.getString(R.string.cut_save));
        // Polls like the recorder's save: up to 3000 rounds of 10 ms, idling the main looper each
        // round, until the first toast shows.
        for (int i = 0; i < 3000 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.settle();
    }

    @Test
    public void cutsASongAndOffersItAsTheDefaultAlarm() throws Exception {
        assertTrue(host.top() instanceof RingdroidSelectActivity);
        cut("Long song - Zoe", "1", "2", app.getString(R.string.cut_alarm));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SetDefaultDialog);
        // One second of the 8 kHz song: 8 frames of 1024 samples.
        File alarm = new File(Environment.getExternalStorageDirectory(), "media/audio/alarms/Longsong.wav");
        assertEquals(8, SoundFile.create(alarm.getPath(), fraction -> true).getNumFrames());

        // Making the cut the default alarm points the alarm setting at a media store row whose
        // path is the new file and whose IS_ALARM is 1.
        host.tap("button_make_default");
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        android.database.Cursor row = app.getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_ALARM}, null, null, null);
        row.moveToFirst();
        assertEquals(alarm.getPath(), row.getString(0));
        assertEquals(1, row.getInt(1));
        row.close();
    }

    @Test
    public void aWrongRangeOrAFileItCannotReadIsRefused() throws Exception {
        host.tap("Long song - Zoe");
        // Start 3 after end 2 is refused at once with the range toast, before any saving.
        host.type("cut_start", "3");
        host.type("cut_end", "2");
        host.tap(app.getString(R.string.cut_save));
        assertEquals(app.getString(R.string.cut_range_error), ShadowToast.getTextOfLatestToast());

        // Resets the toast count so cut()'s poll waits for a new toast.
        ShadowToast.reset();
        cut("Odd - Abe", "0", "1", app.getString(R.string.cut_ringtone));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.write_error)));
        // list() returns null when the folder is missing: the refused cut created no ringtones
        // folder.
        assertEquals(null, new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones").list());
    }
}
