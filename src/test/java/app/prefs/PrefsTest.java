/*
 * Robolectric tests of the preference layer: PreferenceClient reads and writes through
 * MultiProvider, ManagedConfigHelper applies manifest defaults and admin bundles, RestrictionUtils
 * writes the config file, and the stores are exercised directly. A shadow widens the manifest
 * restrictions so that multi-select, bundle, bundle-array and default-less string entries are
 * covered. setAdminBundle imitates an administrator change by setting the restrictions,
 * broadcasting the change and draining the main looper, so receivers have run before the asserts.
 */
package app.prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.welviro.slnkcontentprovider.MultiProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registering the shadow for the class makes every test's manifest-restriction lookup include the
 * extra entries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrefsTest.ExtraRestrictions.class)
public class PrefsTest {

    /** The manifest's restrictions plus a multi-select, a bundle, a bundle array and a string without default, which the app declares none of. */
    @Implements(RestrictionsManager.class)
    public static class ExtraRestrictions extends ShadowRestrictionsManager {
        /**
         * Robolectric injects the shadowed RestrictionsManager here, which lets the real method be
         * reached.
         */
        @RealObject RestrictionsManager real;

        @Implementation
        protected List<RestrictionEntry> getManifestRestrictions(String packageName) {
            // Through the reflector, @Direct calls the unshadowed getManifestRestrictions, so the
            // app's own entries come first and the test entries are appended after them.
            List<RestrictionEntry> list = reflector(Manifest.class, real).getManifestRestrictions(packageName);
            list.add(new RestrictionEntry(RestrictionEntry.TYPE_MULTI_SELECT, "test_multi"));
            // The tests later read this child back as the flat key test_host, with no bundle
            // prefix.
            list.add(RestrictionEntry.createBundleEntry("test_bundle", new RestrictionEntry[]{str("test_host")}));
            // Items of this array are read back as servers+<index>+host, and their count as
            // servers_length.
            list.add(RestrictionEntry.createBundleArrayEntry("servers", new RestrictionEntry[]{
                    RestrictionEntry.createBundleEntry("server", new RestrictionEntry[]{str("host")})}));
            // test_note has no selected default, so its value can only come from the admin bundle.
            list.add(new RestrictionEntry(RestrictionEntry.TYPE_STRING, "test_note"));
            return list;
        }

        private static RestrictionEntry str(String key) {
            RestrictionEntry e = new RestrictionEntry(RestrictionEntry.TYPE_STRING, key);
            // Children get an empty selected string as their default value.
            e.setSelectedString("");
            return e;
        }
    }

    @ForType(RestrictionsManager.class)
    interface Manifest {
        @Direct
        List<RestrictionEntry> getManifestRestrictions(String packageName);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one-argument constructor targets the app's own authority, unlike the client built with
     * another authority further down.
     */
    private final PreferenceClient client = new PreferenceClient(app);

