/*
 * Shows a single-choice list of launcher activities for one button preference and saves the chosen
 * one as that button's run-app action. The preference key prefixes two settings: key + "_user"
 * holds the action kind, and key + "_run_application_user" holds a "package/activity" string.
 * onCreateDialog reads both settings to preselect the earlier choice. The list's click listener
 * writes both back, then sets the preference summary to the saving text.
 */
package app.buttons.settings

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ResolveInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import app.buttons.AppListAdapter
import app.buttons.ButtonSettings
import hijack.ButtonActionDispatcher
import com.cisco.buttons.R
import com.welviro.buttons.buttons.App

class AppPickerDialog : DialogFragment {
    private var preference: Preference? = null

    constructor()

    /**
     * Called through create; keeping the key lets an instance rebuilt by the system find the same
     * preference again.
     */
    constructor(preference: Preference) {
        this.preference = preference
        ButtonPreferenceFragment.keepPreferenceKey(this, preference)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ab = AlertDialog.Builder(requireActivity())
        ab.setTitle(R.string.title_select_app)
        // Rebuilt by the system (for example on rotation) with the no-argument constructor.
        if (preference == null) preference = ButtonPreferenceFragment.findKeptPreference(this)

        // A null query result is treated as an empty list, which leaves a dialog with a title and
        // no rows.
        val apps = ButtonActionDispatcher.queryLauncherActivities() ?: emptyList()
        preference?.let { pref ->
            var checkedItem = -1
            val thisAction = ButtonSettings.getSetting(pref.key + "_user")
            val isPickRun = thisAction == getString(R.string.key_action_run_app)
            // Preselect the previously saved "package/activity" entry in the list
            if (isPickRun) {
                val lastPackage =
                    ButtonSettings.getSetting(pref.key + "_run_application_user")
                if (!lastPackage.isNullOrEmpty() && apps.isNotEmpty()) {
                    // "com.example/com.example.Main" gives two tokens; a value with no slash or
                    // with extra slashes gives another count, so nothing is preselected.
                    val tokens = lastPackage.split("/")
                    if (tokens.size == 2) {
                        val localPackageName = tokens[0]
                        val lastActivityName = tokens[1]
                        // withIndex keeps each entry's position, and the adapter is built from the
                        // same list, so the match's index is the row to check.
                        val info = apps.withIndex()
                            .firstOrNull { match ->
                                val ai = match.value.activityInfo
                                ai != null &&
                                localPackageName == ai.packageName &&
                                lastActivityName == ai.name
                            }
                        if (info != null)
                            checkedItem = info.index
                    }
                }
            }
            ab.setSingleChoiceItems(
                AppListAdapter(App.app!!, apps), checkedItem
            ) { dialog: DialogInterface, which: Int ->
                val listView = (dialog as AlertDialog).listView
                // Returns without dismissing when no row is checked, so the dialog stays open.
                if (listView.checkedItemPosition == -1) {
                    return@setSingleChoiceItems
                }
                // Reads the row at the list view's checked position rather than using the which
                // argument.
                val activityName = (listView.adapter.getItem(listView.checkedItemPosition) as ResolveInfo).activityInfo.name
                val localPackageName = (listView.adapter.getItem(listView.checkedItemPosition) as ResolveInfo).activityInfo.packageName

                if (!localPackageName.isNullOrEmpty() && !activityName.isNullOrEmpty()) {
                    ButtonSettings.putString(
                        pref.key + "_user", getString(R.string.key_action_run_app)
                    )
                    ButtonSettings.putString(
                        pref.key + "_run_application_user",
                        "$localPackageName/$activityName"
                    )
                    pref.setSummary(getString(R.string.toast_saving))
                }

                dialog.dismiss()
            }
        }
        return ab.create()
    }

    companion object {
        fun create(preference: Preference) = AppPickerDialog(preference)
    }
}
