/*
 * Answers an autofill request from a search screen. onCreate reads the requesting package, its
 * url, the SMS flag and the ids of the username, password, confirm-password and one-time-code
 * fields from the intent, and putRequestExtras writes the same values under the same keys for each
 * screen started from here. A picked item is checked against the site for browsers or against the
 * app's authentication domain otherwise. A match returns a dataset at once; a non-match and the
 * create or SMS actions go to another screen with FLAG_ACTIVITY_FORWARD_RESULT, so that screen
 * answers the caller. Cancelling or an error ends the request with RESULT_CANCELED.
 */
package com.landeria.onepassword.filling.autofill;

import android.content.Intent;
import android.os.Bundle;
import android.view.autofill.AutofillId;

import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.FillingSearchActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.item.GenericItem;

import org.openyolo.protocol.AuthenticationDomain;

/**
 * Search screen for autofill. A picked item that matches the requesting app or site is returned as
 * a dataset at once; any other item goes to the confirm screen, which answers the autofill request.
 */
public class AutofillSearchActivity extends FillingSearchActivity {
    /**
     * Fields to fill, taken from the request; each is null when its extra is absent, and all are
     * passed on as they are.
     */
    private AutofillId mUsernameNodeId;
    private AutofillId mPasswordNodeId;
    private AutofillId mConfirmPasswordNodeId;
    private AutofillId mOtpNodeId;

    /**
     * Read by canAutofillFromSms when the base class builds the list, deciding whether the SMS
     * code row appears.
     */
    private boolean mCanAutofillFromSms;

    private String mPackageName;
    private String mUrlString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // These keys must stay in step with putRequestExtras, or screens started from here lose
        // part of the request.
        mPackageName = intent.getStringExtra("packageName");
        mUrlString = intent.getStringExtra("urlString");
        mCanAutofillFromSms = intent.getBooleanExtra("allowAutofillFromSms", false);

        mUsernameNodeId = intent.getParcelableExtra("usernameNodeId");
        mPasswordNodeId = intent.getParcelableExtra("passwordNodeId");
        mConfirmPasswordNodeId = intent.getParcelableExtra("confirmPasswordNodeId");
        mOtpNodeId = intent.getParcelableExtra("otpNode");

        setClientAppName(FillingUtils.getAppNameFromPackageName(this, mPackageName));
    }

    @Override
    public void onActionClicked(Enumerations.AutofillActionType actionType) {
        // Any other action type leaves this null, so the click does nothing and this screen stays
        // open.
        Class<?> nextActivity = null;
        if (actionType == Enumerations.AutofillActionType.CREATE_NEW_ITEM) {
            nextActivity = AutofillNewItemActivity.class;
        } else if (actionType == Enumerations.AutofillActionType.GET_SMS_TOTP) {
            nextActivity = AutofillSmsActivity.class;
        }

        if (nextActivity != null) {
            Intent intent = new Intent(this, nextActivity);
            putRequestExtras(intent);
            // The next screen answers the autofill request in place of this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onItemSelected(GenericItem selectedItem) {
        // A null item could not be read, so the request ends without a dataset.
        if (selectedItem == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Browsers are matched by the site, other apps by their authentication domain.
        boolean isAutofillBrowser = KnownBrowsers.isAutofillBrowser(this, mPackageName);
        // For a browser only mUrlString counts; for other apps only the package's authentication
        // domain does.
        boolean matches = isAutofillBrowser ?
                AutofillUtils.itemMatchesUrl(selectedItem, mUrlString) :
                AutofillUtils.itemMatchesAuthDomain(selectedItem, AuthenticationDomain.fromPackageName(this, mPackageName));

        if (matches) {
            FillingUtils.copyTotpToClipboardIfNeeded(this, selectedItem);
            // The dataset becomes this screen's result, delivered by the finish below.
            setResult(RESULT_OK, AutofillUtils.datasetIntentForItem(this, selectedItem, mUsernameNodeId, mPasswordNodeId, mConfirmPasswordNodeId, mOtpNodeId));
        } else {
            // The confirm screen asks before filling an item not linked to this app or site, and
            // gives the answer.
            Intent confirmIntent = new Intent(this, AutofillConfirmItemActivity.class);
            putRequestExtras(confirmIntent);
            // The confirm screen finds the item by uuid; the vault uuid is added only when the
            // item belongs to an account vault.
            confirmIntent.putExtra("itemUuid", selectedItem.mUuId);
            VaultB5 vault = selectedItem.getVaultB5();
            if (vault != null) {
                confirmIntent.putExtra("VAULT_UUID", vault.mUuid);
            }
            confirmIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(confirmIntent);
        }
        // Both branches finish here; with a forwarded result, the confirm screen's answer still
        // reaches the autofill caller.
        finish();
    }

    @Override
    protected void onUserCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onErrorOccurred() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected boolean canAutofillFromSms() {
        return mCanAutofillFromSms;
    }

    /**
     * The one-time-code field id goes under "otpNode", the key onCreate reads back.
     */
    private void putRequestExtras(Intent intent) {
        intent.putExtra("packageName", mPackageName);
        intent.putExtra("urlString", mUrlString);
        intent.putExtra("allowAutofillFromSms", mCanAutofillFromSms);
        intent.putExtra("usernameNodeId", mUsernameNodeId);
        intent.putExtra("passwordNodeId", mPasswordNodeId);
        intent.putExtra("confirmPasswordNodeId", mConfirmPasswordNodeId);
        intent.putExtra("otpNode", mOtpNodeId);
    }
}
