/*
 * Lists logins matching the requesting app or site and returns the selected one as an autofill
 * dataset. onCreate stores the package, URL, SMS permission flag and target node ids, and names
 * the client by domain or app name. The match list is loaded on each resume while unlocked and
 * reloaded after a sync that asks for it, keeping the scroll position. Search, create-new and SMS
 * actions start follow-up activities with the same extras and FLAG_ACTIVITY_FORWARD_RESULT, so
 * they answer the original caller instead of this activity.
 */
package com.landeria.onepassword.filling.autofill;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.autofill.AutofillId;

import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.FillingRetrieveActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.sync.result.SyncResult;

public class AutofillRetrieveActivity extends FillingRetrieveActivity {
    private AutofillId mUsernameNodeId;
    private AutofillId mPasswordNodeId;
    private AutofillId mConfirmPasswordNodeId;
    private AutofillId mOtpNodeId;

    /**
     * Read from the intent, returned by canAutofillFromSms and forwarded to every follow-up
     * activity.
     */
    private boolean mCanAutofillFromSms;

    private String mPackageName;
    private String mUrlString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mPackageName = intent.getStringExtra("packageName");
        mUrlString = intent.getStringExtra("urlString");
        mCanAutofillFromSms = intent.getBooleanExtra("allowAutofillFromSms", false);

        mUsernameNodeId = intent.getParcelableExtra("usernameNodeId");
        mPasswordNodeId = intent.getParcelableExtra("passwordNodeId");
        mConfirmPasswordNodeId = intent.getParcelableExtra("confirmPasswordNodeId");
        mOtpNodeId = intent.getParcelableExtra("otpNode");

        if (KnownBrowsers.isAutofillBrowser(this, mPackageName) && !TextUtils.isEmpty(mUrlString)) {
            setClientAppName(XplatformUtils.INSTANCE.getNakedDomainForUrl(mUrlString));
        } else {
            setClientAppName(FillingUtils.getAppNameFromPackageName(this, mPackageName));
        }
        // Search is shown in this list screen.
        setShowSearch(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!FillingUtils.isAppLocked()) {
            // Skipped while locked; the list is loaded on the first resume after unlock.
            setMatchingLogins(AutofillUtils.getMatchingLogins(this, true, mPackageName, mUrlString, this));

            refreshUI();
        }
    }

    @Override
    public void onActionClicked(Enumerations.AutofillActionType actionType) {
        Class<?> nextActivity;

        if (actionType == Enumerations.AutofillActionType.SEARCH) {
            nextActivity = AutofillSearchActivity.class;
        } else if (actionType == Enumerations.AutofillActionType.CREATE_NEW_ITEM) {
            nextActivity = AutofillNewItemActivity.class;
        } else {
            // Any action type other than search or create-new opens the SMS activity.
            nextActivity = AutofillSmsActivity.class;
        }

        Intent intent = new Intent(AutofillRetrieveActivity.this, nextActivity);

        intent.putExtra("packageName", mPackageName);
        intent.putExtra("urlString", mUrlString);
        intent.putExtra("allowAutofillFromSms", mCanAutofillFromSms);
        intent.putExtra("usernameNodeId", mUsernameNodeId);
        intent.putExtra("passwordNodeId", mPasswordNodeId);
        intent.putExtra("confirmPasswordNodeId", mConfirmPasswordNodeId);
        intent.putExtra("otpNode", mOtpNodeId);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // This activity is not finished here, so it stays under the started one.
        startActivity(intent);
    }

    @Override
    public void onItemSelected(GenericItem item) {
        // The base handling runs before the result is set and the activity finishes.
        super.onItemSelected(item);

        if(item != null) {
            // The dataset targets the node ids stored in onCreate; a null item ends with
            // RESULT_CANCELED.
            Intent replyIntent = AutofillUtils.datasetIntentForItem(this, item, mUsernameNodeId, mPasswordNodeId, mConfirmPasswordNodeId, mOtpNodeId);
            setResult(RESULT_OK, replyIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onUserCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onErrorOccurred() {
        setResult(RESULT_CANCELED); finish();
    }

    @Override
    protected void onSyncCompleted(SyncResult syncResult) {
        if(syncResult.refreshListView()) {
            // The scroll position is read before the list is replaced and restored after
            // refreshUI, so the user's place in the list is kept.
            int position = getScrollPosition();
            setMatchingLogins(AutofillUtils.getMatchingLogins(this, true, mPackageName, mUrlString, this));

            refreshUI();

            setScrollPosition(position);
        }
    }

    @Override
    protected boolean canAutofillFromSms() { return mCanAutofillFromSms; }
}
