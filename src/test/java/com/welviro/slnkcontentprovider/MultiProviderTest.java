/*
 * Checks that MultiProvider's preference URI for type 4 is the boolean path. It also checks that
 * an update and a delete through the content resolver change the stored value and notify an
 * observer of that URI. queryInt reads the first row's value column, so a missing row or column
 * fails the test by exception.
 */
package com.welviro.slnkcontentprovider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiProviderTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private int queryInt(Uri uri, Bundle args) {
        try (Cursor cursor = resolver.query(uri, null, args, null)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndexOrThrow("value"));
        }
    }

    @Test
    public void updateAndDeleteStoreAndNotifyTheUri() {
        Uri uri = MultiProvider.getPreferenceUri(app.getPackageName(), "wakeup_on_top_button", 4);
        assertEquals("content://" + app.getPackageName() + "/boolean/preferences/wakeup_on_top_button", uri.toString());
        List<Uri> notified = new ArrayList<>();
        resolver.registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                notified.add(changed);
            }
        });

        ContentValues values = new ContentValues();
        values.put("key", "wakeup_on_top_button");
        values.put("value", true);
        resolver.update(uri, values, null, null);
        // The stored true reads back as 1; after the delete the same query reads 0.
        assertEquals(1, queryInt(uri, new Bundle()));

        resolver.delete(MultiProvider.getPreferenceUri(app.getPackageName(), "wakeup_on_top_button", 4), null, null);
        assertEquals(0, queryInt(uri, new Bundle()));
        // Two notifications, one for the update and one for the delete, reach the observed URI.
        assertEquals(2, notified.size());
    }
}
