package com.landeria.onepassword.inapp;

import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;

/**
 * Subclasses supply the feature in performPremiumFeature; this check decides whether it runs now,
 * only after the upgrade dialog, or not at all.
 */
public abstract class PremiumFeatureHandler {

    public void checkPremiumFeature(AbstractActivity callback, VaultB5 vault) {
        // determine vault type currently selected
        boolean isPrimaryVaultSelected = vault == null;

        // launch upgrade activity only if selecting primary vault
        // and vault data is previous version
        if (isPrimaryVaultSelected && !OnePassApp.isOpvFormat()) {
            // Primary vault data in the older format leads to the upgrade screen, and the feature
            // is not performed.
            ActivityHelper.launchOPVaultUpgradeActivity(callback);
            return;
        }

        // show premium dialog if nagging is required, the vault is primary, there are no accounts
        // and the app is not purchased
        if (isPrimaryVaultSelected && !AccountsCollection.hasAccounts() && !OnePassApp.isAppPurchased()) {
            int totalItemCount = OnePassApp.getNoOfItems();
            if (InAppUtils.isNaggingRequired(callback, false, totalItemCount)) {
                // The feature runs only if the user continues from the dialog.
                InAppUtils.showPremiumUpgradeDialog(totalItemCount, new PremiumUpgradeDialogHelper(callback) {
                    @Override
                    public void continueProcessing() {
                        PremiumFeatureHandler.this.performPremiumFeature();
                    }
                });
                return;
            }
        } else {
            // With accounts but none active, the feature never runs. Only the first frozen account
            // found gets its dialog.
            if (AccountsCollection.hasAccounts() && !AccountsCollection.hasActiveAccount()) {
                for (Account account : AccountsCollection.getAccounts()) {
                    if (account.isFrozen()) {
                        ActivityHelper.showAccountFrozenDialog(callback, account);
                        return;
                    }
                }
                // no active account: the feature is not performed
                return;
            }
        }

        // if dialog is not shown to user then continue processing
        performPremiumFeature();
    }

    public abstract void performPremiumFeature();

}
