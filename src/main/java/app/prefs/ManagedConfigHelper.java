package app.prefs;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;

import com.welviro.slnkcontentprovider.MultiProvider;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for managing the application content provider.
 */
public class ManagedConfigHelper {

    public ManagedConfigHelper(Context context) {
        // Storage is device protected, so the settings can be read before the user unlocks the
        // device after boot.
        this.context = context.createDeviceProtectedStorageContext();
        prefs = new PreferenceClient(this.context);
        packageName = this.context.getPackageName();
        Log.d(logTag, className + ".ManagedConfigHelper Constructor invoked");
    }

    /**
     * Switches the editability of the application UI.
     *
     * The UI is disabled when a managed configuration bundle is set or when SAM is enabled;
     * otherwise the application controls its own configuration and the UI is enabled.
     */
    private void determineConfigurer(){
        // A non-empty managed configuration takes precedence over SAM; SAM is consulted only when
        // no bundle is set.
        if(isManagedConfigSet()){

            Log.d(logTag, className + ".determineConfigurer Disable UI: Managed Configurations will control configuration");
            prefs.setBoolean("uiEditable", false);

        } else if (prefs.queryBoolean("sam_enabled", false)) {

            Log.d(logTag, className + ".determineConfigurer Disable UI: SAM will control configuration");
            prefs.setBoolean("uiEditable", false);

        } else {

            Log.d(logTag, className + ".determineConfigurer Enable UI: Application will control its own configuration");
            prefs.setBoolean("uiEditable", true);
        }
    }

    /**
     * Converts managed configuration settings coded in the 'integer' types from hex to decimal.
     *
     * @param updatedValue a String representation of the the value in the managed configuration bundle
     * @return the converted value for key or the original (decimal) value
     */
    private String normalizeValue(String updatedValue){
        // Only a lowercase "0x" prefix triggers conversion, e.g. "0x1F" becomes "31"; a value that
        // overflows int or holds non-hex digits is kept as it is.
        try {
            return (updatedValue != null
                    && updatedValue.startsWith("0x")) ?
                    String.valueOf(Integer.decode(updatedValue)) : updatedValue;
        } catch (NumberFormatException e) {
            return updatedValue;
        }
    }

    /**
     * Logs an update of the given key to the Android Log, unless the key is hidden.
     *
     * @param key the unique identifier in the content provider database / property name
     * @param managedConfigurationFlag the current value associated with the key in the content provider
     * @param updatedValue the value sent by the managed configuration application or restriction
     */
    private void logUpdate(Object key, Object managedConfigurationFlag, Object updatedValue ){
        // Hidden keys are matched by equality, so only the key name is logged, never its values.
        if(hiddenKeys.contains(key)){
            Log.d(logTag, className + ".updateContentProvider not logging hidden Key: " + key);
        }else{
            Log.d(logTag, className + ".updateContentProvider Key:" + key +
                    " , Current value:" + managedConfigurationFlag + " , Updated value:" + updatedValue);
        }
    }

    /**
     * Logs the application restriction value of the given key, unless the key is hidden.
     *
     * @param key the unique identifier in the content provider database / property name
     * @param appRestriction the value sent by the managed configuration application or restriction
     */
    private void logInitialValue(Object key, Object appRestriction){
        if(hiddenKeys.contains(key)){
            Log.d(logTag, className + ".initializeContentProvider not logging value for hidden Key: " + key);
        }else {
            Log.d(logTag, className + ".initializeContentProvider Key:" + key + " , App Restriction value:" + appRestriction);
        }
    }

    /**
     * Logs the default and current value of the given key, unless the key is hidden.
     *
     * @param key the unique identifier in the content provider database / property name
     * @param restriction the default configuration value settable by the managed configuration
     * @param managedConfigurationFlag the current value associated with the key in the content provider
     */
    private void logDefaultValue(Object key, Object restriction, Object managedConfigurationFlag){
        if(hiddenKeys.contains(key)){
            Log.d(logTag, className + ".initializeContentProvider not logging value for hidden Key: " + key);
        }else {
            Log.d(logTag, className + ".initializeContentProvider Key:" + key + " , Default Value:" + restriction);
            Log.d(logTag, className + ".initializeContentProvider Key:" + key + " , Current value:" + managedConfigurationFlag);
        }
    }

