/*
 * Seek-bar preference that persists its position as an int, or as a string when the key ends in
 * "_string". Binding reads the persisted value, falling back to the effective default, and copies
 * it into progress and the seek bar. It also wires a listener that records user drags and persists
 * the position on release after raising it to minValue. When the preference is not persistent, the
 * current progress is carried across instance state in SavedState.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.lang.invoke.MethodHandles;

import resources.AttributeReader;
import support.LayoutIds;
import support.PreferenceAttrs;
import support.PreferenceChangeHandler;
import support.ViewIds;

/**
 * A preference that manages a SeekBar value.
 */
public class SlnkSeekBarPreference extends SlnkPreference {
  private final static String classTag = MethodHandles.lookup().lookupClass().getSimpleName();

  private SeekBar seekBar;
  private boolean holdValue;

  private final static int defaultProgress = 0;
  private int progress = defaultProgress;

  /**
   * This seek bar's own minimum (slnkMinValue).
   */
  private int minValue;
  private int currentValue;

  {
    // Progress starts at 1, and bindSeekBar skips setProgress while progress is still 1.
    currentValue = 1;
    progress = 1;
  }

  public SlnkSeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
    setLayoutResource(LayoutIds.SEEKBAR);
    setIconSpaceReserved(false);
    setOnPreferenceChangeListener(new PreferenceChangeHandler(getContext(), holdValue));
  }

  private boolean isIntBased() {
    return !getKey().endsWith("_string");
  }

  private void readAttributes(AttributeSet attrs) {
    AttributeReader attrReader = new AttributeReader(getContext(), attrs);

    // Both attributes fall back to -1 when unset.
    minValue = attrReader.getInt(PreferenceAttrs.VALUE_ATTRS, PreferenceAttrs.MIN_VALUE_ATTR, -1);
    currentValue = attrReader.getInt(PreferenceAttrs.VALUE_ATTRS, PreferenceAttrs.DEFAULT_VALUE_ATTR, -1);
    holdValue = attrReader.getBoolean(PreferenceAttrs.HOLD_VALUE_ATTRS, PreferenceAttrs.HOLD_VALUE_ATTR, false);
    PreferenceUiHelper.applyBoldTitle(
        this,
        attrReader.getBoolean(
            PreferenceAttrs.BOLD_ATTRS,
            PreferenceAttrs.BOLD_TITLE_ATTR,
            false));
    PreferenceUiHelper.applyBoldSummary(
        this,
        attrReader.getBoolean(
            PreferenceAttrs.BOLD_ATTRS,
            PreferenceAttrs.BOLD_SUMMARY_ATTR,
            false));
  }

  private int getEffectiveValue() {
    // Values from minValue to 100 pass through unchanged. For example, with minValue 10, a current
    // value of 5 or 120 gives 0.
    return (currentValue >= minValue && currentValue <= 100) ? currentValue : defaultProgress;
  }

  private void setCurrentValue(int currentValue) {
    // Out-of-range values are ignored, leaving both the field and the default value unchanged.
    if (currentValue < minValue || currentValue > 100) {
      return;
    }
    this.currentValue = currentValue;
    setDefaultValue(currentValue);
  }

  private void bindSeekBar(View view) {
    if (view == null) {
      return;
    }

    TextView titleView = view.findViewById(android.R.id.title);
    titleView.setText(getTitle());
    seekBar = view.findViewById(ViewIds.SEEK_BAR);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progressChanged, boolean fromUser) {
        if (fromUser) {
          // Only user drags are recorded here; programmatic setProgress calls leave progress
          // alone.
          progress = progressChanged;
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Persists only when the drag ends. For example, with minValue 10, releasing at 3 moves
        // the bar to 10 and stores 10, or "10" for a string key.
        if (progress < minValue) {
          progress = minValue;
        }
        SlnkSeekBarPreference.this.seekBar.setProgress(progress);
        if (isIntBased()) {
          persistInt(progress);
        } else{
          persistString(String.valueOf(progress));
        }
      }

    });
    if (progress != 1) {
      seekBar.setProgress(progress);
    }
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    // For a string key, a stored value that is not numeric makes parseInt throw.
    int value = isIntBased()
        ? getPersistedInt(getEffectiveValue())
        : Integer.parseInt(getPersistedString(String.valueOf(getEffectiveValue())));
    // Setting progress before binding lets bindSeekBar apply it. The second call pushes the value
    // onto the newly found seek bar even when it is 1, a case bindSeekBar skips.
    setProgressValue(value);
    bindSeekBar(holder.itemView);
    setProgressValue(value);
    holder.setDividerAllowedAbove(true);
    holder.setDividerAllowedBelow(true);
    super.onBindViewHolder(holder);
  }

  /**
   * Called when a Preference is being inflated and the default value attribute needs
   * to be read.
   */
  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Reads the XML default, or 0 when it is absent. It is recorded as progress and, when within
    // range, as currentValue.
    int value = a.getInteger(index, defaultProgress);
    setProgressValue(value);
    setCurrentValue(value);
    return value;
  }

  public int readSeekBarProgress() {
    if (seekBar != null) {
      // Prefers the live seek bar position, and falls back to the last stored progress when no
      // seek bar is bound.
      progress = seekBar.getProgress();
    }
    return progress;
  }
  /**
   * Restore a previously serialized preference
   *
   * @param savedState The parcelable we saved
   */
  @Override
  protected void onRestoreInstanceState(Parcelable savedState)
  {

    // Make sure we're restoring our state
    if ((savedState != null) && savedState.getClass().equals(SavedState.class)) {

      // The class must match exactly, so state saved by any other class goes straight to the
      // superclass.
      SavedState myState = (SavedState) savedState;
      super.onRestoreInstanceState(myState.getSuperState());
      setProgressValue(myState.progress);

    } else {

      super.onRestoreInstanceState(savedState);

    }

  }

  /**
   * Save a serializable version of this preference
   *
   * @return parcelable saved state
   */
  @Override
  protected Parcelable onSaveInstanceState()
  {

    // start with the Preference's saved state
    final Parcelable superState = super.onSaveInstanceState();

    // Returns only the base state when isPersistent() is true, so nothing extra is saved.
    if (isPersistent()) {
      return superState;
    }

    // store the seek bar progress value
    final SavedState myState = new SavedState(superState);
    // Taken from the live seek bar when bound, so an unfinished drag is kept too.
    myState.progress = readSeekBarProgress();

    return myState;
  }

  public void setProgressValue(int progress) {
    this.progress = progress;
    if (this.seekBar != null) {
      this.seekBar.setProgress(progress);
    }
  }

  private static class SavedState extends Preference.BaseSavedState {
    private int progress;

    SavedState(Parcelable superState) {
      super(superState);
    }

    SavedState(Parcel source) {
      super(source);
      progress = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      // Written after the superclass data, in the same order the Parcel constructor reads it back.
      dest.writeInt(progress);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

}
