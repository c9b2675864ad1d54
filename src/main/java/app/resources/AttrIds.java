package app.resources;

import com.cisco.buttons.R;

/**
 * Styleable arrays read by the button preferences.
 */
public final class AttrIds {
    /**
     * One string attribute, at index 0: the key of the setting that must be set for the
     * preference to be enabled.
     */
    public static final int[] IsPreferenceEnabled = R.styleable.IsPreferenceEnabled;

    private AttrIds() {
    }
}
