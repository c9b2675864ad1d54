/*
 * Sends each of the boot, locked-boot and package-replaced broadcasts and checks that the receiver
 * starts ButtonService for each.
 */
package com.welviro.buttons.receivers

import android.content.Intent
import android.os.Looper
import com.welviro.buttons.buttons.ButtonService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootLockedBootAndPackageReplacedStartButtonService() {
        val app = RuntimeEnvironment.getApplication()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Clearing first means only the service started by this broadcast is found.
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            // The action is used as the assertion message, naming which broadcast failed.
            assertEquals(action, ButtonService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        }
    }
}
