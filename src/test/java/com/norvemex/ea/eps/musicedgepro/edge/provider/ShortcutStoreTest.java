/*
 * Checks ShortcutStore's reads and writes through AppProvider. String, int and long values
 * round-trip, and a later put for the same key overwrites the earlier one. A missing key yields ""
 * for strings, -1993 for int and long, and null for blobs. Every cursor a read opens ends up
 * closed.
 */
package com.norvemex.ea.eps.musicedgepro.edge.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutStoreTest {

    /** The store's own provider, keeping the cursors it hands out. */
    public static class KeepingProvider extends AppProvider {
        /**
         * Holds every cursor handed out, so the test can check afterwards that each was closed.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Delegates to AppProvider, so the store sees unchanged results; only the recording is
            // added.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void valuesRoundTripThroughTheProviderAndOverwrite() {
        Context context = RuntimeEnvironment.getApplication();
        // Read before any put, so these are the defaults.
        assertEquals("", ShortcutStore.getValue(context, "SHOW_NEVER"));
        assertEquals(-1993, ShortcutStore.getInt(context, "lunch_count"));

        ShortcutStore.putString(context, "SHOW_NEVER", "true");
        ShortcutStore.putInt(context, "lunch_count", 3);
        // A second put under the same key overwrites, so the read gives 4, not 3.
        ShortcutStore.putInt(context, "lunch_count", 4);
        ShortcutStore.putLong(context, "last_scan", 1234567890123L);

        assertEquals("true", ShortcutStore.getValue(context, "SHOW_NEVER"));
        assertEquals(4, ShortcutStore.getInt(context, "lunch_count"));
        assertEquals(1234567890123L, ShortcutStore.getLong(context, "last_scan"));
    }

    @Test
    public void aKeyNotStoredYetGivesItsDefaultAndClosesTheCursor() {
        // Registered under AppProvider.authority so that ShortcutStore's queries reach this
        // recording provider.
        KeepingProvider provider = Robolectric.setupContentProvider(KeepingProvider.class, AppProvider.authority);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", ShortcutStore.getValue(context, "SHOW_NEVER"));
        assertEquals(-1993, ShortcutStore.getInt(context, "lunch_count"));
        assertEquals(-1993, ShortcutStore.getLong(context, "last_scan"));
        assertNull(ShortcutStore.getBlob(context, "cover"));
        // Four reads cause four queries, one cursor each.
        assertEquals(4, provider.cursors.size());
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }
}
