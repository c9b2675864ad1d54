/*
 * Keeps a private SharedPreferences file in device-protected storage, where values written here
 * can be changed but not created. Typed getters return the caller's default when the stored value
 * has a different type, and log a warning instead of throwing. The put methods write only keys
 * that already exist, so new keys must come from other code that writes to the same file. clearAll
 * and removeKey delete entries unconditionally.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ExposedPreferences {

    private final String prefsName = "preferences_exposed";
    private final SharedPreferences prefs;
    private final Context context;

    public ExposedPreferences(Context deviceContext) {

        // A device-protected storage context reads and writes files that are available before the
        // user unlocks the device.
        context = deviceContext.createDeviceProtectedStorageContext();
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

    }

    public boolean getBoolean(String key, boolean def) {
        // v starts at def, so when a ClassCastException skips the assignment the caller's default
        // is returned.
        boolean v = def;
        try {
            v = prefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkExposedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    public int getInt(String key, int def) {
        int v = def;
        try {

            v = prefs.getInt(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkExposedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    public long getLong(String key, long def) {
        long v  = def;
        try {
            v = prefs.getLong(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkExposedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    public String getString(String key, String def) {
        String v = def;
        try {
            v = prefs.getString(key, def);
        } catch (ClassCastException e) {
            Log.w("SlnkExposedPreferences", "wrong data type for: " + key + " setting to default " + def );
        }
        return v;
    }

    public void putBoolean(String key, boolean value) {
        // A key that is absent is silently ignored, so this can only overwrite. apply() commits
        // asynchronously and reports no failure.
        if (prefs.contains(key)) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }
    public void putInt(String key, int value) {
        if (prefs.contains(key)) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public void putLong(String key, long value) {
        if (prefs.contains(key)) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public void putString(String key, String value) {
        if(prefs.contains(key)) {
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * After clearing, no put method in this class can recreate the removed keys, because each
     * requires contains() to be true.
     */
    public void clearAll(){
        prefs.edit().clear().apply();
    }

    public void removeKey(String key){prefs.edit().remove(key).apply();}
}
