package com.norvemex.ea.eps.musicedgepro.edge.model.visuaeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.model.ColorSeekBar;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainServiceTest;
import com.norvemex.ea.eps.musicedgepro.edge.setting.EdgeCustomSettingTest;
import com.norvemex.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisualizerEffectTest {

    private PhoneHost host;
    private VisualizerEffect screen;

    @Before
    public void open() throws Exception {
        MainServiceTest.forgetStatics();
        host = new PhoneHost(null);
        screen = (VisualizerEffect) host.start(new Intent(host.app, VisualizerEffect.class));
    }

    @Test
    public void theChosenColourIsSavedWithOkAndShownAgain() {
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ColorSeekBar colours = (ColorSeekBar) host.find("color_effect");
        EdgeCustomSettingTest.pickColour(colours, 0.7f);
        host.tap("ok_button");
        assertEquals(colours.getColor(), ShortcutStore.getInt(host.app, "COLOR_EFFECT_INT"));
        assertEquals(70, ShortcutStore.getInt(host.app, "COLOR_EFFECT_POS"), 2);
        assertNotNull(host.find(screen.getString(R.string.effect_note)));
        host.back();
        host.back();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        screen = (VisualizerEffect) host.start(new Intent(host.app, VisualizerEffect.class));
        assertEquals(ShortcutStore.getInt(host.app, "COLOR_EFFECT_INT"), ((ColorSeekBar) host.find("color_effect")).getColor());
    }

    @Test
    public void theSwitchTurnsTheEffectOffAndOnWithItsColour() {
        host.tap("switchButton");
        assertEquals("false", ShortcutStore.getValue(host.app, "EFFECT_ENABLE"));
        ColorSeekBar colours = (ColorSeekBar) host.find("color_effect");
        EdgeCustomSettingTest.pickColour(colours, 0.2f);
        host.tap("switchButton");
        assertEquals("true", ShortcutStore.getValue(host.app, "EFFECT_ENABLE"));
        assertEquals(colours.getColor(), ShortcutStore.getInt(host.app, "COLOR_EFFECT_INT"));
    }
}
