package resources;

import com.cisco.buttons.R;

/**
 * Colour resources of the widgets.
 */
public final class ColorRes {
  public static final int Category_Title_Color = R.color.slnk_category_title;
}
