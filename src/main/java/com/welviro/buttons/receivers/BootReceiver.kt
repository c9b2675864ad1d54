/*
 * Restarts the button service after the device finishes booting, including the locked direct-boot
 * phase, or after this app's package is replaced. Any other broadcast is only logged.
 */
package com.welviro.buttons.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welviro.buttons.buttons.App
import com.welviro.buttons.buttons.ButtonService
import logging.LogUtil

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtil.logDebug("ButtonsApp", TAG, "In onReceive BootBroadcastReceiver - " + intent?.action, null)
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                LogUtil.logDebug("ButtonsApp", TAG, "onReceive BootBroadcastReceiver ", "Boot completed or package replaced intent received")
                // The context argument is not used. The service is started through the
                // application-wide App.context, so a null argument has no effect here.
                App.context.startService(Intent(App.context, ButtonService::class.java))
            }
        }
    }

    companion object {
        private val TAG = BootReceiver::class.java.name
    }
}
