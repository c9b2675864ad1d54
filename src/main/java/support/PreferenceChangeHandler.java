package support;

import android.content.Context;

import androidx.preference.Preference;

import app.settings.PreferenceHostActivity;

/**
 * Change listener of the numeric-list, seek-bar and ringtone preferences. It hands a changed value
 * to the host activity, which pushes it to its current fragment; with holdValue set the host also
 * keeps the value (and follows the setting's later changes) until back clears it. The change is
 * always let through.
 */
public class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
  private final Context context;
  private final boolean holdValue;

  public PreferenceChangeHandler(Context context, boolean holdValue) {
    this.context = context;
    this.holdValue = holdValue;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (context instanceof PreferenceHostActivity) {
      PreferenceHostActivity host = (PreferenceHostActivity) context;
      if (holdValue) {
        host.putPreferenceValue(preference.getKey(), newValue);
      }
      host.pushValueToFragment(preference.getKey(), newValue);
    }
    return true;
  }
}
