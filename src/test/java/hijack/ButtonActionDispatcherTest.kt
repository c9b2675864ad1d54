/*
 * Checks that ButtonActionDispatcher passes a wake-up choice to KeyManager, and that it logs an
 * unknown button key without changing any mapping. Each assertion reads a new KeyManager, so the
 * state checked lives outside any one instance.
 */
package hijack

import android.app.hijackbutton.KeyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ButtonActionDispatcherTest {
    @Test
    fun wakeUpChoiceReachesKeyManager() {
        ButtonActionDispatcher.configureWakeUpSettings("button_left", true)
        // Enabling button_left adds key code 900 to the wake-up codes; disabling removes it.
        assertTrue(KeyManager().wakeUpKeyCodes.contains(900))
        ButtonActionDispatcher.configureWakeUpSettings("button_left", false)
        assertFalse(KeyManager().wakeUpKeyCodes.contains(900))
    }

    @Test
    fun unknownButtonKeyIsLogged() {
        val before = KeyManager().allHiJackData.toList()
        ButtonActionDispatcher.configureButtonForAction("button_rear", "home_key")
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Unable to find select data for that button key: button_rear") })
        assertEquals(before, KeyManager().allHiJackData.toList())
    }
}
