package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView base of the widgets' image views.
 */
public class SlnkImageView extends ImageView {
  public SlnkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
