package common;

import com.cisco.buttons.R;

/**
 * Layout ids of the about screen.
 */
public final class LayoutIds {
    public static final int aboutActivity = R.layout.about_activity;
}
