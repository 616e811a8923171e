package com.norvemex.ea.eps.musicedgepro.edge.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutStoreTest {

    @Test
    public void valuesRoundTripThroughTheProviderAndOverwrite() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", ShortcutStore.getValue(context, "SHOW_NEVER"));
        assertEquals(-1993, ShortcutStore.getInt(context, "lunch_count"));

        ShortcutStore.putString(context, "SHOW_NEVER", "true");
        ShortcutStore.putInt(context, "lunch_count", 3);
        ShortcutStore.putInt(context, "lunch_count", 4);
        ShortcutStore.putLong(context, "last_scan", 1234567890123L);

        assertEquals("true", ShortcutStore.getValue(context, "SHOW_NEVER"));
        assertEquals(4, ShortcutStore.getInt(context, "lunch_count"));
        assertEquals(1234567890123L, ShortcutStore.getLong(context, "last_scan"));
    }
}
