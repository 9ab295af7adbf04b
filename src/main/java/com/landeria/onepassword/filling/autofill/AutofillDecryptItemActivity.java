/*
 * Completes an autofill request for one known item without any UI of its own, unless the item's
 * account is frozen. The work sits in onResume and is skipped while the app is locked, so it runs
 * on a later resume once unlocked. It resolves the vault UUID, falling back to a numeric vault id,
 * loads the item, and either returns a dataset for the passed node ids or cancels. A frozen parent
 * account shows an error view instead, which cancels when dismissed.
 */
package com.landeria.onepassword.filling.autofill;

import android.content.Intent;
import android.view.autofill.AutofillId;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.filling.FillingBaseActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.item.GenericItem;

public class AutofillDecryptItemActivity extends FillingBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();

        // While locked nothing happens here; the activity stays open until a resume after unlock.
        if(!FillingUtils.isAppLocked()) {
            Intent intent = getIntent();
            AutofillId usernameNodeId = intent.getParcelableExtra("usernameNodeId");
            AutofillId passwordNodeId = intent.getParcelableExtra("passwordNodeId");
            AutofillId confirmPasswordNodeId = intent.getParcelableExtra("confirmPasswordNodeId");
            AutofillId otpNodeId = intent.getParcelableExtra("otpNode");

            String itemUuid = intent.getStringExtra("itemUuid");
            String vaultUuid = intent.getStringExtra("VAULT_UUID");
            if(vaultUuid == null) {
                // A missing or non-positive vaultId leaves vaultUuid null, and the item lookup is
                // still attempted with it.
                long vaultId = intent.getLongExtra("vaultId", 0);
                if(vaultId > 0) {
                    VaultB5 vault = AccountsCollection.getVaultB5(vaultId);
                    if(vault != null) {
                        vaultUuid = vault.mUuid;
                    } else {
                        onUserCanceled();
                    }
                }
            }

            GenericItem item = FillingUtils.getGenericItem(this, itemUuid, vaultUuid);

            if (item != null) {
                // The frozen check uses the vault's parent account; the error's action button
                // calls onErrorOccurred, which cancels.
                if(item.getVaultB5() != null && item.getVaultB5().getParent().isFrozen()) {
                    setContentView(R.layout.openyolo_base_activity);
                    showFrozenAccountError(
                            B5Utils.getStyledAccountString(this, R.string.openyolo_account_frozen_fill_msg, item.getVaultB5().getParent()),
                            v -> onErrorOccurred(),
                            item.getVaultB5().getParent(),
                            false);
                    // Returning skips finish so the error view stays on screen.
                    return;
                }
                // The TOTP copy happens only on the success path, before the result is set.
                FillingUtils.copyTotpToClipboardIfNeeded(AutofillDecryptItemActivity.this, item);
                Intent replyIntent = AutofillUtils.datasetIntentForItem(this, item, usernameNodeId, passwordNodeId, confirmPasswordNodeId, otpNodeId);
                setResult(RESULT_OK, replyIntent);
            } else {
                // An item that can't be loaded ends with RESULT_CANCELED and no dataset.
                setResult(RESULT_CANCELED);
            }
            this.finish();
        }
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

    //Dismiss when touched outside
    @Override
    public boolean shouldCancelOnTouchOutside() {
        return true;
    }
}
