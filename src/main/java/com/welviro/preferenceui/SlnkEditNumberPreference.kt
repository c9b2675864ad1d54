/*
 * Numeric text preference that persists an int, or a string when the key ends in "_string", and
 * shows the normalized value as its summary. The base class init runs first, then this init reads
 * the range and tint flag before the icon and dialog binder are built. setText clamps and persists
 * the value, and getText reads it back with the parsed default as fallback. normalizeText maps
 * empty, unparsable or out-of-range text to that default, both for the dialog field and for the
 * summary.
 */
package com.welviro.preferenceui

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.EditText
import androidx.preference.Preference
import resources.AttributeReader
import resources.Styleable
import resources.TintedIcon
import java.math.BigInteger

open class SlnkEditNumberPreference(context: Context, attrs: AttributeSet) : SlnkEditTextPreference(context, attrs) {

    /**
     * -1 marks either bound as unset, and isInRange then accepts any value, so input is limited
     * only when both bounds are given.
     */
    private var maxValue = -1
    private var minValue = -1

    init {
        readAttributes(attrs)
        // Runs after the base init, so this summary provider replaces the base one, and the
        // listener added here runs after the base binder has set the hint, text and validator.
        initPreference()
    }

    private fun initPreference() {
        icon = TintedIcon(context, isTintEnabled())
        summaryProvider = SummaryProvider<Preference> {
            summaryOf(this, it)
        }

        // Add a listener to bind the EditText
        addBindEditTextListener(object : BindEditTextListener {
            override fun bindEditText(editText: EditText?) {
                editText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                // Replaces the raw text set by the base binder; with range 1..10 and default 5, a
                // stored 42 shows as "5".
                editText?.setText(normalizeText(text))
                editText?.extendSelection(editText.text.length)
                // A second validator, this one carrying the range, so the OK button also follows
                // the min and max bounds.
                EditTextValidator(9, editText, this@SlnkEditNumberPreference).setRange(minValue, maxValue)
            }
        })
    }

    private fun readAttributes(attrs: AttributeSet) {
        val reader = AttributeReader(context, attrs)
        minValue = reader.getInt(Styleable.basePreferenceAttrs, Styleable.minValueIndex, -1)
        maxValue = reader.getInt(Styleable.basePreferenceAttrs, Styleable.maxValueIndex, -1)
        // Sets the shared tint flag before initPreference reads it for the icon.
        setTintEnabled(reader.getBoolean(Styleable.tintAttrs, Styleable.tintEnabledIndex, false))
    }

    // Parse the numeric default value
    private fun parseCurrentValue(): Int {
        // Default text "12" gives 12; a null default becomes the string "null", fails to parse and
        // falls through to 0.
        return try {
            getDefaultText().toString().toInt()
        } catch (exception: NumberFormatException) {
            getDefaultText() as Int? ?: 0
        }
    }

    /**
     * As a result, no attribute default is persisted on attach, and while nothing is stored
     * getText falls back to parseCurrentValue.
     */
    override fun onSetInitialValue(defaultValue: Any?) {
        // Intentionally empty: the initial value is not applied here
    }

    override fun setText(text: String?) {
        // Null input is ignored: nothing is persisted and no change is notified.
        if (text == null) return
        if (usesNumericType()) {
            val value: Int
            if (!TextUtils.isEmpty(text)) {
                // BigInteger accepts digits of any length. Values outside the int range are clamped,
                // for example "99999999999" is stored as 2147483647 and "-99999999999" as
                // -2147483648. Text that is no number, such as a lone "-", gives the default.
                val number = text.toBigIntegerOrNull() ?: BigInteger.valueOf(parseCurrentValue().toLong())
                value = if (number.compareTo(BigInteger.valueOf(Int.MAX_VALUE.toLong())) > 0) {
                    Int.MAX_VALUE
                } else if (number.compareTo(BigInteger.valueOf(Int.MIN_VALUE.toLong())) < 0) {
                    Int.MIN_VALUE
                } else {
                    number.toInt()
                }
            } else {
                // Empty input stores the default; with default "5" it persists 5.
                value = parseCurrentValue()
            }
            // This path skips the base setText, so notifyChanged is what refreshes the row and
            // lets the summary reread getText.
            persistInt(value)
            notifyChanged()
        } else {
            var value = text
            if (TextUtils.isEmpty(text)) {
                value = parseCurrentValue().toString()
            }
            // String keys go through the base setText, which persists the text as a string.
            super.setText(value)
        }
    }

    /**
     * Reads the same type that setText persisted for this key, and uses the parsed default when
     * nothing is stored.
     */
    override fun getText(): String {
        return if (usesNumericType()) {
            val current = parseCurrentValue()
            return getPersistedInt(current).toString()
        } else {
            val current = parseCurrentValue().toString()
            return getPersistedString(current)
        }
    }

    /**
     * With min 1, max 10 and default 5: "7" stays "7", while "42", "abc" and "" all give "5".
     */
    protected fun normalizeText(currentText: String): String {
        if (TextUtils.isEmpty(currentText)) {
            return parseCurrentValue().toString()
        }
        var value: Int
        try {
            value = currentText.toInt()
        } catch (exception: NumberFormatException) {
            value = parseCurrentValue()
        }

        // Impose the range
        if (!isInRange(value)) {
            value = parseCurrentValue()
        }

        return value.toString()
    }

    private fun isInRange(value: Int): Boolean {
        return minValue == -1 || maxValue == -1 || (value >= minValue && value <= maxValue)
    }

    /**
     * Decides whether setText and getText use int or string storage for this key.
     */
    private fun usesNumericType(): Boolean {
        // If the key ends with "_string" this is a string edit box
        return !key.endsWith("_string")
    }

    protected fun getFormattedText(): String {
        return normalizeText(text)
    }


    companion object {

        /**
         * The summary uses the normalized text, so an out-of-range stored value shows as the
         * default.
         */
        private fun summaryOf(owner: SlnkEditNumberPreference, preference: Preference): CharSequence? {
            return owner.getFormattedText()
        }
    }
}
