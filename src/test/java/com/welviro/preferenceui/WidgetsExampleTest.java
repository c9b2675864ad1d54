/*
 * Drives each Slnk preference widget through the example screen under Robolectric and checks what
 * reaches the default SharedPreferences, the summaries, the dialogs and the row views. start
 * builds the activity, finds its fragment in R.id.content and opens the default preferences the
 * widgets persist to; bind and openDialog then act on a row the way the list would.
 * PreferenceStore's static instance is cleared before and after each test and rebuilt from the
 * application in setUp, since one test runs under another package. Tests idle the main looper
 * after clicks so queued fragment transactions and dialogs are in place before inspection.
 */
package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.buttons.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The widgets' jobs, each through the example screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsExampleTest {
  /** The example under a package that the hidden-settings image view accepts. */
  public static class DeviceSettingsExample extends WidgetsExampleActivity {
    @Override
    public String getPackageName() {
      return "com.welviro.slnkdevicesettings";
    }
  }

  private WidgetsExampleActivity activity;
  private WidgetsExampleFragment fragment;
  private SharedPreferences stored;

  @Before
  public void setUp() throws Exception {
    // Clearing first drops an instance left by another test class; the getInstance that follows
    // builds the store from the application context before any activity starts.
    tearDown();
    PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
  }

  /** The process-wide PreferenceStore must not outlive this test's (possibly exempt) context. */
  @After
  public void tearDown() throws Exception {
    Field instance = PreferenceStore.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private void start(Class<? extends WidgetsExampleActivity> type) {
    activity = Robolectric.buildActivity(type).setup().get();
    // The fragment sits in R.id.content, the id getLayoutId returns; the cast fails if another
    // fragment holds that container.
    fragment = (WidgetsExampleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    stored = PreferenceManager.getDefaultSharedPreferences(activity);
  }

  @SuppressWarnings("unchecked")
  private <T extends Preference> T pref(String key) {
    return (T) fragment.findPreference(key);
  }

  /** Binds the preference's row as the list does and returns its view. */
  private View bind(Preference preference) {
    RecyclerView list = fragment.getListView();
    RecyclerView.Adapter adapter = list.getAdapter();
    int position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition(preference);
    // A new holder is created and bound rather than one on screen, so the returned view is
    // detached from the list but carries the click handling the adapter binds.
    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
    adapter.bindViewHolder(holder, position);
    return holder.itemView;
  }

  /** Opens the preference's dialog by a click on its row, and returns it. */
  private AlertDialog openDialog(Preference preference) {
    bind(preference).performClick();
    // Idling lets the dialog fragment's transaction run, so the latest dialog is this
    // preference's.
    ShadowLooper.idleMainLooper();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static boolean isBold(CharSequence text) {
    StyleSpan[] spans = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class);
    // Exactly one bold StyleSpan counts; text that is not Spanned, such as a plain String, throws
    // ClassCastException instead of returning false.
    return spans.length == 1 && spans[0].getStyle() == Typeface.BOLD;
  }

  @Test
  public void editTextDialogShowsTextAndHintAndOkFollowsValidity() {
    start(WidgetsExampleActivity.class);
    SlnkEditTextPreference text = pref("example_text");
    assertEquals("Anna", text.getSummary());
    AlertDialog dialog = openDialog(text);
    EditText edit = dialog.findViewById(android.R.id.edit);
    assertEquals("Anna", edit.getText().toString());
    assertEquals("Type a name", edit.getHint().toString());
    edit.setText("Bob");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("Bob", text.getSummary());
    // An empty text is not stored as empty: the stored value goes back to Anna, the summary seen
    // at the start, instead of staying Bob.
    text.setText("");
    assertEquals("Anna", stored.getString("example_text", null));

    dialog = openDialog(pref("example_number"));
    edit = dialog.findViewById(android.R.id.edit);
    Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    edit.setText("42");
    assertFalse(ok.isEnabled());
    edit.setText("");
    assertTrue(ok.isEnabled());
    edit.setText("7");
    assertTrue(ok.isEnabled());
  }

  @Test
  public void editNumberNormalisesClampsAndStoresByKey() {
    start(WidgetsExampleActivity.class);
    SlnkEditNumberPreference number = pref("example_number");
    // 42 is stored as the int 42 yet the summary reads 5, the value the unparsable "-" falls back
    // to below; inputs beyond int range saturate to Integer.MAX_VALUE and Integer.MIN_VALUE rather
    // than wrapping.
    number.setText("42");
    assertEquals(42, stored.getInt("example_number", 0));
    assertEquals("5", number.getSummary());
    number.setText("99999999999");
    assertEquals(Integer.MAX_VALUE, stored.getInt("example_number", 0));
    number.setText("-99999999999");
    assertEquals(Integer.MIN_VALUE, stored.getInt("example_number", 0));
    number.setText("-");
    assertEquals(5, stored.getInt("example_number", 0));
    number.setText("7");
    assertEquals("7", number.getSummary());
    // Under the key example_number_string the same preference stores the text "8" instead of an
    // int, as the seek bar does under example_level_string.
    number.setKey("example_number_string");
    number.setText("8");
    assertEquals("8", stored.getString("example_number_string", null));
  }

  @Test
  public void passwordIsMaskedAndSummaryHidesIt() {
    start(WidgetsExampleActivity.class);
    SlnkEditPasswordPreference password = pref("example_password");
    assertEquals("", password.getSummary());
    EditText edit = openDialog(password).findViewById(android.R.id.edit);
    assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    // The summary is four stars for the six-letter "secret", and empty while no password is set.
    password.setText("secret");
    assertEquals("****", password.getSummary());
  }

  @Test
  public void listSummariesAndNumericListStoresAnInt() {
    start(WidgetsExampleActivity.class);
    SlnkListPreference list = pref("example_list");
    assertEquals("Green", list.getSummary());
    list.setValue("red");
    assertEquals("Red", list.getSummary());
    list.setValue("none");
    assertEquals("Green", list.getSummary());

    SlnkNumericListPreference sizes = pref("example_numeric_list");
    assertEquals("Large", sizes.getSummary());
    // callChangeListener returning true means the change is accepted; setValue then persists 1 as
    // an int and the summary becomes Small.
    assertTrue(sizes.callChangeListener("1"));
    sizes.setValue("1");
    assertEquals(1, stored.getInt("example_numeric_list", 0));
    assertEquals("Small", sizes.getSummary());
    // slnkHoldValue: the host holds the value and pushes it to the fragment
    assertEquals("1", activity.getPreferenceValue("example_numeric_list"));
    assertEquals("1", fragment.pushedValues.get("example_numeric_list"));
  }

  @Test
  public void multiSelectStartsFromXmlDefaultSet() {
    start(WidgetsExampleActivity.class);
    SlnkMultiSelectListPreference days = pref("example_multi");
    assertEquals(new HashSet<>(Arrays.asList("mon", "wed")), days.getValues());
    // labels in the order of the value set
    assertEquals("Wednesday, Monday", days.getSummary().toString());
  }

  @Test
  public void seekBarPersistsDragAndKeepsProgressInSavedState() {
    start(WidgetsExampleActivity.class);
    SlnkSeekBarPreference level = pref("example_level");
    View row = bind(level);
    assertEquals("Level", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
    SeekBar seekBar = row.findViewById(R.id.slnk_seekbar);
    assertEquals(40, seekBar.getProgress());
    SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
    // The row opens at progress 40; a drag to 5 ends with 10 stored, while the later drag to 60
    // stores 60, so the stored value is not always the raw progress.
    drag.onProgressChanged(seekBar, 5, true);
    drag.onStopTrackingTouch(seekBar);
    assertEquals(10, stored.getInt("example_level", 0));
    level.setKey("example_level_string");
    drag.onProgressChanged(seekBar, 60, true);
    drag.onStopTrackingTouch(seekBar);
    assertEquals("60", stored.getString("example_level_string", null));

    // Persistence is off first so the restored 60 can come only from the Bundle, not from storage;
    // otherwise setProgressValue(20) would remain.
    level.setPersistent(false);
    Bundle state = new Bundle();
    level.saveHierarchyState(state);
    level.setProgressValue(20);
    level.restoreHierarchyState(state);
    assertEquals(60, level.readSeekBarProgress());
  }

  @Test
  public void ringtonePickerResultIsRoutedToThePreferenceThatAsked() {
    // Every data source gets an empty MediaInfo, as Robolectric's ShadowMediaPlayer otherwise
    // rejects sources it has no info for.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    start(WidgetsExampleActivity.class);
    // The fragment's own request, before and after the ringtone's, comes back to the fragment
    Intent own = new Intent("example.PICK");
    // Request code 7 is the one the fragment's onActivityResult records, taking the extra n.
    fragment.startActivityForResult(own, 7);
    shadowOf(activity).receiveResult(own, Activity.RESULT_OK, new Intent().putExtra("n", 1));
    SlnkRingtonePreference ringtone = pref("example_ringtone");
    Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    bind(ringtone).performClick();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    // With nothing stored, the picker is offered the default notification URI as the existing
    // choice.
    assertEquals(defaultUri, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

    Uri picked = Uri.parse("content://media/internal/audio/media/7");
    // The result goes through the activity with the ringtone's request code; the picked URI is
    // stored as its string and the summary reads 7.
    activity.onActivityResult(ringtone.getRequestCode(), Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    assertEquals(picked.toString(), stored.getString("example_ringtone", null));
    assertEquals("7", ringtone.getSummary());

    bind(ringtone).performClick();
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(picked, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    // A result without a picked URI stores silent, not an empty string.
    activity.onActivityResult(ringtone.getRequestCode(), Activity.RESULT_OK, new Intent());
    assertEquals("silent", stored.getString("example_ringtone", null));
    fragment.startActivityForResult(own, 7);
    shadowOf(activity).receiveResult(own, Activity.RESULT_OK, new Intent().putExtra("n", 2));
    // Only 1 and 2 arrive, so neither ringtone result reached the fragment's handler, while its
    // own requests before and after still did.
    assertEquals(Arrays.asList(1, 2), fragment.results);
  }

  @Test
  public void rowsTakeColoursAndBoldFromXml() {
    start(WidgetsExampleActivity.class);
    SlnkPreference row = pref("example_row");
    View view = bind(row);
    TextView title = view.findViewById(android.R.id.title);
    TextView summary = view.findViewById(android.R.id.summary);
    assertEquals(0xFF112233, title.getCurrentTextColor());
    assertEquals(0xFF445566, summary.getCurrentTextColor());
    assertTrue(isBold(title.getText()) && isBold(summary.getText()));

    // The screen's first child is a category: its title takes slnk_category_title, while its
    // summary gets the same 0xFF445566 as the row above.
    Preference category = fragment.getPreferenceScreen().getPreference(0);
    view = bind(category);
    title = view.findViewById(android.R.id.title);
    assertEquals(activity.getColor(R.color.slnk_category_title), title.getCurrentTextColor());
    assertEquals(0xFF445566, ((TextView) view.findViewById(android.R.id.summary)).getCurrentTextColor());
    assertTrue(isBold(title.getText()));

    // The category's second child uses the divider layout, whose row has no title view.
    Preference divider = ((PreferenceGroup) category).getPreference(1);
    assertEquals(R.layout.slnk_divider_preference, divider.getLayoutResource());
    assertTrue(bind(divider).findViewById(android.R.id.title) == null);
  }

  @Test
  public void dialogPreferenceOpensThroughSlnkDialogFragment() {
    start(WidgetsExampleActivity.class);
    ExampleDialogPreference custom = pref("example_dialog");
    bind(custom).performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(activity.getSupportFragmentManager().getFragments().stream()
        .anyMatch(f -> f instanceof app.settings.SlnkDialogPreferenceFragment));
    ((EditText) dialog.findViewById(android.R.id.edit)).setText("hello");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The hooks run in this order for an OK close, ending with dismissed after the result.
    assertEquals(Arrays.asList("bind", "builder", "prepare", "positive", "result", "dismissed"), custom.hooks);
    assertEquals("hello", stored.getString("example_dialog", null));

    bind(custom).performClick();
    ShadowLooper.idleMainLooper();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(custom.hooks.contains("negative"));
    assertEquals(Arrays.asList(true, false), custom.results);
  }

  @Test
  public void holdingTheImageTenSecondsCountsDownThenRevealsSettings() throws Exception {
    // Snackbars are cleared first so the one this test waits for becomes current.
    PreferenceStoreTest.clearSnackbars();
    start(DeviceSettingsExample.class);
    View logo = activity.findViewById(R.id.widgets_example_logo);
    List<String> toasts = new ArrayList<>();
    logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    boolean released = false;
    long end = System.currentTimeMillis() + 20000;
    // The loop runs until the snackbar's text view exists or 20 s of wall time pass, idling the
    // main looper every 50 ms so the countdown's posted work runs; a toast count above the list
    // size means a new toast, whose text is kept.
    while (activity.findViewById(R.id.snackbar_text) == null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
      if (ShadowToast.shownToastCount() > toasts.size()) {
        toasts.add(ShadowToast.getTextOfLatestToast());
      }
      if (!released && !toasts.isEmpty()) {
        // letting go early resets the count: the countdown starts again from 5
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        released = true;
      }
    }
    logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    List<String> expected = new ArrayList<>();
    // Six toasts: one 5 from the first press, released as soon as it appears, then a full count of
    // 5, 4, 3, 2, 1 from the second press.
    for (int seconds : new int[] {5, 5, 4, 3, 2, 1}) {
      expected.add(activity.getString(R.string.slnk_remaining_seconds, seconds));
    }
    assertEquals(expected, toasts);
    TextView message = activity.findViewById(R.id.snackbar_text);
    assertEquals(activity.getString(R.string.slnk_first_boot_pending), message.getText().toString());

    // Clicking the snackbar's action sets the first-boot flag that PreferenceStore then reports as
    // done.
    activity.findViewById(R.id.snackbar_action).performClick();
    assertTrue(PreferenceStore.getInstance(activity).isFirstBootDone());
  }
}
