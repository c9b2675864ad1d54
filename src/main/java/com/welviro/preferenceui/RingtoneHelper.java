package com.welviro.preferenceui;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The ringtones of the device, through the platform's RingtoneManager: one shared instance, which
 * reads the list once and is dropped by release.
 */
public class RingtoneHelper {
  private static RingtoneHelper instance;

  /** The stored value that stands for silence (the picker's null URI). */
  public final String silentValue = "silent";

  private final RingtoneManager ringtoneManager;
  private Cursor ringtones;

  private RingtoneHelper(Context context) {
    ringtoneManager = new RingtoneManager(context);
    ringtoneManager.setType(RingtoneManager.TYPE_ALL);
  }

  public static synchronized RingtoneHelper getInstance(Context context) {
    if (instance == null) {
      instance = new RingtoneHelper(context.getApplicationContext());
    }
    return instance;
  }

  public static synchronized boolean hasInstance() {
    return instance != null;
  }

  private Cursor getRingtones() {
    if (ringtones == null) {
      ringtones = ringtoneManager.getCursor();
    }
    return ringtones;
  }

  public int getRingtoneCount() {
    return getRingtones().getCount();
  }

  /**
   * Closes the list and drops the shared instance, so the next getInstance reads the list again.
   */
  public void release() {
    synchronized (RingtoneHelper.class) {
      if (ringtones != null) {
        ringtones.close();
        ringtones = null;
      }
      if (instance == this) {
        instance = null;
      }
    }
  }

  /**
   * @return the platform's default URI for a ringtone type (or types, ringtone first)
   */
  public Uri getDefaultUri(int type) {
    return RingtoneManager.getDefaultUri(type);
  }

  /**
   * @return the title of the ringtone at uri, or null when the platform has none there; the
   *     default URI always resolves, to itself when it has no ringtone
   */
  public String resolveContentUri(Context context, String uri, String defaultUri) {
    Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
    if (ringtone == null) {
      return uri.equals(defaultUri) ? uri : null;
    }
    String title = ringtone.getTitle(context);
    // Only the title is wanted: stopping releases the player the ringtone has prepared.
    ringtone.stop();
    return title;
  }

  /**
   * @return the URI of the ringtone whose title is key (ignoring case), or null when none is
   */
  public String findUriForKey(String key) {
    Cursor cursor = getRingtones();
    for (int position = 0; cursor.moveToPosition(position); position++) {
      if (key.equalsIgnoreCase(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX))) {
        return ringtoneManager.getRingtoneUri(position).toString();
      }
    }
    return null;
  }
}
