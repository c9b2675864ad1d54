/*
 * Subclass of SlnkDialogPreference whose hooks each append their name to hooks, so a test can
 * check the order in which the base class calls them. applyDialogResult also records the positive
 * flag in results. bindDialogContent fills the edit field from the stored string and the positive
 * button stores it back, so binding must come before the positive handler, which reads the field.
 */
package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Example: a caller's dialog preference. Its dialog edits a text, which OK stores; it notes each
 * hook as it is called.
 */
public class ExampleDialogPreference extends SlnkDialogPreference {
  final List<String> hooks = new ArrayList<>();
  final List<Boolean> results = new ArrayList<>();
  private EditText editText;

  public ExampleDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void bindDialogContent(View view) {
    hooks.add("bind");
    editText = view.findViewById(android.R.id.edit);
    // Falls back to an empty string when nothing has been stored yet.
    editText.setText(getPersistedString(""));
  }

  @Override
  public void prepareDialog(Dialog dialog) {
    hooks.add("prepare");
  }

  @Override
  public void applyDialogResult(boolean positiveResult) {
    hooks.add("result");
    results.add(positiveResult);
  }

  @Override
  public void handlePositiveButton(DialogInterface dialogInterface, int which) {
    hooks.add("positive");
    persistString(editText.getText().toString());
  }

  @Override
  public void handleNegativeButton(DialogInterface dialogInterface, int which) {
    hooks.add("negative");
  }

  @Override
  public AlertDialog.Builder configureDialogBuilder(AlertDialog.Builder builder) {
    hooks.add("builder");
    // Returns the builder unchanged, so the base class's dialog setup applies as is.
    return builder;
  }

  @Override
  public void onDialogDismissed(DialogInterface dialogInterface) {
    hooks.add("dismissed");
  }
}
