/*
 * Base for preferences edited in a dialog. Every constructor runs through the four-argument one,
 * which reads the icon, layout and bold title and summary attributes through AttributeReader.
 * onBindViewHolder later applies the stored icon and layout to the bound row. Subclasses supply
 * the dialog through the abstract hooks for content binding, builder setup, button handling, the
 * result and dismissal.
 */
package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import resources.AttributeReader;
import support.PreferenceAttrs;
import support.ThemeDefaults;

/**
 * Base class for preferences that are edited in a dialog.
 */
public abstract class SlnkDialogPreference extends DialogPreference {
  private int iconRes;
  private int layoutRes;
  private boolean holdValue;

  public SlnkDialogPreference(Context context, AttributeSet attrs) {
    // Supplies the theme's dialog style attribute as the default, so a preference declared in XML
    // without its own style still gets the dialog styling.
    this(context, attrs, ThemeDefaults.DIALOG_STYLE_ATTR);

    setIconSpaceReserved(false);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    PreferenceUiHelper.applyItemLayout(holder.itemView);
    // Runs after the super call, so the helper styles a row the framework has already bound. A
    // zero icon or layout read from the attributes reaches the helper unchanged.
    PreferenceUiHelper.applyIconAndLayout(layoutRes, iconRes, holder.itemView);
    holder.setDividerAllowedAbove(true);
    holder.setDividerAllowedBelow(true);
  }

  /**
   * The helper reacts first, then the dialog is passed to the subclass hook.
   */
  public void handleDialogDismiss(DialogInterface dialog) {
    PreferenceUiHelper.notifyDismiss(dialog);
    onDialogDismissed(dialog);
  }

  public SlnkDialogPreference(Context context, AttributeSet attrs, int defStyle) {
    // Passes the same value as both the default style attribute and the default style resource.
    this(context, attrs, defStyle, defStyle);

    setIconSpaceReserved(false);
  }

  public SlnkDialogPreference(Context context, AttributeSet attrs, int defStyle, int layout) {
    super(context, attrs, defStyle, layout);
    holdValue = false;
    setIconSpaceReserved(false);
    // Reads through getContext() instead of the constructor argument, so attributes resolve
    // against the preference's own context.
    AttributeReader attrReader = new AttributeReader(getContext(), attrs);

    holdValue =
        attrReader.getBoolean(
            PreferenceAttrs.HOLD_VALUE_ATTRS,
            PreferenceAttrs.HOLD_VALUE_ATTR,
            false);
    iconRes =
        attrReader.getInt(
            PreferenceAttrs.PREFERENCE_ATTRS, PreferenceAttrs.ICON_ATTR, 0);
    layoutRes =
        attrReader.getInt(
            PreferenceAttrs.PREFERENCE_ATTRS, PreferenceAttrs.LAYOUT_ATTR, 0);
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

  public abstract void bindDialogContent(View view);

  public abstract void prepareDialog(Dialog dialog);

  public abstract void applyDialogResult(boolean positiveResult);
  public abstract void handlePositiveButton(DialogInterface dialogInterface, int which);
  public abstract void handleNegativeButton(DialogInterface dialogInterface, int which);

  public abstract AlertDialog.Builder configureDialogBuilder(AlertDialog.Builder builder);
  public abstract void onDialogDismissed(DialogInterface dialogInterface);
}
