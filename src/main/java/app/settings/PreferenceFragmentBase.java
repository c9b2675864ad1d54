/*
 * Base class for preference screens in PreferenceHostActivity. In onResume it makes itself the
 * host's current fragment. It also records the getKey() value of each clicked preference, which the host
 * passes to findPreference when matching ringtone results. It shows SlnkDialogPreference dialogs
 * through SlnkDialogPreferenceFragment instead of the default dialog. Subclasses receive the
 * values pushed by the host through onPreferenceValueChanged.
 */
package app.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

abstract public class PreferenceFragmentBase extends PreferenceFragmentCompat
{
    private String lastKey;

    @Override
    public void onResume()
    {
        super.onResume();

        FragmentActivity host = getActivity();

        // Under any other host activity no registration happens, so pushes and ringtone routing do
        // not reach this fragment.
        if (host instanceof PreferenceHostActivity)
        {
            PreferenceHostActivity activity = (PreferenceHostActivity) host;
            activity.setCurrentFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        if (preference instanceof SlnkDialogPreference)
        {
            SlnkDialogPreference pref = (SlnkDialogPreference) preference;
            SlnkDialogPreferenceFragment frag = SlnkDialogPreferenceFragment.newInstance(pref.getKey());
            frag.setTargetFragment(this, 0);
            frag.show(getParentFragmentManager(), null);
        }
        else
        {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        // Recorded before the superclass handles the click, so it is already set when a result
        // from anything the click starts comes back.
        lastKey = preference.getKey();
        return super.onPreferenceTreeClick(preference);
    }

    public String getLastKey()
    {
        return lastKey;
    }

    abstract public void onPreferenceValueChanged(String key, Object value);
}
