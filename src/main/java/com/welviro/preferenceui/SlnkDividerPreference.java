package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import support.LayoutIds;

/**
 * A preference type that allows the displaying of a line dividing categories.
 */
public class SlnkDividerPreference extends Preference {
  public SlnkDividerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The divider is rendered from a fixed layout and setIconSpaceReserved(false) is applied to it.
    setIconSpaceReserved(false);
    setLayoutResource(LayoutIds.DIVIDER);
  }
}
