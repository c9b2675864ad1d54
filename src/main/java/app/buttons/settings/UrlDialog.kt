/*
 * Asks for a URL for one button preference and saves it as that button's open-URL action.
 * onCreateDialog builds a single EditText and prefills it from key + "_open_url_user" when key +
 * "_user" already names the open-URL action. The OK handler writes both settings and shows the
 * saving text as the summary. onCreateView focuses the field and requests the soft keyboard, using
 * the field created in onCreateDialog.
 */
package app.buttons.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import app.buttons.ButtonSettings
import com.cisco.buttons.R

class UrlDialog : DialogFragment {
    private var preference: Preference? = null

    private lateinit var urlEditText: EditText

    /**
     * Used on recreation; onCreateDialog then finds the preference again by the key kept in the
     * arguments.
     */
    constructor()

    constructor(preference: Preference) {
        this.preference = preference
        ButtonPreferenceFragment.keepPreferenceKey(this, preference)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ab = AlertDialog.Builder(requireActivity())
        // Rebuilt by the system (for example on rotation) with the no-argument constructor.
        if (preference == null) preference = ButtonPreferenceFragment.findKeptPreference(this)
        ab.setTitle(R.string.title_enter_url)

        // The field is created in code, not inflated, and before the preference check, so
        // onCreateView can focus it even when no preference was found.
        urlEditText = EditText(activity)
        urlEditText.contentDescription =
            requireActivity().getString(R.string.field_enter_url_desc)
        // When no preference is found, the field is never added to the dialog and no OK button is
        // set, leaving only Cancel.
        preference?.let { pref ->
            val thisAction = ButtonSettings.getSetting(pref.key + "_user")
            val isUrl = thisAction == getString(R.string.key_action_open_url)
            if (isUrl) {
                urlEditText.setText(
                    ButtonSettings.getSettingOrDefault(
                        pref.key + "_open_url_user", ""
                    )
                )
                urlEditText.setSelectAllOnFocus(true)
            }

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            urlEditText.layoutParams = layoutParams
            ab.setView(urlEditText)

            // The text is stored as typed, with no trimming or format check, so an empty entry
            // saves an empty URL.
            ab.setPositiveButton(R.string.ok) { dialog, id ->
                ButtonSettings.putString(
                    pref.key + "_user", getString(R.string.key_action_open_url)
                )
                ButtonSettings.putString(
                    pref.key + "_open_url_user", urlEditText.text.toString()
                )
                pref.setSummary(getString(R.string.toast_saving))
                dialog.dismiss()
            }
        }
        ab.setNegativeButton(R.string.cancel) {dialog, id -> dialog.dismiss()}

        return ab.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        urlEditText.requestFocus()
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    companion object {
        fun create(preference: Preference) = UrlDialog(preference)
    }
}
