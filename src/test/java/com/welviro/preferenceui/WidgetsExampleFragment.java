package com.welviro.preferenceui;

import android.content.Intent;
import android.os.Bundle;

import app.settings.PreferenceFragmentBase;

import com.cisco.buttons.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example: the preference screen; it keeps the values its host pushes to it, and the results of
 * its own requests.
 */
public class WidgetsExampleFragment extends PreferenceFragmentBase {
  final Map<String, Object> pushedValues = new HashMap<>();
  final List<Integer> results = new ArrayList<>();

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    setPreferencesFromResource(R.xml.preference_widgets_example, rootKey);
  }

  @Override
  public void onPreferenceValueChanged(String key, Object value) {
    pushedValues.put(key, value);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 7) {
      results.add(data.getIntExtra("n", 0));
    }
  }
}
