/*
 * Base styled text preference that reads its default text, hint, input type, colors, tint and bold
 * flags from XML attributes and wires up the edit dialog. On each dialog bind it sets the hint and
 * text and attaches a validator that reports back through onValidityChanged. It then runs the
 * subclass bind listeners in the order they were added. Next it walks up the dialog view tree to
 * find the OK button and color the panel, waiting for a layout pass if one is still pending. Empty
 * text is replaced by the default text on both read and write.
 */
package com.welviro.preferenceui

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AlertDialogLayout
import androidx.core.view.ViewCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import resources.AttributeReader
import resources.Styleable
import resources.TintedIcon

open class SlnkEditTextPreference(context: Context, attrs: AttributeSet) : EditTextPreference(context, attrs),
    EditTextValidator.ValidityListener {

    protected interface BindEditTextListener {
        /** Called when the edit text of the preference dialog is bound. */
        fun bindEditText(editText: EditText?)
    }

    /**
     * Filled by subclasses during their init and run in order on every dialog bind, after the base
     * setup.
     */
    private val bindListeners = ArrayList<BindEditTextListener>()
    /**
     * Raw default from the attributes, null when absent; getText, setText, the summary and
     * onGetDefaultValue all read it.
     */
    private var defaultText: Any? = null
    /**
     * Assigned only when the dialog panel is found; until then setOkButtonEnabled does nothing.
     */
    private lateinit var okButton: Button
    private var summaryTextColor = 0
    private var tintEnabled = false
    private var titleTextColor = 0
    /**
     * Stays -1 when the attribute is absent; it is passed unchanged to the validator.
     */
    private var inputType = -1
    private var hintText: String? = null
    /**
     * Assigned on each bind, in the same binder that assigns okButton, so it is always set
     * whenever okButton is.
     */
    private lateinit var mEditText: EditText

    init {
        readAttributes(attrs)
        initPreference()
    }

    private fun initPreference() {

        icon = TintedIcon(context, tintEnabled)
        summaryProvider = SummaryProvider<Preference> { summaryOf(this, it) }

        /**
         * Bind the hint, text and validator.
         * Also, position the cursor at the end of the text and call the derived class listeners
         */
        setOnBindEditTextListener { editText ->
            mEditText = editText
            editText.hint = getHintText()
            editText.setSelectAllOnFocus(true)
            // Set from getText, so with nothing stored the field shows the default text.
            editText.setText(text)
            editText.extendSelection(text.length)
            // This preference is the validator's listener, so validity changes flow through
            // onValidityChanged to the OK button.
            EditTextValidator(inputType, editText, this)
            if (bindListeners.size > 0) {
                for (listener in bindListeners) {
                    listener.bindEditText(editText)
                }
            }
            // Assumes the field sits in a LinearLayout inside a ScrollView; a missing parent gives
            // null and skips the button lookup and coloring.
            val prefView : View? = (editText.parent as LinearLayout?)?.parent as ScrollView?
            if (prefView != null) {
                // If the scroll view is already laid out, the panel is looked up now; otherwise
                // the same lookup runs on its next layout change.
                if (ViewCompat.isLaidOut(prefView) && !prefView.isLayoutRequested) {
                    // Three levels above the ScrollView: two FrameLayouts, then the
                    // AlertDialogLayout that holds the buttons.
                    val parentPanel = ((prefView.parent as FrameLayout?)?.parent as FrameLayout?)?.parent as AlertDialogLayout?
                    if (parentPanel != null) {
                        // android.R.id.button1 is the dialog's positive button.
                        okButton = parentPanel.findViewById<Button>(android.R.id.button1)
                        PreferenceUiHelper.applyTextColors(summaryTextColor, titleTextColor, parentPanel)
                    }
                } else {
                    prefView.addOnLayoutChangeListener(
                        object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // Removed on its first call, so the lookup and coloring run once
                                // per bind.
                                view.removeOnLayoutChangeListener(this)
                                val parentPanel = ((view.parent as FrameLayout?)
                                    ?.parent as FrameLayout?)
                                    ?.parent as AlertDialogLayout?
                                if (parentPanel != null) {
                                    okButton = parentPanel.findViewById<Button>(android.R.id.button1)
                                    PreferenceUiHelper.applyTextColors(summaryTextColor, titleTextColor, parentPanel)
                                }
                            }
                        }
                    )

                }
            }
        }
    }

    /**
     * Subclasses call this from their own init; their listeners run after the base binder, so they
     * can override the text and input type.
     */
    protected fun addBindEditTextListener(listener: BindEditTextListener) {
        bindListeners.add(listener)
    }

    private fun readAttributes(attrs: AttributeSet) {
        PreferenceUiHelper.applyBaseStyle(this)

        val attrReader = AttributeReader(context, attrs)

        // Get the default text
        defaultText = attrReader.getStringOrNull(Styleable.basePreferenceAttrs, Styleable.defaultValueIndex, null)
        if (defaultText != null) {
            // Only applied when the attribute is present.
            setDefaultValue(defaultText)
        }

        tintEnabled = attrReader.getBoolean(Styleable.tintAttrs, Styleable.tintEnabledIndex, false)
        titleTextColor =
            attrReader.getColor(Styleable.colorAttrs, Styleable.titleTextColorIndex, 0)
        summaryTextColor =
            attrReader.getColor(Styleable.colorAttrs, Styleable.summaryTextColorIndex, 0)

        PreferenceUiHelper.applyBoldTitle(
            this,
            attrReader.getBoolean(Styleable.boldAttrs, Styleable.boldTitleIndex, false)
        )

        PreferenceUiHelper.applyBoldSummary(
            this,
            attrReader.getBoolean(Styleable.boldAttrs, Styleable.boldSummaryIndex, false)
        )

        // The hint and input type come from the same attribute array as the colors.
        hintText = attrReader.getString(Styleable.colorAttrs, Styleable.hintTextIndex)
        inputType = attrReader.getInt(Styleable.colorAttrs, Styleable.inputTypeIndex, -1)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        PreferenceUiHelper.applyItemLayout(holder.itemView)
        PreferenceUiHelper.applyTextColors(summaryTextColor, titleTextColor, holder.itemView)
        holder.isDividerAllowedAbove = true
        holder.isDividerAllowedBelow = true
    }

    /**
     * When called from the base constructor, this runs before readAttributes has set defaultText,
     * so it returns null there; the default comes from setDefaultValue in readAttributes instead.
     */
    override fun onGetDefaultValue(typedArray: TypedArray, index: Int): Any? {
        return defaultText
    }

    /**
     * Enables the OK button when the input is valid or empty.
     */
    open fun setOkButtonEnabled(enabled: Boolean) {
        // Before a bind has found the button, this does nothing.
        if (this::okButton.isInitialized) {
            // Empty text always keeps OK enabled, since saving empty text stores the default;
            // invalid text disables it until the field is cleared or becomes valid.
            okButton.isEnabled = TextUtils.isEmpty(mEditText.text) || enabled
        }
    }

    override fun onValidityChanged(isValid: Boolean) {
        setOkButtonEnabled(isValid)
    }

    protected fun getDefaultText(): Any? {
        return defaultText
    }

    override fun getText(): String {
        // Returns the stored string, else the default text, else "".
        return getPersistedString(defaultText?.toString() ?: "")
    }

    override fun setText(text: String?) {
        var value = text
        if (TextUtils.isEmpty(text)) {
            // Empty input saves the default text; with no default it saves "".
            value = defaultText?.toString() ?: ""
        }
        super.setText(value)
    }

    protected fun getHintText(): String {
        return hintText ?: ""
    }

    protected fun getTitleTextColor(): Int {
        return titleTextColor
    }

    protected fun isTintEnabled(): Boolean {
        return tintEnabled
    }

    protected fun setTintEnabled(enabled: Boolean) {
        tintEnabled = enabled
    }

    companion object {

        /**
         * Falls back to the default when the stored text is empty, which can happen when "" was
         * saved with no default set.
         */
        private fun summaryOf(owner: SlnkEditTextPreference, preference: Preference): CharSequence {
            val text = owner.text
            if (!TextUtils.isEmpty(text)) {
                return text
            }
            val defaultText: Any? = owner.defaultText
            return defaultText?.toString() ?: ""
        }
    }

}
