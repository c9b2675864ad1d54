package com.welviro.preferenceui;

import android.os.Bundle;

import app.settings.PreferenceFragmentBase;

import com.cisco.buttons.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Example: the preference screen; it keeps the values its host pushes to it.
 */
public class WidgetsExampleFragment extends PreferenceFragmentBase {
  final Map<String, Object> pushedValues = new HashMap<>();

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    setPreferencesFromResource(R.xml.preference_widgets_example, rootKey);
  }

  @Override
  public void onPreferenceValueChanged(String key, Object value) {
    pushedValues.put(key, value);
  }
}
