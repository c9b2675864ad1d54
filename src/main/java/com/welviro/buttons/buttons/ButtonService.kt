/*
 * Keeps the button assignments in ButtonSettings pushed to ButtonActionDispatcher while the
 * service runs. Preference changes reach contentObserver, and package installs, updates and
 * removals reach receiver. Both of these, like onStartCommand, post updateRunnable to handler,
 * which calls applyButtonSettings. That method compares a fresh settings bundle with lastSettings
 * and reconfigures only the buttons whose effective values changed, unless forceUpdate is set. It
 * then stores the fresh bundle and sends a local broadcast. lastSettings also supplies the value
 * types used to build the observed URIs.
 */
package com.welviro.buttons.buttons

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemProperties
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.buttons.ButtonSettings
import app.buttons.ScannerRestriction
import app.prefs.ManagedConfigHelper
import app.prefs.PreferenceClient
import app.restrictions.UrlRestriction
import com.cisco.buttons.R
import hijack.ButtonActionDispatcher
import logging.LogUtil
import org.json.JSONObject

class ButtonService : Service() {
    /**
     * Declared before contentObserver because property initializers run in order and the observer
     * passes this handler to its constructor.
     */
    private val handler = Handler()
    /**
     * Snapshot of the last applied settings. It is filled at construction so that resolveType has
     * types before the first apply, and it is replaced wholesale after each apply.
     */
    private val lastSettings = ButtonSettings.toBundle()
    /**
     * Starts true so the first apply configures every button whether or not it changed. It is
     * reset to false at the end of each apply.
     */
    private var forceUpdate = true
    private var majorVersion: Int
    private var minorVersion: Int
    private val buildIncremental = SystemProperties.get("ro.build.version.incremental")
    /**
     * The same instance is posted every time, so removeCallbacks can cancel a pending run.
     */
    private val updateRunnable = Runnable { applyButtonSettings(this@ButtonService) }
    /**
     * Guards applyButtonSettings, so two runs never interleave their comparison with, and storing
     * of, lastSettings.
     */
    private val lock = Any()

