/*
 * Text preference for secrets: the dialog field masks its input, and the summary never shows the
 * stored text, only asterisks when a value is present.
 */
package com.welviro.preferenceui

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.widget.EditText
import androidx.preference.Preference

open class SlnkEditPasswordPreference(context: Context, attrs: AttributeSet) : SlnkEditTextPreference(context, attrs) {

    init {
        // Runs after the base init and replaces its summary provider, which would show the text
        // itself.
        summaryProvider = SummaryProvider<Preference> { summaryOf(this, it) }
        addBindEditTextListener(PasswordInputBinder())
    }

    private class PasswordInputBinder : BindEditTextListener {
        override fun bindEditText(editText: EditText?) {
            if (editText != null) {
                // The binder runs after the base binder, so this input type overrides the one from
                // the attributes.
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                editText.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }

    companion object {
        private fun summaryOf(owner: SlnkEditPasswordPreference, preference: Preference): CharSequence {
            // Always shows four asterisks, whatever the length; an empty getText, with no stored
            // value and no default, shows nothing.
            return if (TextUtils.isEmpty(owner.text)) "" else "****"
        }
    }
}
