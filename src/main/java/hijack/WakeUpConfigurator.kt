package hijack

import android.app.hijackbutton.KeyManager

/**
 * ButtonActionDispatcher calls this only on API 33 or later.
 */
object WakeUpConfigurator {

    fun configureWakeUp(manager: KeyManager, keyCode: Int, enable: Boolean) {
        // Does nothing; wake-up configuration is not applied.
    }
}
