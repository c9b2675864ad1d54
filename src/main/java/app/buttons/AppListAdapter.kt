/*
 * Shows a list of `ResolveInfo` entries as checkable rows, each with the app's label and icon
 * loaded through the package manager. `getView` reuses the `ViewHolder` kept in a recycled view's
 * tag, inflating a fresh row only when no usable holder is there. It then fills the holder's
 * `CheckedTextView`.
 */
package app.buttons

import android.content.Context
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import com.cisco.buttons.R

class AppListAdapter(
    private val mContext: Context,
    objects: List<ResolveInfo>,
) : ArrayAdapter<ResolveInfo>(mContext, R.layout.checkedtextview_row_item, objects) {
    /**
     * Caches the row's `CheckedTextView` so recycled rows skip `findViewById`.
     */
    private inner class ViewHolder {
        var checkedTextView: CheckedTextView? = null
    }

    private val inflater: LayoutInflater = LayoutInflater.from(getContext())

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val tag = convertView?.tag
        // Reuse the holder only when the recycled view carries a usable one
        if (tag is ViewHolder && tag.checkedTextView != null) {
            viewHolder = tag
        } else {
            viewHolder = ViewHolder()
            val rowView = inflater.inflate(R.layout.checkedtextview_row_item, parent, false)
            viewHolder.checkedTextView =
                rowView.findViewById<CheckedTextView>(R.id.checked_text_view_row)
            rowView.tag = viewHolder
        }
        val appLabel: String = getItem(position)?.loadLabel(mContext.packageManager).toString()
        val appIcon: Drawable? = getItem(position)?.loadIcon(mContext.packageManager)
        // `setCompoundDrawables` uses the drawable's current bounds, so the 80 by 80 pixel box
        // must be set first or the icon is not sized.
        appIcon?.setBounds(0, 0, 80, 80)
        val checkedTextView = viewHolder.checkedTextView
        if (checkedTextView != null) {
            checkedTextView.text = appLabel
            checkedTextView.setTextColor(checkedTextView.context
                .getColor(R.color.textPrimary))
            checkedTextView.contentDescription = "$appLabel checked_text_view"
            checkedTextView.setCompoundDrawables(appIcon, null, null, null)
            checkedTextView.setCompoundDrawablePadding(5)
            return checkedTextView
        }
        // Reached only when the inflated row had no view with that id.
        return View(mContext)
    }
}
