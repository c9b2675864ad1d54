/*
 * Reads and writes typed preferences through a ContentProviderClient bound to an authority. Each
 * typed query builds a URI with MultiProvider.getPreferenceUri and a type code (1 string, 2 int, 3
 * long, 4 boolean), passes a default in the query Bundle, and lets the cursor's "value" column
 * replace that default when a row comes back. The one-argument constructor loads defaults from the
 * manifest restriction entries into defaultValues, and the get* methods use those defaults. getAll
 * walks the manifest restrictions recursively and queries each key with its entry's own default,
 * including bundle-array children keyed as parent+index+child. When a provider call throws, the
 * error is logged, the client is reacquired and the default is returned.
 */
package app.prefs;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.welviro.slnkcontentprovider.MultiProvider;

import java.lang.invoke.MethodHandles;
import java.util.List;

public class PreferenceClient {
    /**
     * Resolves to this class's simple name, "PreferenceClient", and prefixes every log message.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Filled only by the one-argument constructor. With the two-argument constructor it stays
     * empty, so get* falls back to false, 0 or null.
     */
    private Bundle defaultValues = new Bundle();
    /**
     * Rebuilt on each getAll. Callers receive a deep copy, so they never hold this shared
     * instance.
     */
    private Bundle currentValues = new Bundle();

    private Context deviceContext;
    private String authority;
    /**
     * acquireContentProviderClient returns null when no provider matches. The calls on a null
     * client then throw inside their try blocks, which triggers reconnectClient.
     */
    private ContentProviderClient client;


    /**
     * PreferenceClient constructor using the package name as authority.
     *
     * @param ctx Context.
     */
    public PreferenceClient(Context ctx) {
        // The delegated constructor has already set deviceContext by the time this line runs, so
        // the defaults come from the device-protected context.
        this(ctx, ctx.getPackageName());
        loadManifestDefaults(deviceContext);
    }

    /**
     * This constructor loads no manifest defaults. Any authority other than this package's name
     * makes the get* methods throw in checkAuthority.
     */
    public PreferenceClient(Context ctx, String authority) {

        // Device protected storage context
        deviceContext = ctx.createDeviceProtectedStorageContext();

        this.authority = authority;
        //initialize the content provider client
        client = deviceContext.getContentResolver().acquireContentProviderClient(authority);

    }

    public Bundle getAll() {

        // Cleared first so that keys from an earlier call, such as array children beyond a
        // shrunken length, do not carry over.
        currentValues.clear();

        List<RestrictionEntry> restrictions = RestrictionUtils.getManifestRestrictionList(deviceContext);

        for (RestrictionEntry restriction : restrictions) {
            String key = restriction.getKey();
            applyRestriction(key, restriction);
        }

        // Added outside the manifest walk through getBoolean. Because getBoolean runs
        // checkAuthority, getAll throws when the authority is not this package's name.
        boolean samEnabled = getBoolean("sam_enabled");
        currentValues.putBoolean("sam_enabled" , samEnabled);

        return currentValues.deepCopy();
    }