    /**
     * Deletes the values stored for a bundle array item at the given index.
     *
     * Array items are stored under keys of the form key+index+subkey, so they have to be
     * removed from the content provider one by one.
     *
     * @param mgtCfgKey the managed configuration key of the bundle array
     * @param entries the restriction describing the stored item
     * @param index the index of the array item to delete
     */
    private void deleteEntry(String mgtCfgKey, RestrictionEntry entries, int index) {
        // Array item keys use the form key+index+subkey, e.g. "servers+2+host" for item 2 of array
        // "servers".
        String key = mgtCfgKey + "+" + index + "+" + entries.getKey();

        Log.d(logTag, key + " is being deleted");

        switch (entries.getType()) {
            case RestrictionEntry.TYPE_BOOLEAN:
                // The numeric type argument selects the stored type of the value: 4 for boolean, 2
                // for integer and 1 for the string-backed types.
                Uri uri = MultiProvider.getPreferenceUri(packageName, key, 4);
                prefs.removeKey(key, uri);
                break;

            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_STRING:
                uri = MultiProvider.getPreferenceUri(packageName, key, 1);
                prefs.removeKey(key, uri);
                break;

            case RestrictionEntry.TYPE_INTEGER:
                uri = MultiProvider.getPreferenceUri(packageName, key, 2);
                prefs.removeKey(key, uri);
                break;

            case RestrictionEntry.TYPE_MULTI_SELECT:
                uri = MultiProvider.getPreferenceUri(packageName, key, 1);
                prefs.removeKey(key, uri);
                break;

            case RestrictionEntry.TYPE_BUNDLE:
            case RestrictionEntry.TYPE_BUNDLE_ARRAY:

                // Nested restrictions are deleted under the same array key and index, so their
                // stored keys stay flat rather than carrying the nested bundle key.
                final RestrictionEntry[] nestedEntries = entries.getRestrictions();
                for (RestrictionEntry subentry : nestedEntries) {
                    deleteEntry(mgtCfgKey, subentry, index);
                }

                break;
        }
    }

    /** Checks whether a managed configuration bundle is set for the application **/
    private boolean isManagedConfigSet(){
        Bundle bundle = RestrictionUtils.getApplicationRestrictions(context);
        // An empty bundle counts as not set, so clearing every managed setting hands control back
        // to SAM or the app.
        return (bundle != null && !bundle.isEmpty());
    }

    /**
     * Initializes the local content provider using the defined restrictions and
     * managed configuration settings asserted on or before boot of the application.
     */
    private void initializeContentProvider() {

        List<RestrictionEntry> appRestrictions = RestrictionUtils.getManifestRestrictionList(context);
        Bundle bundle = RestrictionUtils.getApplicationRestrictions(context);

        if (appRestrictions != null) {

            for (RestrictionEntry entry : appRestrictions) {
                processEntry(entry, bundle);
            }

        } else {
            Log.e(logTag, className + ".initializeContentProvider: Could not get defaults!");
        }
    }