    private void setAdminBundle(Bundle bundle) {
        ((ShadowRestrictionsManager) shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)))
                .setApplicationRestrictions(bundle);
        // Restriction changes reach the app only through this broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Draining the looper runs the broadcast receivers; without it, reads would still see the
        // old values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle[] servers(String... hosts) {
        Bundle[] items = new Bundle[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            items[i] = new Bundle();
            items[i].putString("host", hosts[i]);
        }
        return items;
    }

    @Test
    public void initializeWritesManifestDefaultsAndMakesUiEditable() {
        new ManagedConfigHelper(app).initializeManagedConfiguration();

        SharedPreferenceStore store = new SharedPreferenceStore(app);
        assertEquals("scanner", store.getString("button_left", null));
        assertEquals("home_key", store.getString("button_right", null));
        assertTrue(store.getBoolean("enable_user_control_top_button", false));
        // The fallback passed here is true, so a false result proves the manifest default was
        // actually written.
        assertFalse(store.getBoolean("restrict_open_url", true));
        assertTrue(store.getBoolean("uiEditable", false));
    }

    @Test
    public void adminBundleIsAppliedAndControlsUiEditable() {
        // As a system app (uid 1000) the changed keys are broadcast
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.uid = 1000;
        new ManagedConfigHelper(app).initializeManagedConfiguration();
        Bundle admin = new Bundle();
        admin.putString("button_top", "menu_key");
        admin.putString("button_top_open_url", "0x1F");
        admin.putString("button_top_run_application", "0x80000000");
        admin.putString("test_note", "n");
        admin.putBoolean("restrict_extras", true);
        admin.putStringArray("test_multi", new String[]{"a", "b"});
        Bundle nested = new Bundle();
        nested.putString("test_host", "h");
        admin.putBundle("test_bundle", nested);
        admin.putParcelableArray("servers", servers("x", "y"));
        setAdminBundle(admin);

        assertEquals("menu_key", client.getString("button_top"));
        // The test expects 0x1F to come back as the decimal 31, while 0x80000000 (2147483648, one
        // above the int maximum 2147483647) is expected unchanged as text.
        assertEquals("31", client.getString("button_top_open_url"));
        assertEquals("0x80000000", client.getString("button_top_run_application"));
        assertEquals("n", client.getString("test_note"));
        assertTrue(client.getBoolean("restrict_extras"));
        // The multi-select array is expected joined with commas, as "a,b".
        assertEquals("a,b", client.getString("test_multi"));
        assertEquals("h", client.getString("test_host"));
        assertEquals("y", client.queryString("servers+1+host", null));
        // A non-empty admin bundle turns uiEditable off.
        assertFalse(client.getBoolean("uiEditable"));
        // reduce((a, b) -> b) keeps the last UPDATED_DATA broadcast, and get() fails the test if
        // none was sent.
        Intent updated = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.welviro.intent.action.UPDATED_DATA".equals(i.getAction())).reduce((a, b) -> b).get();
        assertTrue(java.util.Arrays.asList(updated.getStringArrayExtra("keys")).contains("button_top"));

        // Shrinking the array to one item must drop the stale servers+1+host and set
        // servers_length to 1.
        admin.putParcelableArray("servers", servers("z"));
        setAdminBundle(admin);
        assertEquals("z", client.queryString("servers+0+host", null));
        assertNull(client.queryString("servers+1+host", null));
        assertEquals(1, client.queryInt("servers_length", -1));

        setAdminBundle(new Bundle());
        assertEquals(0, client.queryInt("servers_length", -1));
        assertTrue(client.getBoolean("uiEditable"));
        // After the looper drains, this write turns uiEditable off as well, so the flag depends on
        // sam_enabled and not only on the admin bundle.
        client.setBoolean("sam_enabled", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.getBoolean("uiEditable"));
    }

    @Test
    public void clientGetsQueriesSetsAndRemoves() {
        // Nothing was initialized, so "alarm" must come from the manifest default. The key count
        // is not in the manifest, so the caller's 7 and 8L are returned.
        assertEquals("alarm", client.getString("button_top"));
        assertEquals(7, client.queryInt("count", 7));
        assertEquals(8L, client.queryLong("count", 8L));

        client.setString("button_top", "back_key");
        client.setInt("count", 3);
        client.setBoolean("wakeup_on_top_button", true);
        assertEquals("back_key", client.getString("button_top"));
        assertEquals(3, client.getInt("count"));
        assertTrue(client.getBoolean("wakeup_on_top_button"));

        // The URI uses type code 1 (string); once the key is removed, the manifest default shows
        // through again.
        client.removeKey("button_top", MultiProvider.getPreferenceUri(app.getPackageName(), "button_top", 1));
        assertEquals("alarm", client.getString("button_top"));
    }

    @Test
    public void getAllReadsManifestKeysWithBundleAndArrayItems() {
        // With servers_length at 2, getAll is expected to list servers+0+host and servers+1+host,
        // where the unset index 0 reads as "".
        client.setInt("servers_length", 2);
        client.setString("servers+1+host", "y");
        client.setString("test_host", "h");

        Bundle all = client.getAll();
        assertEquals("scanner", all.getString("button_left"));
        assertTrue(all.getBoolean("enable_user_control_left_button"));
        assertFalse(all.getBoolean("sam_enabled"));
        assertEquals("h", all.getString("test_host"));
        assertEquals(2, all.getInt("servers_length"));
        assertEquals("", all.getString("servers+0+host"));
        assertEquals("y", all.getString("servers+1+host"));
        // Keys outside the declared restrictions, such as button_left_user, are expected to be
        // absent.
        assertFalse(all.containsKey("button_left_user"));
    }

    @Test(expected = RuntimeException.class)
    public void clientForAnotherAuthorityRefusesTypedGetters() {
        // Typed getters are expected to throw when the client targets another authority.
        new PreferenceClient(app, "com.example.other").getString("button_left");
    }

    @Test
    public void writeConfigsToFileWritesValuesAndTypedKeys() throws Exception {
        client.setInt("count", 5);
        // The list holds five sets: all getAll keys except button_left, then one string key, one
        // boolean key, one integer key, and an empty set.
        ArrayList<Set<String>> keys = new ArrayList<>(Arrays.asList(
                new HashSet<>(client.getAll().keySet()), new HashSet<>(Arrays.asList("button_top")),
                new HashSet<>(Arrays.asList("sam_enabled")), new HashSet<>(Arrays.asList("count")), new HashSet<>()));
        keys.get(0).remove("button_left");

        RestrictionUtils.writeConfigsToFile(app, client, keys);

        // The file name is the package name with dots replaced by underscores, under
        // files/configs.
        File file = new File(app.getFilesDir(), "configs/" + app.getPackageName().replace('.', '_') + "_configs.txt");
        // The expected file holds button_left, the one key removed from the first set, then the
        // keys of the typed sets in order, each as a "key: value" line.
        assertEquals("button_left: scanner\nbutton_top: alarm\nsam_enabled: false\ncount: 5\n",
                new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void storesGiveDefaultsAndExposedUpdatesOnlyExistingKeys() {
        SharedPreferenceStore store = new SharedPreferenceStore(app);
        store.putString("s", "v");
        store.putLong("l", 4L);
        assertEquals("v", store.getString("s", "d"));
        assertEquals(4L, store.getLong("l", 0L));
        // "s" holds a string, so the int getter falls back to 9 instead of failing.
        assertEquals(9, store.getInt("s", 9));
        assertTrue(store.getBoolean("missing", true));

        // commit writes synchronously, so known=1 is stored in the device-protected
        // preferences_exposed file before ExposedPreferences opens it.
        app.createDeviceProtectedStorageContext().getSharedPreferences("preferences_exposed", Context.MODE_PRIVATE)
                .edit().putInt("known", 1).commit();
        ExposedPreferences exposed = new ExposedPreferences(app);
        exposed.putInt("known", 2);
        exposed.putInt("unknown", 2);
        // Only the already present key takes the new value; unknown stays absent and reads as the
        // default 0.
        assertEquals(2, exposed.getInt("known", 0));
        assertEquals(0, exposed.getInt("unknown", 0));
        // known holds an int, so the boolean getter returns its default false.
        assertFalse(exposed.getBoolean("known", false));
    }
}