    /**
     * The key may be compound: for example "servers+0+host" names the host child of element 0 of
     * the servers array.
     */
    private void applyRestriction(String key, RestrictionEntry restriction){
        // For "servers+0+host" the suffix is "host". For a plain key such as "volume" it is "".
        String suffix = RestrictionUtils.getKeySuffix(key);

        switch(restriction.getType()) {
            case RestrictionEntry.TYPE_BOOLEAN:
                boolean boolVal = restriction.getSelectedState();
                // The entry's selected state becomes the fallback when the provider has no stored
                // value.
                currentValues.putBoolean(key, queryBoolean(key, boolVal));
                break;

            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_STRING:
                // TYPE_NULL shares the string path, so its getSelectedString result, possibly
                // null, is used as the default.
                currentValues.putString(key, queryString(key, restriction.getSelectedString()));
                break;

            case RestrictionEntry.TYPE_INTEGER:
                currentValues.putInt(key, queryInt(key, restriction.getIntValue()));
                break;

            case RestrictionEntry.TYPE_MULTI_SELECT:
                // Selections {"a","b"} become "a,b". An entry with no selections becomes "".
                String multi = RestrictionUtils.joinSelectedStrings(restriction);
                currentValues.putString(key, queryString(key, multi));
                break;

            case RestrictionEntry.TYPE_BUNDLE:
                // Each child is stored under this key's prefix plus the child's key. For
                // "list+0+opts", the prefix is "list+0+", so the child "port" becomes
                // "list+0+port". For a plain key the prefix is "", so the children keep their bare
                // names.
                applyRestrictionArray(key,restriction.getRestrictions());
                break;

            case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                // Searches the whole manifest tree. findRestrictionByKey reduces its key to the
                // last segment itself, so either branch ends up matching on the same name.
                RestrictionEntry[] array = RestrictionUtils.getManifestRestrictionArray(deviceContext);
                RestrictionEntry targetArray = null;
                if (suffix.isEmpty()) {
                    targetArray = RestrictionUtils.findRestrictionByKey(key, array);
                } else {
                    targetArray = RestrictionUtils.findRestrictionByKey(suffix, array);
                }

                // The element count is stored under key_length, default 0, and is also put into
                // the result, so getAll reports the count as well as the elements.
                int length = queryInt(key + "_length", 0);
                currentValues.putInt(key + "_length", length);

                if (targetArray != null) {
                    // When no matching bundle-array entry is found, only the _length value is
                    // recorded.
                    applyNestedRestrictions(key, targetArray);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the one-argument constructor calls this. TYPE_BUNDLE_ARRAY entries get no default
     * because putDefault has no case for them.
     */
    private void loadManifestDefaults(Context context) {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (manager != null) {
            String packageName = context.getApplicationContext().getPackageName();
            List<RestrictionEntry> list = manager.getManifestRestrictions(packageName);
            if (list != null) {
                for (RestrictionEntry restrictionEntry : list) {
                    putDefault(restrictionEntry.getKey(), restrictionEntry);
                }
            } else {
                Log.e("SlnkContentProvider", (TAG + ".getDefaultValues List<RestrictionEntry> null!"));
            }
        } else {
            Log.e("SlnkContentProvider", (TAG + ".getDefaultValues RestrictionsManager null!"));
        }
    }

    /**
     * With key "servers", length 2 and children "host" and "port", this produces servers+0+host,
     * servers+0+port, servers+1+host and servers+1+port. Nested arrays keep appending further
     * segments.
     */
    private void applyNestedRestrictions(String key, RestrictionEntry array) {

        // child keys have the form bundle_array_key+index+restriction_key
        String lengthKey = key + "_length";

        // Both queries read the same key. The outer call uses the inner result as its default, so
        // a missing value still ends as 0.
        int length = queryInt(lengthKey, queryInt(lengthKey , 0));

        for (int i = 0; i < length; i++) {
            for (RestrictionEntry restrictionEntry : array.getRestrictions()) {
                applyRestriction( key +  "+" + i +  "+" + restrictionEntry.getKey(), restrictionEntry);
            }
        }
    }

    private void applyRestrictionArray(String key, RestrictionEntry[] restrictions){
        String prefix = RestrictionUtils.getKeyPrefix(key);
        for (RestrictionEntry restriction : restrictions) {
            applyRestriction(prefix + restriction.getKey(), restriction);
        }
    }

    /**
     * Create PREFERENCE Uri from preference group and key
     */
    public static Uri buildPreferenceUri(Context ctx, String prefGroup, String key) {
        return Uri.parse("content://"
                + ctx.getPackageName() + "/"
                + prefGroup + "/preferences/"
                + key);
    }

    public static String getGroupFromUri (Uri uri) {
        return uri.getPathSegments().get(0);
    }

    public static String getKeyFromUri (Uri uri) {
        // Segment 2 skips the literal "preferences" segment. For the same URI this returns
        // "volume".
        return uri.getPathSegments().get(2);
    }


    /**
     * The old client is closed before a new one is acquired. The new client may be null if the
     * provider is still unavailable.
     */
    private void reconnectClient() {
        if ( client != null ) {
            client.close();
        }
        client = deviceContext.getContentResolver().acquireContentProviderClient(this.authority);
    }

    /**
     * Bundle children are stored under their bare keys, without the parent prefix that getAll
     * uses.
     */
    private void loadRestrictions(RestrictionEntry[] restrictions) {
        for (RestrictionEntry restrictionEntry : restrictions) {
            putDefault(restrictionEntry.getKey(), restrictionEntry);
        }
    }

    /**
     * Each case returns immediately after one put. TYPE_INTEGER reaches the default branch after
     * its put, which only returns.
     */
    private void putDefault(String key, RestrictionEntry restrictionEntry) {
        int type = restrictionEntry.getType();
        switch (type) {
            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_STRING:
                defaultValues.putString(key, restrictionEntry.getSelectedString());
                return;
            case RestrictionEntry.TYPE_BOOLEAN:
                defaultValues.putBoolean(key, restrictionEntry.getSelectedState());
                return;
            case RestrictionEntry.TYPE_BUNDLE:
                loadRestrictions(restrictionEntry.getRestrictions());
                return;
            case RestrictionEntry.TYPE_MULTI_SELECT:
                defaultValues.putString(key, RestrictionUtils.joinSelectedStrings(restrictionEntry));
                return;
            case RestrictionEntry.TYPE_INTEGER:
                defaultValues.putInt(key, restrictionEntry.getIntValue());
            default:
                return;
        }
    }

    /**
     * Close up client
     */
    public void close() {
        // After this, deviceContext and defaultValues are null.
        if (client != null) {
            client.close();
            client = null;
        }
        deviceContext = null;
        defaultValues = null;
    }

    /**
     * The key is used only in the log message. The row to delete is chosen by uri alone.
     */
    public void removeKey(String key, Uri uri) {
        try {
            client.delete(uri, null, null);

        } catch (Exception e) {
            Log.e("SlnkContentProvider", TAG +"exception removing key " + key, e);
            // if client fails, create a new one
            reconnectClient();
        }
    }

    /**
     * Returns preferences from the client
     *
     * @return boolean
     */
    public boolean getBoolean(String key) {
        checkAuthority();
        // Bundle.getBoolean returns false for an absent key, so keys missing from the manifest
        // default to false.
        boolean defaultValue = defaultValues.getBoolean(key);
        return queryBoolean(key, defaultValue);
    }

    public boolean queryBoolean(String key, boolean def) {

        boolean value = def;
        // Booleans travel through the cursor as 1 or 0.
        int intValue = def ? 1 : 0;

        // Type code 4 selects the boolean path. setBoolean uses the same code.
        Uri uri = MultiProvider.getPreferenceUri(this.authority, key, 4);

        Bundle params = new Bundle();
        // The default goes to the provider as a query argument under "defaultValue".
        params.putBoolean("defaultValue", value);

        Cursor cursor = null;

        try {
            cursor = client.query(uri, null, params, null);

        } catch (Exception e) {
            Log.e("SlnkContentProvider", TAG +"exception getting value for key " + key + " of type boolean", e);
            // if client fails, create a new one
            reconnectClient();
            // On failure the caller gets the passed default, not a stored value.
            return value;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    // A stored value other than 1, such as 2, ends as false at the final
                    // comparison.
                    int storedValue = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                    if (storedValue != intValue) {
                        intValue = storedValue;
                    }
                } catch (Exception e) {
                    Log.e("SlnkContentProvider", TAG +"exception getting value for key " + key + " of type boolean", e);
                } finally {
                    // The finally block closes the cursor whether or not reading the column
                    // failed. The else branch closes an empty cursor.
                    cursor.close();
                }
            } else {
                cursor.close();
            }

        }

        value = intValue == 1;
        return value;

    }

    /**
     * Returns preferences with provided type and key from the client
     *
     * @return int
     */
    public int getInt(String key) {
        checkAuthority();
        // Bundle.getInt yields 0 when the key has no manifest default.
        int defaultValue = defaultValues.getInt(key);
        return queryInt(key, defaultValue);
    }

    public int queryInt(String key, int defaultValue) {
        // Type code 2 selects integers and matches setInt.
        Uri uri = MultiProvider.getPreferenceUri(this.authority, key, 2);

        Bundle params = new Bundle();
        params.putInt("defaultValue", defaultValue);

        Cursor cursor = null;

        try {
            cursor = client.query(uri, null, params, null);

        } catch (Exception e) {
            Log.e("SlnkContentProvider" , TAG +"exception getting value for key " + key + " of type integer", e);
            // if client fails, create a new one
            reconnectClient();
            return defaultValue;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    // This overwrites the parameter, so the returned variable holds either the
                    // stored value or the untouched default.
                    defaultValue = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                } catch (Exception e) {
                    Log.e("SlnkContentProvider" , TAG +"exception getting value for key " + key + " of type integer", e);
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }

        }
        return defaultValue;
    }