    /**
     * Initializes the content provider value of a single restriction, descending into nested bundles.
     *
     * @param entry the restriction defined by the application
     * @param bundle the application restrictions holding the entry, or null if there are none
     */
    private void processEntry(RestrictionEntry entry, Bundle bundle) {

        String key = entry.getKey();
        String prefValue = null;

        boolean updateAppFlag = false;
        // containsKey is checked instead of the value, so a key present with a null value still
        // takes the bundle path.
        if (bundle != null && bundle.containsKey(key)) {
            updateAppFlag = true;
        }

        switch (entry.getType()) {
            case RestrictionEntry.TYPE_BOOLEAN:
                // Without a bundle value, the stored value is used as the app value and the
                // default is only the fallback in the helper.
                Boolean updatedAppValue = updateAppFlag ? bundle.getBoolean(key) : prefs.getBoolean(key);
                updateBoolean(key, updatedAppValue, entry.getSelectedState());
                break;

            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_STRING:
                prefValue = updateAppFlag ? bundle.getString(key) : prefs.getString(key);
                applyString(key, prefValue, entry.getSelectedString());
                break;

            case RestrictionEntry.TYPE_MULTI_SELECT:
                String[] strings = updateAppFlag ? bundle.getStringArray(key) : null;
                // A present key with a null array becomes an empty string; items are joined with
                // commas, e.g. {"a","b"} gives "a,b".
                prefValue = updateAppFlag ? ((strings == null) ? "" : String.join(",", strings)) : prefs.getString(key);
                String[] allSelectedStrings = entry.getAllSelectedStrings();
                String newValue = ((allSelectedStrings == null) || (allSelectedStrings.length == 0)) ? "" : String.join(",", allSelectedStrings);
                applyString(key, prefValue, newValue);
                break;

            case RestrictionEntry.TYPE_INTEGER:
                // getInt returns 0 for a key of another type, so a mismatched bundle value is
                // stored as 0.
                Integer updatedIntValue = updateAppFlag ? bundle.getInt(key) : prefs.getInt(key);
                updateInt(key, updatedIntValue, entry.getIntValue());
                break;

            case RestrictionEntry.TYPE_BUNDLE:
                Bundle restriction;
                if (updateAppFlag) {
                    restriction = bundle.getBundle(key);
                } else {
                    // With no bundle value, nested entries are still visited with a null bundle so
                    // each reads its stored value or default.
                    restriction = null;
                }
                RestrictionEntry[] nestedEntries = entry.getRestrictions();
                for (RestrictionEntry subentry : nestedEntries) {
                    processEntry(subentry, restriction);
                }
                break;

            case RestrictionEntry.TYPE_BUNDLE_ARRAY:

                // The stored length is remembered in lengthCounts, so a later shrink knows which
                // indexed items to delete.
                int oldLength = prefs.queryInt(key + "_length", 0);
                lengthCounts.put(key+"_length", oldLength);
                if (oldLength == 0) {
                    //store an explicit zero length so the array is known to be empty
                    prefs.setInt(key + "_length", oldLength);
                }

                break;
        }
    }

    /**
     * Initializes a string value in the local content provider.
     *
     * The value from application restrictions is stored if there is one; otherwise the default
     * is written back when it matches the value currently stored.
     *
     * @param key the unique identifier in the content provider database / property name
     * @param originalValue the default value associated with the key
     * @param appValue the value from application restrictions
     */
    private void applyString(String key, String appValue, String originalValue) {
        // The stored value, or the default when nothing is stored, is read before any write so the
        // comparison below sees the earlier state.
        String managedConfigurationValue = prefs.queryString(key, originalValue);

        if(appValue != null){
            String value =normalizeValue(appValue);
            logInitialValue(key, value);
            prefs.setString(key, value);
        }else{
            logDefaultValue(key, originalValue, managedConfigurationValue);
            // A restriction without a default has nothing to write back.
            if (originalValue != null && originalValue.equals(managedConfigurationValue)) {
                prefs.setString(key, originalValue);
            }
        }
    }

    /**
     * Initializes a boolean value in the local content provider.
     *
     * The value from application restrictions is stored if there is one; otherwise the default
     * is written back when it matches the value currently stored.
     *
     * @param key the unique identifier in the content provider database / property name
     * @param originalValue the default value associated with the key
     * @param appValue the value from application restrictions
     */

    private void updateBoolean(String key, Boolean appValue, boolean originalValue) {

        boolean managedConfigurationValue = prefs.queryBoolean(key, originalValue);

        if(appValue != null){
            logInitialValue(key, appValue);
            prefs.setBoolean(key,appValue);
        }else{
            logDefaultValue(key, originalValue, managedConfigurationValue);
            if (originalValue == managedConfigurationValue) {
                prefs.setBoolean(key, originalValue);
            }
        }
    }

    /**
     * Initializes an integer value in the local content provider.
     *
     * The value from application restrictions is stored if there is one; otherwise the default
     * is written back when it matches the value currently stored.
     *
     * @param key the unique identifier in the content provider database / property name
     * @param originalValue the default value associated with the key
     * @param appValue the value from application restrictions
     */

