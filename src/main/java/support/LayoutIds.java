/*
 * Layout ids the widgets inflate, as direct aliases of R.layout entries.
 */
package support;

import com.cisco.buttons.R;

/**
 * Layouts of the widgets.
 */
public final class LayoutIds {
  public static final int DIVIDER = R.layout.slnk_divider_preference;
  public static final int SEEKBAR = R.layout.slnk_seekbar_preference;
}
