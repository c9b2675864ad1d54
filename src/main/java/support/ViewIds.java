package support;

import com.cisco.buttons.R;

/**
 * View ids the widgets look up in their layouts.
 */
public final class ViewIds {
  public static final int SEEK_BAR = R.id.slnk_seekbar;
}
