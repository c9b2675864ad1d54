/*
 * A plain preference that uses the same gating and storage scheme as the list variant. An optional
 * attribute names a boolean setting. While the hosting ButtonActivity is not editable, that
 * setting decides whether the row is enabled, and it always decides whether reads prefer the
 * "_user" value. All reads and writes pass through ButtonSettings via the overridden data store,
 * and writes land under key + "_user". Each bind reapplies the enabled state and accessibility
 * descriptions, including one for a switch widget when the layout has it.
 */
package com.welviro.buttons.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceViewHolder
import app.buttons.ButtonSettings
import app.resources.AttrIds
import com.welviro.buttons.activity.ButtonActivity
import com.welviro.buttons.buttons.App
import com.cisco.buttons.R

open class SlnkPreference(context: Context, attributeSet: AttributeSet) : Preference(context, attributeSet) {

    /**
     * Holds the gating setting's name from the styled attribute; null or empty turns gating off.
     */
    private var enabledSettingKey: String? = null

    init {
        val a = context.obtainStyledAttributes(
                attributeSet, AttrIds.IsPreferenceEnabled)
        (0 until a.indexCount).forEach { index ->
            when (a.getIndex(index)) {
                0 -> enabledSettingKey = a.getString(0)
            }
        }
        a.recycle()
        // The title resource is looked up by the key as its name; no match yields id 0.
        setTitle(App.context.resources.getIdentifier(key, "string",
                App.context.packageName))
    }

    private fun updateEnabledState() {
        if (!enabledSettingKey.isNullOrEmpty()) {
            // The cast requires a ButtonActivity host and throws ClassCastException for any other
            // context.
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

    /**
     * Rebinding refreshes descriptions and the enabled state, so the row follows the current
     * gating setting.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        applyAccessibilityLabels(key, holder)
        updateEnabledState()
    }

    override fun getPreferenceDataStore(): PreferenceDataStore {
        return object : PreferenceDataStore() {
            /**
             * defValue is not consulted; only the stored values and actionMap are used.
             */
            override fun getString(key: String, defValue: String?): String? {
                // With no attribute the user value is always preferred; otherwise only when the
                // named setting is true.
                val isUserSetting = if (!enabledSettingKey.isNullOrEmpty()) {
                    ButtonSettings.getBoolean(enabledSettingKey ?: "")
                } else {
                    true
                }
                val value = if (isUserSetting) {
                    ButtonSettings.getSettingOrDefault(key + "_user",
                            ButtonSettings.getSetting(key) ?: "")
                } else {
                    // With the gate false, the "_user" value is never read, even if one was saved.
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
             * A null key or value is ignored. The summary then shows the saving message until a
             * subclass or a rebind changes it.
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

        /**
         * Looks up string resources named key + "_title", "_summary" and "_switch" and sets them
         * as content descriptions on the matching views. Example: key "btn1" uses "btn1_switch"
         * for the switch.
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

                // The switch lookup is checked for null, because layouts without a switch widget
                // have no view with this id.
                val sw = v.findViewById<Switch>(android.R.id.switch_widget)
                if (sw != null) {
                    val resId = App.context.resources
                            .getIdentifier(key.toString() + "_switch", "string",
                                    App.context.packageName)
                    if (0 != resId) {
                        sw.contentDescription = App.context.getString(resId)
                    }
                }
            }
        }
    }
}
