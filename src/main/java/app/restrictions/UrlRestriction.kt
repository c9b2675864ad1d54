package app.restrictions

import app.prefs.PreferenceClient
import com.welviro.buttons.buttons.App

/**
 * Restrictions on what a button may be set to, read from the managed configuration on every call;
 * each flag defaults to false, as the restrictions xml declares.
 */
object UrlRestriction {
    private const val RESTRICT_OPEN_URL = "restrict_open_url"
    private const val RESTRICT_EXTRAS = "restrict_extras"
    private const val RESTRICT_CUSTOM_INTENT = "restrict_custom_intent"
    private const val RESTRICT_CUSTOM_EXTRAS = "restrict_custom_extras"

    val isUrlRestricted: Boolean
        get() = readFlag(RESTRICT_OPEN_URL)

    val isExtrasRestricted: Boolean
        get() = readFlag(RESTRICT_EXTRAS)

    val isCustomIntentRestricted: Boolean
        get() = readFlag(RESTRICT_CUSTOM_INTENT)

    val isCustomExtrasRestricted: Boolean
        get() = readFlag(RESTRICT_CUSTOM_EXTRAS)

    private fun readFlag(key: String): Boolean {
        val client = PreferenceClient(App.context)
        try {
            return client.getBoolean(key)
        } finally {
            client.close()
        }
    }
}
