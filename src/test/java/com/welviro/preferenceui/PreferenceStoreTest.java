/*
 * Checks PreferenceStore's edit rights, its typed getters and URI lookups, its first-boot flag,
 * and the snackbar a PreferenceHostActivityTest.Host shows when editing is refused. Two pieces of
 * process-wide state carry between tests. PreferenceStore's static instance is cleared by
 * reflection before and after every test. A properties file is written by reportDeviceOwner and
 * deleted by the @After hook. A test that needs another context or device-owner answer must change
 * the file and reset the store before calling getInstance.
 */
package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.widget.TextView;

import app.settings.PreferenceHostActivityTest;

import com.cisco.buttons.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Device owner comes from stubs/getprop (on the test JVM's PATH) reading $GETPROP_FILE. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static File propFile() {
    // The path is GETPROP_FILE when set, otherwise TMPDIR (or /tmp) plus /getprop.properties, so
    // with neither variable set it is /tmp/getprop.properties. Each call resolves the same file,
    // so writes and deletes agree.
    String path = System.getenv("GETPROP_FILE");
    if (path == null) {
      String tmp = System.getenv("TMPDIR");
      path = (tmp == null ? "/tmp" : tmp) + "/getprop.properties";
    }
    return new File(path);
  }

  private static void reportDeviceOwner() throws Exception {
    Files.write(propFile().toPath(), "ro.device_owner=true\n".getBytes());
  }

  /**
   * Material's SnackbarManager is process-wide and keeps an earlier test's snackbar as current,
   * holding a new one only weakly until that one is dismissed; a test that looks for its snackbar
   * starts from a fresh manager.
   */
  public static void clearSnackbars() throws Exception {
    Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        .getDeclaredField("snackbarManager");
    manager.setAccessible(true);
    manager.set(null, null);
  }

  @Before
  public void resetStore() throws Exception {
    Field instance = PreferenceStore.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @After
  public void removeProperties() throws Exception {
    propFile().delete();
    resetStore();
  }

  @Test
  public void editRightsFollowDeviceOwnerAndExemptPackages() throws Exception {
    assertTrue(PreferenceStore.getInstance(app).canEditSettings());
    reportDeviceOwner();
    assertFalse(PreferenceStore.getInstance(app).canEditSettings());
    // Deleting the file here means the false that follows comes from the exempt package alone.
    propFile().delete();

    resetStore();
    ContextWrapper phone = new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        // The wrapper reports the first exempt package name; the resetStore above lets getInstance
        // take this context instead of the earlier one.
        return PreferenceStore.ExemptPackage.allPackageNames().get(0);
      }
    };
    assertFalse(PreferenceStore.getInstance(phone).canEditSettings());
  }

  @Test
  public void typedGettersAndUriValueReadTheProvider() {
    PreferenceStore store = PreferenceStore.getInstance(app);
    // The value goes in as the text "42" and getInt parses it to 42, while getUriValue gives back
    // the stored type: Boolean.TRUE for the boolean URI, the String for the string one.
    store.putString("host_level_string", "42");
    store.putBoolean("host_flag", true);
    assertEquals(42, store.getInt("host_level_string"));
    assertTrue(store.getBoolean("host_flag"));
    assertEquals(Boolean.TRUE, store.getUriValue(store.buildUri("boolean", "host_flag")));
    assertEquals("42", store.getUriValue(store.buildUri("string", "host_level_string")));
  }

  @Test
  public void firstBootFlagReadsBack() {
    PreferenceStore store = PreferenceStore.getInstance(app);
    store.setFirstBootFlag(true);
    assertTrue(store.isFirstBootDone());
    store.setFirstBootFlag(false);
    assertFalse(store.isFirstBootDone());
  }

  @Test
  public void hostShowsSnackbarWhenSettingsCannotBeEdited() throws Exception {
    clearSnackbars();
    // The property is written before the host is built so it starts without edit rights; idling
    // the main looper lets the snackbar's queued show run before its text is looked up.
    reportDeviceOwner();
    PreferenceHostActivityTest.Host host =
        Robolectric.buildActivity(PreferenceHostActivityTest.Host.class).setup().get();
    ShadowLooper.idleMainLooper();
    TextView text = host.findViewById(R.id.snackbar_text);
    assertEquals(host.getString(R.string.host_snackbar_message), text.getText().toString());
  }
}
