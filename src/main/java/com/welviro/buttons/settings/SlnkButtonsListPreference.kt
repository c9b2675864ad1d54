/*
 * A list preference for a button action that reads and writes through ButtonSettings instead of
 * its own storage, and saves user choices under the key plus "_user". An optional styled attribute
 * names a boolean setting. While the hosting ButtonActivity is not editable, that setting decides
 * whether the row is enabled, and it always decides whether user values are read ahead of base
 * ones. onAttached builds the summary from the current value. reload refreshes the enabled state,
 * then the value, then the summary, in that order.
 */
package com.welviro.buttons.settings

import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceViewHolder
import app.buttons.ButtonSettings
import app.resources.AttrIds
import com.cisco.buttons.R
import com.welviro.buttons.activity.ButtonActivity
import com.welviro.buttons.buttons.App
import logging.LogUtil

class SlnkButtonsListPreference(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {

    /**
     * Name of a boolean setting read from the IsPreferenceEnabled attribute. When it is null or
     * empty, the row is never disabled by this class and user values are always preferred.
     */
    private var enabledSettingKey: String? = null

    init {
        val a = context.obtainStyledAttributes(
                attrs, AttrIds.IsPreferenceEnabled)
        (0 until a.indexCount).forEach { index ->
            when (a.getIndex(index)) {
                0 -> enabledSettingKey = a.getString(0)
            }
        }
        // The TypedArray is pooled and must be recycled once the attribute has been read.
        a.recycle()
        // The title is a string resource whose name equals the preference key. getIdentifier
        // returns 0 when no such resource exists.
        setTitle(App.context.resources.getIdentifier(key, "string",
                App.context.packageName))
    }

    private fun updateEnabledState() {
        if (!enabledSettingKey.isNullOrEmpty()) {
            // The preference must be hosted in a ButtonActivity; any other host context makes this
            // cast throw ClassCastException.
            val activity = context as ButtonActivity
            val isEnabled: Boolean
            // While editable the preference stays enabled; otherwise it is enabled only when
            // the named setting is true.
            if (!activity.isEditable()) {
                isEnabled = ButtonSettings.getBoolean(
                        enabledSettingKey ?: "")
            } else {
                isEnabled = true
            }
            setEnabled(isEnabled)
        }
    }

    override fun onAttached() {
        super.onAttached()
        val action = value
        // value is the stored action key, compared against the run-app and open-URL action strings
        // to choose the kind of summary.
        if (action == App.context.resources.getString(R.string.key_action_run_app)) {
            // When the named setting is true, or no attribute is set, the "_user" value is read
            // first and falls back to the base key value.
            val isUserSetting = if (!enabledSettingKey.isNullOrEmpty()) {
                ButtonSettings.getBoolean(enabledSettingKey ?: "")
            } else {
                true
            }
            // This is the AppId (packageName/componentActivity)
            val appId = ButtonSettings.getSettingOrDefault(key +
                    "_run_application" + if (isUserSetting) "_user" else "",
                    ButtonSettings.getSetting(key +
                            "_run_application") ?: "")

            // Example: "com.example.app/com.example.app.Main" splits to the package
            // "com.example.app", whose label becomes the summary. A value with no dot leaves the
            // summary unchanged.
            if (appId != null && appId.contains(".")) {
                val packageName = appId.split("/")[0]
                val appName = getAppName(packageName)
                setSummary(appName)
            }
        } else if (value == App.context.resources.getString(R.string.key_action_open_url)) {
            val isUserSetting = if (!enabledSettingKey.isNullOrEmpty()) {
                ButtonSettings.getBoolean(enabledSettingKey ?: "")
            } else {
                true
            }
            // Same lookup as for run-app, using the "_open_url" suffix, for example
            // "btn1_open_url_user" then "btn1_open_url".
            val openUrl = ButtonSettings.getSettingOrDefault(key +
                    "_open_url" + if (isUserSetting) "_user" else "",
                    ButtonSettings.getSetting(key +
                            "_open_url") ?: "")
            // Each percent sign is doubled so that summary formatting shows it as one, for example
            // "50%" becomes "50%%".
            setSummary((openUrl ?: "").replace("%", "%%"))
        } else {
            // Any other action shows the readable entry that matches the current value.
            setSummary(entry)
        }
    }

    /**
     * The enabled state is refreshed first. The value is then re-read through the custom data
     * store, which applies the same gate. Only after that does onAttached rebuild the summary, so
     * the summary reflects the new value.
     */
    fun reload() {
        updateEnabledState()

        // If nothing is stored and actionMap has no entry for the key, the value set here is null.
        val value = getPreferenceDataStore().getString(key, null)
        setValue(value)

        onAttached()
    }

    /**
     * Every bind reapplies accessibility descriptions and the enabled state, so a change to the
     * gating setting shows once the row is redrawn.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        applyAccessibilityLabels(key, holder)
        updateEnabledState()
    }

    /**
     * A new anonymous store is returned on each call. It keeps no state and reads the gating
     * setting again on every access.
     */
    override fun getPreferenceDataStore(): PreferenceDataStore {
        return object : PreferenceDataStore() {
            /**
             * defValue is ignored; ButtonSettings.actionMap is the only fallback.
             */
            override fun getString(key: String, defValue: String?): String? {
                val isUserSetting = if (!enabledSettingKey.isNullOrEmpty()) {
                    ButtonSettings.getBoolean(enabledSettingKey ?: "")
                } else {
                    true
                }
                // Example with key "btn1": when the gate is true, "btn1_user" is queried with the
                // value of "btn1" as its default; when it is false, only "btn1" is read.
                val value = if (isUserSetting) {
                    ButtonSettings.getSettingOrDefault(key + "_user",
                            ButtonSettings.getSetting(key) ?: "")
                } else {
                    ButtonSettings.getSetting(key)
                }

                if (!value.isNullOrEmpty()) {
                    return value
                }
                // Falls back to the default from actionMap when neither stored value exists (the
                // user value then reads as empty); this may still be null.
                return ButtonSettings.actionMap[key]
            }

            /**
             * Writes always go to the "_user" key and never to the base key, whatever the gate
             * says. A null key or value is dropped. The saving message stays as the summary until
             * onAttached or reload replaces it.
             */
            override fun putString(key: String?, value: String?) {
                if (key != null && value != null) {
                    ButtonSettings.putString(key + "_user", value)
                    setSummary(App.context.getString(R.string.toast_saving))
                }
            }
        }
    }

    companion object {
        val TAG = SlnkButtonsListPreference::class.java.simpleName

        /**
         * Returns the installed application's label, or the generic run_app string when the
         * package cannot be found.
         */
        fun getAppName(packageName: String): String {
            val packageManager = App.context.packageManager

            var appName = App.context.getString(R.string.run_app)
            try {
                val ai = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA)
                // A styled label is turned into plain text.
                appName = packageManager.getApplicationLabel(ai).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                LogUtil.logError("ButtonsApp", TAG, "getAppName", "Failed to get app name for " +
                        packageName)
            }
            return appName
        }

        /**
         * Sets content descriptions from string resources named after the key, for example
         * "btn1_title" and "btn1_summary". A missing view or resource leaves that view as it was.
         */
        fun applyAccessibilityLabels(key: CharSequence,
                                     holder: PreferenceViewHolder?) {
            val v = holder?.itemView
            if (v != null) {
                val title = v.findViewById<AppCompatTextView>(android.R.id.title)
                if (title != null) {
                    val resId = App.context.resources
                            .getIdentifier(key.toString() + "_title",
                                    "string", App.context.packageName)
                    // getIdentifier returns 0 when no resource matches, and then the description
                    // is not touched.
                    if (0 != resId) {
                        title.contentDescription = App.context.getString(resId)
                    }
                }

                val sum = v.findViewById<AppCompatTextView>(android.R.id.summary)
                if (sum != null) {
                    val resId = App.context.resources
                            .getIdentifier(key.toString() + "_summary", "string",
                                    App.context.packageName)
                    if (0 != resId) {
                        sum.contentDescription = App.context.getString(resId)
                    }
                }
            }
        }
    }
}
