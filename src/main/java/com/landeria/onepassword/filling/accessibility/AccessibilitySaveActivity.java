/*
 * Adapts FillingSaveActivity to the accessibility flow. It passes the filling bundle to the base
 * class, shows a Back label on the cancel button, and sends a freshly saved item's username,
 * password and a manual-filling flag through the caller's ResultReceiver. Back returns to
 * AccessibilityNewItemActivity with the current title and vault kept in the bundle.
 */
package com.landeria.onepassword.filling.accessibility;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.filling.FillingSaveActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.item.GenericItem;

public class AccessibilitySaveActivity extends FillingSaveActivity {
    private Bundle mFillingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        mFillingData = intent.getBundleExtra("fillingData");
        if (mFillingData == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
        setFillingData(mFillingData);

        TextView cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.BackBtn);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (FillingUtils.isAppLocked()) {
            //Wait until app is unlocked to continue
            return;
        }

        // refreshUI runs only after unlock, so the save form is never built while the app is
        // locked.
        refreshUI(true);
    }

    @Override
    public void onBackPressed() {
        // Going back rebuilds the new-item screen rather than finishing. The chosen title and
        // vault are stored in the bundle, and the original extras, including the receiver, are
        // copied across.
        Intent intent = new Intent(this, AccessibilityNewItemActivity.class);
        mFillingData.putString("title", getItemTitle());
        mFillingData.putString("VAULT_UUID", getSelectedVaultUuid());
        intent.putExtra("fillingData", mFillingData);
        intent.putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveSucceeded(GenericItem item) {
        Intent intent = getIntent();
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        if (resultReceiver != null && mFillingData != null) {
            VaultB5 vaultB5 = item.getVaultB5();
            // Manual filling is allowed when the item has no vault or its vault permits revealing
            // the password.
            mFillingData.putBoolean("allowManualFilling", (vaultB5 == null || vaultB5.canRevealPwd()));
            mFillingData.putString("username", item.getPropertyValueForKey("username"));
            mFillingData.putString("password", item.getPropertyValueForKey("password"));
            resultReceiver.send(RESULT_OK, mFillingData);
        }
        // The receiver carries the data, and setResult(RESULT_OK) also reports success to any
        // activity forwarded a result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onSaveRefused() {
        // A refused save only finishes; no message goes to the receiver.
        finish();
    }

}
