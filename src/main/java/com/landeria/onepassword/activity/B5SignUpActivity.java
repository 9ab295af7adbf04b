/*
 * Hosts a web sign-up page in a WebView and turns its completion into a newly synced account.
 * onCreate picks the sign-up URL from the intent or a string resource, keeps same-domain
 * navigation inside the WebView and injects a handshake script after each page load. The page
 * calls back through the SignUpHandler bridge registered as "Android". onSignUpComplete parses the
 * result JSON, stores the master password for getMasterPwd and starts a B5SyncAccountTask, which
 * reports back through the SyncActionB5Iface callbacks. A successful sync may post a subscription
 * before launching a sync of all accounts and finishing. Timestamped messages collect in
 * mDrSyncMsgs and are written to the sync log on finish or on sync failure.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.webview.B5WebBasicView;
import com.landeria.onepassword.activity.webview.B5WebViewClientAbs;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.migration.B5MigrationUtils;
import com.landeria.onepassword.b5.subscription.GooglePlaySubscription;
import com.landeria.onepassword.b5.subscription.PostSubscriptionTask;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own sync callback, dialog dismiss listener and subscription completion listener, so
 * any error dialog shown through showAlertDialog closes the activity when it is dismissed.
 */
public class B5SignUpActivity extends AbstractActivity implements SyncActionB5Iface, DialogInterface.OnDismissListener, PostSubscriptionTask.OnPostFinishedListener {
    /**
     * Keys read from the sign-up result JSON in onSignUpComplete; JSONObject.getString throws when
     * any one is missing, which shows an error dialog instead of starting the sync.
     */
    private static final String RESULT_DOMAIN = "domain";
    private static final String RESULT_EMAIL = "email";
    private static final String RESULT_ACCOUNT_KEY = "accountKey";
    private static final String RESULT_MP = "masterPassword";
    /**
     * Intent extra key whose value is URL-encoded and appended to the end of the sign-up URL in
     * onCreate.
     */
    private static final String EMAIL_ADDRESS = "email address";
    private B5WebBasicView mWebView;
    private View mProgressBar;
    /**
     * A StringBuffer because the JavaScript bridge methods append from a WebView background thread
     * while other appends happen on the main thread.
     */
    private StringBuffer mDrSyncMsgs;
    /**
     * Becomes true in onStop once no encryption key record exists; a successful sync then requests
     * the app lock.
     */
    private boolean mIsLockingRequiredAfterSync = false;
    public static final String EXTRA_SIGNUP_URL = "SIGNUP_URL";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_SUBSCRIPTION_ID = "SUBSCRIPTION_ID";
    public static final String EXTRA_SUBSCRIPTION_TOKEN = "SUBSCRIPTION_TOKEN";
    public static final String EXTRA_ORDER_ID = "ORDER_ID";
    public static final String EXTRA_SHOW_MIGRATION_AFTER_SIGNUP = "SHOW_MIGRATION_AFTER_SIGNUP";

    /**
     * Non-null while a post is in flight, so postSubscription ignores further calls until
     * onPostSubscriptionFinished clears it.
     */
    private PostSubscriptionTask mPostSubscriptionTask = null;

