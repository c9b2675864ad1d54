/*
 * Multi-select list preference with the shared styling, whose default set comes from the
 * attributes and whose summary lists the labels of the selected values. selectedValues holds that
 * attribute set, which serves as the default value, the initial value and the summary fallback.
 * The overrides below return that field instead of reading the framework's default.
 */
package com.welviro.preferenceui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import resources.AttributeReader
import resources.Styleable
import resources.TintedIcon

open class SlnkMultiSelectListPreference(context: Context, attrs: AttributeSet) : MultiSelectListPreference(context, attrs) {
    /**
     * Empty when the attribute is absent.
     */
    private var selectedValues: Set<String> = emptySet()

    private var titleTextColor = 0

    private var summaryTextColor = 0

    private var tintEnabled = false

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
        selectedValues = attrReader.getStringSet(Styleable.basePreferenceAttrs, Styleable.defaultValueIndex, emptySet())
        // onGetDefaultValue runs in the base constructor, before selectedValues is set, so the
        // set is given as the default here; without one the initial value is never applied.
        setDefaultValue(selectedValues)

        titleTextColor = attrReader.getColor(
            Styleable.colorAttrs,
            Styleable.titleTextColorIndex,
            0
        )
        summaryTextColor = attrReader.getColor(
            Styleable.colorAttrs,
            Styleable.summaryTextColorIndex,
            0
        )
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
        PreferenceUiHelper.applyTextColors(
            summaryTextColor,
            titleTextColor,
            holder.itemView
        )

        holder.isDividerAllowedAbove = true
        holder.isDividerAllowedBelow = true
    }

    /**
     * Ignores the TypedArray and returns the attribute set held in the field.
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return selectedValues
    }

    /**
     * Always passes the attribute set, whatever default the framework supplies; the base class
     * still prefers a persisted set if one exists.
     */
    override fun onSetInitialValue(defaultValue: Any?) {
        super.onSetInitialValue(selectedValues)
    }

    companion object {

        private fun summaryOf(owner: SlnkMultiSelectListPreference, pref: Preference): CharSequence? {
            val summaryParts = ArrayList<String>()
            // A null values falls back to the attribute set.
            val values = if (owner.values == null) owner.selectedValues else owner.values
            if (values != null) {
                // Labels follow the set's iteration order, not the order of the entries, and
                // values with no matching entry are skipped.
                for (value in values) {
                    val index = owner.findIndexOfValue(value)
                    if (index >= 0) {
                        summaryParts.add(owner.entries[index].toString())
                    }
                }
            }

            // With entries [Red, Blue], values ["r", "b"] and selection {"b", "x"}, the summary is
            // "Blue"; when nothing matches it returns null.
            return if (summaryParts.size > 0) summaryParts.joinToString(", ") else null
        }
    }
}