    /**
     * Returns preferences with provided type and key from the client
     *
     * @return long
     */
    public long getLong(String key) {
        checkAuthority();
        // No manifest default is stored as a long by putDefault, so this lookup yields 0 unless a
        // long was put by other means.
        long defaultValue = defaultValues.getLong(key);
        return queryLong(key, defaultValue);
    }

    public long queryLong(String key, long defaultValue) {
        // Type code 3 selects longs.
        Uri uri = MultiProvider.getPreferenceUri(this.authority, key, 3);

        Bundle params = new Bundle();
        params.putLong("defaultValue", defaultValue);

        Cursor cursor = null;

        try {
            cursor = client.query(uri, null, params, null);

        } catch (Exception e) {
            Log.e("SlnkContentProvider" , TAG +"exception getting value for key " + key + " of type long", e);
            // if client fails, create a new one
            reconnectClient();
            return defaultValue;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    defaultValue = cursor.getLong(cursor.getColumnIndexOrThrow("value"));
                } catch (Exception e) {
                    Log.e("SlnkContentProvider" , TAG +"exception getting value for key " + key + " of type long", e);
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }

        }
        return defaultValue;
    }

    /**
     * Returns preferences with provided type and key from the client
     *
     * @param key
     * @return String
     */
    public String getString(String key) {
        checkAuthority();
        // This is null when no manifest string default exists, and it is passed on as the
        // fallback.
        String defaultValue = defaultValues.getString(key);
        return queryString(key, defaultValue);
    }

    public String queryString(String key, String defaultValue) {
        // Type code 1 selects strings and matches setString.
        Uri uri = MultiProvider.getPreferenceUri(this.authority, key, 1);

        Bundle params = new Bundle();
        params.putString("defaultValue", defaultValue);

        Cursor cursor = null;

        try {
            cursor = client.query(uri, null, params, null);

        } catch (Exception e) {
            Log.e("SlnkContentProvider" , TAG +"exception getting value for key " + key + " of type string", e);
            // if client fails, create a new one
            reconnectClient();
            return defaultValue;
        }

        String value = defaultValue;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    // A null column value falls back to the default instead of returning null.
                    if (value == null) {
                        value = defaultValue;
                    }
                } catch (Exception e) {
                    Log.e("SlnkContentProvider" , TAG +"exception getting value for key " + key + " of type string", e);
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }

        }
        return value;
    }

    /**
     * Sets preferences to the client
     *
     * @param key
     * @param value
     */
    public void setBoolean(String key, boolean value) {
        // The type code passed to MultiProvider.getPreferenceUri must match the one used by the matching query
        // method, such as 4 here and in queryBoolean.
        Uri uri = MultiProvider.getPreferenceUri(this.authority, key, 4);

        // The key is sent in the ContentValues as well as in the URI.
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);

        try {
            // An update's result count is ignored. Failures are only logged, and the value is then
            // lost.
            client.update(uri, contentValues, null,null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider" , TAG +"exception setting value for key " + key + " of type boolean", e);
            // if client fails, create a new one
            reconnectClient();
        }

    }

    /**
     * Sets preferences with provided type and key to the client
     *
     * @param key
     * @param value
     */
    public void setInt(String key, int value) {
        // Type code 2 matches queryInt.
        Uri uri = MultiProvider.getPreferenceUri(this.authority, key, 2);

        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);


        try {
            client.update(uri, contentValues, null,null);

        } catch (Exception e) {
            Log.e("SlnkContentProvider" , TAG +"exception setting value for key " + key + " of type integer", e);
            // if client fails, create a new one
            reconnectClient();
        }

    }

    /**
     * Sets preferences with provided type and key to the client
     *
     * @param key
     * @param value
     */
    public void setString(String key, String value) {
        // Type code 1 matches queryString.
        Uri uri = MultiProvider.getPreferenceUri(this.authority, key, 1);
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);

        try {
            client.update(uri, contentValues, null,null);

        } catch (Exception e) {
            Log.e("SlnkContentProvider" , TAG +"exception setting value for key " + key + " of type string" , e);
            // if client fails, create a new one
            reconnectClient();
        }

    }


    /**
     * Guards only the get* methods and, through getBoolean, getAll. The query* and set* methods
     * run for any authority.
     */
    private void checkAuthority() {
        if (!deviceContext.getPackageName().equals(authority)) {
            Log.e("SlnkContentProvider",TAG + "If the context is not the authority , you cannot call this method");
            throw new RuntimeException("Cannot access these APIs from other applications");
        }
    }
}
