/*
 * Rewrites the key manager's per-button remapping records so that a hardware button triggers an
 * action key, an app, a URL or a custom intent string, and toggles whether the button wakes the
 * device. Each public configure call finds the record whose default key code matches the button's
 * code from ButtonSettings, and configureButton fills that record in the shared in-memory array. A
 * delayed runnable then pushes the whole array back to the key manager. Wake-up changes skip the
 * array and go straight to the manager.
 */
package hijack

import android.app.hijackbutton.HiJackData
import android.app.hijackbutton.HijackingKeys
import android.app.hijackbutton.KeyManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Handler
import android.os.RemoteException
import android.view.KeyEvent
import app.buttons.ButtonSettings
import com.welviro.buttons.buttons.App
import app.restrictions.UrlRestriction
import logging.LogUtil

/**
 * Maps hardware buttons to actions, apps, URLs and custom intents through the [KeyManager] HiJack data.
 */
object ButtonActionDispatcher {
    private val TAG = this::class.java.simpleName

    private val keyManager = KeyManager()
    /**
     * Read once when the object is first used, and every later edit goes into this snapshot; if it
     * is null, findButtonData finds nothing and no button can be configured.
     */
    private val hiJackDataArray = keyManager.allHiJackData
    /**
     * The no-argument Handler binds to the Looper of the thread that first touches this object, so
     * that thread must have one, and the delayed write runs there.
     */
    private val handler = Handler()
    private val applyRunnable = Runnable {
        applyPendingMapping()
    }

    private fun applyPendingMapping() {
        try {
            // The manager returns a nullable count; only a positive count is logged as a change.
            keyManager.setAllHiJackData(hiJackDataArray)?.let {
                if (it > 0) LogUtil.logDebug("ButtonsApp", TAG, "applyRunnable", "HiJackDB Value Changed")
            }
        } catch (err: RemoteException) {
            LogUtil.logError("ButtonsApp", TAG, "applyRunnable", "Error setting HiJack mapping: ${err.message}")
        }
    }

    /**
     * Replaces the record's conversion target, clears its broadcast fields and sets its app or URL
     * fields; before scheduling the write it removes everything pending on the handler, so calls
     * less than 100 ms apart produce a single setAllHiJackData.
     */
    private fun configureButton(indexedHijackData: IndexedValue<HiJackData>, defineKeyCode: Int, defineSymbol: String, packageName: String, activityNameOrUrl: String, extras: String, customIntent: String) {
        LogUtil.logDebug("ButtonsApp", TAG, "configureButton",
            "keyCode: $defineKeyCode, symbol: $defineSymbol, packageName: $packageName, activityName or url: $activityNameOrUrl")
        val hiJackData = indexedHijackData.value
        hiJackData.flag = 2
        hiJackData.broadcastKey = 0
        hiJackData.customBroadcastIntent = ""
        hiJackData.convertKeyCode = defineKeyCode
        hiJackData.convertSymbol = defineSymbol
        hiJackData.activityNameOfExecuteApp = activityNameOrUrl
        hiJackData.packageNameOfExecuteApp = packageName
        // While extras or custom intents are restricted, the old value stays in the record instead
        // of being cleared.
        if (!UrlRestriction.isExtrasRestricted) hiJackData.extrasBundleAsString = extras
        if (!UrlRestriction.isCustomIntentRestricted) hiJackData.customIntentAsString = customIntent
        hiJackDataArray?.let {
            it[indexedHijackData.index] = hiJackData
        }

        // Replace any existing pending runnable with the newly created runnable.
        handler.removeCallbacksAndMessages(null)

        // Schedule change
        handler.postDelayed(applyRunnable, 100)
    }

    /**
     * Returns the first matching record with its array index; a button key missing from
     * ButtonSettings.keyCodes yields a null code, which matches no record.
     */
    private fun findButtonData(buttonKey: String): IndexedValue<HiJackData>? {
        hiJackDataArray?.withIndex()?.forEach {
            if(it.value.defaultKeyCode == ButtonSettings.keyCodes[buttonKey]) return it
        }
        return null
    }

    // Map the specified button to the action with the specified key
    fun configureButtonForAction(buttonKey: String, actionKey: String) {
        LogUtil.logDebug("ButtonsApp", TAG, "configureButtonForAction","$buttonKey: $actionKey")
        val indexedHijackData = findButtonData(buttonKey)
        if (indexedHijackData == null) {
            LogUtil.logError("ButtonsApp", TAG, "configureButton", "Unable to find select data for that button key: $buttonKey")
            return
        }

        val hiJackData = indexedHijackData.value
        // The action key is translated through hijackMap, falling back to itself, and must equal a
        // label among the keys this button may use.
        val actionValue = ButtonSettings.hijackMap[actionKey] ?: actionKey

        val hiJackConvertData = getHijackingKeysFor(hiJackData)?.find {
            actionValue == it.label
        }

        if (hiJackConvertData != null) {
            // The empty strings clear any app, URL, extras or custom intent left from an earlier
            // mapping.
            configureButton(indexedHijackData, hiJackConvertData.defaultKeyCode, hiJackConvertData.defaultSymbol, "", "", "", "")
        } else {
            LogUtil.logError("ButtonsApp", TAG, "configureButton", "Could not find convert data for $actionValue")
            return
        }
    }

