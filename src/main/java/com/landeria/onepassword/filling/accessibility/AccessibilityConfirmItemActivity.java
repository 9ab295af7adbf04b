/*
 * Asks the user to confirm filling an item that is not linked to the requesting app or site, then
 * returns the item's data through the caller's ResultReceiver. The intent carries a "fillingData"
 * bundle with the package name and URL, plus the item and vault uuids. onCreate loads the item
 * once into mItem for the two button handlers. Confirming may first record the app on the item and
 * save it, then fills the bundle and sends RESULT_OK. Cancelling passes the same receiver and
 * bundle to AccessibilitySearchActivity so the user can pick another item. User cancellation and
 * errors send RESULT_CANCELED with no data.
 */
package com.landeria.onepassword.filling.accessibility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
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

public class AccessibilityConfirmItemActivity extends FillingBaseActivity {
    private GenericItem mItem;
    /**
     * Bundle received from the caller; the item's data is written into this same object, which is
     * then sent back as the result.
     */
    private Bundle mFillingData;
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirm_credential_activity);

        Intent intent = getIntent();
        // The "fillingData" extra is expected here; its "packageName" drives both the prompt label
        // and the app id that may be saved.
        mFillingData = intent.getBundleExtra("fillingData");
        mPackageName = mFillingData.getString("packageName");
        boolean isAccessibilityBrowser = KnownBrowsers.isAccessibilityBrowser(this, mPackageName);
        String nakedDomain = XplatformUtils.INSTANCE.getNakedDomainForUrl(mFillingData.getString("urlString"));

        String itemUuid = intent.getStringExtra("itemUuid");
        String vaultUuid = intent.getStringExtra("VAULT_UUID");

        // The item is looked up by both item uuid and vault uuid; a failed lookup ends the screen
        // with RESULT_CANCELED before any view is wired.
        mItem = FillingUtils.getGenericItem(this, itemUuid, vaultUuid);

        //If can't find item by ID
        if (mItem == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setClientAppName(FillingUtils.getAppNameFromPackageName(this, mPackageName));

        // For a known browser with a non-empty domain, the prompt names the site; otherwise it
        // names the app whose name was just set from the package name.
        String saveLabel =
                (isAccessibilityBrowser && !TextUtils.isEmpty(nakedDomain)) ?
                        nakedDomain :
                        getClientAppName();

        TextView alertText = findViewById(R.id.confirm_prompt);
        alertText.setText(B5Utils.getFormattedString(this, R.string.autofill_unlinked_app_template, saveLabel, mItem.mTitle));

        Button actionButton = findViewById(R.id.action_button);
        actionButton.setText(R.string.autofill_unlinked_app_fill_btn);
        actionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resultIntent = getIntent();
                        ResultReceiver resultReceiver = resultIntent.getParcelableExtra("resultReceiver");
                        // Without a receiver there is nobody to deliver to, so the handler only
                        // finishes.
                        if (resultReceiver != null) {
                            // Only apps get an app id stored. Browsers are skipped, as are items
                            // where canSaveAppId refuses and packages whose authentication domain
                            // is null.
                            if (!isAccessibilityBrowser) {
                                if (FillingUtils.canSaveAppId(mItem)) {
                                    AuthenticationDomain domain = AuthenticationDomain.fromPackageName(AccessibilityConfirmItemActivity.this, mPackageName);
                                    if (domain != null) {
                                        // The app id is stored under the client app name with the
                                        // package's authentication domain, and the item is saved
                                        // before filling.
                                        mItem.addAppId(getClientAppName(), "accessibility://login", domain.toString());
                                        saveItem(mItem);
                                    }
                                }
                            }
                            // The same bundle that arrived in the intent is filled and sent, so
                            // the caller gets its own fields back together with the item data.
                            FillingUtils.putItemDataInBundle(AccessibilityConfirmItemActivity.this, mFillingData, mItem);
                            FillingUtils.copyTotpToClipboardIfNeeded(AccessibilityConfirmItemActivity.this, mItem);
                            resultReceiver.send(RESULT_OK, mFillingData);
                        }
                        finish();
                    }
                });

        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel here means "choose a different item". FLAG_ACTIVITY_FORWARD_RESULT passes
                // any activity result on to the search screen, and the search screen answers the
                // same receiver.
                Intent searchIntent = new Intent(AccessibilityConfirmItemActivity.this, AccessibilitySearchActivity.class);
                searchIntent.putExtra("resultReceiver", (Parcelable) getIntent().getParcelableExtra("resultReceiver"));
                searchIntent.putExtra("fillingData", mFillingData);
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(searchIntent);
                finish();
            }
        });
    }

    @Override
    protected void onUserCanceled() {
        finishWithNoResult();
    }

    @Override
    protected void onErrorOccurred() {
        finishWithNoResult();
    }

    /**
     * Sends RESULT_CANCELED with a null bundle, so the caller gets no filling data, and finishes
     * even when there is no receiver.
     */
    private void finishWithNoResult(){
        Intent intent = getIntent();
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_CANCELED, null);
        }
        finish();
    }
}
