package com.welviro.preferenceui;

import android.os.Bundle;

import app.settings.PreferenceHostActivity;

import com.cisco.buttons.R;

/**
 * Example: a caller's screen of the widgets (xml/preference_widgets_example) in a
 * PreferenceHostActivity, with the image view that reveals hidden settings.
 */
public class WidgetsExampleActivity extends PreferenceHostActivity {
  @Override
  public int getLayoutId() {
    return R.id.content;
  }

  @Override
  protected boolean showHomeAsUp() {
    return true;
  }

  /** The ringtone preference asks the host for its RingtoneHelper. */
  @Override
  protected boolean useRingtoneHelper() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.preference_widgets_example);
    if (savedInstanceState == null) {
      showFragment(new WidgetsExampleFragment(), false);
    }
  }
}
