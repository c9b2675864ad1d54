package com.welviro.preferenceui;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.util.Log;

import app.prefs.PreferenceClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import support.StringIds;

/**
 * Set of stored shared preferences for use and/or reference across the application.
 */
public class PreferenceStore extends ContextWrapper {
  private final static String tag = MethodHandles.lookup().lookupClass().getSimpleName();
  private static volatile PreferenceStore instance;

  private final PreferenceClient prefs;
  private final FirstBootState firstBootState;

  private PreferenceStore(Context context) {
    super(context);

    prefs = new PreferenceClient(context);
    firstBootState = new FirstBootState();
  }
  /**
   * A process-wide singleton with double-checked locking; the first caller's context is wrapped
   * and later contexts are ignored.
   */
  public static PreferenceStore getInstance(Context context) {
    if(instance == null) {
      synchronized (PreferenceStore.class) {
        if(instance == null) {
          instance = new PreferenceStore(context);
        }
      }
    }

    return instance;
  }


  /**
   * Get an integer preference from the provider.  If the key ends with "_string" the stored
   * string value is parsed as an integer.
   *
   * @param key the name of the integer preference value to get
   * @return the value of integer preference
   */
  public int getInt(String key) {
    int value;

    // Keys ending in "_string" hold a string; a missing or non-numeric value throws
    // NumberFormatException.
    if(key.endsWith("_string")) {
      String strValue = getStringValue(key);
      value = Integer.parseInt(strValue);
    } else {
      value = prefs.getInt(key);
    }

    return value;
  }

/**
   * Get the value of a preference URI.  The data type is based on preference type.  Only
   * boolean, string, and integer are supported.  No NPE or null check is
   * performed.
   *
   * @param uri the preference uri
   * @return the current value of the preference.
   */
  public Object getUriValue(android.net.Uri uri) {
    Object value = null;

    // A type other than boolean, integer or string returns null.
    String type = getTypeFromUri(uri);

    if (type.equalsIgnoreCase("boolean")) {
      value = getBoolean(getKeyFromUri(uri));
    } else {
      if (type.equalsIgnoreCase("integer")) {
        value = getInt(getKeyFromUri(uri));
      } else {
        if (type.equalsIgnoreCase("string")) {
          value = getStringValue(getKeyFromUri(uri));
        }
      }
    }

    return value;
  }


  /**
   * Get the values of the named system properties, appended one after another.
   *
   * @param props the array of properties to query
   * @return the concatenated property values
   */
  public String getSystemProperties(String[] props) {
    // Runs getprop once per property and concatenates the output with no separator. A failed read
    // is logged and skipped; a null line appends the text "null".
    StringBuilder value = new StringBuilder();

    for(String prop : props){
      Process process = null;
      try {
        process = Runtime.getRuntime().exec("getprop " + prop);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String sysPropVal = bufferedReader.readLine();
        value.append(sysPropVal);

      } catch (IOException e) {
        Log.e("SlnkPreferencesUI", tag + ", getSystemProperties Could not read system property " + prop);
      }

      // Destroys the process even after a failed read, so no child process is left running.
      if (process != null) {
        process.destroy();
      }
    }
    return value.toString();
  }

  /**
   * Exempt packages can never edit; other packages can edit only when the device is not device
   * owner.
   */
  public boolean canEditSettings() {
    if(isExemptPackage()) {
      return false;
    }
    return !isDeviceOwner();
  }

  public boolean isDeviceOwner() {
    // Only a property value of exactly "true", in any case, counts as device owner.
    return "true".equalsIgnoreCase(getSystemProperties(new String[]{"ro.device_owner"}));
  }

  /**
   * @return true if the current package is one of the exempt packages
   */
  private boolean isExemptPackage() {
    List<String> exemptPackageNames = ExemptPackage.allPackageNames();

    return exemptPackageNames.contains(getPackageName());
  }

  /**
   * Get boolean preference
   *
   * @param key the key of the boolean preference value to get
   * @return the value of boolean preference
   */
  public boolean getBoolean(String key) {
    return prefs.getBoolean(key);
  }

  /**
   * Get boolean preference
   *
   * @param key the key of the boolean preference value to get
   * @param defaultValue the default value to return when the query fails
   * @return the value of boolean preference
   */
  public boolean getBooleanOr(String key, boolean defaultValue) {
    return prefs.queryBoolean(key, defaultValue);
  }


  /**
   * Get an integer preference from the provider
   *
   * @param key the key of the integer preference value to get
   * @return the value of integer preference
   */
  public int getIntOr(String key, int defaultValue) {
    return prefs.queryInt(key, defaultValue);
  }

  /**
   * Get a string preference from the provider
   *
   * @param key the key of the string preference value to get
   * @return the value of string preference
   */
  public String getStringValue(String key) {
    return prefs.getString(key);
  }

  /**
   * Get a string preference from the provider
   *
   * @param key the key of the string preference value to get
   * @return the value of string preference
   */
  public String getStringOr(String key, String defaultValue) {
    return prefs.queryString(key, defaultValue);
  }

  /**
   * Create a preference URI
   *
   * @param name the name of the preference
   * @param type the type of the preference: string, integer, or boolean.
   * @return the preference URI
   */
  public Uri buildUri(String name, String type) {
    return PreferenceClient.buildPreferenceUri(this, name, type);
  }

  /**
   * Return the original preference key (name) based upon the URI.
   *
   * @param uri the key of interest
   * @return the preference key (name)
   */
  public String getKeyFromUri(Uri uri) {
    return PreferenceClient.getKeyFromUri(uri);
  }

  /**
   * Return the original type of the value at the given URI.
   *
   * @param uri the URI of interest
   * @return the type of the value
   */
  public String getTypeFromUri(Uri uri) {
    return PreferenceClient.getGroupFromUri(uri);
  }

  public boolean isFirstBootDone() {
    // Reads the flag with a default of false, so a missing value or failed query means first boot
    // is still pending.
    return this.prefs.queryBoolean(getResources().getString(StringIds.FIRST_BOOT_FLAG_KEY), false);
  }

  public void putBoolean(String key, boolean value) {
    prefs.setBoolean(key, value);
  }

  public void putInt(String key, int value) {
    prefs.setInt(key, value);
  }

  public void setFirstBootFlag(boolean firstBootFlag) {
    prefs.setBoolean(getResources().getString(StringIds.FIRST_BOOT_FLAG_KEY), firstBootFlag);
  }

  public void putString(String key, String value) {
    prefs.setString(key, value);
  }

  /**
   * Holds the first-boot flag names and a list of pending keys.
   */
  class FirstBootState {
    private String flagName = "FirstBoot";
    private String flagKey = "post_qr2_first_boot_flag";
    List<String> pendingKeys = new ArrayList<>();
  }

  /**
   * Packages listed here are denied settings editing.
   */
  protected enum ExemptPackage {
    BIZPHONE("com.cisco.phone");

    private final String packageName;

    ExemptPackage(String packageName) {
      this.packageName = packageName;
    }

    /**
     * Get the package name.
     *
     * @return the package name
     */
    String getPackageName() {
      return packageName;
    }

    static List<String> allPackageNames() {
      List<String> allPackageNames = new ArrayList<>();
      for (ExemptPackage packageType : ExemptPackage.values()) {
        allPackageNames.add(packageType.getPackageName());
      }
      return allPackageNames;
    }
  }

}
