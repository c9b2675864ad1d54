/*
 * Lets the user type a custom intent for one button preference: an action and extras for the down
 * event, and another pair for the up event. onCreateDialog inflates the four fields and fills them
 * from saved settings when key + "_user" already names the custom action. The OK handler writes
 * five settings and sets the summary to the saving text. onCreateView then focuses the first field
 * and asks for the soft keyboard. It uses fields assigned in onCreateDialog, so it depends on the
 * dialog being built first.
 */
package app.buttons.settings

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import app.buttons.ButtonSettings
import com.cisco.buttons.R

class CustomIntentDialog : DialogFragment {
    private var preference: Preference? = null

    private lateinit var actionDown: EditText
    private lateinit var extrasDown: EditText
    private lateinit var actionUp: EditText
    private lateinit var extrasUp: EditText

    /**
     * No-arg constructor: when the fragment is recreated this way, onCreateDialog finds the
     * preference again by the key kept in the arguments.
     */
    constructor()

    /**
     * Used through create; keeping the key lets a rebuilt instance find the same preference.
     */
    constructor(preference: Preference) {
        this.preference = preference
        ButtonPreferenceFragment.keepPreferenceKey(this, preference)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ab = AlertDialog.Builder(requireActivity())
        // Rebuilt by the system (for example on rotation) with the no-argument constructor.
        if (preference == null) preference = ButtonPreferenceFragment.findKeptPreference(this)
        val inflater = LayoutInflater.from(context)

        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.custom_dialog_fragment, null)

        ab.setTitle(R.string.title_enter_custom)
        ab.setView(dialogView)

        actionDown = dialogView.findViewById(R.id.actionDown)
        extrasDown = dialogView.findViewById(R.id.extrasDown)
        actionUp = dialogView.findViewById(R.id.actionUp)
        extrasUp = dialogView.findViewById(R.id.extrasUp)

        // Without a preference no OK button is added, so only Cancel is offered.
        preference?.let { pref ->
            if (ButtonSettings.getSetting(pref.key + "_user") == getString(R.string.key_action_custom)) {
                actionDown.setText(
                    ButtonSettings.getSettingOrDefault(
                        pref.key + "_custom_intent_action_down_user", ""
                    )
                )
                extrasDown.setText(
                    ButtonSettings.getSettingOrDefault(
                        pref.key + "_custom_intent_extras_down_user", ""
                    )
                )
                actionUp.setText(
                    ButtonSettings.getSettingOrDefault(
                        pref.key + "_custom_intent_action_up_user", ""
                    )
                )
                extrasUp.setText(
                    ButtonSettings.getSettingOrDefault(
                        pref.key + "_custom_intent_extras_up_user", ""
                    )
                )
                // Selecting all text on focus lets the user replace the saved down action by
                // typing over it.
                actionDown.setSelectAllOnFocus(true)
            }
            // Saving writes all four fields together with the action kind, empty ones included, so
            // a blank field overwrites any earlier value.
            ab.setPositiveButton(R.string.ok) { dialog, id ->
                ButtonSettings.putString(
                    pref.key + "_user", getString(R.string.key_action_custom)
                )
                ButtonSettings.putString(
                    pref.key + "_custom_intent_action_down_user",
                    actionDown.text.toString()
                )
                ButtonSettings.putString(
                    pref.key + "_custom_intent_extras_down_user",
                    extrasDown.text.toString()
                )
                ButtonSettings.putString(
                    pref.key + "_custom_intent_action_up_user",
                    actionUp.text.toString()
                )
                ButtonSettings.putString(
                    pref.key + "_custom_intent_extras_up_user",
                    extrasUp.text.toString()
                )
                pref.setSummary(getString(R.string.toast_saving))
                dialog.dismiss()
            }
        }
        ab.setNegativeButton(R.string.cancel) {dialog, id -> dialog.dismiss()
        }
        // Content descriptions are set on every build of the dialog, whether or not a preference
        // was found.
        actionDown.contentDescription = requireActivity().getString(R.string.field_custom_intent_action_down_desc)
        extrasDown.contentDescription = requireActivity().getString(R.string.field_custom_intent_extras_down_desc)
        actionUp.contentDescription = requireActivity().getString(R.string.field_custom_intent_action_up_desc)
        extrasUp.contentDescription = requireActivity().getString(R.string.field_custom_intent_extras_up_desc)

        return ab.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // actionDown is lateinit and is assigned in onCreateDialog. DialogFragment builds its
        // dialog before calling onCreateView, so the field and the dialog's window are both
        // available here.
        actionDown.requestFocus()
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    companion object {
        fun create(preference: Preference) = CustomIntentDialog(preference)
    }
}
