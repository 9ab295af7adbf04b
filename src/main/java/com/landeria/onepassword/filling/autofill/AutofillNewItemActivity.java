/*
 * Collects a username and password for a new login during autofill. onCreate fills the fields from
 * optional intent extras, names the client as the page's domain for a known browser with a URL or
 * otherwise as the app, and picks a header by whether this is an autofill save request. onResume
 * focuses the first field that still needs input and clears a masked password, showing an error
 * until the user types. The action button forwards the original extras plus the entered values to
 * AutofillSaveActivity, whose result then goes to the original caller.
 */
package com.landeria.onepassword.filling.autofill;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.filling.FillingNewItemActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;

public class AutofillNewItemActivity extends FillingNewItemActivity {
    /**
     * A password containing this bullet character is treated as masked and can't be saved as
     * entered.
     */
    private static String DOT_CHAR = "\u2022";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String packageName = intent.getStringExtra("packageName");
        String urlString = intent.getStringExtra("urlString");
        // Set from the intent and passed on to the save activity; it also picks the header text.
        mIsAutofillSaveRequest = intent.getBooleanExtra("isAutofillSaveRequest", false);

        if (intent.hasExtra("username")) {
            mUsernameNode.setText(intent.getStringExtra("username"));
        }
        if (intent.hasExtra("password")) {
            mPasswordNode.setText(intent.getStringExtra("password"));
        }

        if (KnownBrowsers.isAutofillBrowser(this, packageName) && !TextUtils.isEmpty(urlString)) {
            setClientAppName(XplatformUtils.INSTANCE.getNakedDomainForUrl(urlString));
        } else {
            setClientAppName(FillingUtils.getAppNameFromPackageName(this, packageName));
        }

        TextView headerText = findViewById(R.id.headerText);
        // Example: a save request shows the "enter login credentials for" header, any other launch
        // shows "create new login for", both formatted with the client name.
        int headerStringId =  mIsAutofillSaveRequest ? R.string.autofill_enter_login_credentials_for_lbl:R.string.autofill_create_new_login_for_lbl;
        headerText.setText(B5Utils.getFormattedString(this, headerStringId, getClientAppName()));
        headerText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks run in order, so an empty username always takes focus first even when the
        // password is masked.
        if (mUsernameNode.getText().isEmpty()) {
            mUsernameNode.requestFocus();
        } else if (mPasswordNode.getText().contains(DOT_CHAR) == false && mPasswordNode.getText().isEmpty()) {
            mPasswordNode.requestFocus();
        } else if (mPasswordNode.getText().contains(DOT_CHAR)) {
            //Masked password text can't be saved, so clear it and ask for the real one
            mPasswordNode.setText("");

            // The watcher removes itself on the first non-empty text, so the error hides once and
            // later edits aren't watched.
            mPasswordNode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().length() > 0) {
                        //User started to type something
                        mErrorText.setVisibility(View.GONE);
                        mPasswordNode.removeTextChangedListener(this);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            mErrorText.setVisibility(View.VISIBLE);
            mPasswordNode.requestFocus();
        } else {
            // Both fields hold usable text, so neither keeps focus.
            mUsernameNode.clearFocus();
            mPasswordNode.clearFocus();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_button:
                Intent intent = new Intent(AutofillNewItemActivity.this, AutofillSaveActivity.class);

                // All original extras (package, URL, node ids) are copied first, then the flag and
                // the entered values overwrite any older ones.
                intent.putExtras(getIntent());
                intent.putExtra("isAutofillSaveRequest", mIsAutofillSaveRequest);
                intent.putExtra("username", mUsernameProperty.getValue());
                intent.putExtra("password", mPasswordProperty.getValue());
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                // Finishing after the forward leaves the save activity to answer the original
                // caller.
                finish();
                break;
            case R.id.cancel_button:
                // Cancel goes through back handling rather than finishing directly.
                onBackPressed();
                break;
        }
    }

    @Override
    protected void finishWithNoResult() {
        // Ending without a result is reported as RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
}
