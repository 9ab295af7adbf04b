/*
 * Shows the app version on a splash screen and, 900 ms after creation, runs UpdateDBTask on the
 * thread pool to open the database through DbAdapter. Progress strings published by the task
 * replace the loading message on the UI thread. On success the message changes, and 900 ms later
 * the version code from the intent is saved and the activity finishes. On failure the app exits
 * instead.
 */
package com.landeria.onepassword.activity;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landeria.onepassword.R;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

/**
 * Show the splash screen while a background task opens the database.
 */
public class SplashActivity extends AppCompatActivity {


    TextView mLoadingMsg;
    /**
     * Set on the background thread, and only when loading fails.
     */
    String mErrorMsg = null;
    /**
     * Defaults to 0 when the intent lacks VERSION_CODE, and that 0 is then what gets stored after
     * a successful load.
     */
    int mNewVersionCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureUI();

        ActivityHelper.requestPortraitOrientationOnPhone(this);

        // Version code stored once the database has been loaded
        mNewVersionCode = getIntent().getIntExtra("VERSION_CODE", 0);

        mLoadingMsg = findViewById(R.id.loadingMsg);

        // The UI and version text are set up before the task starts, 900 ms later.
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                new UpdateDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 900);
    }

    void ensureUI() {
        setContentView(R.layout.splash_activity);

        TextView appVerTV = findViewById(R.id.appVersion);
        // Replaces the literal token %1 in the string, not a format specifier.
        String formatedAppNameVer = getString(R.string.AppVersionNoMsg).replace("%1", Utils.getAppVersionName());
        appVerTV.setText(formatedAppNameVer);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No options menu on the splash screen
        return false;
    }

    /**
     * Background task that opens the database
     */

    class UpdateDBTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onCancelled() {
            // Finishes without saving the version code.
            SplashActivity.this.finish();
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            if (values != null && values.length > 0) {
                LogUtils.logMsg(values[0]);
                SplashActivity.this.mLoadingMsg.setText(values[0]);
            }
        }

        @Override
        protected void onPostExecute(final Boolean loadedOK) {
            // loadedOK is always a non-null true or false returned by doInBackground, so unboxing
            // it is sound.
            if (loadedOK) {
                SplashActivity.this.mLoadingMsg.setText(R.string.LoadedScriptsMsg);
                Utils.delayAction(new Runnable() {
                    @Override
                    public void run() {
                        // Mark DB as updated only after everything is fine
                        MyPreferencesMgr.setCurrentAppVersion(SplashActivity.this, mNewVersionCode);
                        SplashActivity.this.finish();
                    }
                }, 900);
            } else {
                // On failure the error set in onProgressUpdate stays shown, the app exits after
                // 1000 ms, and the stored app version is not updated.
                Utils.delayAction(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.exitApp(SplashActivity.this);
                    }
                }, 1000);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!isCancelled()) {
                    initialLoad();
                }
                return true;

            } catch (Exception ex) {
                // When the cause is an SQLite error, the full stack trace is kept; any other
                // exception keeps only its name.
                if (ex.getCause() instanceof SQLiteException) {
                    mErrorMsg = Utils.getStacktraceString(ex);
                } else {
                    mErrorMsg = Utils.getExceptionName(ex);
                }

                // Sends the message to onProgressUpdate on the UI thread, where it is logged and
                // shown.
                publishProgress("Error loading script : " + mErrorMsg + " Reinstall your application !");
            }
            // Reached only from the catch. A cancelled task skips initialLoad but still returns
            // true, though the framework then calls onCancelled instead of onPostExecute.
            return false;
        }

        void initialLoad() throws Exception {
            long startTime = System.currentTimeMillis();
            // Getting the adapter's database opens it. The transaction that follows is begun and
            // committed with no statements in between.
            SQLiteDatabase db = DbAdapter.getDbAdapter(SplashActivity.this).db();
            db.beginTransaction();
            long txStart = System.currentTimeMillis();
            try {
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            long txEnd = System.currentTimeMillis();

            long endTime = System.currentTimeMillis();
            // Example: if start is 0, txStart is 40, and txEnd and end are both 45, this logs
            // "LOGTIME=45ms = 5ms+0ms". The parts are total time, then transaction time, then time
            // after the transaction.
            LogUtils.logMsg("LOGTIME=" + (endTime - startTime) + "ms = " + (txEnd - txStart) + "ms+" + (endTime - txEnd) + "ms");
        }
    }

}