    /**
     * Null until onSignUpComplete runs; getMasterPwd returns it to the sync callbacks.
     */
    private String mMasterPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.b5_sign_up_activity);

        //Sign up should be shown in portrait mode on phones
        ActivityHelper.requestPortraitOrientationOnPhone(this);

        final Intent intent = getIntent();
        final String signupUrl;
        if (intent.hasExtra(EXTRA_SIGNUP_URL)) {
            signupUrl = intent.getStringExtra(EXTRA_SIGNUP_URL);
        } else {
            signupUrl = getString(R.string.b5_prod_sign_up_url);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(intent.hasExtra(EXTRA_TITLE) ? intent.getStringExtra(EXTRA_TITLE) : getString(R.string.sign_up_activity_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mProgressBar = findViewById(R.id.progress_bar);

        mWebView = findViewById(R.id.web_view);
        mWebView.addJavascriptInterface(new SignUpHandler(), "Android");

        // Navigation policy for the sign-up flow: same-domain pages stay in the WebView and
        // anything else ends the sign-up.
        mWebView.setWebViewClient(new B5WebViewClientAbs() {
            @Override
            protected boolean shouldOverrideUrlLoading(WebView view, Uri url) {
                final String host = url.getHost();
                //noinspection SimplifiableIfStatement
                if (host != null && host.endsWith(XplatformUtils.INSTANCE.getNakedDomainForUrl(signupUrl))) {
                    return false;
                }

                // Other URLs are logged, opened in an external app, and the activity finishes,
                // which also flushes the log through the finish override.
                appendDRMessageWithTimestamp("Sign-up was interrupted by navigating to " + url.toString());

                // Forward any other URL to an external app
                startActivity(new Intent(Intent.ACTION_VIEW, url));
                finish();

                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                mProgressBar.setVisibility(View.INVISIBLE);
                try {
                    // The handshake script is read from assets and evaluated after every finished
                    // page; a read failure shows an error dialog whose dismissal finishes the
                    // activity.
                    String jsCode = FileMgr.inputStreamToString(getAssets().open("js/b5-sign-up-handshake.js"));
                    mWebView.evaluateJavascript(jsCode, null);
                } catch (Exception e) {
                    showAlertDialog(e);
                }
            }

            @Override
            protected void onReceivedError(WebView view, String failingUrl) {
                // Loading is stopped before the server-unreachable dialog appears, and dismissing
                // that dialog finishes the activity.
                view.stopLoading();
                mProgressBar.setVisibility(View.INVISIBLE);

                appendDRMessageWithTimestamp("Sign-up was interrupted by an error: " + failingUrl);
                showAlertDialog(R.string.b5DialogGenericErrorHeader, R.string.b5DialogServerUnreachableMsg);
            }
        });

        String signupFullUrl = signupUrl;
        if (intent.hasExtra(EMAIL_ADDRESS)) {
            // append query param
            final String emailAddress = intent.getStringExtra(EMAIL_ADDRESS);
            signupFullUrl += Uri.encode(emailAddress);
        }

        // Created before loadUrl, since every WebView callback that appends to it can only fire
        // after loading starts.
        mDrSyncMsgs = new StringBuffer();
        appendDRMessageWithTimestamp("Starting new sign-up at " + signupFullUrl + "...");

        mWebView.loadUrl(signupFullUrl);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only checked while false, so once a stop finds no encryption key record the flag stays
        // set even if a key appears later.
        if (!mIsLockingRequiredAfterSync) {
            mIsLockingRequiredAfterSync = RecordMgr.getEncrKeyRec() == null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The Up arrow logs a cancellation and finishes; the method returns false in every case.
        if (item.getItemId() == android.R.id.home) {
            appendDRMessageWithTimestamp("Sign-up was canceled");
            finish();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only cancels the sign-up from the first page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            appendDRMessageWithTimestamp("Sign-up was canceled");
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Each exit through finish writes any pending log; writeDRSyncLog clears the buffer, so a
        // later call writes nothing twice.
        writeDRSyncLog();
        super.finish();
    }

    @Override
    public void onCancelB5Sync(String msg) {

    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public String getMasterPwd() {
        return mMasterPassword;
    }

    @Override
    public void onStartB5Sync() {
        // Ignore
    }

    @Override
    public void updateB5Progress(String... values) {
        // Only the second progress value is used, appended as a server message without a
        // timestamp; fewer than two values or an empty second value are ignored.
        if (values != null && values.length > 1) {
            if (!TextUtils.isEmpty(values[1])) {
                //Handle server messages
                appendDRMessage(values[1]);
            }
        }
    }

    @Override
    public void onFinishB5Sync(SyncResult syncResult) {
        final Enumerations.SyncStatusEnum syncStatus = syncResult.getSyncStatus();
        // SUCCESS and B5_SUCCESS_HAS_PACKAGES share the success path; every other status writes
        // the log and shows the sync error dialog, whose dismissal finishes the activity.
        switch (syncStatus) {
            case SUCCESS:
            case B5_SUCCESS_HAS_PACKAGES:
            {
                if (mIsLockingRequiredAfterSync) {
                    LogUtils.logLockMsg("B5SignUpActivity.onFinishB5Sync() setRequestAppLock(true)");
                    LockMgr.setRequestAppLock(this, true);
                }

                // Suggest saving the Emergency Kit after the sign-up is completed
                MyPreferencesMgr.setShowEmergencyKit(getContext(), true);

                ActivityHelper.showToast(this, R.string.b5ToastSuccessMsg);

                // The migration prompt is recorded for the new account's UUID when either the
                // migration check or the intent extra asks for it.
                if (B5MigrationUtils.shouldCheckToMigrateAfterSync(getContext()) || getIntent().getBooleanExtra(EXTRA_SHOW_MIGRATION_AFTER_SIGNUP, false)) {
                    MyPreferencesMgr.setShowAccountMigration(getContext(), syncResult.getAccountUuid());
                }

                // The result code is the SUCCESS constant's hashCode, so a caller has to compare
                // against the same expression.
                setResult(Enumerations.SyncStatusEnum.SUCCESS.hashCode());

                final Intent intent = getIntent();
                final String sku = intent.getStringExtra(EXTRA_SUBSCRIPTION_ID);
                final String token = intent.getStringExtra(EXTRA_SUBSCRIPTION_TOKEN);
                final String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
                // Posting needs both SKU and token, while orderId may be null; without them the
                // activity syncs all accounts and finishes at once, otherwise finishing waits for
                // the post result.
                if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(token)) {
                    postSubscription(AccountsCollection.getAccount(syncResult.getAccountUuid()), sku, token, orderId);
                } else {
                    ActivityHelper.launchSyncAllB5Accounts(this);
                    finish();
                }

                break;
            }

            default:
                writeDRSyncLog();
                showAlertDialog(ActivityHelper.getSyncErrorDialog(this, syncResult.getSyncStatus()));
                break;
        }
    }

    @Override
    public void refreshB5ResultSet() {

    }

    private void postSubscription(Account account, String sku, String token, String orderId) {
        // Starts a task and writes the log entry only when no post is already running.
        if (mPostSubscriptionTask == null) {
            mPostSubscriptionTask = new PostSubscriptionTask(this, account, sku, token, orderId);
            mPostSubscriptionTask.setCompletionHandler(this);
            mPostSubscriptionTask.execute();

            Utils.saveAppLogToFile(this, "Posting subscription after sign-up completed");
        }
    }

    @Override
    public void onPostSubscriptionFinished(int statusCode, GooglePlaySubscription subscription) {
        // Cleared first so the retry button can start a fresh post.
        mPostSubscriptionTask = null;
        // Only status 200 counts as success; any other code shows a non-cancelable dialog offering
        // retry or contact support.
        if (statusCode == 200) {
            ActivityHelper.launchSyncAllB5Accounts(this);
            finish();

            Utils.saveAppLogToFile(this, "Posting subscription succeeded");
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.unable_register_subscription_title)
                    .setMessage(R.string.unable_register_subscription_msg)
                    .setPositiveButton(R.string.try_again_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry rebuilds its arguments from the returned subscription
                            // object rather than from the intent.
                            postSubscription(AccountsCollection.getAccount(subscription.mAccountUuid), subscription.mSku, subscription.mToken, subscription.mOrderId);
                        }
                    })
                    .setNegativeButton(R.string.ContactSupportBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports a FAILED result and finishes without starting the sync of
                            // all accounts.
                            ActivityHelper.doReportSyncResults(B5SignUpActivity.this, Enumerations.SyncStatusEnum.FAILED);
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();

            Utils.saveAppLogToFile(this, "Posting subscription failed: " + statusCode);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dialog using this listener ends the activity, so each sign-up error is terminal.
        finish();
    }

    private void showAlertDialog(Exception e) {
        // The stack trace is logged first so it reaches the sync log when dismissal calls finish.
        appendDRMessageWithTimestamp("Sign-up was interrupted by an exception:\n" + Utils.getStacktraceString(e));

        final AlertDialog dialog = ActivityHelper.getErrorDialog(this, e, null);
        showAlertDialog(dialog);
    }

    private void showAlertDialog(int titleRes, int msgRes) {
        final AlertDialog dialog = ActivityHelper.getAlertDialogBuilder(this, getString(titleRes), getString(msgRes),
                getString(R.string.DismissBtn), null).create();
        showAlertDialog(dialog);
    }

    private void showAlertDialog(AlertDialog dialog) {
        // Every overload ends here, so every error dialog carries the sign-up error title whatever
        // title its builder set.
        dialog.setTitle(R.string.sign_up_error_title);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    private void appendDRMessageWithTimestamp(String text){
        // The formatted time is joined to the text with no separator added here, so any spacing
        // comes from the date format.
        appendDRMessage(Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + text);
    }

    private void appendDRMessage(String text){
        mDrSyncMsgs.append(text + "\n");
    }

    private void writeDRSyncLog(){
        // An empty buffer writes nothing, and the reset after writing stops the same messages
        // reaching the log again when finish follows a failed sync.
        if (mDrSyncMsgs.length() > 0) {
            Utils.saveSyncLogToFile(this, mDrSyncMsgs.toString());
            mDrSyncMsgs.setLength(0);
        }
    }

    private class SignUpHandler {
        SignUpHandler() {
        }

        @JavascriptInterface
        public String getDeviceInitDetails() {
            appendDRMessageWithTimestamp("Registering device details for sign-up");

            // Returns an empty string when collecting device details throws, after the error
            // dialog is shown.
            String dev = "";
            try {
                JSONObject deviceDetails = B5Utils.getDeviceDetailsJson(B5SignUpActivity.this);
                dev = deviceDetails.toString();
            } catch (Exception e) {
                showAlertDialog(e);
            }
            return dev;
        }

        @JavascriptInterface
        public void onSignUpComplete(String data) {
            try {
                JSONObject jsonData = new JSONObject(data);
                String domain = jsonData.getString(RESULT_DOMAIN);
                String domainUrl = domain.startsWith("https://") ? domain : "https://" + domain;
                String email = jsonData.getString(RESULT_EMAIL);
                String accountKey = jsonData.getString(RESULT_ACCOUNT_KEY);
                // Stored before the sync task starts, in the field getMasterPwd returns.
                mMasterPassword = jsonData.getString(RESULT_MP);

                appendDRMessageWithTimestamp("Sign-up completed successfully. Starting initial sync...");

                // Start the initial sync of the new account
                new B5SyncAccountTask(B5SignUpActivity.this, domainUrl, email, new AccountKey(accountKey))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException | AppInternalError e) {
                // Malformed JSON, a missing key or an AppInternalError from building the key or
                // task ends the sign-up with an error dialog.
                showAlertDialog(e);
            }
        }
    }
}
