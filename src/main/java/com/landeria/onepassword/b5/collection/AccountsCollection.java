/*
 * Keeps one static, process-wide list of unlocked accounts and answers lookups over it: accounts
 * by account or user uuid, vaults by uuid or numeric id, and templates by uuid or document type.
 * unlockAccountsSync fills the list by loading accounts from the activity's record manager,
 * unlocking each one and passing the unlocked ones to addAcct. Lookups walk accounts in list order
 * and return the first match, or null when none matches. Entry 0 of the list is treated as the
 * master account, and the first vault that getAccountVaultsSorted returns for it is its personal
 * vault.
 */
package com.landeria.onepassword.b5.collection;

import android.text.TextUtils;

import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A class to hold all accounts. A list of active(unlocked) accounts is found here.
 */
public class AccountsCollection {

    /**
     * Insertion order matters because index 0 is the master account. addAcct keeps uuids unique by
     * replacing in place rather than appending a duplicate.
     */
    private static List<Account> mAccounts = new ArrayList<>();//active(unlocked) accounts

    public static boolean hasAccounts() {
        return !mAccounts.isEmpty();
    }

    /**
     * An account counts as active only when it is not frozen, so an empty list or a list of frozen
     * accounts gives false.
     */
    public static boolean hasActiveAccount() {
        for (Account account : mAccounts) {
            if (!account.isFrozen()) return true;
        }
        return false;
    }

    /**
     * Returns the shared list itself, not a copy, so anything a caller adds or removes changes
     * every later lookup.
     */
    public static List<Account> getAccounts() {
        return mAccounts;
    }

    /**
     * Linear search on mUuid that stops at the first match.
     */
    public static Account getAccount(String accountUuid) {
        if (!mAccounts.isEmpty()) {
            for (Account account : mAccounts) {
                if (account.mUuid.equals(accountUuid))
                    return account;
            }
        }
        return null;
    }

    /**
     * Same search as getAccount, but keyed on mUserUuid.
     */
    public static Account getAccountFromUserUuid(String userUuid) {
        if (!mAccounts.isEmpty()) {
            for (Account account : mAccounts) {
                if (account.mUserUuid.equals(userUuid))
                    return account;
            }
        }
        return null;
    }

    /**
     * Returns null both when the account is not in the list and when it has no template whose enum
     * value is DOCUMENT.
     */
    public static Template getDocumentTemplate(String accountUuid) throws AppInternalError {
        Account account = getAccount(accountUuid);
        if (account == null) return null;
        List<Template> templates = account.getTemplatesAsList();
        for (Template template : templates) {
            if (template.getEnumValue().equals(Enumerations.TemplateTypesEnum.DOCUMENT))
                return template;
        }
        return null;
    }

    /**
     * Searches every account, suspended ones included, and stops at the first account whose
     * getVault finds this uuid.
     */
    public static VaultB5 getVaultB5(String vaultUuid) {
        List<Account> accounts = AccountsCollection.getAccounts();
        VaultB5 foundVault = null;

        for (Account account : accounts) {
            VaultB5 vaultB5 = account.getVault(vaultUuid);
            if (vaultB5 != null) {
                foundVault = vaultB5;
                break;
            }
        }
        return foundVault;
    }

    public static VaultB5 getVaultB5(String accountUuid, String vaultUuid) {
        Account account = getAccount(accountUuid);
        if (account != null) {
            return account.getVault(vaultUuid);
        }
        return null;
    }

