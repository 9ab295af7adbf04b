/*
 * An invisible activity that opens a two-factor authentication web page in a Custom Tab and passes
 * the outcome on through local broadcasts. onCreate picks either the v4 auth URL from the extras,
 * with a random state saved in OnePassApp and appended, or the server's duoform page carrying the
 * host and signature request. When the tab returns, onActivityResult looks for a deep link stored
 * in OnePassApp. If there is one, it broadcasts the whole URI (v4) or the decoded signature
 * response and finishes. If there is none, it broadcasts a null result, first showing an offline
 * dialog when the account is known. A receiver for the response-received broadcast brings this
 * activity back to the front, and finish() unregisters it.
 */
package com.landeria.onepassword.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.DeepLinkValidator;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DuoActivity extends AbstractActivity {

    /**
     * Tags the Custom Tab launch so onActivityResult can apply the lock-screen check only to it.
     */
    private static final int REQUEST_CODE_LAUNCH_CHROME_TAB = 999;

    private BroadcastReceiver mReceiver;
    private boolean isDuoV4 = false;
    private String state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.requestPortraitOrientationOnPhone(this);
        Bundle params = getIntent().getExtras();

        // Restarts this same activity with CLEAR_TOP and REORDER_TO_FRONT so that the existing
        // instance returns to the front; the two flags are distinct bits, so adding them equals
        // OR-ing them.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                Intent intent = new Intent(DuoActivity.this, DuoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP +
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("_%BROADCAST_DUO_RESPONSE_RECEIVED%_"));

        // Starts non-null and becomes null only when both host and signature are present, so a v4
        // request without them still ends here.
        String errorMessage = "DuoActivity.onCreate() internal error, required parameters not provied";
        String url = "https://<%SERVER_URL%>/api/v1/duoform";
        String v4AuthUrl = null;

        if (params != null) {
            String serverUrl = params.getString("_%TOKEN_SERVER_URL%_", null);
            if (TextUtils.isEmpty(serverUrl)) {
                errorMessage = "Internal error serverUrl not provided";
            } else {
                // The placeholder is replaced by the host part of the server URL alone, so any
                // path or port in it is dropped.
                url = url.replace("<%SERVER_URL%>", Utils.parseURIFromUrl(serverUrl).getHost());
                String host = params.getString("_%TOKEN_DATA_DUO_HOST%_", null);
                String sig = params.getString("_%TOKEN_DATA_DUO_SIG_REQUEST%_", null);
                String api = params.getString("_%TOKEN_DATA_DUO_AUTH_URL%_", null);
                v4AuthUrl = api;

                if (!TextUtils.isEmpty(api)) {
                    isDuoV4 = true;
                    try {
                        // The state is stored app-wide and sent as the state query parameter; if
                        // it cannot be generated, v4AuthUrl stays as the unmodified api value.
                        state = Utils.getShortUuid();
                        OnePassApp.setDuoState(state);
                        Uri uri = Uri.parse(api).buildUpon().appendQueryParameter("state", state).build();
                        v4AuthUrl = uri.toString();
                    } catch (AppInternalError e) {}
                }

                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(sig)) {
                    // Legacy form: type=urlcallback, host and sigRequest are appended as raw
                    // strings without encoding.
                    url += "?type=urlcallback&host=" + host;
                    url += "&sigRequest=" + sig;
                    errorMessage = null;
                }
            }
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            LogUtils.logDuoMsg(errorMessage);
            finish();
            return;
        }

        final CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        // The v4 flag decides which of the two built URLs the tab opens.
        intent.intent.setData(Uri.parse(!isDuoV4 ? url : v4AuthUrl));
        startActivityForResult(intent.intent, REQUEST_CODE_LAUNCH_CHROME_TAB);

        // The window is shrunk after the tab is launched, so only the tab is visible.
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.height = 0;
        windowParams.width = 0;
        window.setAttributes(windowParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A stored deep link means the callback reached the app; null means the tab closed without
        // one.
        DeepLinkValidator.DeepLink deepLink = OnePassApp.getDeepLink();
        if (deepLink == null) {
            Account account = null;
            if (getIntent().hasExtra("_%TOKEN_ACCOUNT_UUID%_")) {
                account = AccountsCollection.getAccount(getIntent().getStringExtra("_%TOKEN_ACCOUNT_UUID%_"));
            }

            // The offline dialog appears only when the account-uuid extra resolves to an account;
            // its Cancel button sends the null result.
            if (account != null) {
                ActivityHelper.getAlertDialogBuilder(this,
                        getString(R.string.account_offline_dialog_title),
                        B5Utils.getFormattedString(this, R.string.account_offline_dialog_msg, account.mAccountName),
                        getString(R.string.CancelBtn), (dialog,which) -> {
                            cancelSyncAndFinish();
                        }).show();
            } else {
                cancelSyncAndFinish();
            }
        } else {
            // While a lock is requested or shown, the link is left unconsumed and the activity
            // stays open, so a later result can complete the flow.
            if (requestCode == REQUEST_CODE_LAUNCH_CHROME_TAB
                    && (LockMgr.isAppLockRequested() || LockMgr.isAnyLockScreenDisplayed())) {
                return;
            }
            try {
                // Consumed before broadcasting so the same link is not handled twice.
                OnePassApp.consumeDeepLink();
                if (isDuoV4) {
                    ActivityHelper.sendDuoV4Broadcast(LocalBroadcastManager.getInstance(this), deepLink.getUri().toString());
                } else {
                    // Strips the fixed scheme and parameter prefix and URL-decodes the rest as
                    // UTF-8; for example, a%3Ab becomes a:b.
                    String receivedToken = deepLink.getUri().toString().replace("onepassword://mfa?duoSigResponse=", "");
                    ActivityHelper.sendDuoBroadcast(LocalBroadcastManager.getInstance(this),URLDecoder.decode(receivedToken, CommonConstants.UTF_8.name()));
                }
            } catch (UnsupportedEncodingException e) {
                //ignore
            } finally {
                // Runs on every path through the try, including the ignored encoding exception, in
                // which case nothing is broadcast.
                finish();
            }
        }

    }

    @Override
    public void finish() {
        // Unregisters here rather than in a lifecycle callback, so the receiver lives for as long
        // as the flow is in progress.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mReceiver = null;
        super.finish();
    }

    private void cancelSyncAndFinish() {
        // A null token is the result sent when no callback arrived or the user cancels.
        ActivityHelper.sendDuoBroadcast(LocalBroadcastManager.getInstance(this), null);
        finish();
    }
}
