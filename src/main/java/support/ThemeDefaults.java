package support;

import com.cisco.buttons.R;

/**
 * Theme attributes the widgets fall back to.
 */
public final class ThemeDefaults {
  /** The preference theme's style of dialog preferences. */
  public static final int DIALOG_STYLE_ATTR = R.attr.dialogPreferenceStyle;
}
