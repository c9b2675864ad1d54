/*
 * Holds fixed tables for six hardware buttons, plus read and write access to their stored
 * settings. The tables cover preference key names, each button's default action, display labels,
 * key codes and hijack identifiers. Every table is built from string resources through App.context
 * the first time the object is touched, so the context must be ready by then. The restriction
 * checks inside the tables are evaluated only at that moment. Each read and write goes through a
 * SettingsHandle, which wraps one PreferenceClient per call and is closed by use. toBundle merges
 * a dump of all stored preferences with per-button user values that fall back to the unsuffixed
 * values.
 */
package app.buttons

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import app.prefs.PreferenceClient
import app.restrictions.UrlRestriction
import com.cisco.buttons.R
import com.welviro.buttons.buttons.App

/**
 * Kotlin initializes this object on first access, running the property initializers in declaration
 * order. An exception thrown by any getString or restriction check during that run surfaces as an
 * initialization error on whichever member was touched first.
 */
object ButtonSettings {
    /**
     * Five keys for each of six buttons give 30 entries. When URLs are not restricted, two
     * open-URL keys per button add 12 more, for 42. Spreading the empty array adds nothing, so the
     * restricted list holds exactly 30. The choice is made once at initialization and does not
     * follow later changes of isUrlRestricted.
     */
    val buttonKeys = listOf(
        App.context.getString(R.string.button_left_run_application_user),
        App.context.getString(R.string.button_left_run_application),
        App.context.getString(R.string.enable_user_control_left_button),
        App.context.getString(R.string.key_button_left_user),
        App.context.getString(R.string.key_button_left),

        App.context.getString(R.string.button_right_run_application_user),
        App.context.getString(R.string.button_right_run_application),
        App.context.getString(R.string.enable_user_control_right_button),
        App.context.getString(R.string.key_button_right_user),
        App.context.getString(R.string.key_button_right),

        App.context.getString(R.string.button_top_run_application_user),
        App.context.getString(R.string.button_top_run_application),
        App.context.getString(R.string.enable_user_control_top_button),
        App.context.getString(R.string.key_button_top_user),
        App.context.getString(R.string.key_button_top),

        App.context.getString(R.string.button_fingerprint_run_application_user),
        App.context.getString(R.string.button_fingerprint_run_application),
        App.context.getString(R.string.enable_user_control_fingerprint_button),
        App.context.getString(R.string.key_button_fingerprint_user),
        App.context.getString(R.string.key_button_fingerprint),

        App.context.getString(R.string.button_vol_up_run_application_user),
        App.context.getString(R.string.button_vol_up_run_application),
        App.context.getString(R.string.enable_user_control_vol_up_button),
        App.context.getString(R.string.key_button_vol_up_user),
        App.context.getString(R.string.key_button_vol_up),

        App.context.getString(R.string.button_vol_down_run_application_user),
        App.context.getString(R.string.button_vol_down_run_application),
        App.context.getString(R.string.enable_user_control_vol_down_button),
        App.context.getString(R.string.key_button_vol_down_user),
        App.context.getString(R.string.key_button_vol_down),
        *(if(!UrlRestriction.isUrlRestricted) arrayOf(
            App.context.getString(R.string.button_left_open_url_user),
            App.context.getString(R.string.button_left_open_url),

            App.context.getString(R.string.button_right_open_url_user),
            App.context.getString(R.string.button_right_open_url),

            App.context.getString(R.string.button_top_open_url_user),
            App.context.getString(R.string.button_top_open_url),

            App.context.getString(R.string.button_fingerprint_open_url_user),
            App.context.getString(R.string.button_fingerprint_open_url),

            App.context.getString(R.string.button_vol_up_open_url_user),
            App.context.getString(R.string.button_vol_up_open_url),

            App.context.getString(R.string.button_vol_down_open_url_user),
            App.context.getString(R.string.button_vol_down_open_url)
        ) else arrayOf())
    )

    /**
     * The base keys of the six buttons, in the same order as the groups in buttonKeys. toBundle
     * derives the user, run-application and open-URL keys from these by appending suffixes. Those
     * derived keys line up with the resource keys only if the resource values follow that suffix
     * naming.
     */
    val keyNames = listOf(
        App.context.getString(R.string.key_button_left),
        App.context.getString(R.string.key_button_right),
        App.context.getString(R.string.key_button_top),
        App.context.getString(R.string.key_button_fingerprint),
        App.context.getString(R.string.key_button_vol_up),
        App.context.getString(R.string.key_button_vol_down)
    )

