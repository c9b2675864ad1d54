package hijack

import android.app.hijackbutton.KeyManager

/**
 * ButtonActionDispatcher calls this only on API 33 or later.
 */
object WakeUpConfigurator {

    fun configureWakeUp(manager: KeyManager, keyCode: Int, enable: Boolean) {
        // The key manager keeps the set of key codes that wake the device.
        if (enable) manager.wakeUpKeyCodes.add(keyCode) else manager.wakeUpKeyCodes.remove(keyCode)
    }
}
