/*
 * Static helpers for manifest-declared app restrictions. They fetch the RestrictionsManager and
 * the manifest entries as a list or an array, join multi-select values, and split "+"-separated
 * compound keys into a last segment and the prefix before it. They also search nested bundle
 * entries by name. writeConfigsToFile dumps every value from PreferenceClient.getAll, plus the
 * typed key sets passed in, into a text file under the app's files directory.
 */
package app.prefs;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RestrictionUtils {

    /**
     * These are positions in the keySets list given to writeConfigsToFile: exclusions first, then
     * string, boolean, int and long keys.
     */
    private static final Integer EXCLUDED_KEYS_INDEX = 0;
    private static final Integer STRING_KEYS_INDEX = 1;
    private static final Integer BOOLEAN_KEYS_INDEX = 2;
    private static final Integer INT_KEYS_INDEX = 3;
    private static final Integer LONG_KEYS_INDEX = 4;

    public static RestrictionsManager getRestrictionsManager(Context context) {
        return (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
    }

    public static Bundle getApplicationRestrictions(Context context) {
        return getRestrictionsManager(context).getApplicationRestrictions();
    }


    public static List<RestrictionEntry> getManifestRestrictionList(Context context) {
        return getRestrictionsManager(context).getManifestRestrictions(context.getApplicationContext().getPackageName());
    }
    public static RestrictionEntry[] getManifestRestrictionArray(Context context) {
        List<RestrictionEntry> list = getRestrictionsManager(context).getManifestRestrictions(context.getApplicationContext().getPackageName());
        // The empty array lets toArray allocate one of the right size. A null list yields this
        // empty array.
        RestrictionEntry[] returnArray = {};

        if (list != null) {
            returnArray = list.toArray(returnArray);
        }

        return returnArray;
    }

    public static String joinSelectedStrings(RestrictionEntry restrictionEntry) {
        return restrictionEntry.getAllSelectedStrings() != null ?
                String.join(",", restrictionEntry.getAllSelectedStrings()) : "";
    }

    public static String getKeySuffix(String key) {
        // "+" is escaped because split takes a regex. Java's split drops trailing empty strings,
        // so "a+" gives ["a"] and therefore no suffix.
        String[] splitUri = key.split("\\+");
        int uriLength = splitUri.length;
        String keySuffix = "";

        if (uriLength > 1) { //contains length and key_value
            // "a+1+b" gives "b". A key without "+" keeps the empty suffix.
            keySuffix = splitUri[uriLength - 1];
        }

        return keySuffix;
    }
    /**
     * Returns every segment except the last, each followed by "+". "a+1+b" gives "a+1+", and a
     * plain key gives "".
     */
    public static String getKeyPrefix(String key) {
        String[] splitUri = key.split("\\+");
        int uriLength = splitUri.length;

        String keySuffix = "";
        if (uriLength > 1) { //contains length and key_value
            keySuffix = splitUri[uriLength - 1];
        }

        String prefix = "";
        if (!keySuffix.isEmpty()) {
            for (int i = 0; i < splitUri.length - 1; i++) {
                if (!prefix.isEmpty()) {
                    prefix += (splitUri[i] + "+");
                } else {
                    prefix = (splitUri[i] + "+");
                }
            }
        }

        return prefix;
    }

    /**
     * Depth-first search that checks, and descends into, only bundle and bundle-array entries. The
     * first match wins. The key is first reduced to its last segment, so "list+0+opts" is searched
     * as "opts".
     */
    public static RestrictionEntry findRestrictionByKey(String key, RestrictionEntry[] restrictionEntries) {

        String suffix = RestrictionUtils.getKeySuffix(key);

        if (!suffix.isEmpty()) {
            key = suffix;
        }

        for (RestrictionEntry restrictionEntry : restrictionEntries) {
            if (restrictionEntry.getType() != RestrictionEntry.TYPE_BUNDLE_ARRAY && restrictionEntry.getType() != RestrictionEntry.TYPE_BUNDLE) {
                continue;
            }

            if (key.equals(restrictionEntry.getKey())) {
                return restrictionEntry;
            }

            RestrictionEntry recursiveResult = findRestrictionByKey(key, restrictionEntry.getRestrictions());
            if(recursiveResult != null) {
                return recursiveResult;
            }
        }

        return null;
    }

    public static void writeConfigsToFile(Context context, PreferenceClient preferenceClient, ArrayList<Set<String>> keySets) {

        Log.d("SlnkUtility", "writeAppDiskConfigsToFile:getFilesDir: " + context.getFilesDir().getAbsolutePath());
        // mkdir's result is not checked. If the directory cannot be created, the FileWriter below
        // throws and the catch swallows it.
        File configsDir = new File(context.getFilesDir(), "configs");
        if (!configsDir.exists()) {
            configsDir.mkdir();
        }

        try {
            // Dots become underscores: "com.example.app" becomes "com_example_app_configs.txt".
            String fileName = context.getPackageName().replaceAll("\\.", "_") + "_configs.txt";

            File file = new File(configsDir, fileName);

            if (file.exists()) {
                // The old file is removed before getAll runs. A later exception therefore leaves
                // no file at all.
                file.delete();
            }

            // Get the preference client and print every key/value to the file
            String data = "";

            // getAll throws when the client's authority is not this package's name. The catch
            // below then ends the method.
            Bundle allValues = preferenceClient.getAll();
            if (allValues != null && allValues.size() > 0) {
                // keySets must hold at least five sets. The exclusion set at index 0 must not
                // be null whenever getAll returns values.
                Set<String> excludeSet = keySets.get(EXCLUDED_KEYS_INDEX);
                for (String key: allValues.keySet()) {
                    if (!excludeSet.contains(key)) {
                        // getAll stores only non-null values, with the possible exception of a
                        // null default string. A null value here would throw and end the method
                        // through the catch.
                        String value = allValues.get(key).toString();
                        data = data + key + ": " + value + "\n";
                    }
                }
            }

            // The typed sections are appended after the getAll section, so a key in both places is
            // written twice.
            Set<String> stringKeys = keySets.get(STRING_KEYS_INDEX);
            if (stringKeys != null && stringKeys.size() > 0) {
                for (String key: stringKeys) {

                    String configFromPrefClient = preferenceClient.getString(key);
                    String formattedKeyValue = "";
                    if (configFromPrefClient != null) {
                        formattedKeyValue = key + ": " + configFromPrefClient;
                    } else {
                        // A null string is written as "key: " with nothing after it.
                        formattedKeyValue = key + ": ";

                    }
                    data = data + formattedKeyValue + "\n";

                }
            }

            Set<String> booleanKeys = keySets.get(BOOLEAN_KEYS_INDEX);
            if (booleanKeys != null && booleanKeys.size() > 0) {
                for (String key: booleanKeys) {
                    // Each typed get call applies checkAuthority and the manifest default for its
                    // key.
                    String value = key + ": " + preferenceClient.getBoolean(key);
                    data = data + value + "\n";
                }
            }

            Set<String> intKeys = keySets.get(INT_KEYS_INDEX);
            if (intKeys != null && intKeys.size() > 0) {
                for (String key: intKeys) {
                    String value = key + ": " + preferenceClient.getInt(key);
                    data = data + value + "\n";
                }
            }

            Set<String> longKeys = keySets.get(LONG_KEYS_INDEX);
            if (longKeys != null && longKeys.size() > 0) {
                for (String key: longKeys) {
                    String value = key + ": " + preferenceClient.getLong(key);
                    data = data + value + "\n";
                }
            }

            // The text is written in one pass. An exception before close prints its stack trace
            // and leaves the writer open.
            FileWriter writer = new FileWriter(file);
            writer.append(data);
            writer.flush();
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
