/*
 * Hosts preference fragments and keeps an in-memory map of preference values keyed by preference
 * key. Each value stored through putPreferenceValue also registers a content observer on that
 * key's PreferenceStore URI, so later changes to the stored setting are written back into the map.
 * That observer is unregistered in onDestroy. The current PreferenceFragmentBase is tracked from
 * onAttachFragment and from the fragment itself, and it is used to route ringtone picker results
 * and value pushes. Pressing back while values are held runs ClearPrefsTask instead of calling the
 * normal back handling. A RingtoneHelper is kept only when the subclass opts in.
 */
package app.settings;

import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.preferenceui.PreferenceUiHelper;
import com.welviro.preferenceui.RingtoneHelper;
import com.welviro.preferenceui.SlnkRingtonePreference;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import common.ClearPrefsTask;
import common.StringIds;
import common.ThemeIds;

abstract public class PreferenceHostActivity extends BaseToolbarActivity
{
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * getPreferenceValues returns this same map rather than a copy, so callers that modify it
     * change the activity's state directly.
     */
    private final Map<String, Object> preferenceValues = new HashMap<>();
    private PreferenceObserver settingsObserver;
    private RingtoneHelper ringtoneHelper;
    /**
     * Set once in onCreate from PreferenceStore.canEditSettings.
     */
    private boolean loaded;
    private boolean ready;
    private Fragment currentFragment;

    private class PreferenceObserver extends ContentObserver
    {
        /**
         * Keys already observed; checking this list first means each key is registered with the
         * resolver at most once.
         */
        private ArrayList<String> registeredKeys = new ArrayList<>();
        private PreferenceStore preferenceStore;

        PreferenceObserver()
        {
            // With the main thread's Handler, onChange is delivered on the main thread, the only one
            // that touches the value map and key list.
            super(new Handler(Looper.getMainLooper()));
            preferenceStore = PreferenceStore.getInstance(PreferenceHostActivity.this);
        }

        protected void observeKey(String key, Object matchValue)
        {
            if (registeredKeys.contains(key))
            {
                return;
            }

            registeredKeys.add(key);

            // The URI depends on the type that PreferenceUiHelper.getType reports for the value,
            // so the first value stored for a key decides which URI is watched.
            Uri prefUri = preferenceStore.buildUri(PreferenceUiHelper.getType(matchValue), key);

            // notifyForDescendants is true, so changes to URIs below prefUri also trigger
            // onChange.
            getContentResolver().registerContentObserver(prefUri, true, this);
        }

        public void onChange(boolean selfChange, Uri uri)
        {
            String key = preferenceStore.getKeyFromUri(uri);
            Object value = preferenceStore.getUriValue(uri);
            // This goes back through putPreferenceValue, which drops a null value and finds the
            // key already registered, so no second registration happens.
            PreferenceHostActivity.this.putPreferenceValue(key, value);
        }
    }

    private PreferenceObserver getSettingsObserver()
    {
        if (settingsObserver == null)
        {
            settingsObserver = new PreferenceObserver();
        }

        return settingsObserver;
    }

