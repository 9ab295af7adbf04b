/*
 * Resolves the item named in the filling bundle and, once the app is unlocked, either returns its
 * data right away or routes it through confirmation. All the work runs in onResume, so it is tried
 * again each time the activity resumes while the app is still locked. If the vault's parent
 * account is frozen, an error is shown. An item that does not match the requesting browser URL or
 * app domain goes to AccessibilityConfirmItemActivity. A matching item is written into the bundle
 * and sent with RESULT_OK, and a missing item gives RESULT_CANCELED.
 */
package com.landeria.onepassword.filling.accessibility;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.filling.FillingBaseActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.filling.autofill.AutofillUtils;
import com.landeria.onepassword.item.GenericItem;

import org.openyolo.protocol.AuthenticationDomain;

public class AccessibilityDecryptItemActivity extends FillingBaseActivity {
    @Override
    protected void onResume() {
        super.onResume();

        // Nothing is sent and the activity stays open, so a later onResume repeats the whole
        // lookup.
        if (FillingUtils.isAppLocked()) {
            //Wait until app is unlocked to continue
            return;
        }

        Intent intent = getIntent();
        Bundle fillingData = intent.getBundleExtra("fillingData");
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");

        // Without the bundle there is nothing to fill, and without the receiver there is nobody to
        // answer, so no result is sent.
        if (fillingData == null || resultReceiver == null) {
            return;
        }

        // Fall back to the vault id when no vault uuid is given
        String vaultUuid = fillingData.getString("VAULT_UUID");
        if (vaultUuid == null) {
            // A vault id of 0 or less counts as absent, and vaultUuid stays null for the item
            // lookup.
            long vaultId = fillingData.getLong("vaultId", 0);
            if (vaultId > 0) {
                VaultB5 vault = AccountsCollection.getVaultB5(vaultId);
                // A vault id that no longer resolves is treated as a user cancel, so
                // RESULT_CANCELED is sent with no data.
                if (vault == null) {
                    onUserCanceled();
                    return;
                } else {
                    vaultUuid = vault.mUuid;
                }
            }
        }

        GenericItem item = FillingUtils.getGenericItem(this, fillingData.getString("itemUuid"), vaultUuid);
        // Starts as canceled, so when the item is not found the caller gets RESULT_CANCELED with
        // the bundle unchanged.
        int resultCode = RESULT_CANCELED;
        if (item != null) {
            VaultB5 vault = item.getVaultB5();
            // When the vault's parent account is frozen, the error screen replaces filling. Its
            // action reports an error, which finishes with no result.
            if (vault != null && vault.getParent().isFrozen()) {
                setContentView(R.layout.openyolo_base_activity);

                showFrozenAccountError(
                        B5Utils.getStyledAccountString(this, R.string.openyolo_account_frozen_fill_msg, vault.getParent()),
                        v -> onErrorOccurred(),
                        vault.getParent(),
                        false);
                // Returns without sending, because the error action sends the result later.
                return;
            }
            String packageName = fillingData.getString("packageName");
            String urlString = fillingData.getString("urlString");
            boolean isAccessibilityBrowser = KnownBrowsers.isAccessibilityBrowser(this, packageName);
            // Browsers are matched by the page URL. Apps are matched by the authentication domain
            // derived from their package name.
            boolean itemMatches = isAccessibilityBrowser ?
                    AutofillUtils.itemMatchesUrl(item, urlString) :
                    AutofillUtils.itemMatchesAuthDomain(item, AuthenticationDomain.fromPackageName(this, packageName));
            if (!itemMatches) {
                // Ask the user before filling an item that is not linked to the requesting app or site
                Intent confirmIntent = new Intent(this, AccessibilityConfirmItemActivity.class);
                confirmIntent.putExtra("resultReceiver", resultReceiver);
                confirmIntent.putExtra("fillingData", fillingData);
                confirmIntent.putExtra("itemUuid", item.mUuId);
                // The vault uuid is added only when the item has a vault, so the confirm screen's
                // lookup gets the same key this one used.
                if (vault != null) {
                    confirmIntent.putExtra("VAULT_UUID", vault.mUuid);
                }
                confirmIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(confirmIntent);
                // This screen finishes without sending; the confirm screen answers the forwarded
                // receiver.
                finish();
                return;
            }
            // The item data is added to the incoming bundle, and any TOTP is copied if needed,
            // before RESULT_OK is sent.
            FillingUtils.putItemDataInBundle(this, fillingData, item);
            FillingUtils.copyTotpToClipboardIfNeeded(this, item);
            resultCode = RESULT_OK;
        }

        resultReceiver.send(resultCode, fillingData);
        finish();
    }

    @Override
    public boolean shouldCancelOnTouchOutside() {
        return true;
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
