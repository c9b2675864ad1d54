/*
 * Builds the settings screen where each hardware button is given an action, plus a dialog of
 * per-button wake-up checkboxes. In onCreate the rows are inflated from XML. Then a list of
 * Applicable items runs, one per button, with the rear or fingerprint item chosen by Build.BOARD;
 * each item fills its row's choices, sets whether it is enabled and adds it to the shared
 * preferences list, and the wake-up row is wired last. Choosing an action that needs more input
 * goes through one shared change listener, which can open a dialog and hold back the value. While
 * the screen is resumed, a local broadcast reloads every row in that list; onResume registers the
 * receiver and onPause unregisters it.
 */
package app.buttons.settings

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import app.buttons.ButtonSettings
import app.buttons.ScannerRestriction
import hijack.ButtonActionDispatcher
import app.restrictions.UrlRestriction
import app.settings.PreferenceFragmentBase
import com.cisco.buttons.R
import com.welviro.buttons.activity.ButtonActivity
import com.welviro.buttons.buttons.App
import com.welviro.buttons.settings.SlnkButtonsListPreference
import logging.LogUtil
import java.util.Locale

class ButtonPreferenceFragment : PreferenceFragmentBase() {

    companion object {
        /**
         * Class simple name, used to build the log tag in onCreate.
         */
        private val tag = ButtonPreferenceFragment::class.java.simpleName

        /** Kept in a dialog's arguments, so a dialog that the system rebuilds finds its row again. */
        fun keepPreferenceKey(dialog: DialogFragment, preference: Preference) {
            // Replaces any arguments bundle already set on the dialog, so afterwards only the row
            // key is kept.
            dialog.arguments = Bundle().apply { putString("key", preference.key) }
        }

        /** The row a rebuilt dialog was opened for, found by the key kept in its arguments. */
        fun findKeptPreference(dialog: DialogFragment): Preference? =
            dialog.arguments?.getString("key")?.let { key ->
                dialog.parentFragmentManager.fragments.filterIsInstance<ButtonPreferenceFragment>()
                    .firstOrNull()?.findPreference(key)
            }

        // Actions that need extra input open their dialog instead of being stored right away
        private fun onActionChanged(
            fragment: ButtonPreferenceFragment,
            preference: Preference,
            value: Any?
        ): Boolean {
            // Returning false makes the preference library reject the new value, so the row keeps
            // its old action while the dialog is open. With no fragment manager the value is
            // accepted at once and no dialog is shown. For example, picking the run-app entry with
            // a manager present shows the app picker and leaves the stored action unchanged.
            if (value == fragment.getString(R.string.key_action_run_app)) {
                val dialogFragment = AppPickerDialog.create(preference)
                val manager = fragment.fragmentManager ?: return true
                dialogFragment.show(manager, "RunAppDialogFragment")
                return false
            }
            if (value == fragment.getString(R.string.key_action_open_url)) {
                val dialogFragment = UrlDialog.create(preference)
                val manager = fragment.fragmentManager ?: return true
                dialogFragment.show(manager, "OpenUrlDialogFragment")
                return false
            }
            // This branch has no return false, so after the dialog is shown the call falls through
            // to return true and the custom value is accepted as well.
            if (value == fragment.getString(R.string.key_action_custom)) {
                val dialogFragment = CustomIntentDialog.create(preference)
                val manager = fragment.fragmentManager ?: return true
                dialogFragment.show(manager, "OpenCustomDialogFragment")
            }
            // Any other action, including a null value, is stored directly.
            return true
        }
    }

