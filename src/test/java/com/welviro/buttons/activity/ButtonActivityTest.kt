/*
 * Drives the button settings screen as a user would: rows are tapped, entries are picked in the
 * dialogs that open, and values are typed and confirmed. Tests then check what ButtonSettings
 * stored and what the rows show. Rows refresh only when the service's update broadcast arrives, so
 * tests send it through updated before reading a summary. Every dialog step is followed by
 * draining the main looper, because dialogs, fragments and stored values appear through posted
 * work. Device conditions such as the board, a getprop file, installed packages or a restriction
 * flag are set before the activity is built, since the screen reads them on creation.
 */
package com.welviro.buttons.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import app.buttons.ButtonSettings
import app.buttons.settings.ButtonPreferenceFragment
import com.cisco.buttons.R
import com.welviro.buttons.settings.SlnkButtonsListPreference
import com.welviro.preferenceui.PreferenceStoreTest
import android.app.hijackbutton.KeyManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog as CompatDialog

@RunWith(RobolectricTestRunner::class)
class ButtonActivityTest {
    /**
     * Runs all tasks queued on the main looper that are due now, which is where dialogs and list
     * updates land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): ButtonActivity =
        Robolectric.buildActivity(ButtonActivity::class.java).setup().get().also { idle() }

    private fun ButtonActivity.screen() =
        supportFragmentManager.fragments.filterIsInstance<ButtonPreferenceFragment>().single()

    /**
     * Returns null when the key has no row, which is how the tests check that a row was removed.
     */
    private fun ButtonActivity.row(key: String): SlnkButtonsListPreference? = screen().findPreference(key)

