/*
 * Lets the user enter a new login for the requesting app or site, prefilled from the filling
 * bundle, and passes the values on to AccessibilitySaveActivity. The bundle, the caller's
 * ResultReceiver and FLAG_ACTIVITY_FORWARD_RESULT travel with that hand-off, so the save screen
 * answers the caller. finishWithNoResult sends RESULT_CANCELED with no data.
 */
package com.landeria.onepassword.filling.accessibility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.filling.FillingNewItemActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;

public class AccessibilityNewItemActivity extends FillingNewItemActivity {

    /**
     * Bundle shared along the chain; onClick writes the typed username and password into it before
     * the hand-off.
     */
    private Bundle mFillingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mFillingData = intent.getBundleExtra("fillingData");
        // A missing bundle ends the screen with RESULT_CANCELED, since there is nothing to label
        // or save.
        if (mFillingData == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // When the user comes back from the save screen, the bundle still holds the values this
        // screen stored in onClick, so the fields reappear.
        String username = mFillingData.getString("username");
        String password = mFillingData.getString("password");

        if (username != null) {
            mUsernameNode.setText(username);
        }
        if (password != null) {
            mPasswordNode.setText(password);
        }

        String packageName = mFillingData.getString("packageName");
        String urlString = mFillingData.getString("urlString");
        // A known browser with a non-empty URL shows the URL's naked domain; anything else shows
        // the app name looked up from the package name.
        String clientAppName = (KnownBrowsers.isAccessibilityBrowser(this, packageName) && !TextUtils.isEmpty(urlString)) ?
                                    XplatformUtils.INSTANCE.getNakedDomainForUrl(urlString) :
                                    FillingUtils.getAppNameFromPackageName(this, packageName);

        setClientAppName(clientAppName);


        TextView tv = findViewById(R.id.headerText);
        tv.setText(B5Utils.getFormattedString(this, R.string.autofill_create_new_login_for_lbl, getClientAppName()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_button) {
            // The bundle values are overwritten with the current field contents, so edits made
            // here reach the save screen.
            mFillingData.putString("username", mUsernameProperty.getValue());
            mFillingData.putString("password", mPasswordProperty.getValue());
            Intent saveIntent = new Intent(AccessibilityNewItemActivity.this, AccessibilitySaveActivity.class);
            saveIntent.putExtra("fillingData", mFillingData);
            saveIntent.putExtra("resultReceiver", (Parcelable) getIntent().getParcelableExtra("resultReceiver"));
            saveIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(saveIntent);
            finish();
        } else if (id == R.id.cancel_button) {
            // The cancel button behaves like the system Back key.
            onBackPressed();
        }
    }

    @Override
    protected void finishWithNoResult() {
        Intent intent = getIntent();
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_CANCELED, null);
        }

        finish();
    }
}