    private void updateInt(String key, Integer appValue, int originalValue){

        int managedConfigurationValue = prefs.queryInt(key,originalValue);

        if(appValue != null){
            logInitialValue(key, appValue);
            prefs.setInt(key, appValue);
        }else{
            logDefaultValue(key, originalValue, managedConfigurationValue);
            if (originalValue == managedConfigurationValue) {
                prefs.setInt(key, originalValue);
            }
        }
    }

    /**
     * Checks whether this application runs with the system user id.
     *
     * @return true: the application is a system app.
     *  false: the application is not a system app or its package information could not be read.
     */
    private boolean isSystemApp(){
        Log.d(logTag, className + ".isSystemApp - Checking for " + context.getPackageName());
        boolean isSystemApp = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // Any uid other than the Android system user id is treated as non-system.
            if (appInfo.uid == Process.SYSTEM_UID)
            {
                isSystemApp = true;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(logTag, className + ".isSystemApp - Error while getting package information - " + exception.getLocalizedMessage());
            return isSystemApp;

        }

        return isSystemApp;
    }

    /**
     * Broadcasts the changed keys to the app so it reads from the updated content provider.
     * The broadcast is only sent when running as a system app.
     */
    private void sendUpdatedDataIntent() {
        // The set is only cleared after a successful send, so when not a system app the changed
        // keys accumulate.
        if (changedKeys != null && changedKeys.size() > 0) {
            if(isSystemApp()) {
                Intent keysUpdatedIntent = new Intent("com.welviro.intent.action.UPDATED_DATA");
                keysUpdatedIntent.setPackage(context.getPackageName());
                // toArray receives a size-minus-one array; a too-small array makes toArray
                // allocate a correctly sized one, so every key is included.
                keysUpdatedIntent.putExtra("keys", changedKeys.toArray(new String[changedKeys.size() - 1]));
                context.sendBroadcast(keysUpdatedIntent);
                changedKeys.clear();
            }else{
                Log.d(logTag, className+ ".sendUpdatedDataIntent - Skipping sending protected broadcast to " + context.getPackageName() + " as it is not a system application");
            }
        }
    }

    /**
     * Stores a new string value for the key and records the key as changed
     * when the value differs from the one stored.
     *
     * @param mgtCfgKey  the managed configuration key
     * @param newValue new value to be set
     * @param oldValue default value used when the content provider has no value yet
     */
    private void updateString(String mgtCfgKey, String newValue, String oldValue){
        String currentValue = prefs.queryString(mgtCfgKey, oldValue);

        Log.d(logTag, "updateString: key:" + mgtCfgKey + ",updatedValue:" + newValue);
        String normalizedValue = normalizeValue(newValue);
        logUpdate(mgtCfgKey, currentValue, normalizedValue);

        // currentValue is null when the restriction has no default and nothing is stored yet.
        if (currentValue == null || !currentValue.equals(normalizedValue)) {
            prefs.setString(mgtCfgKey, normalizedValue);
            changedKeys.add(mgtCfgKey);
        }
    }

    /**
     * Like updateString, but for integers. A shrunk array length also removes
     * the stored array items beyond the new length.
     *
     * @param mgtCfgKey  the managed configuration key
     * @param settingValue new value to be set
     * @param defaultValue default value used when the content provider has no value yet
     */
    private void updateIntSetting(String mgtCfgKey, Integer settingValue, Integer defaultValue) {
        int managedConfigurationValue = prefs.queryInt(mgtCfgKey, defaultValue);
        logUpdate(mgtCfgKey, managedConfigurationValue, settingValue);

        // Both sides are unboxed to int, so this compares values, not Integer identity.
        if (managedConfigurationValue != settingValue){
            prefs.setInt(mgtCfgKey, settingValue);
            changedKeys.add(mgtCfgKey);
        }

        // Only "_length" keys trigger cleanup, and only when the new length is smaller than the
        // stored one.
        if (mgtCfgKey.endsWith("_length")) {
            //both length entries dont match, array might have shrunk in terms of size
            if (settingValue < managedConfigurationValue) {
                removeExtraArrayItems(mgtCfgKey, false);
            }
            //else the array is bigger than before, thats ok, since it will be refilled
        }
    }

