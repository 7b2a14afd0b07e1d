/*
 * Records the data URI of the launching intent as a pending download request, then hands control
 * to the app's main screen. onCreate finishes the activity and starts a background task that
 * writes the URI to default shared preferences. When that task completes, a custom-scheme intent
 * limited to this package opens the download-working screen. getDownloadReq lets other code read
 * the stored value back, or an empty string if none was saved.
 */
package kr.obdafen.primary.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

public class DownloadRequestActivity extends AppCompatActivity {

    /**
     * Preference key shared by setDownloadReq and getDownloadReq.
     */
    private static final String URL_DOWNLOAD_REQ = "url_download_req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
        new DownloadRequestAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DownloadRequestAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Intent intent = getIntent();
            setDownloadReq(getApplicationContext(), intent.getDataString());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            startMainActivity();
        }
    }

    public static void setDownloadReq(Context context, String url) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        edit.putString(URL_DOWNLOAD_REQ, url);
        // apply writes to disk asynchronously, but the in-memory preferences are updated at once,
        // so an immediate getDownloadReq in the same process already sees the new URL.
        edit.apply();
    }

    public static String getDownloadReq(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when no request has been stored.
        return defaultPrefs.getString(URL_DOWNLOAD_REQ, "");
    }

    private void startMainActivity() {
        String intentUriString = getString(R.string.scheme_ebs_primary) + "://" + getString(R.string.host_download_working);
        try {
            Intent intent = Intent.parseUri(intentUriString, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
