package app.buttons

import app.prefs.PreferenceClient
import com.welviro.buttons.buttons.App

/**
 * Whether the scanner action may be used, read from the managed configuration on every call; it
 * defaults to allowed, as the restrictions xml declares.
 */
object ScannerRestriction {
    private const val SCANNER_ALLOWED = "scanner_allowed"

    fun isScannerAllowed(): Boolean {
        val client = PreferenceClient(App.context)
        try {
            return client.getBoolean(SCANNER_ALLOWED)
        } finally {
            client.close()
        }
    }
}