    // Map the specified button to the custom intent uri with the specified key
    fun configureButtonForCustomIntent(buttonKey: String, data: String) {
        LogUtil.logDebug("ButtonsApp", TAG, "configureButtonForCustomIntent", "$buttonKey: $data")
        val indexedHijackData = findButtonData(buttonKey)
        if (indexedHijackData == null) {
            LogUtil.logError("ButtonsApp", TAG, "configureButton", "Unable to find select data for that button key: $buttonKey")
            return
        }

        // The data is stored as the custom intent string with 2 as the convert key code, and it is
        // dropped when custom intents are restricted.
        configureButton(indexedHijackData, 2, "", "", "", "", data)
    }

    // Map the specified button to the web url with the specified key
    fun configureButtonForUrl(buttonKey: String, url: String) {
        LogUtil.logDebug("ButtonsApp", TAG, "configureButtonForUrl", "$buttonKey: $url")
        val indexedHijackData = findButtonData(buttonKey)
        if (indexedHijackData == null) {
            LogUtil.logError("ButtonsApp", TAG, "configureButton", "Unable to find select data for that button key: $buttonKey")
            return
        }

        // The URL is stored in the activity-name field, with 1 as the convert key code.
        configureButton(indexedHijackData, 1, "", "", url, "", "")
    }

    // Map the specified button as a wake-up button
    fun configureWakeUpSettings(buttonKey: String, enabled: Boolean) {
        // Below Android 13 this does nothing, not even logging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LogUtil.logDebug("ButtonsApp", TAG, "configureWakeUpSettings", "$buttonKey: $enabled")
            val indexedHijackData = findButtonData(buttonKey)
            if (indexedHijackData == null) {
                LogUtil.logError("ButtonsApp", TAG, "configureWakeUpSettings", "Unable to find select data for that button key: $buttonKey")
                return
            }

            // Uses the button's default key code, not its converted one, and edits the manager's
            // wake-up set at once.
            WakeUpConfigurator.configureWakeUp(keyManager, indexedHijackData.value.defaultKeyCode, enabled)
        }
    }

    // Map the specified button to the app with the specified key
    fun configureButtonForApp(buttonKey: String, app: String) {
        LogUtil.logDebug("ButtonsApp", TAG, "configureButtonForApp", "$buttonKey: $app")
        val indexedHijackData = findButtonData(buttonKey)
        if (indexedHijackData == null) {
            LogUtil.logError("ButtonsApp", TAG, "configureButton", "Unable to find select data for that button key: $buttonKey")
            return
        }

        // For example "pkg/act/extras" gives three parts. An extras string containing "/" gives
        // more parts, so the activity is still used but the extras become empty.
        val appData = app.split("/")

        val packageName = appData[0]
        // A two- or three-part value uses the given activity. A package alone uses the package's
        // first launcher activity, or "dummy" if none is found.
        val activityName = if(appData.size >= 2) {
            appData[1]
        } else {
            queryLauncherActivities()
                ?.find { it.activityInfo?.packageName == packageName }
                ?.activityInfo?.name
                ?: "dummy"
        }

        val extras = if (appData.size == 3) appData[2] else ""

        configureButton(indexedHijackData, KeyEvent.KEYCODE_UNKNOWN, "", packageName, activityName, extras, "")
    }

    /**
     * Lists launcher activities from all installed packages; the caller picks the first whose
     * package matches.
     */
    fun queryLauncherActivities(): List<ResolveInfo>? {
        val pm = App.context.packageManager

        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        return pm.queryIntentActivities(mainIntent, 0)
    }

    fun getHijackingKeysFor(hiJackData: HiJackData): Array<HijackingKeys>? {
        return try {
            val hijackingKeys = keyManager.hijackingKeys ?: return null
            val keysForButton = ArrayList<HijackingKeys>()
            // Default key codes of every record in the snapshot, or null if there is none.
            val reservedKeyCodes = hiJackDataArray?.map { it.defaultKeyCode }
            hijackingKeys.indices.forEach {
                val key = hijackingKeys[it]
                // A key is kept if it converts from this button, or if its flag is neither 1 nor
                // 2. It is also kept if its flag is 2 but its default key code is among the
                // reserved codes or the reserved list is null. For example, a flag-2 key with code
                // 24 is dropped when 24 is not reserved.
                if (key.defineKeyCode == hiJackData.defaultKeyCode
                    || !(key.flag == 1 || key.flag == 2 && reservedKeyCodes?.contains(key.defaultKeyCode) == false)) {
                    keysForButton.add(key)
                }
            }
            keysForButton.toTypedArray()
        } catch (err: RemoteException) {
            // Returning null makes configureButtonForAction log a failed match and change nothing.
            LogUtil.logError("ButtonsApp", TAG, "getKeyList", "Unable to get key list: ${err.message}")
            null
        }
    }
}
