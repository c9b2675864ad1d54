/*
 * Wraps a private SharedPreferences file, "preferences", in device-protected storage. Its typed
 * getters fall back to the caller's default on a type mismatch and log the mismatch. Unlike the
 * exposed variant, its put methods create or overwrite keys unconditionally, and each write is
 * committed asynchronously with apply().
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPreferenceStore {

    private String prefsName = "preferences";
    private SharedPreferences prefs;
    private Context context;

    public SharedPreferenceStore(Context deviceContext) {

        // Preferences are read from device protected storage
        context = deviceContext.createDeviceProtectedStorageContext();


        // MODE_PRIVATE limits the file to this app, or to apps sharing its user ID.
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

    }

    public boolean getBoolean(String key, boolean def) {
        // When the stored value has another type, the ClassCastException leaves v at def and is
        // logged, not thrown.
        boolean v = def;
        try {
            v = prefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    public int getInt(String key, int def) {
        int v = def;
        try {

            v = prefs.getInt(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    public long getLong(String key, long def) {
        long v  = def;
        try {
            v = prefs.getLong(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    public String getString(String key, String def) {
        String v = def;
        try {
            v = prefs.getString(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    /**
     * The cleared keys can be written again through the put methods, which need no existing entry.
     */
    public void clearAll(){
        prefs.edit().clear().apply();
    }

    public void  removeKey(String key) {prefs.edit().remove(key).apply();}


    public void putBoolean(String key, boolean value) {
            // apply() writes asynchronously and reports no failure. A later read in this process
            // sees the new value at once.
            prefs.edit().putBoolean(key, value).apply();
    }
    public void putInt(String key, int value) {
            prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
            prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
            prefs.edit().putString(key, value).apply();
    }
}