    /**
     * Maps each "<arrayKey>_length" key to the largest array length still known to be stored.
     */
    private final Map<String, Integer> lengthCounts = new HashMap<String, Integer>();

    /**
     * Goes through the restriction-key - index pair that was shrunk and removes them. Values are not copied.
     * Through the lengthcounts map it is determined which indexed pair changed.
     *
     * @param mgtCfgKey the managed configuration key of the bundle array
     * @param ignoreLengthChecks true to treat the new length as 0 and clear all remembered items
     */
    private void removeExtraArrayItems(String mgtCfgKey, boolean ignoreLengthChecks) {
        // A count of 0 with ignoreLengthChecks removes every remembered item of the array.
        int newcount = 0;
        if (ignoreLengthChecks) {
            //this is more a clearance of the Bundle array, so its stored length becomes 0 too
            prefs.setInt(mgtCfgKey + "_length", newcount);
        } else {
            newcount = prefs.getInt(mgtCfgKey + "_length");
        }

        // -1 means no remembered length, in which case nothing is deleted and nothing is
        // remembered.
        int oldcount = -1;
        if (lengthCounts.containsKey(mgtCfgKey + "_length")) {
            oldcount = lengthCounts.get(mgtCfgKey + "_length"); //with the max size remembered
        }

        if (oldcount >= 0) {
            // Deletes indexes newcount to oldcount-1, e.g. old 5 and new 2 deletes items 2, 3 and
            // 4.
            if ((oldcount - newcount) > 0) {  //If the array is smaller than the size stored in the lengthCounts
                //Remove all keys that are bigger than new size from newcount up to (oldcount - 1)
                RestrictionEntry entry = RestrictionUtils.findRestrictionByKey(mgtCfgKey, RestrictionUtils.getManifestRestrictionArray(context));
                if (entry != null) {
                    for (int i = newcount; i < oldcount; i++)
                        deleteEntry(mgtCfgKey, entry, i);
                } else {
                    Log.d(logTag, mgtCfgKey + ": This Bundle array does not exist in your apps restrictions.xml");
                }
            }
            // The remembered length always follows the new count, so repeated shrinks delete only
            // what remains.
            lengthCounts.put(mgtCfgKey + "_length", newcount); //adjust new max size
        }
    }

    /**
     * Update managed configuration array using a recursive process on all array items.
     * @param mgtCfgKey the managed configuration key of the bundle array
     * @param entries the bundles of the array items
     * @param restriction the restrictions describing an array item
     */
    private void updateBundleArray(String mgtCfgKey, Parcelable[] entries, RestrictionEntry[] restriction) {
        int aindex = 0;
        for (Parcelable parcel : entries) {
            for (RestrictionEntry subentry : restriction) {
                // Each array item is written under "<arrayKey>+<index>+<subkey>", matching the
                // form deleteEntry removes.
                String key = mgtCfgKey + "+" + aindex + "+" + subentry.getKey();

                Bundle restore = new Bundle();
                // The item bundle is wrapped under the subkey so updateEntry can find it by the
                // suffix of the composed key.
                restore.putBundle(subentry.getKey(), (Bundle) parcel);

                // Every subentry is processed with the first restriction, so the array item
                // description must be its first nested restriction.
                updateEntry(key, restore, restriction[0]);
            }
            aindex++;
        }

        // The new length is written before cleanup, because removeExtraArrayItems reads it from
        // storage to decide what to delete.
        prefs.setInt(mgtCfgKey + "_length", entries.length);
        removeExtraArrayItems(mgtCfgKey, false);
    }

    /**
     * Stores a new boolean value for the key and records the key as changed
     * when the value differs from the one stored.
     *
     * @param mgtCfgKey  the managed configuration key
     * @param newValue new value to be set
     * @param oldValue default value used when the content provider has no value yet
     */
    private void updateBooleanSetting(String mgtCfgKey, Boolean newValue, Boolean oldValue) {
        boolean currentValue = prefs.queryBoolean(mgtCfgKey, oldValue);

        logUpdate(mgtCfgKey, currentValue, newValue);

        // Both sides are compared as unboxed booleans, so a null newValue would throw
        // NullPointerException.
        if(currentValue != newValue){
            prefs.setBoolean(mgtCfgKey, newValue);
            changedKeys.add(mgtCfgKey);
        }
    }

