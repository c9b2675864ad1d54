/*
 * Plain preference row that cannot be selected. It applies the shared base style and the optional
 * bold title and summary. It reads title and summary colors from the attributes and reapplies
 * them, together with the item layout and both dividers, on every bind.
 */
package com.welviro.preferenceui

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import resources.AttributeReader
import resources.Styleable

open class SlnkPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    private var summaryTextColor = 0
    private var titleTextColor = 0

    init {
        // The row is shown but not selectable, so clicks do not reach the preference.
        isSelectable = false
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet) {
        PreferenceUiHelper.applyBaseStyle(this)

        val attrReader = AttributeReader(context, attrs)
        titleTextColor = attrReader.getColor(Styleable.colorAttrs, Styleable.titleTextColorIndex, 0)
        summaryTextColor = attrReader.getColor(Styleable.colorAttrs, Styleable.summaryTextColorIndex, 0)
        PreferenceUiHelper.applyBoldTitle(
            this, attrReader
                .getBoolean(Styleable.boldAttrs, Styleable.boldTitleIndex, false)
        )

        PreferenceUiHelper.applyBoldSummary(
            this, attrReader
                .getBoolean(Styleable.boldAttrs, Styleable.boldSummaryIndex, false)
        )

    }

    /**
     * Styling is reapplied on every bind because row views can be recycled across preferences.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        PreferenceUiHelper.applyItemLayout(holder.itemView)
        PreferenceUiHelper.applyTextColors(
            summaryTextColor,
            titleTextColor, holder.itemView
        )


        // Allows dividers on both sides of the row.
        holder.isDividerAllowedAbove = true
        holder.isDividerAllowedBelow = true

    }
}
