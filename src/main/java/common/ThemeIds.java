package common;

import com.cisco.buttons.R;

/**
 * Theme that PreferenceHostActivity applies to its screens.
 */
public final class ThemeIds {
    public static final int settingsTheme = R.style.SettingsTheme;
}
