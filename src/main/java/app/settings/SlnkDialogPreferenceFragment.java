/*
 * Shows the dialog for a custom dialog preference and hands each stage of it to that preference.
 * newInstance stores the preference key in the fragment arguments. Whenever getPreference() yields
 * a SlnkDialogPreference, that preference prepares the created dialog, binds the dialog view,
 * handles both button clicks, can replace the builder after the buttons are set, reacts when the
 * dialog is dismissed and receives the flag passed to onDialogClosed. For any other preference type,
 * only the base class behaviour applies.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

import java.lang.invoke.MethodHandles;

public class SlnkDialogPreferenceFragment extends PreferenceDialogFragmentCompat
{
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    public static SlnkDialogPreferenceFragment newInstance(String key)
    {
        final SlnkDialogPreferenceFragment fragment = new SlnkDialogPreferenceFragment();
        final Bundle b = new Bundle(1);
        // Stored under the name key, the argument PreferenceDialogFragmentCompat uses to look up
        // its preference; the bundle is sized for this single entry.
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        // Taps outside the dialog never dismiss it, so it closes only through its buttons or the
        // back key.
        d.setCanceledOnTouchOutside(false);

        if (getPreference() instanceof SlnkDialogPreference)
        {
            final SlnkDialogPreference pref = (SlnkDialogPreference) getPreference();
            pref.prepareDialog(d);
        }

        return d;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The dialog's own dismiss listener belongs to the fragment, so the preference's
        // handleDialogDismiss runs from here, each time the dialog goes away.
        if (getPreference() instanceof SlnkDialogPreference)
        {
            ((SlnkDialogPreference) getPreference()).handleDialogDismiss(dialog);
        }
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        if (getPreference() instanceof SlnkDialogPreference)
        {
            SlnkDialogPreference pref = (SlnkDialogPreference) getPreference();
            pref.bindDialogContent(view);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        // The positiveResult flag is forwarded only to a SlnkDialogPreference; for other types
        // nothing happens and the superclass is not called.
        if (getPreference() instanceof SlnkDialogPreference)
        {
            SlnkDialogPreference pref = (SlnkDialogPreference) getPreference();
            pref.applyDialogResult(positiveResult);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        if (getPreference() instanceof SlnkDialogPreference)
        {
            SlnkDialogPreference pref = (SlnkDialogPreference) getPreference();

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    pref.handlePositiveButton(dialog, which);
                    SlnkDialogPreferenceFragment.this.onClick(dialog, which);
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    pref.handleNegativeButton(dialog, which);
                    SlnkDialogPreferenceFragment.this.onClick(dialog, which);
                }
            });

            // The preference gets the builder after both buttons are set and may return a
            // different builder, which is then passed to the superclass.
            builder = pref.configureDialogBuilder(builder);
        }
        super.onPrepareDialogBuilder(builder);
    }
}
