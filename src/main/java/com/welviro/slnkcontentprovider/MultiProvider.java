package com.welviro.slnkcontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import app.prefs.SharedPreferenceStore;

/**
 * Content provider behind PreferenceClient. URIs have the form
 * content://<authority>/<type>/preferences/<key>, with type string, integer, long or boolean, and
 * the values live in SharedPreferenceStore (file "preferences", device-protected storage).
 */
public class MultiProvider extends ContentProvider {

    /** URI type names by type code: 1 string, 2 integer, 3 long, 4 boolean. */
    private static final String[] TYPES = {null, "string", "integer", "long", "boolean"};

    private SharedPreferenceStore store;

    /**
     * Builds the URI of a preference, e.g. content://<authority>/boolean/preferences/sam_enabled
     * for code 4.
     */
    public static Uri getPreferenceUri(String authority, String key, int code) {
        return Uri.parse("content://" + authority + "/" + TYPES[code] + "/preferences/" + key);
    }

    @Override
    public boolean onCreate() {
        store = new SharedPreferenceStore(getContext());
        return true;
    }

    /**
     * Returns one row with the column "value": the stored value, or the "defaultValue" of
     * queryArgs when none is stored. Booleans come back as 1 or 0.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        String key = uri.getPathSegments().get(2);
        Object value;

        switch (uri.getPathSegments().get(0)) {
            case "boolean":
                value = store.getBoolean(key, queryArgs.getBoolean("defaultValue")) ? 1 : 0;
                break;
            case "integer":
                value = store.getInt(key, queryArgs.getInt("defaultValue"));
                break;
            case "long":
                value = store.getLong(key, queryArgs.getLong("defaultValue"));
                break;
            default:
                value = store.getString(key, queryArgs.getString("defaultValue"));
                break;
        }

        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Stores ContentValues "value" under the key of the URI and notifies the URI's observers.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String key = uri.getPathSegments().get(2);

        switch (uri.getPathSegments().get(0)) {
            case "boolean":
                store.putBoolean(key, values.getAsBoolean("value"));
                break;
            case "integer":
                store.putInt(key, values.getAsInteger("value"));
                break;
            case "long":
                store.putLong(key, values.getAsLong("value"));
                break;
            default:
                store.putString(key, values.getAsString("value"));
                break;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        store.removeKey(uri.getPathSegments().get(2));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