    /**
     * Every row set up by a ButtonPreferenceItem, in apply order; refreshPreferences reloads each
     * of them.
     */
    val preferences: MutableList<SlnkButtonsListPreference> = mutableListOf()
    /**
     * The wake-up dialog, kept so a checkbox click can redraw its list and onDestroyView can
     * dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Registered only between onResume and onPause, so updates arrive only while the screen is
     * resumed.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshPreferences()
        }
    }

    /**
     * Check-mark tint for wake-up rows. A ColorStateList picks the first state set that matches,
     * so only an enabled and checked row gets the accent color; unchecked or disabled rows use the
     * disabled color.
     */
    private val enabledColors: ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(
                android.R.attr.state_enabled,
                android.R.attr.state_checked
            ),
            intArrayOf(
                android.R.attr.state_enabled,
                -android.R.attr.state_checked
            ),
            intArrayOf(
                -android.R.attr.state_enabled,
                android.R.attr.state_checked
            ),
            intArrayOf(
                -android.R.attr.state_enabled,
                -android.R.attr.state_checked
            )
        ), intArrayOf(
            ContextCompat.getColor(App.context, R.color.welviro_blue),
            ContextCompat.getColor(App.context, R.color.textDisabled),
            ContextCompat.getColor(App.context, R.color.textDisabled),
            ContextCompat.getColor(App.context, R.color.textDisabled)
        )
    )

    /**
     * Row text color: enabled rows use the primary text color whether checked or not, and disabled
     * rows use the disabled color.
     */
    private val textColors: ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(
                android.R.attr.state_enabled,
                android.R.attr.state_checked
            ),
            intArrayOf(
                android.R.attr.state_enabled,
                -android.R.attr.state_checked
            ),
            intArrayOf(
                -android.R.attr.state_enabled,
                android.R.attr.state_checked
            ),
            intArrayOf(
                -android.R.attr.state_enabled,
                -android.R.attr.state_checked
            )
        ), intArrayOf(
            ContextCompat.getColor(App.context, R.color.textPrimary),
            ContextCompat.getColor(App.context, R.color.textPrimary),
            ContextCompat.getColor(App.context, R.color.textDisabled),
            ContextCompat.getColor(App.context, R.color.textDisabled)
        )
    )

    /**
     * Single listener shared by every button row and set in ButtonPreferenceItem.apply; it
     * forwards to onActionChanged with this fragment.
     */
    val changeListener: Preference.OnPreferenceChangeListener =
        Preference.OnPreferenceChangeListener { preference: Preference, value: Any? ->
            onActionChanged(
                this@ButtonPreferenceFragment,
                preference,
                value
            )
        }

    /**
     * Wires the wake-up row, which opens a checkbox dialog for six buttons. It must run after the
     * XML is inflated in onCreate, since it finds the row by key.
     */
    private fun setupWakeupSettings() {
        findPreference<Preference>(getString(R.string.key_wakeup_settings))?.apply {
            // S_V2 is API 32, so the row is removed on API 32 and below and kept only from API 33
            // up.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                preferenceScreen?.removePreference(this)
            } else {
                onPreferenceClickListener =
                    object : Preference.OnPreferenceClickListener {
                        private fun onWakeupItemClick(dialog: DialogInterface, position: Int) {}
                        private fun onNegativeClick(dialog: DialogInterface, position: Int) {
                            dialog.dismiss()
                        }

                        // The dialog is built anew on each click from the stored flags, so it
                        // opens with the saved state.
                        override fun onPreferenceClick(preference: Preference): Boolean {
                            val fragment = this@ButtonPreferenceFragment
                            // Stored flag keys, one per dialog row. keys, buttonKeys and names are
                            // parallel by index, so index 3 pairs the rear-button wake-up flag
                            // with the fingerprint button key. A new button must be added at the
                            // same index in both arrays.
                            val keys: IntArray = intArrayOf(
                                R.string.key_wakeup_on_left_button,
                                R.string.key_wakeup_on_right_button,
                                R.string.key_wakeup_on_top_button,
                                R.string.key_wakeup_on_rear_button,
                                R.string.key_wakeup_on_vol_up_button,
                                R.string.key_wakeup_on_vol_down_button,
                            )
                            val buttonKeys: Array<String> = arrayOf(
                                fragment.getString(R.string.key_button_left),
                                fragment.getString(R.string.key_button_right),
                                fragment.getString(R.string.key_button_top),
                                fragment.getString(R.string.key_button_fingerprint),
                                fragment.getString(R.string.key_button_vol_up),
                                fragment.getString(R.string.key_button_vol_down)
                            )
                            // Each label takes two lookups: the flag key string is itself used as
                            // a string resource name, and that resource's text becomes the label.
                            // If no resource has that name, getIdentifier returns 0 and getString
                            // throws Resources.NotFoundException.
                            val names: Array<String> = keys.map { key ->
                                val id =
                                    resources.getIdentifier(
                                        getString(key),
                                        "string",
                                        App.context.packageName
                                    )
                                getString(id)
                            }.toTypedArray()
                            // Working copy of the six flags; the row click listener updates both
                            // this array and ButtonSettings.
                            val checkedItems = BooleanArray(keys.size) { i ->
                                val pref: String = getString(keys[i])
                                ButtonSettings.getBoolean(pref)
                            }

                            // Content descriptions are read from English resources
                            val configuration: Configuration? =
                                fragment.context?.getResources()?.getConfiguration()
                            // The locale is set on a copy of the current configuration, so the
                            // fragment's own resources keep their locale.
                            val englishContext: Context? = Configuration(configuration).apply {
                                setLocale(Locale("en-us"))
                            }.let { localized ->
                                fragment.context?.createConfigurationContext(localized)
                            }

                            // The negative button closes the dialog. The list item callback does
                            // nothing, so toggling happens through the click listener set on each
                            // row's CheckedTextView in getView.
                            dialog =
                                AlertDialog.Builder(fragment.activity as Context)
                                    .setTitle(getString(R.string.wakeup_pref_cat))
                                    .setAdapter(object :
                                        ArrayAdapter<String?>(
                                            App.context,
                                            R.layout.checkable_wakeup_settings_row,
                                            R.id.checkedTextView,
                                            names
                                        ) {
                                        // Runs for each visible row and again after
                                        // notifyDataSetChanged, so every redraw reapplies the
                                        // checked state, enabled state, colors, listener and
                                        // description from checkedItems.
                                        override fun getView(
                                            position: Int,
                                            convertView: View?,
                                            parent: ViewGroup
                                        ): View {
                                            val view: View =
                                                super.getView(position, convertView, parent)
                                            view.findViewById<CheckedTextView>(R.id.checkedTextView)
                                                ?.also { checkedTextView ->
                                                    checkedTextView.isChecked =
                                                        checkedItems[position]
                                                    // Rows are enabled from isEditable(), the same value
                                                    // that isEnabled(position) and the row view use
                                                    // below.
                                                    checkedTextView.isEnabled =
                                                        (activity as ButtonActivity).isEditable()
                                                    // Colors and the listener are set again on each call
                                                    // because convertView may be a recycled row from
                                                    // another position.
                                                    checkedTextView.checkMarkTintList =
                                                        fragment.enabledColors
                                                    checkedTextView.setTextColor(fragment.textColors)
                                                    // A click flips the flag, saves it, redraws the list
                                                    // and then updates the dispatcher.
                                                    checkedTextView.setOnClickListener {
                                                        checkedItems[position] =
                                                            !checkedItems[position]
                                                        ButtonSettings.putBoolean(
                                                            getString(keys[position]),
                                                            checkedItems[position]
                                                        )
                                                        // notifyDataSetChanged is called on this adapter
                                                        // when the dialog has a list with an adapter; it
                                                        // reruns getView so the box shows the new value.
                                                        dialog
                                                            ?.getListView()
                                                            ?.also { listView ->
                                                                listView.adapter?.also {
                                                                    notifyDataSetChanged()
                                                                }
                                                            }

                                                        // The dispatcher key is the button key, with _user
                                                        // appended when the button's user-control flag in
                                                        // the ButtonSettings bundle is set. For example, the
                                                        // top button with user control on is sent as its key
                                                        // plus _user.
                                                        buttonKeys[position].let { button ->
                                                            ButtonSettings
                                                                .toBundle()
                                                                .getBoolean(
                                                                    ButtonSettings
                                                                        .userControlMap[button]
                                                                )
                                                                .let {
                                                                    if (it) button + "_user"
                                                                    else button
                                                                }.also {
                                                                    // The dispatcher key is enabled while the wake-up
                                                                    // box is checked, as just stored; the row view
                                                                    // is only redrawn later.
                                                                    ButtonActionDispatcher
                                                                        .configureWakeUpSettings(
                                                                            it,
                                                                            checkedItems[position]
                                                                        )
                                                                }
                                                        }
                                                    }
                                                    // The description is the label looked up through
                                                    // englishContext rather than the row's own
                                                    // resources, followed by the word checkbox.
                                                    checkedTextView.contentDescription =
                                                        "${
                                                            englishContext
                                                                ?.resources
                                                                ?.getString(
                                                                    checkedTextView.resources
                                                                        .getIdentifier(
                                                                            getString(keys[position]),
                                                                            "string",
                                                                            App.context.packageName
                                                                        )
                                                                )
                                                        } checkbox"
                                                }

                                            // The row view is enabled from the same value. Its id
                                            // is set to the flag's string resource id, which gives
                                            // each row a fixed id per button.
                                            view.also {
                                                it.isEnabled =
                                                    (activity as ButtonActivity).isEditable()
                                                it.id = keys[position]
                                            }
                                            return view
                                        }

                                        // Controls whether the list treats the row as enabled; it
                                        // uses the same value as the row's views.
                                        override fun isEnabled(position: Int): Boolean {
                                            return (activity as ButtonActivity).isEditable()
                                        }

                                    },
                                        { dlg: DialogInterface, position: Int ->
                                            onWakeupItemClick(
                                                dlg,
                                                position
                                            )
                                        })
                                    .setNegativeButton(
                                        getString(R.string.ok)
                                    ) { dlg: DialogInterface, position: Int ->
                                        onNegativeClick(
                                            dlg, position
                                        )
                                    }
                                    .create()
                            // Returning false leaves the click unhandled, so the preference's own
                            // click handling still runs after the dialog opens.
                            dialog?.show()
                            return false
                        }
                    }
            }
        }
    }

    /**
     * Reloads each stored row from its backing value; skipped when the fragment has no activity.
     */
    private fun refreshPreferences() {
        if (activity != null) {
            for (preference in preferences) preference.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register call in onResume.
        LocalBroadcastManager.getInstance(App.context).unregisterReceiver(updateReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes before registering, so changes made while paused show even though their
        // broadcast was not received.
        refreshPreferences()
        LocalBroadcastManager.getInstance(App.context).registerReceiver(
            updateReceiver, IntentFilter(
                "com.welviro.buttons.INTENT_ACTION_UPDATED"
            )
        )
    }

    /**
     * Order matters: the XML rows must exist before the items and setupWakeupSettings look them up
     * by key.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        LogUtil.logDebug(
            "ButtonsApp",
            "$tag.ButtonConfigPreferenceFragment",
            "onCreate",
            "Button Preference created"
        )

        addPreferencesFromResource(R.xml.button_preferences)

        context?.setTheme(R.style.AppTheme_PreferenceScreenStyle)

        // Exactly one rear or fingerprint item is built, picked by Build.BOARD. Items apply in
        // list order, so preferences ends up ordered left, right, top, volume up, volume down,
        // then rear when that row is kept.
        buildList<Applicable> {
            add(
                ButtonPreferenceItem(
                    R.string.key_button_left,
                    R.string.enable_user_control_left_button
                )
            )
            add(RightButtonItem())
            add(
                ButtonPreferenceItem(
                    R.string.key_button_top,
                    R.string.enable_user_control_top_button
                )
            )
            add(
                ButtonPreferenceItem(
                    R.string.key_button_vol_up,
                    R.string.enable_user_control_vol_up_button
                )
            )
            add(
                ButtonPreferenceItem(
                    R.string.key_button_vol_down,
                    R.string.enable_user_control_vol_down_button
                )
            )
            // The fingerprint / rear button setup depends on the device board
            add(
                when (Build.BOARD) {
                    "apollo", "saturn" -> ApolloSaturnItem()
                    "x1" -> X1ButtonItem()
                    else -> FallbackButtonItem()
                }
            )
        }.forEach { it.apply() }

        setupWakeupSettings()
    }

    /**
     * Left empty because the rows are added in onCreate.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onPreferenceValueChanged(key: String?, newValue: Any?) {
    }

    /**
     * Dismisses a showing wake-up dialog when the fragment's views are torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dialog?.dismiss()
    }

    /**
     * Right button row. From API 30 up PTT is not among its choices, so a stored PTT action is
     * changed to the home key.
     */
    private inner class RightButtonItem : ButtonPreferenceItem(
        R.string.key_button_right,
        R.string.enable_user_control_right_button
    ) {
        override fun onConfigureExtra(preference: SlnkButtonsListPreference) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                preference.apply {
                    if (value == getString(R.string.key_action_ptt)) setValue(getString(R.string.key_action_home_key))
                }
            }
        }
    }

    /**
     * Rear button row for the board matched to this class in onCreate.
     */
    private inner class X1ButtonItem : ButtonPreferenceItem(
        R.string.key_button_fingerprint,
        R.string.enable_user_control_fingerprint_button
    ) {
        /**
         * Title and summary are both set to the rear-button text, replacing what the XML gives.
         */
        override fun onConfigure(preference: SlnkButtonsListPreference) {
            preference.apply {
                setTitle(getString(R.string.rear_button))
                setSummary(getString(R.string.rear_button))
            }
        }

        /**
         * This item adds no extra actions, so fingerprint is not a choice here and a stored
         * fingerprint action is reset to no action.
         */
        override fun onConfigureExtra(preference: SlnkButtonsListPreference) {
            preference.apply {
                if (value == getString(R.string.key_action_fingerprint)) {
                    setValue(getString(R.string.key_action_no_action))
                }
            }
        }
    }

    /**
     * Sets up one button's list row. keyRes names the row, and enabledKeyRes names the
     * ButtonSettings flag that allows editing it. Subclasses change the choices through
     * extraActions and the row through onConfigure and onConfigureExtra.
     */
    open inner class ButtonPreferenceItem(keyRes: Int, enabledKeyRes: Int) : Applicable {
        /**
         * Lazy so that getString runs only when apply first reads the key, after the fragment is
         * attached.
         */
        private val key: String by lazy { getString(keyRes) }

        protected val enabledKey: String by lazy { getString(enabledKeyRes) }
        /**
         * buildMap keeps insertion order, so entry values and labels come out in the order below
         * and stay paired by index. Choices are filtered by the restriction checks when the map is
         * first built, once per item.
         */
        protected open val options: Map<String, String> by lazy {
            buildMap<String, String> {
                put(getString(R.string.key_action_no_action), getString(R.string.no_action))
                put(getString(R.string.key_action_home_key), getString(R.string.home_key))
                put(getString(R.string.key_action_back_key), getString(R.string.back_key))
                put(getString(R.string.key_action_menu_key), getString(R.string.menu_key))

                // Holds PTT only up to API 29.
                putAll(defaultActions)
                put(getString(R.string.key_action_alarm), getString(R.string.alarm))
                put(getString(R.string.key_action_volume_up), getString(R.string.vol_up_button))
                put(
                    getString(R.string.key_action_volume_down),
                    getString(R.string.vol_down_button)
                )
                put(getString(R.string.key_action_run_app), getString(R.string.run_app))
                if (!UrlRestriction.isUrlRestricted)
                    put(getString(R.string.key_action_open_url), getString(R.string.open_url))
                if (ScannerRestriction.isScannerAllowed())
                    put(getString(R.string.key_action_scanner), getString(R.string.scanner))

                // Per-item additions, such as fingerprint for ApolloSaturnItem, placed between the
                // scanner and custom choices.
                putAll(extraActions)
                if (!UrlRestriction.isCustomIntentRestricted)
                    put(getString(R.string.key_action_custom), getString(R.string.custom))

                if (!UrlRestriction.isCustomExtrasRestricted) {
                    put(getString(R.string.key_action_custom1), getString(R.string.custom1))
                    put(getString(R.string.key_action_custom2), getString(R.string.custom2))
                    put(getString(R.string.key_action_custom3), getString(R.string.custom3))
                    put(getString(R.string.key_action_custom4), getString(R.string.custom4))
                }
            }
        }

        /**
         * Q is API 29, so from API 30 up no PTT choice is offered.
         */
        private val defaultActions: Array<Pair<String, String>> by lazy {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                emptyArray()
            } else {
                arrayOf(
                    getString(R.string.key_action_ptt) to getString(R.string.ptt)
                )
            }
        }

        /**
         * Empty unless a subclass overrides it.
         */
        protected open val extraActions: Array<Pair<String, String>> by lazy {
            emptyArray()
        }

        /**
         * Looks the row up by key in the enclosing fragment. It returns null when the screen has
         * no such row, and apply then does nothing.
         */
        protected fun findPreference(): SlnkButtonsListPreference? {
            return this@ButtonPreferenceFragment.findPreference(key)
        }

        protected open fun onConfigure(preference: SlnkButtonsListPreference) {}

        protected open fun onConfigureExtra(preference: SlnkButtonsListPreference) {}

        /**
         * Values and labels are set before the hooks run, so onConfigureExtra can check the stored
         * value against the new choices and replace it.
         */
        override fun apply() {
            findPreference()?.apply {
                setEntryValues(options.keys.toTypedArray())
                setEntries(options.values.toTypedArray())
                onPreferenceChangeListener = changeListener
                // The preference is enabled only when isEditable() is true and the enabled key has
                // a setting.
                isEnabled =
                    (this@ButtonPreferenceFragment.activity as ButtonActivity).isEditable() && ButtonSettings
                        .getBoolean(enabledKey)
                onConfigure(this)
                onConfigureExtra(this)
                // Only rows that were found and configured are added, so refreshPreferences
                // reloads just these.
                preferences.add(this)
            }
        }
    }

    /**
     * Fingerprint row for the boards matched to this class in onCreate; it also offers the
     * fingerprint action.
     */
    inner class ApolloSaturnItem :
        ButtonPreferenceItem(
            R.string.key_button_fingerprint,
            R.string.enable_user_control_fingerprint_button
        ) {
        override val extraActions by lazy {
            arrayOf(getString(R.string.key_action_fingerprint) to getString(R.string.fingerprint))
        }
    }

    /**
     * Used for any other board: the fingerprint row is removed from the screen and never added to
     * preferences.
     */
    private inner class FallbackButtonItem : ButtonPreferenceItem(
        R.string.key_button_fingerprint,
        R.string.enable_user_control_fingerprint_button
    ) {
        override fun apply() {
            findPreference()?.apply {
                this@ButtonPreferenceFragment.preferenceScreen.removePreference(this)
            }
        }
    }

    /**
     * Common type for the items built in onCreate, each run once through apply.
     */
    private interface Applicable {
        fun apply()
    }
}
