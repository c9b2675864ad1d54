package common;

import android.os.AsyncTask;

import app.settings.PreferenceHostActivity;

/**
 * Started by back while the host holds preference values: once the background step is done, the
 * host clears its held values and goes back.
 */
public class ClearPrefsTask extends AsyncTask<Void, Void, Void> {
    private final PreferenceHostActivity activity;

    public ClearPrefsTask(PreferenceHostActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.clearAndGoBack();
    }
}