    /**
     * Updates a bundle in the local content provider.
     *
     * This method handles the nested settings found in managed configurations. Each setting in
     * the bundle is processed by updateEntry under a key prefixed for the bundle.
     *
     * @param mgtCfgKey the managed configuration key of the bundle
     * @param bundle the settings of a managed configuration
     * @param restriction the restrictions describing the nested settings
     */
    private void updateBundle(String mgtCfgKey, Bundle bundle, RestrictionEntry[] restriction) {

        // Nested keys take the prefix of the bundle key, so a nested setting is stored under that
        // prefix plus its own key.
        String bundleKey = RestrictionUtils.getKeyPrefix(mgtCfgKey);

        for (RestrictionEntry res : restriction) {
            String subKey = res.getKey();
            String key = bundleKey + subKey;
            updateEntry(key, bundle, res);
        }
    }

    /**
     * Updates the local content provider (SharedPreferences) with the current setting
     * found in application restrictions.
     *
     * The value is looked up in the given bundle, converted according to the restriction type
     * and stored; nested bundles and bundle arrays are processed recursively. If the setting
     * is not configured, removed bundle array items are cleared.
     *
     * @param mgtCfgKey the unique identifier in the content provider database / property name
     * @param bundle the application restriction  associated with the key
     * @param defaultValue the restriction defined by the application for the key
     */
    private void updateEntry(String mgtCfgKey, Bundle bundle, RestrictionEntry defaultValue) {

        String bundleKey = RestrictionUtils.getKeySuffix(mgtCfgKey);

        Object currentValue = null;
        if (bundle != null) {
            // An empty suffix means a top-level key, looked up directly; otherwise only the suffix
            // is looked up in the nested bundle.
            if (bundleKey.isEmpty()) {
                if (bundle.containsKey(mgtCfgKey)) {
                    currentValue = bundle.get(mgtCfgKey);
                }
            } else if (bundle.containsKey(bundleKey)) {
                currentValue = bundle.get(bundleKey);
            }
        }

        // An unconfigured bundle array clears all its remembered items, since its new length is
        // treated as zero.
        if (currentValue == null) {
            //this setting has been unconfigured

            if (defaultValue.getType() == RestrictionEntry.TYPE_BUNDLE_ARRAY) {
                //we need to keep track of array changes
                removeExtraArrayItems(mgtCfgKey, true);
            }

            Log.d(logTag, mgtCfgKey + " does not exist or has not been configured or has been unconfigured");
        }

        if (currentValue != null) {
            switch (defaultValue.getType()) {
                case RestrictionEntry.TYPE_BOOLEAN:

                    Boolean newBoolPrefValue = (Boolean) currentValue;
                    Boolean oldBoolPrefValue = defaultValue.getSelectedState();
                    updateBooleanSetting(mgtCfgKey, newBoolPrefValue, oldBoolPrefValue);
                    break;

                case RestrictionEntry.TYPE_CHOICE:
                    String newChoicePrefValue;
                    // A choice value may arrive as a string array; only its first element is used.
                    if (currentValue instanceof String[]) {
                        String[] values = (String[]) currentValue;
                        newChoicePrefValue = values[0];
                    } else {
                        newChoicePrefValue = (String) currentValue;
                    }

                    String oldChoicePrefValue = defaultValue.getSelectedString();
                    updateString(mgtCfgKey, newChoicePrefValue, oldChoicePrefValue);
                    break;

                case RestrictionEntry.TYPE_NULL:
                case RestrictionEntry.TYPE_STRING:
                    String newPrefValue = (String) currentValue;
                    String oldPrefValue = defaultValue.getSelectedString();
                    updateString(mgtCfgKey, newPrefValue, oldPrefValue);
                    break;

                case RestrictionEntry.TYPE_MULTI_SELECT:
                    String newMSPrefValue = String.join(",", (String[]) currentValue);
                    String oldMSPrefValue = RestrictionUtils.joinSelectedStrings(defaultValue);
                    updateString(mgtCfgKey, newMSPrefValue, oldMSPrefValue);
                    break;

                case RestrictionEntry.TYPE_INTEGER:

                    Integer newIntPrefValue = null;
                    try {
                        // A value that is not an Integer falls back to the default, so the stored
                        // value is reset to the default.
                        newIntPrefValue = (Integer) currentValue;
                    } catch (ClassCastException e) {
                        newIntPrefValue = defaultValue.getIntValue();
                    }
                    Integer oldIntPrefValue = defaultValue.getIntValue();
                    updateIntSetting(mgtCfgKey, newIntPrefValue, oldIntPrefValue);
                    break;

                case RestrictionEntry.TYPE_BUNDLE:

                    if (bundle != null) {
                        Bundle nestedBundle;
                        if (bundleKey.isEmpty()) {
                            nestedBundle = bundle.getBundle(mgtCfgKey);
                        } else {
                            nestedBundle = bundle.getBundle(bundleKey);
                        }
                        if (nestedBundle != null) {
                            updateBundle(mgtCfgKey, nestedBundle, defaultValue.getRestrictions());
                        }
                    }
                    break;

                case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                    //get the parcels
                    Parcelable[] entries = null;

                    if (bundle != null) {
                        if (bundleKey.isEmpty()) {
                            entries = bundle.getParcelableArray(mgtCfgKey);
                        } else {
                            entries = bundle.getParcelableArray(bundleKey);
                        }
                        if (entries != null) {
                            updateBundleArray(mgtCfgKey, entries, defaultValue.getRestrictions());
                        }
                    }

                    break;
            }
        }
    }

