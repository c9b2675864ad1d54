package support;

import com.cisco.buttons.R;

/**
 * String ids of the widgets and of PreferenceStore.
 */
public final class StringIds {
  /** Holds the key of the first-boot flag. */
  public static final int FIRST_BOOT_FLAG_KEY = R.string.first_boot_flag_key;
  public static final int REMAINING_SECONDS_FORMAT = R.string.slnk_remaining_seconds;
  public static final int FIRST_BOOT_PENDING_MESSAGE = R.string.slnk_first_boot_pending;
  public static final int FIRST_BOOT_DONE_MESSAGE = R.string.slnk_first_boot_done;
  public static final int ACTION_LABEL = R.string.slnk_first_boot_action;
  public static final int FIRST_BOOT_SET_MESSAGE = R.string.slnk_first_boot_set;
}