    /**
     * Maps each base button key to the key of its enable-user-control flag, with one entry per
     * button in keyNames. A lookup with a _user key finds no entry and returns null.
     */
    val userControlMap = object : HashMap<String, String>() {
        init {
            put(
                App.context.getString(R.string.key_button_left),
                App.context.getString(R.string.enable_user_control_left_button)
            )

            put(
                App.context.getString(R.string.key_button_right),
                App.context.getString(R.string.enable_user_control_right_button)
            )

            put(
                App.context.getString(R.string.key_button_top),
                App.context.getString(R.string.enable_user_control_top_button)
            )

            put(
                App.context.getString(R.string.key_button_fingerprint),
                App.context.getString(R.string.enable_user_control_fingerprint_button)
            )

            put(
                App.context.getString(R.string.key_button_vol_up),
                App.context.getString(R.string.enable_user_control_vol_up_button)
            )

            put(
                App.context.getString(R.string.key_button_vol_down),
                App.context.getString(R.string.enable_user_control_vol_down_button)
            )
        }
    }

    /**
     * Holds the default action key for each of the six base button keys.
     */
    val actionMap = object : HashMap<String, String>() {
        init {
            put(
                App.context.getString(R.string.key_button_top),
                App.context.getString(R.string.key_action_alarm)
            )

            // The left button's default depends on ScannerRestriction at the moment the object is
            // initialized. If scanning is not allowed then, the left button keeps the no-action
            // default for as long as the object lives.
            put(App.context.getString(R.string.key_button_left),
                if(ScannerRestriction.isScannerAllowed()) {
                    App.context.getString(R.string.key_action_scanner)
                }else{
                    App.context.getString(R.string.key_action_no_action)
                }
            )

            // API levels up to and including 29 get the ptt action, and level 30 and above get the
            // home key action. The same build therefore gives different right-button defaults on
            // different devices.
            put(App.context.getString(R.string.key_button_right),
                if (Build.VERSION.SDK_INT <= 29) {
                    App.context.getString(R.string.key_action_ptt)
                } else {
                    App.context.getString(R.string.key_action_home_key)
                }
            )

            put(
                App.context.getString(R.string.key_button_vol_up),
                App.context.getString(R.string.key_action_volume_up)
            )

            put(
                App.context.getString(R.string.key_button_vol_down),
                App.context.getString(R.string.key_action_volume_down)
            )

            put(
                App.context.getString(R.string.key_button_fingerprint),
                App.context.getString(R.string.key_action_fingerprint)
            )
        }
    }

    /**
     * Display text for each action key. It covers more actions than actionMap uses as defaults,
     * including run-app, open-URL, back and the four numbered custom actions.
     */
    private val actionLabels = object : HashMap<String, String>() {
        init {
            put(
                App.context.getString(R.string.key_action_no_action),
                App.context.getString(R.string.no_action)
            )

            put(
                App.context.getString(R.string.key_action_home_key),
                App.context.getString(R.string.home_key)
            )

            put(
                App.context.getString(R.string.key_action_menu_key),
                App.context.getString(R.string.menu_key)
            )

            put(
                App.context.getString(R.string.key_action_scanner),
                App.context.getString(R.string.scanner)
            )

            put(
                App.context.getString(R.string.key_action_ptt),
                App.context.getString(R.string.ptt)
            )

            put(
                App.context.getString(R.string.key_action_alarm),
                App.context.getString(R.string.alarm)
            )

            put(
                App.context.getString(R.string.key_action_fingerprint),
                App.context.getString(R.string.fingerprint)
            )

            put(
                App.context.getString(R.string.key_action_volume_up),
                App.context.getString(R.string.vol_up_button)
            )

            put(
                App.context.getString(R.string.key_action_volume_down),
                App.context.getString(R.string.vol_down_button)
            )

            put(
                App.context.getString(R.string.key_action_run_app),
                App.context.getString(R.string.run_app)
            )

            put(
                App.context.getString(R.string.key_action_open_url),
                App.context.getString(R.string.open_url)
            )

            put(
                App.context.getString(R.string.key_action_back_key),
                App.context.getString(R.string.back_key)
            )

            put(
                App.context.getString(R.string.key_action_custom1),
                App.context.getString(R.string.custom1)
            )

            put(
                App.context.getString(R.string.key_action_custom2),
                App.context.getString(R.string.custom2)
            )

            put(
                App.context.getString(R.string.key_action_custom3),
                App.context.getString(R.string.custom3)
            )

            put(
                App.context.getString(R.string.key_action_custom4),
                App.context.getString(R.string.custom4)
            )
        }
    }

