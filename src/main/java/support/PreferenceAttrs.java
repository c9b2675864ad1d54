package support;

import com.cisco.buttons.R;

/**
 * The attribute arrays the Java widgets read (values/attrs_widgets.xml) and their indices.
 */
public final class PreferenceAttrs {
  /** Whether a changed value is also held by the host activity (PreferenceChangeHandler). */
  public static final int[] HOLD_VALUE_ATTRS = R.styleable.SlnkPreferenceHold;
  public static final int HOLD_VALUE_ATTR = R.styleable.SlnkPreferenceHold_slnkHoldValue;

  public static final int[] PREFERENCE_ATTRS = R.styleable.SlnkPreferenceRow;
  public static final int ICON_ATTR = R.styleable.SlnkPreferenceRow_slnkIcon;
  public static final int LAYOUT_ATTR = R.styleable.SlnkPreferenceRow_slnkWidgetLayout;
  public static final int RINGTONE_TYPE_ATTR = R.styleable.SlnkPreferenceRow_android_ringtoneType;

  /** Bold title and bold summary. */
  public static final int[] BOLD_ATTRS = R.styleable.SlnkPreferenceBold;
  public static final int BOLD_TITLE_ATTR = R.styleable.SlnkPreferenceBold_slnkBoldTitle;
  public static final int BOLD_SUMMARY_ATTR = R.styleable.SlnkPreferenceBold_slnkBoldSummary;

  public static final int[] VALUE_ATTRS = R.styleable.SlnkPreferenceValue;
  public static final int MIN_VALUE_ATTR = R.styleable.SlnkPreferenceValue_slnkMinValue;
  public static final int DEFAULT_VALUE_ATTR = R.styleable.SlnkPreferenceValue_android_defaultValue;

  public static final int[] ANCHOR_ATTR = R.styleable.SlnkExposeSecretPrefsImageView;
  public static final int ANCHOR_TYPE_ATTR = R.styleable.SlnkExposeSecretPrefsImageView_slnkSnackbarAnchor;
}
