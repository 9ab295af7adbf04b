package com.landeria.onepassword.inapp;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;

/**
 * Gate for actions that change an item. Subclasses supply the change in runAction;
 * performActionIfAllowed runs it at once (on the calling thread, before returning) when the vault
 * and its account allow it, and otherwise tells the user why and does not run it.
 */
public abstract class ItemActionHandler {

    public abstract void runAction();

    /**
     * @param vault the account vault of the item, or null for the local vault
     */
    public void performActionIfAllowed(AbstractActivity activity, VaultB5 vault) {
        if (vault != null) {
            // a frozen account is read-only until its billing is sorted out
            Account account = vault.getParent();
            if (account != null && account.isFrozen()) {
                ActivityHelper.showAccountFrozenDialog(activity, account);
                return;
            }
            // a read-only vault
            if (!vault.canUpdate()) {
                ActivityHelper.showPermissionsDialog(activity, R.string.missing_update_permission_msg, vault);
                return;
            }
        } else {
            // the local vault: changes need a purchase, an active account or the trial
            int noOfItems = OnePassApp.getNoOfItems();
            if (!InAppUtils.isProFeaturesAvailable(noOfItems)) {
                // with accounts but none active, the frozen one explains why
                if (AccountsCollection.hasAccounts()) {
                    for (Account account : AccountsCollection.getAccounts()) {
                        if (account.isFrozen()) {
                            ActivityHelper.showAccountFrozenDialog(activity, account);
                            return;
                        }
                    }
                }
                // buy-only mode: the action runs only after a completed purchase
                InAppUtils.showPremiumUpgradeDialog(noOfItems, new PremiumUpgradeDialogHelper(activity) {
                    @Override
                    public void continueProcessing() {
                        runAction();
                    }
                });
                return;
            }
        }

        runAction();
    }
}