    /**
     * Debounces changes. Each notification cancels the pending run and reschedules it 500 ms out,
     * so a burst of writes yields one apply 500 ms after the last one.
     */
    private val contentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            try {
                handler.removeCallbacks(updateRunnable)
            } catch (e: Exception) {
                LogUtil.logDebug("ButtonsApp", TAG, "onChange", "Resetting Timer Failed$e")
            }
            handler.postDelayed(updateRunnable, 500)
        }
    }

    private var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Forces a full reapply with no delay, so the per-key change comparison is bypassed.
            forceUpdate = true
            handler.post(updateRunnable)
        }
    }

    /**
     * Gathers a button's four custom-intent preferences into one JSON string. For key k with
     * isUser true, it reads k_custom_intent_action_down_user and the matching extras and up keys.
     */
    private fun buildCustomIntentJson(key: String, isUser: Boolean): String {
        val user = if (isUser) "_user" else ""
        val actionDown =
            PreferenceClient(App.context).getString("${key}_custom_intent_action_down${user}")
        val extrasDown =
            PreferenceClient(App.context).getString("${key}_custom_intent_extras_down${user}")
        val actionUp =
            PreferenceClient(App.context).getString("${key}_custom_intent_action_up${user}")
        val extrasUp =
            PreferenceClient(App.context).getString("${key}_custom_intent_extras_up${user}")
        val jsonObject = JSONObject()
        jsonObject.put("actionDown", actionDown)
        jsonObject.put("extrasDown", extrasDown)
        jsonObject.put("actionUp", actionUp)
        jsonObject.put("extrasUp", extrasUp)

        return jsonObject.toString()
    }

    init {
        // Runs after the property initializers above it. If the split yields fewer than two
        // elements, or either element is not an integer, both versions fall back to 2 and 1.
        val versionStrings = buildIncremental.split(".")
        try {
            majorVersion = versionStrings[0].toInt()
            minorVersion = versionStrings[1].toInt()
        } catch (e: Exception) {
            majorVersion = 2
            minorVersion = 1
        }
    }

    private fun initContentObserver() {
        LogUtil.logDebug("ButtonsApp", TAG, "initContentObserver", "Initializing ContentObserver")
        for (key in ButtonSettings.buttonKeys) {
            val uri = Uri.parse("content://${App.context.packageName}/${resolveType(key)}/preferences/$key")
            contentResolver.registerContentObserver(uri, true, contentObserver)
        }
    }

    private fun initSlnkContentProvider() {
        LogUtil.logDebug("ButtonsApp", TAG, "initSlnkContentProvider", "Initializing SlnkContentProvider")
        ManagedConfigHelper(App.context).initializeManagedConfiguration()
    }

    // Maps the stored value's type to the content URI path segment
    private fun resolveType(key: String): String {
        val value = lastSettings.get(key)

        value?.let {
            // For a Boolean, the class name java.lang.Boolean lowercases to java.lang.boolean and
            // matches the boolean branch. Absent keys, and types other than Integer, String or
            // Boolean, fall back to string.
            val type = it.javaClass.name.lowercase()
            return when {
                type.contains("integer") -> {
                    "integer"
                }
                type.contains("string") -> {
                    "string"
                }
                type.contains("boolean") -> {
                    "boolean"
                }
                else -> {
                    LogUtil.logDebug("ButtonsApp", TAG, "resolveType", "Unknown type $type for key $key, returning string as default")
                    "string"
                }
            }
        }

        LogUtil.logDebug("ButtonsApp", TAG, "resolveType", "Unknown key $key, return string as default")
        return "string"
    }

    private fun setLeftButtonAppRestriction() {
        val keyButtonLeft = getString(R.string.key_button_left)
        val lButtonValue = ButtonSettings.getSetting(keyButtonLeft)
        // Only fills an empty left button assignment, choosing scanner when it is allowed and no
        // action otherwise. An existing choice is never overwritten here.
        if (lButtonValue.isNullOrEmpty()) {
            if (ScannerRestriction.isScannerAllowed()) {
                Log.d("ButtonsService", "setLeftButtonAppRestriction: Left Button set to scanner")
                ButtonSettings.putString(getString(R.string.key_button_left), getString(R.string.key_action_scanner))
            } else {
                Log.d("ButtonsService", "setLeftButtonAppRestriction: Left Button set to No Action")
                ButtonSettings.putString(getString(R.string.key_button_left), getString(R.string.key_action_no_action))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        LogUtil.logDebug("ButtonsApp", TAG, "onCreate", "ButtonsApp Created")
        // Managed configuration is initialized first. Observers are registered next, and the left
        // button default is written last.
        initSlnkContentProvider()
        initContentObserver()
        setLeftButtonAppRestriction()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry package: data URIs, so the filter needs this scheme to match
        // them.
        filter.addDataScheme("package")
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        contentResolver.unregisterContentObserver(contentObserver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start, including a sticky restart with a null intent, forces a full reapply.
        forceUpdate = true
        handler.post(updateRunnable)

        // Asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private val TAG = ButtonService::class.java.simpleName

        private fun applyButtonSettings(service: ButtonService) {
            synchronized(service.lock) {
                val newSettings = ButtonSettings.toBundle()
                for (key in ButtonSettings.keyNames) {
                    // Per-key change detection: a forced run treats everything as changed.
                    // Otherwise, a button is marked for reconfiguration when its user-control flag
                    // flips, when its setting value differs, or, for run-app and open-url, when
                    // its target differs.
                    var updateNeeded = service.forceUpdate
                    // The user-control flag selects the _user variants of the setting, app and url
                    // keys. For key k these are k_user, k_run_application_user and
                    // k_open_url_user.
                    val isUser = newSettings.getBoolean(ButtonSettings.userControlMap[key])
                    if (!updateNeeded) {
                        updateNeeded = service.lastSettings.getBoolean(ButtonSettings.userControlMap[key]) != isUser
                    }

                    val appKey = key + "_run_application"
                    val urlKey = key + "_open_url"
                    var settingValue =
                        if (isUser) newSettings.getString("${key}_user") else newSettings.getString(
                            key
                        )
                    val appKeyValue =
                        if (isUser) newSettings.getString("${appKey}_user") else newSettings.getString(
                            appKey
                        )
                    val urlKeyValue =
                        if (isUser) newSettings.getString("${urlKey}_user") else newSettings.getString(
                            urlKey
                        )
                    val settingKey = if (isUser) "${key}_user" else key
                    val applicationKey = if (isUser) "${appKey}_user" else appKey
                    val openUrlKey = if (isUser) "${urlKey}_user" else urlKey

                    // A disallowed scanner value, and above Android Q a push-to-talk value, is
                    // rewritten in ButtonSettings under the key it was read from, and this run maps the
                    // rewritten value too.
                    if (settingValue == service.getString(R.string.key_action_scanner)) {
                        if (!ScannerRestriction.isScannerAllowed()) {
                            settingValue = service.getString(R.string.key_action_no_action)
                            ButtonSettings.putString(settingKey, settingValue)
                        }
                    } else if (settingValue == service.getString(R.string.key_action_ptt)) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            settingValue = service.getString(R.string.key_action_home_key)
                            ButtonSettings.putString(settingKey, settingValue)
                        }
                    }

                    if (!updateNeeded) {
                        updateNeeded = settingValue != service.lastSettings.getString(settingKey)
                    }

                    when (settingValue) {
                        service.resources.getString(R.string.key_action_run_app) -> {
                            // A run-app button with no app stored is left unconfigured.
                            if (appKeyValue != null) {
                                if (!updateNeeded) {
                                    updateNeeded = appKeyValue != service.lastSettings.getString(applicationKey)
                                }
                                if (updateNeeded) {
                                    ButtonActionDispatcher.configureButtonForApp(settingKey, appKeyValue)
                                }
                            }
                        }
                        service.resources.getString(R.string.key_action_open_url) -> {
                            // While URLs are restricted, open-url buttons are skipped entirely.
                            if (!UrlRestriction.isUrlRestricted) {
                                if (urlKeyValue != null) {
                                    if (!updateNeeded) {
                                        updateNeeded = urlKeyValue != service.lastSettings.getString(openUrlKey)
                                    }
                                    if (updateNeeded) {
                                        ButtonActionDispatcher.configureButtonForUrl(settingKey, urlKeyValue)
                                    }
                                }
                            }
                        }
                        // Custom-intent buttons are reconfigured on every run, whether or not
                        // anything changed.
                        service.resources.getString(R.string.key_action_custom) -> {
                            ButtonActionDispatcher.configureButtonForCustomIntent(
                                settingKey,
                                service.buildCustomIntentJson(key, isUser)
                            )
                        }
                        else -> {
                            // Example: on an unforced run with the flag unchanged, a value that
                            // moved from action A to action B sets updateNeeded at the setting
                            // comparison, so B is dispatched under settingKey.
                            if (updateNeeded && settingValue != null) {
                                ButtonActionDispatcher.configureButtonForAction(
                                    settingKey,
                                    settingValue
                                )
                            }
                        }
                    }
                }
                // Stored only after every key is processed, so the next run compares against this
                // run's full bundle.
                service.forceUpdate = false
                service.lastSettings.clear()
                service.lastSettings.putAll(newSettings)
                // Tells in-process listeners that an apply has finished.
                LocalBroadcastManager.getInstance(App.context).sendBroadcast(Intent("com.welviro.buttons.INTENT_ACTION_UPDATED"))
            }
        }
    }
}
