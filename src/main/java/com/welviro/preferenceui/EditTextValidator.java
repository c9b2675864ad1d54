package com.welviro.preferenceui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches an EditText and reports, on every change of its text, whether the text is valid: at
 * most maxLength characters (-1: any length) and, once a range is set, an integer in min..max
 * (-1 in either bound: no range).
 */
public class EditTextValidator implements TextWatcher {
  /**
   * Told whether the text is valid each time it changes.
   */
  public interface ValidityListener {
    void onValidityChanged(boolean isValid);
  }

  private final int maxLength;
  private final ValidityListener listener;
  private int min = -1;
  private int max = -1;

  public EditTextValidator(int maxLength, EditText editText, ValidityListener listener) {
    this.maxLength = maxLength;
    this.listener = listener;
    if (editText != null) {
      editText.addTextChangedListener(this);
    }
  }

  public void setRange(int min, int max) {
    this.min = min;
    this.max = max;
  }

  private boolean isValid(String text) {
    if (maxLength >= 0 && text.length() > maxLength) {
      return false;
    }
    if (min == -1 || max == -1) {
      return true;
    }
    try {
      long value = Long.parseLong(text);
      return value >= min && value <= max;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    listener.onValidityChanged(isValid(s.toString()));
  }
}