    /** Taps a button's row and then the entry with the given value, as a user does. */
    private fun ButtonActivity.choose(key: String, value: String) {
        val row = row(key)!!
        row.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as CompatDialog).listView.performItemClick(null, row.findIndexOfValue(value), 0)
        idle()
    }

    /** ButtonService's broadcast after it applied the settings; the screen reloads its rows. */
    private fun ButtonActivity.updated() {
        // Stands in for the service's update broadcast, whose receiver reloads the rows.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.welviro.buttons.INTENT_ACTION_UPDATED"))
        idle()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun latestDialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun screenShowsOneRowPerButtonWithItsValueAndOpensAbout() {
        val activity = open()
        assertEquals("Scanner", activity.row("button_left")!!.summary)
        assertEquals("Home key", activity.row("button_right")!!.summary)
        assertEquals("Alarm", activity.row("button_top")!!.summary)
        assertTrue(activity.row("button_vol_down")!!.isEnabled)
        // Build.BOARD is neither a fingerprint nor a rear-button board here, so that row is gone
        assertEquals(null, activity.row("button_fingerprint"))

        shadowOf(activity).clickMenuItem(R.id.menu_about)
        assertEquals(About::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun rearButtonBoardRenamesTheFingerprintRow() {
        // Set before open so the screen sees the board when it builds its rows.
        ShadowBuild.setBoard("x1")
        assertEquals("Rear button", open().row("button_fingerprint")!!.title)
    }

    @Test
    fun readOnlySettingsShowSnackbarAndDisableRows() {
        // Clears any snackbars an earlier test recorded, so only this activity's message is
        // checked.
        PreferenceStoreTest.clearSnackbars()
        // Path comes from GETPROP_FILE, else TMPDIR or /tmp; the read-only property is written
        // there before the activity is created, and the finally block deletes it so later tests
        // see writable settings.
        val props = File(System.getenv("GETPROP_FILE") ?: "${System.getenv("TMPDIR") ?: "/tmp"}/getprop.properties")
        props.writeText("ro.device_owner=true\n")
        try {
            // Checked right after creation: the host's own snackbar follows on start and replaces it
            val controller = Robolectric.buildActivity(ButtonActivity::class.java).create()
            idle()
            val activity = controller.get()
            val texts = views(activity.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
            assertTrue(texts.contains(activity.getString(R.string.read_only_settings)))
            // Completes the remaining lifecycle steps that setup would have run, so the rows are
            // built before they are checked.
            controller.start().postCreate(null).resume().visible()
            idle()
            assertFalse(activity.row("button_left")!!.isEnabled)
        } finally {
            props.delete()
        }
    }

    @Test
    fun plainActionIsStoredAsUserValueAndShown() {
        val activity = open()
        activity.choose("button_top", "home_key")
        // Choosing stores the value under the row's key plus "_user"; the row's summary changes
        // only after updated.
        assertEquals("home_key", ButtonSettings.getSetting("button_top_user"))
        activity.updated()
        assertEquals("Home key", activity.row("button_top")!!.summary)
    }

    @Test
    fun runAppPicksLauncherAppAndShowsItsLabel() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "org.example.demo"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.demo"; nonLocalizedLabel = "Demo" }
        })
        val main = ComponentName("org.example.demo", "org.example.demo.Main")
        pm.addActivityIfNotPresent(main)
        // A launcher intent filter makes the demo app show in the run-app picker list.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val controller = Robolectric.buildActivity(ButtonActivity::class.java).setup()
        idle()
        controller.get().choose("button_left", "run_app")
        // The picker is rebuilt with its list when the activity is recreated, as on rotation
        controller.recreate()
        idle()
        val activity = controller.get()
        // After recreate the picker is found again by its fragment tag, showing that it survived
        // with its list.
        val picker = activity.supportFragmentManager.findFragmentByTag("RunAppDialogFragment") as DialogFragment
        val list = (picker.dialog as CompatDialog).listView
        // first() throws if the demo package is missing from the picker, which also fails the
        // test.
        val index = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as ResolveInfo).activityInfo.packageName == "org.example.demo"
        }
        list.performItemClick(null, index, 0)
        idle()
        assertEquals("run_app", ButtonSettings.getSetting("button_left_user"))
        // The picked app is stored as package and activity joined by "/", while the action itself
        // goes to the plain "_user" key.
        assertEquals("org.example.demo/org.example.demo.Main", ButtonSettings.getSetting("button_left_run_application_user"))
        activity.updated()
        assertEquals("Demo", activity.row("button_left")!!.summary)
    }

    @Test
    fun openUrlIsSavedAndShown() {
        val activity = open()
        activity.choose("button_right", "open_url")
        // The URL dialog holds exactly one EditText; single() fails if that changes.
        latestDialogViews().filterIsInstance<EditText>().single().setText("https://example.com/a%20b")
        (ShadowDialog.getLatestDialog() as CompatDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("open_url", ButtonSettings.getSetting("button_right_user"))
        activity.updated()
        // The summary is a format string, so the stored URL's % comes out as it was typed
        assertEquals("https://example.com/a%20b", activity.row("button_right")!!.summary)
    }

    @Test
    fun urlRestrictionRemovesOpenUrl() {
        ButtonSettings.putBoolean("restrict_open_url", true)
        // With the restriction on, the open_url entry is absent from the list, so its index is -1.
        assertEquals(-1, open().row("button_left")!!.findIndexOfValue("open_url"))
    }

    @Test
    fun customIntentIsSavedAndFilledInAgain() {
        val activity = open()
        activity.choose("button_vol_up", "custom")
        // Fields are filled in this order with "v0" to "v3", so "v3" is the up-extras field and
        // "v0" the down action.
        val ids = intArrayOf(R.id.actionDown, R.id.extrasDown, R.id.actionUp, R.id.extrasUp)
        ids.forEachIndexed { i, id -> ShadowDialog.getLatestDialog().findViewById<EditText>(id).setText("v$i") }
        (ShadowDialog.getLatestDialog() as CompatDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("custom", ButtonSettings.getSetting("button_vol_up_user"))
        assertEquals("v3", ButtonSettings.getSetting("button_vol_up_custom_intent_extras_up_user"))

        // Reopening the custom dialog must fill the fields from the saved values.
        activity.choose("button_vol_up", "custom")
        assertEquals("v0", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.actionDown).text.toString())
    }

    @Test
    fun wakeUpRowIsStoredAndReachesKeyManager() {
        val activity = open()
        activity.screen().findPreference<Preference>("wakeup_settings")!!.performClick()
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Builds the first list row's view directly from the adapter and clicks its
        // CheckedTextView, which is the left button's wake-up switch.
        val left = list.adapter.getView(0, null, list).findViewById<CheckedTextView>(R.id.checkedTextView)
        assertFalse(left.isChecked)
        left.performClick()
        assertTrue(ButtonSettings.getBoolean("wakeup_on_left_button"))
        // The setting reaches the key manager at once: key code 900, the left button's code in
        // ButtonServiceTest, joins the wake-up codes.
        assertTrue(KeyManager().wakeUpKeyCodes.contains(900))
        // A second tap before the row is redrawn turns it off again
        left.performClick()
        assertFalse(ButtonSettings.getBoolean("wakeup_on_left_button"))
        assertFalse(KeyManager().wakeUpKeyCodes.contains(900))
    }
}
