/*
 * Opens a web admin console for one unlocked, active account inside a B5WebView added over the
 * activity content. The account comes from an intent extra; an existing admin session is reused,
 * or a B5SyncAccountTask that only creates a session runs, and its onFinishB5Sync callback loads
 * the page. When the page finishes, a script from the assets is filled with the session JSON and
 * the hidden-mode flag, then evaluated. A JS alert reporting that package processing completed
 * starts an account sync and closes the screen. Each step is appended to mDrSyncMsgs, which
 * finish() writes to a sync log file.
 */
package com.landeria.onepassword.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.webview.B5WebView;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

public class B5WebAdminActivity extends AbstractActivity implements SyncActionB5Iface, B5WebView.B5AdminWebViewListener {

    private ProgressDialog mProgressDialog = null;
    private B5WebView      mAdminWebView;
    private Account        mAccount = null;

    /**
     * Collects every log line, each ending in a newline, for the life of the screen; finish()
     * saves it only when it is not empty.
     */
    private StringBuffer   mDrSyncMsgs = new StringBuffer();
    private String         webViewNavigationPath;
    /**
     * Set by the first "B5ProcessIncomingPackagesCompleted" alert, so later alerts cannot schedule
     * a second sync and finish.
     */
    private boolean        mProcessIncomingPackagesCompleted;

    /**
     * Protected so a subclass can set it before calling onCreate. It decides whether the progress
     * dialog is shown, the value put into the injected script, and whether a 10-second self-finish
     * is scheduled.
     */
    protected boolean      mLaunchInHiddenMode = false;

