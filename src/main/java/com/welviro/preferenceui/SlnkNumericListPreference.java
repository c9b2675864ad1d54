/*
 * List preference that holds its selection as a string in memory but persists it as an int.
 * onSetInitialValue reads the stored int, falling back to the parsed default, and passes it
 * through setValue. The summary shows the entry that matches the current value, or else the
 * default value attribute's text.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import resources.AttributeReader;
import support.PreferenceAttrs;
import support.PreferenceChangeHandler;

/**
 * A list preference whose selected value is persisted as an integer.
 */
public class SlnkNumericListPreference extends SlnkListPreference {
  private Object defaultText;
  private String currentValue;
  private boolean holdValue;
  private boolean valueApplied;

  public SlnkNumericListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
    setOnPreferenceChangeListener(
        new PreferenceChangeHandler(
            getContext(),
            holdValue));
    setSummaryProvider(this::getSelectedEntry);
  }

  private void readAttributes(AttributeSet attrs) {
    AttributeReader attrReader = new AttributeReader(getContext(), attrs);

    defaultText =
        attrReader.getString(
            PreferenceAttrs.VALUE_ATTRS,
            PreferenceAttrs.DEFAULT_VALUE_ATTR);
    holdValue =
        attrReader.getBoolean(
            PreferenceAttrs.HOLD_VALUE_ATTRS,
            PreferenceAttrs.HOLD_VALUE_ATTR,
            false);
  }

  private CharSequence getSelectedEntry(Preference preference) {
    String value = getValue();
    CharSequence entry;

    // For example, if no entry matches the current value and the default value attribute is "3",
    // the summary reads "3". With no such attribute the summary is empty.
    int selectedIndex = findIndexOfValue(value);
    entry =
      selectedIndex >= 0
          ? getEntries()[selectedIndex]
          : defaultText != null
              ? defaultText.toString()
              : "";
    return entry;
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // A default of "4" with nothing stored yields 4, and no default yields 0. A non-numeric
    // default throws NumberFormatException.
    int newValue = getPersistedInt(defaultValue != null ? Integer.parseInt((String)defaultValue) : 0);
    setValue(String.valueOf(newValue));
  }

  @Override
  public void setValue(String value) {
    // The first call always persists even when unchanged, but notifyChanged() is only called on a real change.
    final boolean changed = !TextUtils.equals(currentValue, value);
    if (changed || !valueApplied) {
      currentValue = value;
      valueApplied = true;
      // The value must be an integer string, because it is parsed before it is persisted.
      persistInt(Integer.parseInt(value));
      if (changed) {
        notifyChanged();
      }
    }
  }

  @Override
  public String getValue() {
    return currentValue;
  }
}
