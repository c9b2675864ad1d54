/*
 * Turns a press-and-hold on an image into a ten-second countdown that ends in a hidden-settings
 * prompt. A touch listener is attached only when the device is not a device owner and the running
 * package is in the allowed list. Pressing starts a one-second Timer whose tasks post onTick to
 * this view's Handler, and lifting or cancelling stops the timer and resets the count. During the
 * last seconds a reused Toast shows the time left, and at zero a Snackbar offers to set the
 * first-boot flag in PreferenceStore.
 */
package com.welviro.preferenceui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.views.SlnkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import resources.AttributeReader;
import support.PreferenceAttrs;
import support.StringIds;

/**
 * Long press (10 second) on view to reveal hidden preferences
 */
public class SlnkExposeSecretPrefsImageView extends SlnkImageView {

  protected class SecretTouchListener implements OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          startTimer();
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          stopTimer();
          break;
        default:
          break;
      }
      // Returns true so the view keeps receiving the up and cancel events that stop the timer.
      return true;
    }
  }

  private Toast toast;
  private Activity activity;
  private final int totalSeconds = 10;
  private final int warningSeconds = 5;
  private Timer timer;
  /**
   * Created when the view is constructed, so ticks run on that thread's looper and not on the
   * Timer thread.
   */
  private Handler handler = new Handler();
  private int elapsedTicks = 0;

  /**
   * View id read from the anchor attribute. Zero means no snackbar is shown.
   */
  int snackbarAnchor;

  private Runnable tickRunnable = () -> onTick();

  public SlnkExposeSecretPrefsImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
  }

  private void readAttributes(AttributeSet attrs) {
    // The view's context must be an Activity, or this cast throws.
    activity = (Activity) getContext();

    AttributeReader attrReader = new AttributeReader(getContext(), attrs);
    if (isSecretEnabled()) {
      snackbarAnchor = attrReader.getInt(PreferenceAttrs.ANCHOR_ATTR, PreferenceAttrs.ANCHOR_TYPE_ATTR, 0);
      setOnTouchListener(new SecretTouchListener());
    }
  }

  private boolean isSecretEnabled() {
    PreferenceStore prefs = PreferenceStore.getInstance(getContext());
    if(prefs.isDeviceOwner()) {
      return false;
    }

    return isAllowedPackage();
  }

  /**
   * The first tick fires at once on press, so elapsedTicks 1 gives remaining 9. Ticks 5 to 9 give
   * remaining 5 down to 1 and show the countdown. Tick 10 gives 0 and exposes the settings. Tick
   * 11 gives -1 and stops the timer.
   */
  private void onTick() {
    elapsedTicks++;
    int remaining = totalSeconds - elapsedTicks;
    if (remaining < 0) {
      stopTimer();
    } else if (remaining > 0 && remaining <= warningSeconds) {
      notifyRemainingSeconds(remaining);
    } else if (remaining == 0) {
      notifyExposeSettings();
    }
  }

  private void onSnackbarAction(PreferenceStore prefs, Context context, View view) {
    // Stored through PreferenceStore, so later isFirstBootDone calls return true and both the
    // countdown and the action are skipped.
    prefs.setFirstBootFlag(true);
    Snackbar.make(activity.findViewById(snackbarAnchor),
        context.getString(StringIds.FIRST_BOOT_SET_MESSAGE), Snackbar.LENGTH_LONG).show();
  }

  private void showToast(String message) {
    // One Toast is kept and updated, so successive countdown messages replace each other instead
    // of queueing.
    if (toast == null) {
      toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
    }
    toast.setText(message);
    toast.show();
  }

  private void notifyExposeSettings() {
    Log.d("SlnkPreferencesUI", "SlnkSecretPreferenceExposeImageView.notifyExposeSettings: secret menu discovered!!");
    Context context = getContext();
    PreferenceStore prefs = PreferenceStore.getInstance(context);

    boolean isFirstBootDone = prefs.isFirstBootDone();
    String message;
    if (isFirstBootDone) {
      message = context.getString(StringIds.FIRST_BOOT_DONE_MESSAGE);
    } else {
      message = context.getString(StringIds.FIRST_BOOT_PENDING_MESSAGE);
    }

    // without an anchor view the snackbar cannot be shown
    if(snackbarAnchor == 0) {
      return;
    }
    Snackbar snackbar = Snackbar.make(
        activity.findViewById(snackbarAnchor), message, Snackbar.LENGTH_LONG);
    // The action is offered only while the first-boot flag is unset.
    if (!isFirstBootDone) {
      snackbar.setAction(context.getString(StringIds.ACTION_LABEL),
          view -> onSnackbarAction(prefs, context, view));
    }
    snackbar.show();

    // Clears any countdown toast still on screen once the final prompt appears.
    if (toast != null) {
      toast.cancel();
    }
  }

  private void notifyRemainingSeconds(int remainingCount) {
    Log.d("SlnkPreferencesUI", "SlnkSecretPreferenceExposeImageView.notifyRemainingSeconds: remainingCount: " + remainingCount);
    Context context = getContext();
    String message = context.getString(StringIds.REMAINING_SECONDS_FORMAT, remainingCount);
    PreferenceStore prefs = PreferenceStore.getInstance(context);

    // With the first-boot flag already set the countdown stays silent, but the timer keeps ticking
    // toward the final prompt.
    if (prefs.isFirstBootDone()) {
      return;
    }

    activity.runOnUiThread(() -> showToast(message));
  }

  private void startTimer() {
    // Cancels any earlier timer first, so a repeated press cannot leave two timers posting ticks.
    stopTimer();
    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        handler.post(tickRunnable);
      }
    }, 0, 1000);
  }

  private void stopTimer() {
    // Removes ticks that are posted but have not run yet, so none arrive after elapsedTicks is
    // reset.
    handler.removeCallbacks(tickRunnable);
    if (timer != null) {
      timer.cancel();
      timer.purge();
    }
    elapsedTicks = 0;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops the countdown when the view leaves the window, so no ticks reach a detached view.
    stopTimer();
  }

  /**
   * Compares the running package name against every entry of the enum below.
   */
  private boolean isAllowedPackage() {
    List<String> allowedPackages = WelviroPackage.allPackageNames();
    Context context = getContext();
    return allowedPackages.contains(context.getPackageName());
  }

  private enum WelviroPackage {
    BIZPHONE("com.welviro.phone"),
    PTT("com.welviro.slnkptt"),
    AMIE("com.welviro.amieagent"),
    SLNK_DEVICE_SETTINGS("com.welviro.slnkdevicesettings"),
    CISCO_DEVICE_SETTINGS("com.cisco.customsettings"),
    VQO("com.welviro.slnkvqo");

    private final String packageName;

    WelviroPackage(String packageName) {
      this.packageName = packageName;
    }

    static List<String> allPackageNames() {
      List<String> allPackageNames = new ArrayList<>();
      for (WelviroPackage packageType : WelviroPackage.values()) {
        allPackageNames.add(packageType.getPackageName());
      }
      return allPackageNames;
    }

    /**
     * Get the package name.
     *
     * @return the package name
     */
    String getPackageName() {
      return packageName;
    }
  }


}
