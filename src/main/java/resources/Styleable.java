/*
 * Each styleable array here comes with the indices read from it. The indices are positions within
 * that array, not attribute ids.
 */
package resources;

import com.cisco.buttons.R;

/**
 * The attribute arrays the Kotlin widgets read (values/attrs_widgets.xml) and their indices.
 */
public final class Styleable {
  public static final int[] colorAttrs = R.styleable.SlnkPreferenceText;
  /**
   * An index is only valid with the array of its own styleable. Pairing titleTextColorIndex with
   * boldAttrs, for example, would read a different attribute or none at all.
   */
  public static final int titleTextColorIndex = R.styleable.SlnkPreferenceText_slnkTitleTextColor;
  public static final int summaryTextColorIndex = R.styleable.SlnkPreferenceText_slnkSummaryTextColor;
  /**
   * The hint and inputType indices point at android-namespace attributes that this styleable
   * declares alongside its own.
   */
  public static final int hintTextIndex = R.styleable.SlnkPreferenceText_android_hint;
  public static final int inputTypeIndex = R.styleable.SlnkPreferenceText_android_inputType;

  /**
   * This is the same styleable as PreferenceAttrs.BOLD_ATTRS, so the Kotlin and Java widgets read
   * identical bold attributes.
   */
  public static final int[] boldAttrs = R.styleable.SlnkPreferenceBold;
  public static final int boldTitleIndex = R.styleable.SlnkPreferenceBold_slnkBoldTitle;
  public static final int boldSummaryIndex = R.styleable.SlnkPreferenceBold_slnkBoldSummary;

  /**
   * This is the same styleable as PreferenceAttrs.VALUE_ATTRS, but only this class exposes a max
   * index.
   */
  public static final int[] basePreferenceAttrs = R.styleable.SlnkPreferenceValue;
  public static final int defaultValueIndex = R.styleable.SlnkPreferenceValue_android_defaultValue;
  public static final int minValueIndex = R.styleable.SlnkPreferenceValue_slnkMinValue;
  public static final int maxValueIndex = R.styleable.SlnkPreferenceValue_slnkMaxValue;

  public static final int[] tintAttrs = R.styleable.SlnkPreferenceTint;
  public static final int tintEnabledIndex = R.styleable.SlnkPreferenceTint_slnkTintIcon;
}
