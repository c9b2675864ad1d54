/*
 * Category header with attribute title and summary colors and bold flags. Unlike the other
 * preferences it does not call applyBaseStyle and allows a divider only above. Its title color is
 * then replaced by a fixed color resource.
 */
package com.welviro.preferenceui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import resources.AttributeReader
import resources.ColorRes
import resources.Styleable

class SlnkPreferenceCategory(context: Context, attrs: AttributeSet) : PreferenceCategory(context, attrs) {
    private var summaryTextColor = 0
    private var titleTextColor = 0

    init {
        // The header is not selectable, so clicks do nothing.
        isSelectable = false
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet) {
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


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        PreferenceUiHelper.applyItemLayout(holder.itemView)
        PreferenceUiHelper.applyTextColors(summaryTextColor, titleTextColor, holder.itemView)
        holder.isDividerAllowedAbove = true
        // No divider below, so the header sits directly on its first item.
        holder.isDividerAllowedBelow = false

        // Runs after applyTextColors, so the category title color from resources replaces any
        // title color from the attributes.
        val tvTitle = holder.findViewById(android.R.id.title) as TextView
        tvTitle.setTextColor(context.getColor(ColorRes.Category_Title_Color))
    }
}
