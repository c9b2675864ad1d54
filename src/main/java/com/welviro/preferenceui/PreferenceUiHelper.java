package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.cisco.buttons.R;

/**
 * Styling shared by the widgets, and the URI type name of a preference value.
 */
public final class PreferenceUiHelper {
  private PreferenceUiHelper() {
  }

  /**
   * The shared style: a row without an icon starts at the left edge.
   */
  public static void applyBaseStyle(Preference preference) {
    preference.setIconSpaceReserved(false);
  }

  /**
   * The shared item layout: a long title wraps instead of being cut to one line.
   */
  public static void applyItemLayout(View itemView) {
    TextView title = itemView.findViewById(android.R.id.title);
    if (title != null) {
      title.setSingleLine(false);
    }
  }

  /**
   * Colours the title and summary (in a dialog: its title and message) found under root; a colour
   * of 0 means none was given and leaves the view as it is.
   */
  public static void applyTextColors(int summaryColor, int titleColor, View root) {
    applyTextColor(root, titleColor, android.R.id.title, R.id.alertTitle);
    applyTextColor(root, summaryColor, android.R.id.summary, android.R.id.message);
  }

  private static void applyTextColor(View root, int color, int... ids) {
    if (color == 0) {
      return;
    }
    for (int id : ids) {
      TextView view = root.findViewById(id);
      if (view != null) {
        view.setTextColor(color);
      }
    }
  }

  public static void applyBoldTitle(Preference preference, boolean bold) {
    if (bold && preference.getTitle() != null) {
      preference.setTitle(bold(preference.getTitle()));
    }
  }

  /**
   * Only a summary given in XML is made bold; one from a summary provider stays as it is.
   */
  public static void applyBoldSummary(Preference preference, boolean bold) {
    if (bold && preference.getSummaryProvider() == null && preference.getSummary() != null) {
      CharSequence summary = preference.getSummary();
      // setSummary ignores a text equal to the current one, so the plain text is cleared first.
      preference.setSummary(null);
      preference.setSummary(bold(summary));
    }
  }

  private static CharSequence bold(CharSequence text) {
    SpannableString spannable = new SpannableString(text);
    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    return spannable;
  }

  /**
   * Shows the icon and puts the layout into the row's widget frame; 0 leaves either as bound.
   */
  public static void applyIconAndLayout(int layoutRes, int iconRes, View itemView) {
    ImageView icon = itemView.findViewById(android.R.id.icon);
    View iconFrame = itemView.findViewById(R.id.icon_frame);
    if (iconRes != 0 && icon != null) {
      icon.setImageResource(iconRes);
      icon.setVisibility(View.VISIBLE);
      if (iconFrame != null) {
        iconFrame.setVisibility(View.VISIBLE);
      }
    }
    ViewGroup widgetFrame = itemView.findViewById(android.R.id.widget_frame);
    if (layoutRes != 0 && widgetFrame != null) {
      widgetFrame.removeAllViews();
      LayoutInflater.from(itemView.getContext()).inflate(layoutRes, widgetFrame);
      widgetFrame.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shared handling of a preference dialog: the soft keyboard of its focused view is hidden.
   */
  public static void notifyDismiss(DialogInterface dialog) {
    if (!(dialog instanceof Dialog) || ((Dialog) dialog).getCurrentFocus() == null) {
      return;
    }
    View focus = ((Dialog) dialog).getCurrentFocus();
    InputMethodManager inputMethodManager =
        focus.getContext().getSystemService(InputMethodManager.class);
    inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
  }

  /**
   * @return the type part of a preference URI for the value: "boolean", "integer" or "string"
   */
  public static String getType(Object value) {
    if (value instanceof Boolean) {
      return "boolean";
    }
    if (value instanceof Integer) {
      return "integer";
    }
    return "string";
  }
}