    class SamContentObserver extends ContentObserver{
        public SamContentObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            // Every change under the observed URI re-runs determineConfigurer, whatever the value
            // of sam_enabled.
            super.onChange(selfChange);
            boolean updatedValue = prefs.queryBoolean("sam_enabled",false);
            Log.d(logTag, "SamContentObserver.onChange Key:sam_enabled , Updated value:" + updatedValue);
            determineConfigurer();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }

    /** Watches the SAM enabled flag in the content provider to re-evaluate who controls the configuration **/
    private void registerSamObserver(){
        Uri results = Uri.parse("content://" + packageName + "/boolean/preferences/sam_enabled");
        resolver = context.getContentResolver();
        samObserver = new SamContentObserver(new Handler());
        // Descendant URIs are observed too, since notifyForDescendants is true.
        resolver.registerContentObserver(results, true, samObserver);
    }

    /** Applies the current application restrictions to the content provider and broadcasts the changed keys **/
    private void updateContentProvider(){
        String methodName = className + ".updateContentProvider";
        Log.d(logTag, methodName);

        Bundle appRestrictions = RestrictionUtils.getApplicationRestrictions(context);
        List<RestrictionEntry> entries = RestrictionUtils.getManifestRestrictionList(context);

        if(entries != null){
            for(RestrictionEntry entry : entries){
                updateEntry(entry.getKey(), appRestrictions, entry);
            }
        }else{
            Log.e(logTag, methodName + ": Unable to get default entries!");
        }
        sendUpdatedDataIntent();
    }

    public void initializeManagedConfiguration(){

        Log.d(logTag, className + ".initializeManagedConfiguration Initializing managed Configuration ");
        IntentFilter intentFilter = new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
        // On every restrictions change the stored values are updated before control is
        // re-evaluated, so the UI flag reflects the new bundle.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateContentProvider();
                //Check if configuration has control
                determineConfigurer();
            }
        };
        context.registerReceiver(receiver, intentFilter);

        // The observer is registered before initialization, so writes made during initialization
        // may trigger onChange, which also calls determineConfigurer.
        registerSamObserver();
        initializeContentProvider();
        determineConfigurer();
    }

    private final Context context;
    private final PreferenceClient prefs;
    private final String packageName;
    private static String logTag = "SlnkContentProvider";
    private SamContentObserver samObserver;
    private ContentResolver resolver;
    private BroadcastReceiver receiver;
    private final Set<String> changedKeys = new HashSet<String>();
    private final Set<String> hiddenKeys = new HashSet<>();
    private final static String className = MethodHandles.lookup().lookupClass().getSimpleName();
}
