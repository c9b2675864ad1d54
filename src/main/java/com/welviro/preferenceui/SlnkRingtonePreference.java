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
import androidx.preference.PreferenceViewHolder;

import app.settings.PreferenceHostActivity;

import java.util.Random;

import support.AttrReader;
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
  private boolean persistentFlag;

  private RingtoneHelper ringtoneSource;
  private int requestCode;

  public SlnkRingtonePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The cast fails unless the context is a PreferenceHostActivity, and the helper must exist
    // before attributes are read.
    ringtoneSource = ((PreferenceHostActivity)j()).getRingtoneHelper();
    readAttributes(attrs);
    A0(new PreferenceChangeHandler(j(), persistentFlag));
    // Loads the persisted URI, falling back to the default when nothing is stored.
    currentUri = x().c(p(), defaultUri.toString());
    setSummaryProvider(this::getRingtoneSummary);
  }

  private void readAttributes(AttributeSet attrs) {
    AttrReader attrReader = new AttrReader(j(), attrs);

    defaultUri = attrReader.readObject(PreferenceAttrs.LIST_ATTRS, PreferenceAttrs.DEFAULT_VALUE_ATTR);
    persistentFlag = attrReader.readBoolean(PreferenceAttrs.BOOL_ATTR, PreferenceAttrs.BOOL_FALLBACK_ATTR, false);
    // 7 is used when no ringtone type attribute is set.
    ringtoneType = attrReader.readInt(PreferenceAttrs.PREFERENCE_ATTRS, PreferenceAttrs.RINGTONE_TYPE_ATTR, 7);
    // Replaces the attribute default with the system default URI for the ringtone type, so
    // defaultUri is never the XML value afterwards.
    defaultUri = ringtoneSource.getDefaultUri(ringtoneType).toString();
  }

  /**
   * Returns the silent value unchanged, resolves content URIs, and maps other keys to a URI. An
   * empty or unmappable value is replaced by the default URI, which is persisted and resolved
   * again.
   */
  private String resolveUri(String uri) {
      if (!TextUtils.isEmpty(uri)) {
        if (uri.equalsIgnoreCase(ringtoneSource.silentValue)) {
          return uri;
        }

        if (uri.startsWith("content://")) {
          uri = ringtoneSource.resolveContentUri(j(), uri, defaultUri.toString());
        } else {
          String mappedUri = ringtoneSource.findUriForKey(uri);
          if (mappedUri != null) {
            g0(mappedUri);
            uri = resolveUri(mappedUri);
            currentUri = mappedUri;
          } else {
            uri = null;
          }
        }
      } else {
        uri = null;
      }

      // If the default itself resolves to null, this recursion does not terminate.
      if (uri == null) {
        String fallbackUri = defaultUri.toString();
        g0(fallbackUri);
        uri = resolveUri(fallbackUri);
        currentUri = fallbackUri;
      }

    return uri;
  }

  @Override
  protected void R() {
    super.R();

    Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, C());
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(defaultUri.toString()));

    // The silent value is sent as a null existing URI, which the picker treats as the silent
    // choice.
    if(currentUri != null) {
      if (currentUri.equalsIgnoreCase(ringtoneSource.silentValue)) {
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
      } else {
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri));
      }
    } else {
      ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(defaultUri.toString()));
    }

    // Gives a request code from 101 to 200; the host compares it through getRequestCode to route
    // the result here.
    requestCode = (new Random()).nextInt(100) + 100 + 1;
    PreferenceHostActivity host = (PreferenceHostActivity) j();
    host.startActivityForResult(ringtoneIntent, requestCode);
  }

  /**
   * A null URI from the picker means silence and is stored as the silent value.
   */
  public void setRingtoneUri(Uri uri) {
    if (uri != null) {
      currentUri = uri.toString();
    } else {
      currentUri = ringtoneSource.silentValue;
    }

    g0(currentUri);

    // Clearing the code to 0 keeps a later result from being routed here again.
    requestCode = 0;
    K();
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
  protected void a0(Object defaultValue) {
    super.a0(defaultUri);
  }
}