    // 900-903 are the device-specific key codes of the left, right, top and fingerprint buttons
    val keyCodes = object : HashMap<String, Int>() {
        // Each base key and its _user variant map to the same code, so a lookup by either gives
        // one value. The volume buttons use the platform KeyEvent codes.
        init {
            put(
                App.context.getString(R.string.key_button_left),
                900
            )

            put(
                App.context.getString(R.string.key_button_left_user),
                900
            )

            put(
                App.context.getString(R.string.key_button_right),
                901
            )

            put(
                App.context.getString(R.string.key_button_right_user),
                901
            )

            put(
                App.context.getString(R.string.key_button_top),
                902
            )

            put(
                App.context.getString(R.string.key_button_top_user),
                902
            )

            put(
                App.context.getString(R.string.key_button_fingerprint),
                903
            )

            put(
                App.context.getString(R.string.key_button_fingerprint_user),
                903
            )

            put(
                App.context.getString(R.string.key_button_vol_up),
                KeyEvent.KEYCODE_VOLUME_UP
            )

            put(
                App.context.getString(R.string.key_button_vol_up_user),
                KeyEvent.KEYCODE_VOLUME_UP
            )

            put(
                App.context.getString(R.string.key_button_vol_down),
                KeyEvent.KEYCODE_VOLUME_DOWN
            )

            put(
                App.context.getString(R.string.key_button_vol_down_user),
                KeyEvent.KEYCODE_VOLUME_DOWN
            )
        }
    }

    /**
     * Translates an action key into its hijack key. It has entries for the generic custom action
     * and the four numbered ones. It has none for run-app or open-URL, so get on either of those
     * returns null.
     */
    val hijackMap = object : HashMap<String, String>() {
        init {
            put(
                App.context.getString(R.string.key_action_no_action),
                App.context.getString(R.string.key_hijack_no_action)
            )

            put(
                App.context.getString(R.string.key_action_home_key),
                App.context.getString(R.string.key_hijack_home_key)
            )

            put(
                App.context.getString(R.string.key_action_menu_key),
                App.context.getString(R.string.key_hijack_menu_key)
            )

            put(
                App.context.getString(R.string.key_action_scanner),
                App.context.getString(R.string.key_hijack_scanner)
            )

            put(
                App.context.getString(R.string.key_action_ptt),
                App.context.getString(R.string.key_hijack_ptt)
            )

            put(
                App.context.getString(R.string.key_action_alarm),
                App.context.getString(R.string.key_hijack_alarm)
            )

            put(
                App.context.getString(R.string.key_action_fingerprint),
                App.context.getString(R.string.key_hijack_fingerprint)
            )

            put(
                App.context.getString(R.string.key_action_volume_up),
                App.context.getString(R.string.key_hijack_volume_up)
            )

            put(
                App.context.getString(R.string.key_action_volume_down),
                App.context.getString(R.string.key_hijack_volume_down)
            )

            put(
                App.context.getString(R.string.key_action_back_key),
                App.context.getString(R.string.key_hijack_back_key)
            )

            put(
                App.context.getString(R.string.key_action_custom),
                App.context.getString(R.string.key_hijack_custom)
            )

            put(
                App.context.getString(R.string.key_action_custom1),
                App.context.getString(R.string.key_hijack_custom1)
            )

            put(
                App.context.getString(R.string.key_action_custom2),
                App.context.getString(R.string.key_hijack_custom2)
            )

            put(
                App.context.getString(R.string.key_action_custom3),
                App.context.getString(R.string.key_hijack_custom3)
            )

            put(
                App.context.getString(R.string.key_action_custom4),
                App.context.getString(R.string.key_hijack_custom4)
            )
        }
    }

