/*
 * Ringtone preference that opens the system picker from its host activity and keeps the chosen URI
 * as a string. Construction loads the stored value from the default shared preferences, falling
 * back to the default URI for the configured ringtone type. A click launches the picker with a
 * random request code, and the host hands the result back through setRingtoneUri. Building the
 * summary runs resolveUri, which can rewrite and persist the stored value when it cannot be used
 * as it is.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import app.settings.PreferenceHostActivity;

import java.util.Random;

import resources.AttributeReader;
import support.PreferenceAttrs;
import support.PreferenceChangeHandler;

/**
 * Preference that launches the system ringtone picker.  It only works when its
 * context is a {@link PreferenceHostActivity}.
 *
 * <p>
 * The picker offers the default ringtone and silence besides the available ringtones.
 * <p>
 * The chosen ringtone's URI is stored and persisted.
 */
public class SlnkRingtonePreference extends SlnkPreference {
  private Object defaultUri;
  private String currentUri;
  private int ringtoneType;
  private boolean holdValue;

  private RingtoneHelper ringtoneSource;
  private int requestCode;

  public SlnkRingtonePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // SlnkPreference makes rows unselectable, which would block the click that opens the picker.
    setSelectable(true);
    // This cast means the preference can only be inflated inside a PreferenceHostActivity. The
    // helper must be set before readAttributes, which uses it.
    ringtoneSource = ((PreferenceHostActivity)getContext()).getRingtoneHelper();
    readAttributes(attrs);
    setOnPreferenceChangeListener(new PreferenceChangeHandler(getContext(), holdValue));
    currentUri = PreferenceManager.getDefaultSharedPreferences(getContext())
        .getString(getKey(), defaultUri.toString());
    setSummaryProvider(this::getRingtoneSummary);
  }

  private void readAttributes(AttributeSet attrs) {
    AttributeReader attrReader = new AttributeReader(getContext(), attrs);

    defaultUri = attrReader.getString(PreferenceAttrs.VALUE_ATTRS, PreferenceAttrs.DEFAULT_VALUE_ATTR);
    holdValue = attrReader.getBoolean(PreferenceAttrs.HOLD_VALUE_ATTRS, PreferenceAttrs.HOLD_VALUE_ATTR, false);
    // All types are offered when no ringtone type attribute is set.
    ringtoneType = attrReader.getInt(PreferenceAttrs.PREFERENCE_ATTRS, PreferenceAttrs.RINGTONE_TYPE_ATTR, RingtoneManager.TYPE_ALL);
    // Replaces the default value attribute just read with the helper's default URI for the
    // configured type.
    defaultUri = ringtoneSource.getDefaultUri(ringtoneType).toString();
  }

  /**
   * The silent value comes back unchanged. Content URIs go to the helper with the default as
   * fallback. Any other non-empty string is looked up as a key and, if found, persisted and
   * resolved again. An empty string or an unknown key falls back to the default URI, which is
   * persisted and resolved.
   */
  private String resolveUri(String uri) {
      if (!TextUtils.isEmpty(uri)) {
        if (uri.equalsIgnoreCase(ringtoneSource.silentValue)) {
          return uri;
        }

        if (uri.startsWith("content://")) {
          uri = ringtoneSource.resolveContentUri(getContext(), uri, defaultUri.toString());
        } else {
          String mappedUri = ringtoneSource.findUriForKey(uri);
          if (mappedUri != null) {
            persistString(mappedUri);
            uri = resolveUri(mappedUri);
            currentUri = mappedUri;
          } else {
            uri = null;
          }
        }
      } else {
        uri = null;
      }

      if (uri == null) {
        String fallbackUri = defaultUri.toString();
        persistString(fallbackUri);
        uri = resolveUri(fallbackUri);
        currentUri = fallbackUri;
      }

    return uri;
  }

  @Override
  protected void onClick() {
    super.onClick();

    Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(defaultUri.toString()));

    if(currentUri != null) {
      // For the silent value the picker gets a null existing URI, which marks silence as the
      // current choice.
      if (currentUri.equalsIgnoreCase(ringtoneSource.silentValue)) {
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
      } else {
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri));
      }
    } else {
      ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(defaultUri.toString()));
    }

    // nextInt(100) yields 0 to 99, so the code falls between 101 and 200. The host can match a
    // result against getRequestCode.
    requestCode = (new Random()).nextInt(100) + 100 + 1;
    PreferenceHostActivity host = (PreferenceHostActivity) getContext();
    host.startActivityForResult(ringtoneIntent, requestCode);
  }

  public void setRingtoneUri(Uri uri) {
    if (uri != null) {
      currentUri = uri.toString();
    } else {
      // A null URI from the picker means silence, which is stored as the helper's silent value.
      currentUri = ringtoneSource.silentValue;
    }

    persistString(currentUri);

    // Reset to zero, so a later result carrying the old code no longer matches.
    requestCode = 0;
    notifyChanged();
  }

  private CharSequence getRingtoneSummary(Preference preference) {
    return resolveCurrentUri();
  }

  public int getRequestCode() {
    return requestCode;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
  }

  protected String resolveCurrentUri() {
    return resolveUri(currentUri);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray attrs, int index) {
    return  defaultUri;
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // Passes defaultUri in place of the value the framework supplies.
    super.onSetInitialValue(defaultUri);
  }
}
