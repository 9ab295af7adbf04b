/*
 * Asks the user to confirm filling a chosen item into the requesting app or site. onCreate reads
 * the target package, URL and autofill node ids from the launching intent, loads the item by item
 * and vault UUID, and shows a prompt naming either the page's domain (for a known autofill browser
 * with a URL) or the app. The fill button may first add the app's package to the item as an app id
 * and save it, then returns a dataset for the node ids. Cancel hands the same extras to the search
 * activity, and an item that can't be loaded cancels the activity at once.
 */
package com.landeria.onepassword.filling.autofill;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.autofill.AutofillId;
import android.widget.Button;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.filling.FillingBaseActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.item.GenericItem;

import org.openyolo.protocol.AuthenticationDomain;

public class AutofillConfirmItemActivity extends FillingBaseActivity {
    private String mPackageName;
    private AutofillId mUsernameNodeId;
    private AutofillId mPasswordNodeId;
    private AutofillId mConfirmPasswordNodeId;
    private AutofillId mOtpNodeId;
    private String mUrlString;
    private GenericItem mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_credential_activity);

        Intent intent = getIntent();

        mPackageName = intent.getStringExtra("packageName");
        mUsernameNodeId = intent.getParcelableExtra("usernameNodeId");
        mPasswordNodeId = intent.getParcelableExtra("passwordNodeId");
        mConfirmPasswordNodeId = intent.getParcelableExtra("confirmPasswordNodeId");
        mOtpNodeId = intent.getParcelableExtra("otpNode");
        mUrlString = intent.getStringExtra("urlString");

        // Browsers get two different paths: the prompt names the page's domain instead of the
        // browser, and the fill button never saves an app id for them.
        final boolean isAutofillBrowser = KnownBrowsers.isAutofillBrowser(this, mPackageName);
        String nakedDomain = null;

        // A null or empty URL leaves nakedDomain null, so the prompt falls back to the client app
        // name.
        if (!TextUtils.isEmpty(mUrlString)) {
            nakedDomain = XplatformUtils.INSTANCE.getNakedDomainForUrl(mUrlString);
        }
        String itemUuid = intent.getStringExtra("itemUuid");
        String vaultUuid = intent.getStringExtra("VAULT_UUID");

        // A null result is handled: the prompt shows an empty title and the check at the end of
        // onCreate cancels.
        mItem = FillingUtils.getGenericItem(this, itemUuid, vaultUuid);
        setClientAppName(FillingUtils.getAppNameFromPackageName(this, mPackageName));

        TextView promptTextView = (TextView) findViewById(R.id.confirm_prompt);
        // Example: a known browser with a URL whose naked domain is "example.com" shows
        // "example.com"; a native app, or a browser with no URL, shows the app name from its
        // package.
        final String appName = isAutofillBrowser && !TextUtils.isEmpty(nakedDomain) ? nakedDomain : getClientAppName();
        CharSequence prompt = B5Utils.getFormattedString(this, R.string.autofill_unlinked_app_template, appName, mItem != null ? mItem.mTitle : "");

        promptTextView.setText(prompt);

        Button callToActionButton = (Button) findViewById(R.id.action_button);
        callToActionButton.setText(R.string.autofill_unlinked_app_fill_btn);
        callToActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Save package name for new item for later use
                if(!isAutofillBrowser && FillingUtils.canSaveAppId(mItem)) {
                    // When no domain can be derived from the package, the app id is not added and
                    // nothing is saved, but the fill below still happens.
                    final AuthenticationDomain domain = AuthenticationDomain.fromPackageName(AutofillConfirmItemActivity.this, mPackageName);

                    if (domain != null) {
                        // The item is updated and saved before the dataset is built, so the saved
                        // copy already carries the new app id.
                        mItem.addAppId(getClientAppName(), "autofill://login", domain.toString());

                        saveItem(mItem);
                    }
                }
                FillingUtils.copyTotpToClipboardIfNeeded(AutofillConfirmItemActivity.this, mItem);
                // The dataset is built from the item for the four node ids; any of them may be
                // null if the caller didn't pass it.
                setResult(RESULT_OK, AutofillUtils.datasetIntentForItem(AutofillConfirmItemActivity.this, mItem, mUsernameNodeId, mPasswordNodeId, mConfirmPasswordNodeId, mOtpNodeId));
                finish();
            }
        });

        View cancelButton = findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Ask again
                Intent intent = new Intent(AutofillConfirmItemActivity.this, AutofillSearchActivity.class);
                intent.putExtra("packageName", mPackageName);
                intent.putExtra("usernameNodeId", mUsernameNodeId);
                intent.putExtra("passwordNodeId", mPasswordNodeId);
                intent.putExtra("confirmPasswordNodeId", mConfirmPasswordNodeId);
                intent.putExtra("otpNode", mOtpNodeId);
                intent.putExtra("urlString", mUrlString);

                // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to the
                // search activity, so its answer reaches the original caller after this activity
                // finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        });

        // Placed after the views and listeners are set up so that a missing item ends the activity
        // with RESULT_CANCELED before fill can use it.
        if (mItem == null) {
            onUserCanceled();
        }
    }

    @Override
    protected void onUserCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onErrorOccurred() {
        // Errors end the same way as a user cancel.
        onUserCanceled();
    }
}
