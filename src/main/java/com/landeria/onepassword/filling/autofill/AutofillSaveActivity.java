/*
 * Saves or updates a login from credentials entered during autofill. onCreate hands all intent
 * extras to the base as filling data and stores the package, URL, node ids and whether this is an
 * autofill save request. Each resume while unlocked reloads the matching logins. Back either
 * starts the base save flow or returns to the new-item screen with the current title and vault.
 * After a successful save, a plain fill request gets a dataset for the node ids, while a save
 * request gets RESULT_OK with no dataset.
 */
package com.landeria.onepassword.filling.autofill;

import android.content.Intent;
import android.os.Bundle;
import android.view.autofill.AutofillId;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.filling.FillingSaveActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.item.GenericItem;

public class AutofillSaveActivity extends FillingSaveActivity {
    private AutofillId mUsernameNodeId;
    private AutofillId mPasswordNodeId;
    private AutofillId mConfirmPasswordNodeId;
    private AutofillId mOtpNodeId;

    private String mPackageName;
    private String mUrlString;

    private boolean mIsAutofillSaveRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without extras none of the fields are set and the cancel button keeps its default
            // text.
            setFillingData(extras);
            mPackageName = extras.getString("packageName");
            mUrlString = extras.getString("urlString");

            mUsernameNodeId = extras.getParcelable("usernameNodeId");
            mPasswordNodeId = extras.getParcelable("passwordNodeId");
            mConfirmPasswordNodeId = extras.getParcelable("confirmPasswordNodeId");
            mOtpNodeId = extras.getParcelable("otpNode");

            mIsAutofillSaveRequest = extras.getBoolean("isAutofillSaveRequest", false);

            //Setting save to add as new item off when request wasn't auto-fill save case
            if (!mIsAutofillSaveRequest) {
                setShowSaveAsNewItemRow(false);
            }
            ((TextView) findViewById(R.id.cancel_button)).setText(R.string.BackBtn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!FillingUtils.isAppLocked()) {
            //Load the logins matching the app or site
            setMatchingLogins(AutofillUtils.getMatchingLogins(this, true, mPackageName, mUrlString, this));

            // The flag passed is false only for a save request that still shows the save-as-new
            // row.
            refreshUI(!mIsAutofillSaveRequest || !mShowSaveAsNewItemRow);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only a save request with the save-as-new row hidden and at least one matching login
        // takes the base save flow here.
        if (mIsAutofillSaveRequest && !mShowSaveAsNewItemRow && hasMatchingLogins()) {
            startSaveActivityForAction(true);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Intent intent = new Intent(AutofillSaveActivity.this, AutofillNewItemActivity.class);
                // The original extras are resent, with the current title and selected vault UUID
                // added, so the new-item screen keeps what was chosen.
                intent.putExtras(getIntent());
                intent.putExtra("title", getItemTitle());
                intent.putExtra("VAULT_UUID", getSelectedVaultUuid());
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onSaveSucceeded(GenericItem item) {
        Intent intent;
        //If user is saving password just to safe store in 1Password then no need to complete auto-fill flow
        if(!mIsAutofillSaveRequest) {
            // A plain fill request completes autofill with the saved item for the stored node ids.
            intent = AutofillUtils.datasetIntentForItem(this, item, mUsernameNodeId, mPasswordNodeId, mConfirmPasswordNodeId, mOtpNodeId);
        } else {
            intent = null;
        }
        // With a null intent, RESULT_OK carries no dataset back.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onSaveRefused() {
        // A refused save finishes without setting a result here.
        finish();
    }
}