    // =======================================================================================
    // onCreate Bundle data:
    // _%TOKEN_WEB_VIEW_NAVIGATION_PATH%_ - extraPath to start navigating (defaults to /profile)
    // _%TOKEN_ACCOUNT_UUID%_  - uuid of the account to log into
    // =======================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // When the extra is absent the path is "/profile", which launchAdminConsole appends to the
        // account's server.
        webViewNavigationPath = intent.hasExtra("_%TOKEN_WEB_VIEW_NAVIGATION_PATH%_") ?
                intent.getStringExtra("_%TOKEN_WEB_VIEW_NAVIGATION_PATH%_") : "/profile";
        if (intent.hasExtra("_%TOKEN_ACCOUNT_UUID%_")) {
            String acctUuid = intent.getStringExtra("_%TOKEN_ACCOUNT_UUID%_");
            appendDRMessageWithTimestamp("Launching admin console for acct :" + acctUuid +
                    " Navigation path:" + webViewNavigationPath +
                    (mLaunchInHiddenMode ? " HIDDEN " : "") + "... ");
            // Linear search by uuid that stops at the first match. A match that is locked or not
            // active resets mAccount to null, and no match leaves it null, so both cases end in
            // the finish below.
            for (Account account : AccountsCollection.getAccounts()) {
                if (account.mUuid.equals(acctUuid)) {
                    mAccount = account;
                    if (!account.isUnlocked()) {
                        appendDRMessageWithTimestamp("ERROR: ACCOUNT IS NOT UNLOCKED !!!");
                        mAccount = null;
                    } else if (!mAccount.isActive()) {
                        appendDRMessageWithTimestamp("ERROR: CAN WE LOG IN USERS FOR SUSPENDED ACCT ???? (INVESTIGATE)");
                        mAccount = null;
                    }
                    break;
                }
            }
        } else {
            ActivityHelper.showToast(this, "INTERNAL ERROR, ACCT NOT SELECTED");
            finish();
        }
        // The return is needed because every later step dereferences mAccount.
        if (mAccount == null) {
            finish();
            return;
        }
        if (!mLaunchInHiddenMode) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.WaitLoadingMsg));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.show();
        }
        mAdminWebView = new B5WebView(this);
        final ViewGroup frameLayout = (ViewGroup) findViewById( android.R.id.content );
        frameLayout.addView(mAdminWebView );
        // Sessions are looked up by the account's mId, not its uuid. When none exists, the task
        // creates one on the thread pool and control comes back through onFinishB5Sync.
        B5Session session = B5SessionCollection.getAdminSession(mAccount.mId);
        if (session == null) {
            appendDRMessageWithTimestamp("Creating new Admin Session... \n---------");
            new B5SyncAccountTask(this, mAccount)
                    .setCreateNewSessionOnly()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            appendDRMessageWithTimestamp("Found " + session.printSession());
            launchAdminConsole();
        }
    }

    public void onCancelB5Sync(String acctUuid) {
        appendDRMessage("Cancelled sync for acct: " +acctUuid);
        finish();
    }

    public void onFinishB5Sync(SyncResult result) {
        appendDRMessage("Finished sync : " + result.getFinalMsg());
        // SUCCESS and B5_SUCCESS_HAS_PACKAGES both count as success, but the page still loads only
        // if an admin session is now stored for the account.
        if (result.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS || result.getSyncStatus() == Enumerations.SyncStatusEnum.B5_SUCCESS_HAS_PACKAGES) {
            if (B5SessionCollection.getAdminSession(mAccount.mId) == null) {
                appendDRMessageWithTimestamp("Internal error, failed to establish session !");
                finish();
            } else {
                launchAdminConsole();
            }
        } else {
            appendDRMessageWithTimestamp("Issue with B5 sync (" + result.getFinalMsg() + ")");
            finish();
        }
    }

    public void onStartB5Sync() { appendDRMessage("Begin sync"); }

    public void updateB5Progress(String... progressMsgs) {
        // With two or more messages only the second is logged; with one, the first is logged.
        appendDRMessage(progressMsgs.length > 1 ? progressMsgs[1] : progressMsgs[0]);
    }

    public void onReceivedError(String err) {
        appendDRMessageWithTimestamp("onReceivedError =>" + err);
        finish();
    }

    public void onPageFinished(final WebView view, String url) {
        try {
            if (!mLaunchInHiddenMode) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
            // The script is read again each time a page finishes, so every navigation gets it
            // injected again; a read failure is caught below and closes the screen.
            String jsToEval = FileMgr.inputStreamToString(getAssets().open("js/b5-launch-admin.js"));
            final B5Session adminSession = B5SessionCollection.getAdminSession(mAccount.mId);
            if (adminSession == null) {
                appendDRMessageWithTimestamp("onPageFinished: admin session is null. LockRequested:" + LockMgr.isAppLockRequested() +
                        " locked:" + LockMgr.isAnyLockScreenDisplayed() + "finishing...");
                finish();
            } else {
                appendDRMessageWithTimestamp("onPageFinished: injecting JS=> sessionId=" + adminSession.getSessionId() + " requestId:" + adminSession.getRequestId());
                // replaceFirst fills only the first occurrence of each token.
                // Matcher.quoteReplacement keeps any "$" or "\" in the session JSON literal, and
                // the second token becomes "true" or "false".
                view.evaluateJavascript(
                        jsToEval.replaceFirst("_%SESSION_JSON_TOKEN%_", Matcher.quoteReplacement(mAccount.getJsonForWeb(adminSession).toString()))
                                .replaceFirst("_%PROCESSING_PACKAGES_TOKEN%_", mLaunchInHiddenMode + ""),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                appendDRMessageWithTimestamp("JS evaluated");
                                // In hidden mode the screen closes itself 10 s (10000 ms) after
                                // the script is evaluated, unless it is already finishing or
                                // destroyed, for example because the completion alert has already
                                // closed it.
                                if (mLaunchInHiddenMode) {
                                    Utils.delayAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (B5WebAdminActivity.this.isDestroyed() == false && B5WebAdminActivity.this.isFinishing() == false) {
                                                appendDRMessageWithTimestamp("time limit reached finishing...");
                                                finish();
                                            }
                                        }
                                    }, TimeUnit.SECONDS.toMillis(10));
                                }
                            }});
                appendDRMessageWithTimestamp("onPageFinished url:" + url);
            }
        } catch (Exception fex) {
            appendDRMessageWithTimestamp("onPageFinished got error:" + Utils.getExceptionName(fex));
            finish();
        }
    }

    public void onProgressChanged(String url, String originalUrl, int progress) {
        // Removes the server prefix to shorten the log; an empty URL is logged as "NULL".
        // replaceFirst treats mServer as a regular expression.
        appendDRMessageWithTimestamp("Loaded " + progress + "% path:" + (TextUtils.isEmpty(url) ? "NULL" :
                url.replaceFirst(mAccount.mServer, "") + " orig:" + (TextUtils.isEmpty(originalUrl) ? "NULL" : originalUrl.replaceFirst(mAccount.mServer, ""))));
    }

    public boolean onJsAlert(String url, String msg) {
        // Only alerts with this prefix do anything, and the method returns true for every alert.
        if (msg.startsWith("B5ProcessIncomingPackagesCompleted")) {
            if (!mProcessIncomingPackagesCompleted) {
                appendDRMessageWithTimestamp("process completed, launching sync and finishing ....");
                // The sync launch and finish run after a 1000 ms delay. The flag is set right
                // after scheduling, so duplicate alerts during that second are ignored.
                Utils.delayAction(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.launchSyncB5Account(B5WebAdminActivity.this, mAccount.mUuid);
                        finish();
                    }
                }, 1000L);
                mProcessIncomingPackagesCompleted = true;
            } else {
                appendDRMessageWithTimestamp("ignored extra packagesCompleted event.");
            }
        }
        return true;
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        LogUtils.logB5Msg(LogUtils.getConsoleMsg(consoleMessage, "B5WebAdminActivity"));
        return true;
    }

    public void onBackPressed() {
        final String url = mAdminWebView.getUrl();
        final String origUrl = mAdminWebView.getOriginalUrl();
        appendDRMessageWithTimestamp("onBackPressed()=> path:" + (TextUtils.isEmpty(url) ? "NULL" :
                url.replaceFirst(mAccount.mServer, "")) + " orig:" + (TextUtils.isEmpty(origUrl) ? "NULL" :
                origUrl.replaceFirst(mAccount.mServer, "")) + " canGoBack:" + mAdminWebView.canGoBack());
        // Back first steps through the web view's history; the screen closes only when there is
        // nothing left to go back to.
        if (mAdminWebView.canGoBack()) {
            mAdminWebView.goBack();
        } else {
            appendDRMessageWithTimestamp("Closing the screen.....");
            super.onBackPressed();
        }
    }

    /**
     * The closing line is appended before the buffer is saved, so it appears in the written log.
     */
    public void finish() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mDrSyncMsgs.length() > 0) {
            appendDRMessageWithTimestamp("Screen closed. Log written to DR.");
            Utils.saveSyncLogToFile(this, mDrSyncMsgs.toString());
        }
        super.finish();
    }

    /**
     * SyncActionB5Iface members: the activity serves as the context, supplies a null master
     * password and has no result set to refresh.
     */
    public Context getContext() { return this; }

    public String getMasterPwd() { return null; }

    public void refreshB5ResultSet() {}

    private void launchAdminConsole() {
        // Plain concatenation, so with server value S and the default path the page loaded is S +
        // "/profile".
        final String urlPath = mAccount.mServer + webViewNavigationPath;
        appendDRMessage("\n----------------\nLoading page " + urlPath + "...");
        mAdminWebView.loadUrl(urlPath);
    }

    private void appendDRMessage(String message) {
        // Null or empty messages are dropped, so they reach neither the buffer nor LogUtils.
        if (!TextUtils.isEmpty(message)) {
            mDrSyncMsgs.append(message + "\n");
            LogUtils.logB5Msg(message);
        }
    }

    private void appendDRMessageWithTimestamp(String message) {
        // The HH:MM:SS-style timestamp is prepended with no separator, so the message follows it
        // directly.
        if (!TextUtils.isEmpty(message)) { appendDRMessage(Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + message); }
    }

}
