/*
 * List preference that applies the shared base style, colors, tint and bold flags, and whose
 * summary shows the entry label of the current value. When no stored value matches an entry, the
 * summary uses the default's label, or the raw default string when that too matches no entry. The
 * attribute default is passed to setDefaultValue and also returned from onGetDefaultValue.
 */
package com.welviro.preferenceui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import resources.AttributeReader
import resources.Styleable
import resources.TintedIcon

open class SlnkListPreference(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {

    /**
     * Null when the attribute is absent; it is also the summary fallback.
     */
    private var defaultValue: String? = null
    private var summaryTextColor = 0
    private var tintEnabled = false
    private var titleTextColor = 0

    init {
        readAttributes(attrs)
        initPreference()
    }

    private fun initPreference() {
        icon = TintedIcon(context, tintEnabled)
        summaryProvider = SummaryProvider<Preference> {
            summaryOf(this, it)
        }
    }


    private fun readAttributes(attrs: AttributeSet) {
        PreferenceUiHelper.applyBaseStyle(this)

        val attrReader = AttributeReader(context, attrs)
        titleTextColor =
            attrReader.getColor(Styleable.colorAttrs, Styleable.titleTextColorIndex, 0)
        summaryTextColor =
            attrReader.getColor(Styleable.colorAttrs, Styleable.summaryTextColorIndex, 0)

        defaultValue = attrReader.getString(Styleable.basePreferenceAttrs, Styleable.defaultValueIndex)
        // Called even when the attribute is absent, which leaves the default null.
        setDefaultValue(defaultValue)
        tintEnabled = attrReader.getBoolean(Styleable.tintAttrs, Styleable.tintEnabledIndex, false)
        PreferenceUiHelper.applyBoldTitle(
            this, attrReader
                .getBoolean(Styleable.boldAttrs, Styleable.boldTitleIndex, false)
        )

        PreferenceUiHelper.applyBoldSummary(
            this, attrReader
                .getBoolean(Styleable.boldAttrs, Styleable.boldSummaryIndex, false)
        )
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)


        PreferenceUiHelper.applyItemLayout(holder.itemView)
        PreferenceUiHelper.applyTextColors(summaryTextColor, titleTextColor, holder.itemView)
        holder.isDividerAllowedAbove = true
        holder.isDividerAllowedBelow = true
    }

    override fun onGetDefaultValue(typedArray: TypedArray, index: Int): Any {

        // Falls back from the attribute string to the TypedArray value, then to a plain Any;
        // during the base constructor defaultValue is still null, so the TypedArray path applies
        // there.
        return defaultValue ?: super.onGetDefaultValue(typedArray, index) ?: Any()
    }

    companion object {

        private fun summaryOf(owner: SlnkListPreference, preference: Preference): CharSequence {

            // findIndexOfValue returns -1 for a null or unknown value.
            val selectedIndex: Int = owner.findIndexOfValue(owner.value)
            if (selectedIndex >= 0) {
                return owner.entries[selectedIndex]
            }

            // With entries [Low, High] and values ["0", "1"]: stored "1" shows High; with nothing
            // stored and default "0" it shows Low; with default "7" it shows "7".
            val defaultValue = owner.defaultValue ?: return ""

            val defaultIndex: Int = owner.findIndexOfValue(defaultValue)
            return if (defaultIndex >= 0) owner.entries[defaultIndex] else defaultValue
        }
    }
}
