/*
 * Tests the background service that maps the stored button settings onto the key manager. It
 * watches each setting through content URIs, prepares defaults on creation and rewrites actions
 * that are not allowed. A start applies every button's effective value and sends one update
 * broadcast; later setting changes are applied after a 500 ms delay, while a package change is
 * applied at once. Tests write settings through PreferenceClient, start the service with start,
 * which counts update broadcasts in updates, and advance the main looper's clock to let delayed
 * work run. Each button's key-manager entry is found by its default key code.
 */
package com.welviro.buttons.buttons

import android.app.hijackbutton.KeyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.buttons.ButtonSettings
import app.prefs.PreferenceClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ButtonServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceClient(app)
    /**
     * Number of update broadcasts received since start registered its receiver.
     */
    private var updates = 0

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * first() throws if no key-manager entry has that default key code.
     */
    private fun button(code: Int) = KeyManager().allHiJackData.first { it.defaultKeyCode == code }

    // Starts the service as the system would and waits for the key manager write (100 ms).
    private fun start() {
        // Registered before the service starts, so the broadcast from its first run is counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { updates++ }
        }, IntentFilter("com.welviro.buttons.INTENT_ACTION_UPDATED"))
        // Creates the service and delivers one start command with flags 0 and start id 1, then
        // waits 100 ms for the key-manager write.
        Robolectric.buildService(ButtonService::class.java).create().startCommand(0, 1)
        idle(100)
    }

    @Test
    fun processStartCreatesServiceThatPreparesSettings() {
        // Starting the application has already started the service, before this test creates one
        // itself.
        assertEquals(ButtonService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // An empty value is set so the test can see the service fill in the default "scanner" when
        // it is created.
        prefs.setString("button_left", "")
        Robolectric.buildService(ButtonService::class.java).create()
        val resolver = shadowOf(app.contentResolver)
        fun observed(type: String, key: String) =
            resolver.getContentObservers(Uri.parse("content://${app.packageName}/$type/preferences/$key")).isNotEmpty()
        assertTrue(observed("boolean", "sam_enabled"))
        for (key in ButtonSettings.buttonKeys) {
            // enable_user_control keys are watched as boolean URIs, all other button keys as
            // string URIs.
            assertTrue(key, observed(if (key.startsWith("enable_user_control")) "boolean" else "string", key))
        }
        assertEquals("scanner", prefs.getString("button_left"))
    }

    @Test
    fun startWritesEveryEffectiveValueToKeyManager() {
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example"; name = "com.example.Main" } })
        // With user control off for the left button, its "_user" value back_key is ignored and the
        // admin value menu_key is applied; 82 is Android's KEYCODE_MENU.
        prefs.setBoolean("enable_user_control_left_button", false)
        prefs.setString("button_left", "menu_key")
        prefs.setString("button_left_user", "back_key")
        prefs.setString("button_right_user", "run_app")
        // A bare package is resolved through the launcher intent to its main activity, which is
        // why the resolve info above is added.
        prefs.setString("button_right_run_application_user", "com.example")
        prefs.setString("button_top_user", "run_app")
        // A value of the form package/activity/extras is split into the three key-manager fields.
        prefs.setString("button_top_run_application_user", "com.example/com.example.Other/k=v")
        prefs.setString("button_fingerprint_user", "open_url")
        // For open_url the URL is written to the activity-name field.
        prefs.setString("button_fingerprint_open_url_user", "https://example.com")
        prefs.setString("button_vol_up_user", "custom")
        prefs.setString("button_vol_up_custom_intent_action_down_user", "a.DOWN")
        prefs.setString("button_vol_up_custom_intent_extras_up_user", "x=1")
        start()

        assertEquals("KEYCODE_MENU", button(900).convertSymbol)
        assertEquals(82, button(900).convertKeyCode)
        assertEquals("com.example.Main", button(901).activityNameOfExecuteApp)
        assertEquals("com.example", button(901).packageNameOfExecuteApp)
        assertEquals("com.example.Other", button(902).activityNameOfExecuteApp)
        assertEquals("k=v", button(902).extrasBundleAsString)
        assertEquals("https://example.com", button(903).activityNameOfExecuteApp)
        // The custom intent reaches key code 24, Android's volume-up key, as a JSON object holding
        // each field that was set.
        val json = JSONObject(button(24).customIntentAsString)
        assertEquals("a.DOWN", json.getString("actionDown"))
        assertEquals("x=1", json.getString("extrasUp"))
        assertEquals(1, updates)
    }

    @Test
    fun changedSettingAppliesAfter500msAndPackageChangeAtOnce() {
        start()
        ShadowLog.clear()
        prefs.setString("button_top_user", "menu_key")
        // At 499 ms the delay has not run out, so no second update has been sent yet; another 101
        // ms brings it to 600 ms, past the 500 ms delay.
        idle(499)
        assertEquals(1, updates)
        idle(101)
        assertEquals(2, updates)
        assertEquals("KEYCODE_MENU", button(902).convertSymbol)
        assertEquals(listOf("ButtonActionDispatcher.configureButtonForAction button_top_user: menu_key"),
            ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("ButtonActionDispatcher.configureButtonFor") })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example")))
        // idle(0) runs only tasks due now, showing that a package change is applied without the
        // delay.
        idle(0)
        assertEquals(3, updates)
    }

    @Test
    fun disallowedScannerAndPttAreRewritten() {
        prefs.setBoolean("scanner_allowed", false)
        prefs.setString("button_right_user", "ptt")
        start()
        // The first run already maps the rewritten values
        assertEquals("KEYCODE_UNKNOWN", button(900).convertSymbol)
        assertEquals("KEYCODE_HOME", button(901).convertSymbol)
        // The stored rewrites to no_action and home_key land later, by 600 ms.
        idle(600)
        assertEquals("no_action", prefs.getString("button_left_user"))
        assertEquals("home_key", prefs.getString("button_right_user"))
        assertEquals("KEYCODE_UNKNOWN", button(900).convertSymbol)
    }

    @Test
    fun actionLabelTheButtonLacksIsLogged() {
        prefs.setString("button_left_user", "fingerprint")
        start()
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Could not find convert data for FINGERPRINT") })
        // A button with no convert data for its action is logged and skipped, and the start still
        // sends exactly one update.
        assertEquals(1, updates)
    }
}