    /**
     * Matches on the numeric mId across all vaults of all accounts, not on the uuid.
     */
    public static VaultB5 getVaultB5(long vaultId) {
        List<Account> accounts = AccountsCollection.getAccounts();
        for (Account account : accounts) {
            List<VaultB5> vaults = account.getVaults();
            for (VaultB5 vault : vaults) {
                if (vault.mId == vaultId) {
                    return vault;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the vault lookups, this skips suspended accounts, so a template held only by a
     * suspended account yields null.
     */
    public static Template getTemplate(String templUuid) {
        List<Account> accounts = AccountsCollection.getAccounts();
        Template foundTemplate = null;

        for (Account account : accounts) {
            if (account.isSuspended()) continue;

            Template template = account.getTemplate(templUuid);
            if (template != null) {
                foundTemplate = template;
                break;
            }
        }
        return foundTemplate;
    }

    /**
     * Insert-or-replace keyed on mUuid. A known account keeps its index but its object is swapped,
     * so the master account stays at index 0 after a re-unlock. A new uuid is appended at the end.
     */
    public static void addAcct(Account account) {
        if (!mAccounts.isEmpty()) {
            for (int i = 0; i < mAccounts.size(); i++) {
                if (mAccounts.get(i).mUuid.equals(account.mUuid)) {
                    mAccounts.set(i, account);
                    return;
                }
            }
        }
        mAccounts.add(account);
    }

    /**
     * Matches by uuid, not by object identity, and removes only the first hit. Removing through
     * the iterator avoids a ConcurrentModificationException while the loop runs.
     */
    public static void removeAccount(Account account) {
        if (!mAccounts.isEmpty()) {
            for (Iterator<Account> iterator = mAccounts.iterator(); iterator.hasNext(); ) {
                Account item = iterator.next();
                if (item.mUuid.equals(account.mUuid)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public static List<String> getAllVaultsUuids() {
        List<String> allVaultsIds = new ArrayList<>();
        List<Account> accounts = AccountsCollection.getAccounts();
        for (Account account : accounts) {
            List<VaultB5> vaults = account.getVaults();
            for (VaultB5 vault : vaults) {
                allVaultsIds.add(vault.mUuid);
            }
        }
        return allVaultsIds;
    }

    /**
     * ArrayUtils.add returns a new array one element longer on each call. An account with three
     * vaults therefore builds arrays of length 1, 2 and 3, and an unknown uuid returns the empty
     * array.
     */
    public static int[] getAllVaultsIdsForAccount(String accountUuid) {
        int[] allVaultsIds = new int[0];
        Account account = getAccount(accountUuid);
        if (account != null) {
            List<VaultB5> vaults = account.getVaults();
            for (VaultB5 vault : vaults) {
                allVaultsIds = ArrayUtils.add(allVaultsIds, (int) vault.mId);
            }
        }
        return allVaultsIds;
    }

    /**
     * True as soon as one non-suspended account has at least one vault, whether or not that vault
     * is unlocked.
     */
    public static boolean isAllVaultModeEnabled() {
        boolean allVaultModeEnabled = false;
        List<Account> accounts = AccountsCollection.getAccounts();

        for (Account account : accounts) {
            List<VaultB5> vaults = account.getVaults();
            if (!account.isSuspended() && !vaults.isEmpty()) {
                allVaultModeEnabled = true;
                break;
            }
        }

        return allVaultModeEnabled;
    }

    /**
     * Builds a new list holding only the unlocked vaults, so the sort never reorders the account's
     * own list. Returns null for a null account.
     */
    public static List<VaultB5> getAccountVaultsSorted(Account account) {
        if (account != null) {
            List<VaultB5> vaultB5List = account.getVaults();
            List<VaultB5> tmpList = new ArrayList<>();
            for (VaultB5 vaultB5 : vaultB5List) {
                if (vaultB5.isUnlocked()) {
                    tmpList.add(vaultB5);
                }
            }

            //sort vaults now. Personal vault first and Everyone vault last
            Collections.sort(tmpList, new Comparator<VaultB5>() {
                @Override
                public int compare(VaultB5 item1, VaultB5 item2) {
                    if (item1.equals(item2)) {
                        return 0;
                    }
                    // The item1 checks run first, so a Personal vault compared with an Everyone
                    // vault gives -1 whichever role each plays. Any other pair falls through to
                    // locale-aware Collator order on names, so "Home" sorts before "Work".
                    if (item1.isPersonal() || item2.isEveryone()) return -1;
                    else if (item2.isPersonal() || item1.isEveryone()) return 1;

                    Collator compairer = Collator.getInstance();
                    return compairer.compare(item1.getName(), item2.getName());
                }
            });
            return tmpList;
        }
        return null;
    }

    /**
     * Unlocks each stored account with unlock(activity, null). A non-empty return string marks an
     * error, but the loop goes on to the remaining accounts. Only accounts that report isUnlocked
     * are added, so an account that failed stays out of the collection. The result carries the
     * accumulated log text and whether any error occurred.
     */
    public static UnlockingAccountResult unlockAccountsSync(AbstractActivity activity) throws AppInternalError {
        long startTimeMs = System.currentTimeMillis();
        boolean unlockingAccountsError = false;
        List<Account> accounts = activity.getRecordMgrB5().getAccounts(activity);
        String unlockAcctMsg;
        if (accounts != null && !accounts.isEmpty()) {
            unlockAcctMsg = "---Unlocking Accounts---\nLoaded " + accounts.size() + " accounts.";
            for (Account account : accounts) {
                unlockAcctMsg += "\nUnlocking " + account.mUuid + " (" + account.mId + ")  suspended:" + (account.isSuspended() ? "T" : "F") + " ...";

                long startTime = System.currentTimeMillis();
                String errMesg = account.unlock(activity, null);
                if (!TextUtils.isEmpty(errMesg)) {
                    unlockingAccountsError = true;
                    unlockAcctMsg += "\nERROR:" + errMesg;
                } else {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    unlockAcctMsg += "\nDone. (" + elapsedTime + " ms) .";
                }
                if (account.isUnlocked()) {
                    unlockAcctMsg += "\nUnlocked   (uuid: " + account.mUuid + " user:" + account.mUserUuid + ")";
                    AccountsCollection.addAcct(account);
                }
            }
            unlockAcctMsg += "\n";

            // The total elapsed time is reported only when no account returned an error message.
            if (unlockingAccountsError)
                unlockAcctMsg += "Some accounts failed to unlock";
            else {
                long elapsedTimeMs = System.currentTimeMillis() - startTimeMs;
                unlockAcctMsg += "All accounts unlocked OK for " + elapsedTimeMs + " ms.";
            }

        } else {
            unlockAcctMsg = "---Unlocking Accounts---";
            unlockAcctMsg += "\nNo accounts to unlock";
        }

        return new UnlockingAccountResult(unlockAcctMsg, unlockingAccountsError);
    }

    /**
     * Carries the log text of one unlocking pass and whether any account returned an error during
     * it.
     */
    public static class UnlockingAccountResult {
        boolean mEndedWithErrors;
        String mUnlockingMsg;

        public UnlockingAccountResult(String unlockingMsg, boolean endedWithErrors) {
            mEndedWithErrors = endedWithErrors;
            mUnlockingMsg = unlockingMsg;
        }

        public String getUnlockingMsg() {
            return mUnlockingMsg;
        }

        public boolean endedInError() {
            return mEndedWithErrors;
        }
    }

    /**
     * False on an empty list. Otherwise true only when the uuid equals that of the account at
     * index 0.
     */
    public static boolean isMasterAccount(String accountUuid) {
        //the first account in the list is the main account
        if (AccountsCollection.hasAccounts()) {
            return getAccounts().get(0).mUuid.equals(accountUuid);
        }
        return false;
    }

    /**
     * Because the sort puts Personal vaults first, this is the master account's Personal vault
     * when that vault is unlocked. Otherwise it is the first unlocked vault in sort order. Returns
     * null when the list is empty or no vault is unlocked.
     */
    public static VaultB5 getMasterAccountPersonalVault() {
        VaultB5 vaultB5 = null;

        //the first account in the list is the main account
        if (AccountsCollection.hasAccounts()) {
            Account account = getAccounts().get(0);
            List<VaultB5> myVaults = AccountsCollection.getAccountVaultsSorted(account);
            if (myVaults != null && (myVaults.size() > 0)) {
                vaultB5 = myVaults.get(0);
            }
        }
        return vaultB5;
    }
}