    public RingtoneHelper getRingtoneHelper()
    {
        ensureRingtoneHelper();
        return ringtoneHelper;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    private boolean isReady()
    {
        return ready;
    }

    abstract public int getLayoutId();

    public void setCurrentFragment(Fragment fragment)
    {
        currentFragment = fragment;
    }

    public void clearPreferenceValues()
    {
        preferenceValues.clear();
    }

    public Map<String, Object> getPreferenceValues()
    {
        return preferenceValues;
    }

    public Object getPreferenceValue(String key)
    {
        return preferenceValues.get(key);
    }

    public void pushValueToFragment(String key, Object value)
    {
        if (currentFragment != null && currentFragment.isAdded())
        {
            PreferenceFragmentBase f;

            // An exception from the cast or from the fragment's handler is swallowed, so a
            // fragment of another type just never receives the value.
            try
            {
                f = (PreferenceFragmentBase) currentFragment;
                f.onPreferenceValueChanged(key, value);
            }
            catch (Exception e)
            {
            }
        }
    }

    public void putPreferenceValue(String key, Object value)
    {
        // A null value is ignored without removing the existing entry, so the previous value for
        // that key stays in the map.
        if (value == null)
        {
            return;
        }
        preferenceValues.put(key, value);
        getSettingsObserver().observeKey(key, value);
    }

    protected void showUnsavedSnackbar()
    {
        // Shown on every onStart while both flags are false, anchored to the view with the
        // container id.
        if (!isLoaded() && !isReady())
        {
            View rootView = findViewById(getLayoutId());
            String message = getResources().getString(StringIds.snackbarMessage);
            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    protected boolean useRingtoneHelper()
    {
        return false;
    }

    private void ensureRingtoneHelper()
    {
        if (ringtoneHelper == null)
        {
            ringtoneHelper = RingtoneHelper.getInstance(this);
        }
    }

    private void releaseRingtoneHelperIfEmpty()
    {
        if (ringtoneHelper != null)
        {
            int count = ringtoneHelper.getRingtoneCount();
            Log.i("SlnkPreferencesUI", TAG + ", validateRingtonesList ringtonesCount: " + count);

            // When the shared helper reports zero ringtones, it is released and replaced by
            // whatever RingtoneHelper.getInstance returns next.
            if (count == 0)
            {
                ringtoneHelper.release();
                ringtoneHelper = null;
                ensureRingtoneHelper();
            }
        }
    }

    private void handleRingtoneResult(int requestCode, int resultCode, Intent data)
    {
        if (currentFragment == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (currentFragment instanceof PreferenceFragmentBase)
        {
            PreferenceFragmentBase fragment = (PreferenceFragmentBase) currentFragment;
            // getLastKey holds the key of the preference last clicked in that fragment; it is null
            // if nothing has been clicked, and then no preference is looked up.
            Preference pref = fragment.getLastKey() == null ? null : fragment.findPreference(fragment.getLastKey());

            if (pref != null && pref instanceof SlnkRingtonePreference)
            {
                // only apply the picked ringtone to the preference that made the request
                SlnkRingtonePreference p = (SlnkRingtonePreference) pref;
                if (p.getRequestCode() == requestCode)
                {
                    // If the extra is absent, uri is null and is still passed to setRingtoneUri.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    p.setRingtoneUri(uri);
                    return;
                }
            }
        }
        // Results for other requests, preference types or fragments go to the framework handling,
        // which hands a fragment's own request back to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results that carry an Intent are routed to ringtone handling; a null data goes
        // straight to the superclass.
        if (data != null)
        {
            handleRingtoneResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void clearAndGoBack()
    {
        clearPreferenceValues();
        // Calls the superclass directly, bypassing this class's onBackPressed, so ClearPrefsTask
        // is not started again.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // While values are held, this method does not call the superclass back handling;
        // ClearPrefsTask receives this activity instead.
        if (!preferenceValues.isEmpty())
        {
            // Create a new AsyncTask and execute it in a thread pool
            new ClearPrefsTask(PreferenceHostActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (useRingtoneHelper())
        {
            // An existing helper instance is fetched and released if it holds no ringtones;
            // otherwise a helper is simply obtained.
            if (RingtoneHelper.hasInstance())
            {
                ensureRingtoneHelper();
                releaseRingtoneHelperIfEmpty();
            }
            else
            {
                ensureRingtoneHelper();
            }
        }

        setTheme(ThemeIds.settingsTheme);

        // Replaces any observer that getSettingsObserver created earlier.
        settingsObserver = new PreferenceObserver();
        loaded = PreferenceStore.getInstance(this).canEditSettings();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (settingsObserver != null)
        {
            // A single unregister call removes this observer from every URI that observeKey
            // registered.
            getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        showUnsavedSnackbar();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        // Other fragment types leave currentFragment unchanged.
        if (!(fragment instanceof PreferenceFragmentBase))
        {
            return;
        }

        setCurrentFragment(fragment);
    }
}