    /**
     * Starts from every stored preference, then overwrites three entries per button: _user,
     * _run_application_user and, only when URLs are not restricted, _open_url_user. Each overwrite
     * uses what getSettingOrDefault returns for the suffixed key. The default passed in is the
     * matching unsuffixed value, or an empty string when that value is null. For example, for the
     * left button the _user entry gets its default from the plain left key's stored value.
     */
    fun toBundle(): Bundle {
        // readAll runs on its own handle, which is closed before the loop starts. Each getSetting
        // and getSettingOrDefault call below opens and closes another handle. One call with URLs
        // allowed opens 1 + 6 × 3 × 2 = 37 handles; with URLs restricted it opens 1 + 6 × 2 × 2 =
        // 25.
        val result = openHandle().use { handle -> handle.readAll() }
        for (key in keyNames) {
            result.putString(
                "${key}_user",
                getSettingOrDefault(
                    key = "${key}_user",
                    defaultVal = getSetting(key) ?: ""
                )
            )

            result.putString(
                "${key}_run_application_user",
                getSettingOrDefault(
                    key = "${key}_run_application_user",
                    defaultVal = getSetting("${key}_run_application") ?: ""
                )
            )

            // This check reads isUrlRestricted at call time, while buttonKeys captured it at
            // initialization. The bundle and buttonKeys can disagree about the open-URL keys if
            // the restriction changes while the process runs.
            if (!UrlRestriction.isUrlRestricted) {
                result.putString(
                    "${key}_open_url_user",
                    getSettingOrDefault(
                        key = "${key}_open_url_user",
                        defaultVal = getSetting("${key}_open_url") ?: ""
                    )
                )
            }
        }

        return result
    }

    /**
     * Creates a fresh handle on every call. Every caller in this object wraps the handle in use,
     * so the PreferenceClient is closed even when the read or write throws.
     */
    private fun openHandle() = SettingsHandle(App.context)

    /**
     * Reads the key's boolean value, so a key holding false reads the same as an absent one.
     */
    fun getBoolean(key: String) = openHandle().use {
        it.getBoolean(key)
    }

    /**
     * A null from the client is passed through unchanged. toBundle turns that null into an empty
     * string before using it as a default.
     */
    fun getSetting(key: String): String? = openHandle().use {
        it.getString(key)
    }

    /**
     * The result is inferred as String? from the handle's declared return type. Passing a non-null
     * default therefore does not make the result non-null at the type level.
     */
    fun getSettingOrDefault(key: String, defaultVal: String) = openHandle().use {
        it.getStringOrDefault(key, defaultVal)
    }

    /**
     * Each write opens and closes its own client. Writing several keys means several separate open
     * and close cycles, with nothing here grouping them.
     */
    fun putBoolean(key: String, value: Boolean) = openHandle().use {
        it.putBoolean(key, value)
    }

    /**
     * Like putBoolean, this opens one handle for a single key and closes it right after the write.
     */
    fun putString(key: String, value: String) = openHandle().use {
        it.putString(key, value)
    }

    /**
     * A wrapper with one PreferenceClient, and every method forwards one-to-one to it. Being
     * AutoCloseable lets callers use Kotlin's use, which guarantees close runs after the block.
     */
    private class SettingsHandle(
        context: Context
    ): AutoCloseable {
        /**
         * The client is created in the constructor, so opening a handle opens the client. If
         * construction throws, use is never entered and there is nothing to close.
         */
        private val provider = PreferenceClient(context)

        fun readAll(): Bundle {
            return provider.getAll()
        }

        fun getBoolean(key: String): Boolean {
            return provider.getBoolean(key)
        }

        fun getString(key: String): String? {
            return provider.getString(key)
        }

        /**
         * Forwards to queryString rather than getString, handing the default to the client. The
         * nullable return is kept as the client gives it.
         */
        fun getStringOrDefault(
            key: String,
            defaultVal: String
        ): String? {
            return provider.queryString(key, defaultVal)
        }

        fun putBoolean(key: String, value: Boolean) {
            provider.setBoolean(key, value)
        }

        fun putString(key: String, value: String) {
            provider.setString(key, value)
        }

        /**
         * Kotlin's use calls this after the block completes and also when the block throws. It
         * runs exactly once per handle in every caller shown.
         */
        override fun close() {
            provider.close()
        }
    }
}
