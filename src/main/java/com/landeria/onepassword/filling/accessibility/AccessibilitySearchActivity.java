/*
 * Lets the user pick an item from a search and answers the caller's ResultReceiver. A picked item
 * that matches the requesting browser URL or app authentication domain is filled at once. Any
 * other item goes to AccessibilityConfirmItemActivity first, which then answers the caller. The
 * create-new action hands the bundle and receiver to AccessibilityNewItemActivity, and
 * cancellation or errors send RESULT_CANCELED with no data.
 */
package com.landeria.onepassword.filling.accessibility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.CredentialPickerAdapter;
import com.landeria.onepassword.filling.FillingSearchActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.filling.autofill.AutofillUtils;
import com.landeria.onepassword.item.GenericItem;

import org.openyolo.protocol.AuthenticationDomain;

public class AccessibilitySearchActivity extends FillingSearchActivity implements CredentialPickerAdapter.OnActionClickedListener {

    /**
     * Read from the "fillingData" extra; onItemSelected uses its package name and URL to check
     * whether the picked item matches.
     */
    private Bundle mFillingData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFillingData = intent.getBundleExtra("fillingData");
        if (mFillingData == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onUserCanceled() {
        finishWithNoResult();
    }

    @Override
    protected void onErrorOccurred() {
        finishWithNoResult();
    }

    @Override
    public void onActionClicked(Enumerations.AutofillActionType actionType) {
        // Only CREATE_NEW_ITEM leads anywhere from here; every other action leaves activityClass
        // null and does nothing.
        Class activityClass = null;
        if (actionType == Enumerations.AutofillActionType.CREATE_NEW_ITEM) {
            activityClass = AccessibilityNewItemActivity.class;
        }

        if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            intent.putExtra("fillingData", getIntent().getBundleExtra("fillingData"));
            intent.putExtra("resultReceiver", (Parcelable) getIntent().getParcelableExtra("resultReceiver"));
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onItemSelected(GenericItem selectedItem) {
        Intent intent = getIntent();
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        if (resultReceiver != null) {
            // fillData is the bundle that is filled and sent, while mFillingData supplies the
            // package name and URL; both come from the same "fillingData" extra.
            Bundle fillData = intent.getBundleExtra("fillingData");
            if (selectedItem != null) {
                String packageName = mFillingData.getString("packageName");
                String urlString = mFillingData.getString("urlString");
                AuthenticationDomain domain = AuthenticationDomain.fromPackageName(this, packageName);
                boolean isAccessibilityBrowser = KnownBrowsers.isAccessibilityBrowser(this, packageName);

                // Browsers must match on URL and apps on authentication domain; one check is
                // chosen per request, never both.
                if ((isAccessibilityBrowser && AutofillUtils.itemMatchesUrl(selectedItem, urlString)) ||
                        (!isAccessibilityBrowser && AutofillUtils.itemMatchesAuthDomain(selectedItem, domain))) {
                    FillingUtils.putItemDataInBundle(this, fillData, selectedItem);
                    FillingUtils.copyTotpToClipboardIfNeeded(this, selectedItem);
                    resultReceiver.send(RESULT_OK, fillData);
                }
                else {
                    // An item that does not match needs confirmation. No result is sent here, and
                    // the confirm screen answers the receiver it is given.
                    Intent confirmIntent = new Intent(this, AccessibilityConfirmItemActivity.class);
                    confirmIntent.putExtra("resultReceiver", resultReceiver);
                    confirmIntent.putExtra("fillingData", fillData);
                    confirmIntent.putExtra("itemUuid", selectedItem.mUuId);
                    VaultB5 vault = selectedItem.getVaultB5();
                    if (vault != null) {
                        confirmIntent.putExtra("VAULT_UUID", vault.mUuid);
                    }
                    confirmIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(confirmIntent);
                }
            } else {
                // A null selection reports RESULT_CANCELED with the bundle unchanged.
                resultReceiver.send(RESULT_CANCELED, fillData);
            }
        }
        // Finishes in every case, including when there is no receiver or the confirm screen has
        // just been started.
        finish();
    }

    /**
     * Sends RESULT_CANCELED with a null bundle when a receiver exists, then finishes.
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
