/*
 * Exercises the VisualizerEffect settings screen: its colour bar, OK button and on/off switch
 * write COLOR_EFFECT_INT, COLOR_EFFECT_POS, COLOR_EFFECT_ALPHA and EFFECT_ENABLE into
 * ShortcutStore. The now-playing screen reads those values back to colour or hide its wave. Setup
 * first clears the static fields other tests leave behind. It then makes one song with an embedded
 * 100 px cover and opens the screen through PhoneHost.
 */
package com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.ColorSeekBar;
import com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainServiceTest;
import com.norvemex.ea.eps.musicedgepro.edge.service.ServiceViewPagerTest;
import com.norvemex.ea.eps.musicedgepro.edge.setting.EdgeCustomSettingTest;
import com.norvemex.ea.eps.musicedgepro.nowPlaying.NowPlayingActivity;
import com.norvemex.ea.eps.musicedgepro.utils.MediaQuery;
import com.norvemex.host.PhoneHost;
import com.norvemex.host.TestSongs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VisualizerEffectTest {

    private PhoneHost host;
    private VisualizerEffect screen;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void open() throws Exception {
        // Static fields outlast a test, so they are cleared before a new host is built on top of
        // them.
        MainServiceTest.forgetStatics();
        File music = folder.newFolder("music");
        // This 100 x 100 cover is what the now-playing test later finds blurred down to 10 px.
        ServiceViewPagerTest.withCover(TestSongs.make(music, "Alpha", "Zed", "Alpha Rec", "Rock", 1, 200), 100, 100);
        host = new PhoneHost(music);
        screen = (VisualizerEffect) host.start(new Intent(host.app, VisualizerEffect.class));
    }

    @Test
    public void theChosenColourIsSavedWithOkAndShownAgain() {
        // The screen keeps the display on while open; the same flag is checked again once the
        // screen has been left.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ColorSeekBar colours = (ColorSeekBar) host.find("color_effect");
        // Picking at 0.7 of the bar's width is what the stored position of 70 (within 2) expects.
        EdgeCustomSettingTest.pickColour(colours, 0.7f);
        long now = SystemClock.uptimeMillis();
        // A touch on the bar's bottom row at 0.3 of its width is what the stored alpha of about 30
        // (within 3) expects.
        colours.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0.3f * colours.getWidth(), colours.getHeight() - 1, 0));
        // The values are only checked after OK, which is what writes them.
        host.tap("ok_button");
        assertEquals(colours.getColor(), ShortcutStore.getInt(host.app, "COLOR_EFFECT_INT"));
        assertEquals(70, ShortcutStore.getInt(host.app, "COLOR_EFFECT_POS"), 2);
        assertEquals(30, ShortcutStore.getInt(host.app, "COLOR_EFFECT_ALPHA"), 3);
        // After OK a note is shown, found by its text.
        assertNotNull(host.find(screen.getString(R.string.effect_note)));
        // Two back presses leave the screen, after which the keep-screen-on flag must be clear.
        host.back();
        host.back();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        // Reopening the screen must show the saved colour on the bar.
        screen = (VisualizerEffect) host.start(new Intent(host.app, VisualizerEffect.class));
        assertEquals(ShortcutStore.getInt(host.app, "COLOR_EFFECT_INT"), ((ColorSeekBar) host.find("color_effect")).getColor());
    }

    @Test
    public void theSwitchTurnsTheEffectOffAndOnWithItsColour() {
        // The first tap turns the effect off.
        host.tap("switchButton");
        assertEquals("false", ShortcutStore.getValue(host.app, "EFFECT_ENABLE"));
        ColorSeekBar colours = (ColorSeekBar) host.find("color_effect");
        // A colour is picked while the effect is off; the second tap turns it on and stores the
        // bar's colour along with it.
        EdgeCustomSettingTest.pickColour(colours, 0.2f);
        host.tap("switchButton");
        assertEquals("true", ShortcutStore.getValue(host.app, "EFFECT_ENABLE"));
        assertEquals(colours.getColor(), ShortcutStore.getInt(host.app, "COLOR_EFFECT_INT"));
    }

    @Test
    public void aWaveMadeInCodeTakesAColourAndDraws() {
        // Built in code with the activity as its context instead of being inflated; the test has
        // no assertion and passes if layout and drawing throw nothing.
        MusicVisualizerWave wave = new MusicVisualizerWave(screen);
        wave.setColor(Color.RED);
        wave.layout(0, 0, 200, 100);
        wave.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    /** The now-playing screen: its wave drawn in the chosen colour, over the song's cover blurred. */
    @Test
    public void nowPlayingDrawsTheEffectInItsColourOrHidesIt() throws Exception {
        // Picks and saves a colour, then leaves the settings screen before playback starts.
        EdgeCustomSettingTest.pickColour((ColorSeekBar) host.find("color_effect"), 0.7f);
        host.tap("ok_button");
        host.back();
        Common.getInstance().getPlaybackController().playQueueAt(MediaQuery.getSongs("SONGS", ""), 0);
        host.settle();
        NowPlayingActivity playing = (NowPlayingActivity) host.start(new Intent(host.app, NowPlayingActivity.class));
        MusicVisualizerWave wave = playing.findViewById(R.id.wave_visua_wave);
        assertEquals(View.VISIBLE, wave.getVisibility());
        // The wave keeps its colour in a private paint field, read here by reflection.
        Field paint = MusicVisualizerWave.class.getDeclaredField("paint");
        paint.setAccessible(true);
        assertEquals(ShortcutStore.getInt(host.app, "COLOR_EFFECT_INT"), ((Paint) paint.get(wave)).getColor());
        // ImageLoadTask: the 100 px cover scaled down by the blur to 10 px
        ImageView background = playing.findViewById(R.id.image_bg);
        assertEquals(10, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());

        // Back returns to the settings screen, whose switch turns the effect off, so the next
        // now-playing screen hides the wave.
        host.back();
        host.tap("switchButton");
        playing = (NowPlayingActivity) host.start(new Intent(host.app, NowPlayingActivity.class));
        assertEquals(View.GONE, playing.findViewById(R.id.wave_visua_wave).getVisibility());
    }
}
