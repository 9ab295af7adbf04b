package com.landeria.onepassword.mgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.landeria.onepassword.activity.GenericItemsStaticCollection;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountBilling;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.ItemUsage;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.UserOverview;
import com.landeria.onepassword.b5.dataobj.VaultAccess;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.files.FileUploadUtils;
import com.landeria.onepassword.b5.utils.ACLViolationError;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.db.DBHelperB5;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.TemplateTypesEnum;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.CategoryList;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.orb.EntityManager;
import com.landeria.onepassword.orb.Expression;
import com.landeria.onepassword.orb.Expressions;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jose4j.base64url.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record manager for the account (B5) data in B5.db: accounts with their keysets, templates,
 * billing and user overview, vaults with their access, items, and item usage. Items are stored
 * encrypted with their vault key, so building an item needs the unlocked vault from
 * AccountsCollection. All timestamps are in seconds. Lists are never null.
 */
public class RecordMgrB5 extends EntityManager {

    /**
     * View of B5.db (assets/database/view) with the number of items per vault, category and
     * trashed state.
     */
    private static final String ITEM_COUNTS_VIEW = "v_b5_item_counts";

    public RecordMgrB5(SQLiteDatabase db) {
        super(db);
    }

    //---------- ACCOUNTS --------------//

    /**
     * All stored accounts in the order they were added (the first is the main account), each with
     * its keysets, templates, vaults and vault access, billing and user overview. The accounts are
     * still locked.
     */
    public List<Account> getAccounts(Context context) throws AppInternalError {
        List<Account> accounts = createQuery(Account.class).asc("mId").list();
        for (Account account : accounts) {
            List<Keyset> keysets = createQuery(Keyset.class).where(Expressions.eq("mAccountId", account.mId)).asc("mId").list();
            for (Keyset keyset : keysets) {
                account.addKeyset(keyset);
            }

            List<Template> templates = createQuery(Template.class).where(Expressions.eq("mAccountId", account.mId)).list();
            for (Template template : templates) {
                template.loadAttrsFromJsonInternal(context);
                account.addTemplate(template);
            }

            List<VaultB5> vaults = createQuery(VaultB5.class).where(Expressions.eq("mAccountId", account.mId)).asc("mId").list();
            for (VaultB5 vault : vaults) {
                List<VaultAccess> accesses = createQuery(VaultAccess.class).where(Expressions.eq("mVaultId", vault.mId)).list();
                if (accesses.isEmpty()) {
                    vault.addVaultAccess();
                }
                for (VaultAccess access : accesses) {
                    vault.setVaultAccess(access);
                }
                account.addVault(vault);
            }

            List<AccountBilling> billings = createQuery(AccountBilling.class).where(Expressions.eq("mAccountId", account.mId)).limit(1).list();
            if (!billings.isEmpty()) {
                account.setAccountBilling(billings.get(0));
            }

            List<UserOverview> userOverviews = createQuery(UserOverview.class).where(Expressions.eq("mAccountId", account.mId)).limit(1).list();
            if (!userOverviews.isEmpty()) {
                account.setUserOverview(userOverviews.get(0));
            }
            LogUtils.logB5Msg("getAccounts: loaded " + account.mUuid + " (" + account.mId + ") keysets:" + keysets.size()
                    + " templates:" + templates.size() + " vaults:" + vaults.size());
        }
        return accounts;
    }

    /**
     * The first account stored, which is the main account; null when there is none.
     */
    public Account getMainAccount(Context context) throws AppInternalError {
        List<Account> accounts = getAccounts(context);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Saves the account after a sync: the account row with its login data encrypted under the
     * local master key, keysets (those marked for deletion are dropped), templates, billing and
     * user overview, and its vaults. Vaults gone from the account overview are deleted with their
     * items. Returns a log text.
     */
    public String processAccount(Context context, Account account) throws Exception {
        String log = "Saving account " + account.mUuid + "...";
        long now = System.currentTimeMillis() / 1000;
        boolean newAccount = account.mId <= 0;

        if (RecordMgr.getEncrKeyRec() == null || RecordMgr.getEncrKeyRec().getMasterKeyBa() == null) {
            throw new AppInternalError("processAccount: encryption key record is not set");
        }
        account.setEncrLogin();
        account.mEncrLogin = encryptLogin(context, account.getDecrLogin(), RecordMgr.getEncrKeyRec().getMasterKeyBa());

        if (account.getAcctOverview() != null) {
            account.mTemplateVersion = account.getAcctOverview().mTemplateVersion;
            account.mKeysetVersion = account.getAcctOverview().mKeysetVersion;
        }
        if (newAccount) {
            account.mCreatedAt = now;
        }
        account.mUpdatedAt = now;

        try {
            mDb.beginTransaction();

            if (saveOrUpdate(account) <= 0) {
                throw new AppInternalError("cannot save account " + account.mUuid);
            }
            log += " id=" + account.mId;

            // keysets and templates are written anew
            mDb.delete(DBHelperB5.KEYSETS_TABLE, "account_id=?", new String[]{"" + account.mId});
            account.removeXKeysts();
            for (Keyset keyset : account.getKeysets()) {
                keyset.mId = 0;
                keyset.mAccountId = account.mId;
                if (keyset.mCreatedAt == 0) {
                    keyset.mCreatedAt = now;
                }
                keyset.mUpdatedAt = now;
                saveOrUpdate(keyset);
            }
            log += "\nkeysets:" + account.getKeysets().size();

            mDb.delete(DBHelperB5.CATEGORIES_TABLE, "account_id=?", new String[]{"" + account.mId});
            for (Template template : account.getTemplates().values()) {
                template.mId = 0;
                template.mAccountId = account.mId;
                saveOrUpdate(template);
            }
            log += " templates:" + account.getTemplates().size();

            if (account.getAcctOverview() != null && account.getAcctOverview().getBillingOverview() != null) {
                saveOrUpdate(account.getAccountBilling());
            }
            if (account.getAcctOverview() != null && account.getAcctOverview().getUserOverview() != null) {
                saveOrUpdate(account.getUserOverview());
            }
            account.removeSaveIntitalBillingFlag();

            List<VaultB5> vaultsForDelete = account.getVaultsForDelete();
            if (vaultsForDelete != null) {
                for (VaultB5 vault : vaultsForDelete) {
                    deleteVaultRecords(vault.mId);
                    DbAdapter.getDbAdapter(context).getRecordMgrAutofillPreview().deletePreviewRecordsForVault(vault.mId);
                    account.addDeletedVaultToDelta(vault);
                    log += "\ndeleted vault " + vault.mUuid + " (" + vault.mId + ")";
                }
            }

            account.updateVaultDates();
            for (VaultB5 vault : account.getVaultsForUpdate()) {
                boolean newVault = vault.mId <= 0;
                vault.mAccountId = account.mId;
                saveOrUpdate(vault);
                saveOrUpdate(vault.getVaultAccess());
                if (newVault && !newAccount) {
                    account.addCreatedVaultToDelta(vault);
                }
                log += "\nsaved vault " + vault.mUuid + " (" + vault.mId + ")" + (newVault ? " new" : "");
            }

            mDb.setTransactionSuccessful();
            log += "\nDone.";
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        LogUtils.logB5Msg(log);
        return log;
    }

    /**
     * Removes every record of the account from B5.db and its autofill previews. In B5-only mode
     * the account's data is the only account data on the device. Returns a log text.
     */
    public String deleteAccount(Context context, Account account, boolean b5OnlyMode) throws AppInternalError {
        String log = "Deleting records of account " + account.mUuid + " (" + account.mId + ")" + (b5OnlyMode ? " [B5 only mode]" : "") + "...";
        String[] acctArgs = new String[]{"" + account.mId};
        try {
            mDb.beginTransaction();
            List<VaultB5> vaults = createQuery(VaultB5.class).where(Expressions.eq("mAccountId", account.mId)).list();
            for (VaultB5 vault : vaults) {
                log += "\nvault " + vault.mUuid + ": " + deleteVaultRecords(vault.mId) + " items";
            }
            log += "\nitem usages: " + mDb.delete(DBHelperB5.ITEM_USAGE_TABLE, "account_id=?", acctArgs);
            log += "\nkeysets: " + mDb.delete(DBHelperB5.KEYSETS_TABLE, "account_id=?", acctArgs);
            log += "\ntemplates: " + mDb.delete(DBHelperB5.CATEGORIES_TABLE, "account_id=?", acctArgs);
            log += "\nbilling: " + mDb.delete("account_billing", "account_id=?", acctArgs);
            log += "\nuser overview: " + mDb.delete("user_overview", "account_id=?", acctArgs);
            log += "\npersonal keys: " + mDb.delete("user_personal_keys", "account_id=?", acctArgs);
            int count = mDb.delete(DBHelperB5.ACCOUNT_TABLE, "id=?", acctArgs);
            if (count != 1) {
                throw new AppInternalError("deleteAccount: account " + account.mUuid + " (" + account.mId + ") count incorrect (" + count + ")");
            }
            mDb.setTransactionSuccessful();
        } catch (AppInternalError e) {
            throw e;
        } catch (Exception e) {
            throw new AppInternalError("deleteAccount " + account.mUuid + ": " + Utils.getExceptionName(e));
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        GenericItemsStaticCollection.clearB5ItemsCollection();
        log += "\nautofill previews: " + DbAdapter.getDbAdapter(context).getRecordMgrAutofillPreview().deletePreviewRecordsForAcct(account.mId);
        log += "\nDone.";
        LogUtils.logB5Msg(log);
        return log;
    }

    public void changeSuspendAcctStatus(Account account) {
        ContentValues cv = new ContentValues();
        cv.put("account_state", account.mAcctState);
        cv.put("updated_at", System.currentTimeMillis() / 1000);
        int count = mDb.update(DBHelperB5.ACCOUNT_TABLE, cv, "id=?", new String[]{"" + account.mId});
        LogUtils.logB5Msg("account " + account.mUuid + " (" + account.mId + ") state=" + account.mAcctState + " saved:" + (count == 1));
    }

    public String updateLastAuth(long accountId) {
        ContentValues cv = new ContentValues();
        long now = System.currentTimeMillis() / 1000;
        cv.put("last_auth_at", now);
        int count = mDb.update(DBHelperB5.ACCOUNT_TABLE, cv, "id=?", new String[]{"" + accountId});
        return "Updated last auth time of account " + accountId + " to " + now + " (" + (count == 1 ? "OK" : "not found") + ")";
    }

    /**
     * Encrypts the login data of every unlocked account held in AccountsCollection under the new
     * local master key, in the OPV format the new key belongs to (in account-only mode, the format
     * of the account key that RecordMgr holds), and saves it. Returns a log text.
     */
    public String updateAccountLogins(byte[] newMasterKey) throws Exception {
        String log = "Updating logins of " + AccountsCollection.getAccounts().size() + " accounts...";
        try {
            mDb.beginTransaction();
            for (Account account : AccountsCollection.getAccounts()) {
                String decrLogin = account.getDecrLogin();
                if (TextUtils.isEmpty(decrLogin)) {
                    // a suspended account is held locked, its login data stays as it is
                    log += "\n" + account.mUuid + " (" + account.mId + ") is locked, skipped.";
                    continue;
                }
                String encrLogin = MyPreferencesMgr.isB5OnlyMode(OnePassApp.getAppContext())
                        ? encryptLogin(OnePassApp.getAppContext(), decrLogin, newMasterKey)
                        : Base64.encode(EncryptionUtils.encryptItemSecureData(decrLogin, newMasterKey));
                ContentValues cv = new ContentValues();
                cv.put("enc_login", encrLogin);
                int count = mDb.update(DBHelperB5.ACCOUNT_TABLE, cv, "id=?", new String[]{"" + account.mId});
                if (count != 1) {
                    throw new AppInternalError("cannot update login of account " + account.mUuid + " (" + account.mId + ")");
                }
                account.mEncrLogin = encrLogin;
                log += "\n" + account.mUuid + " (" + account.mId + ") updated.";
            }
            mDb.setTransactionSuccessful();
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return log;
    }

    //---------- VAULTS --------------//

    public void updateVaultContentVersion(VaultB5 vault) {
        ContentValues cv = new ContentValues();
        cv.put("content_version", vault.mContentVersion);
        int count = mDb.update(DBHelperB5.VAULTS_TABLE, cv, "id=?", new String[]{"" + vault.mId});
        LogUtils.logB5Msg("vault " + vault.mUuid + " (" + vault.mId + ") contentVersion=" + vault.mContentVersion + " saved:" + (count == 1));
    }

    /**
     * Ids of the stored vaults shown in autofill previews: all vaults less those the user excluded
     * from "all vaults" (a single vault in B5-only mode is never excluded).
     */
    public int[] getVaultIdsForAutofillPreview(Context context) {
        List<VaultB5> vaults = createQuery(VaultB5.class).asc("mId").list();
        Set<String> excludedUuids = MyPreferencesMgr.getAllVaultsExcludedUuids(context);
        boolean singleB5OnlyVault = MyPreferencesMgr.isB5OnlyMode(context) && vaults.size() == 1;
        List<Integer> ids = new ArrayList<>();
        for (VaultB5 vault : vaults) {
            if (!excludedUuids.contains(vault.mUuid) || singleB5OnlyVault) {
                ids.add((int) vault.mId);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    //---------- ITEMS --------------//

    /**
     * The item with its details decrypted, archived and deleted ones included; null when the vault
     * holds no such item or only its tombstone.
     */
    public GenericItem getItem(String itemUuid, VaultB5 vault) throws Exception {
        if (vault == null || TextUtils.isEmpty(itemUuid)) {
            return null;
        }
        List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.eq("mItemUuid", itemUuid),
                Expressions.eq("mVaultId", vault.mId), notTombstonedExpr())).list();
        if (items.isEmpty()) {
            return null;
        }
        if (items.size() > 1) {
            LogUtils.logB5Msg("ERROR: duplicate rec: " + itemUuid + " vault:" + vault.mUuid);
        }
        return getGenericItem(items.get(0), vault);
    }

    /**
     * Every item of the vault, archived, deleted and tombstoned ones included.
     */
    public List<GenericItemBase> getAllItems(VaultB5 vault) throws AppInternalError {
        return getItemBaseList(createQuery(ItemB5.class).where(Expressions.eq("mVaultId", vault.mId)).list(), vault, false);
    }

    /**
     * Live items of the vault with the template; a null template gives all live items.
     */
    public List<GenericItemBase> getItemsForTemplate(Template template, VaultB5 vault) throws AppInternalError {
        Expression expr = Expressions.and(Expressions.eq("mVaultId", vault.mId), notArchivedExpr(), notTombstonedExpr());
        if (template != null) {
            expr = Expressions.and(expr, Expressions.eq("mTemplateUuid", template.mUuid));
        }
        return getItemBaseList(createQuery(ItemB5.class).where(expr).list(), vault, true);
    }

    public List<GenericItemBase> getItemsForTag(int[] ids, VaultB5 vault) throws AppInternalError {
        return getItemsForTag(ids, vault, false);
    }

    /**
     * Items with the given row ids, in the vault or, with a null vault, in any unlocked vault.
     * Archived and deleted ones only with includeTrashed. Sorted.
     */
    public List<GenericItemBase> getItemsForTag(int[] ids, VaultB5 vault, boolean includeTrashed) throws AppInternalError {
        if (ids == null || ids.length == 0) {
            return new ArrayList<>();
        }
        Expression expr = Expressions.and(Expressions.in("mId", ids), notTombstonedExpr());
        if (!includeTrashed) {
            expr = Expressions.and(expr, notArchivedExpr());
        }
        if (vault != null) {
            expr = Expressions.and(expr, Expressions.eq("mVaultId", vault.mId));
        }
        return getItemBaseList(createQuery(ItemB5.class).where(expr).list(), vault, true);
    }

    /**
     * Full items (details decrypted) for the row ids, e.g. to rewrite their tags.
     */
    public List<GenericItem> getGenericItems(int[] ids) {
        List<GenericItem> result = new ArrayList<>();
        if (ids == null || ids.length == 0) {
            return result;
        }
        List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.in("mId", ids), notTombstonedExpr())).list();
        for (ItemB5 itemB5 : items) {
            try {
                VaultB5 vault = AccountsCollection.getVaultB5(itemB5.mVaultId);
                if (vault != null) {
                    result.add(getGenericItem(itemB5, vault));
                }
            } catch (Exception e) {
                LogUtils.logB5Msg("getGenericItems: cannot get item " + itemB5.mItemUuid + " (" + Utils.getExceptionName(e) + ")");
            }
        }
        return result;
    }

    public List<GenericItemBase> getFavorites(VaultB5 vault) throws AppInternalError {
        Expression expr = Expressions.and(Expressions.eq("mVaultId", vault.mId), notArchivedExpr(), notTombstonedExpr(),
                Expressions.gt("mFavIndex", 0));
        return getItemBaseList(createQuery(ItemB5.class).where(expr).list(), vault, true);
    }

    /**
     * Archived items of the vault (trashed=1), sorted when sort is set.
     */
    public List<GenericItemBase> getArchivedItems(VaultB5 vault, boolean sort) throws AppInternalError {
        Expression expr = Expressions.and(Expressions.eq("mVaultId", vault.mId), Expressions.eq("mIsTrashed", 1), notTombstonedExpr());
        return getItemBaseList(createQuery(ItemB5.class).where(expr).list(), vault, sort);
    }

    public int getArchivedItemsCount(VaultB5 vault) {
        return getItemCount(vault.mId, 1);
    }

    /**
     * Number of live items of the vault, archived and deleted ones not counted.
     */
    public int getItemCount(long vaultId) {
        return getItemCount(vaultId, 0);
    }

    /**
     * Live items of the vault counted per template; null when the vault has none.
     */
    public CategoryList getCategories(VaultB5 vault) throws Exception {
        CategoryList categories = null;
        Cursor c = null;
        try {
            c = mDb.rawQuery("select category_uuid, no_of_items from " + ITEM_COUNTS_VIEW
                            + " where vault_id=? and trashed=0 and category_uuid!=?",
                    new String[]{"" + vault.mId, TemplateTypesEnum.TOMBSTONE.getUuid()});
            if (c.moveToFirst()) {
                categories = new CategoryList();
                do {
                    Template template = vault.getParent().getTemplate(c.getString(0));
                    if (template == null) {
                        template = new Template(c.getString(0));
                    }
                    categories.add(new Category(template, c.getInt(1)));
                } while (c.moveToNext());
                LogUtils.logB5Msg("categories of vault " + vault.mUuid + ": " + categories.size() + " total items:" + categories.getCategoryItemsCount());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return categories;
    }

    /**
     * The stored item with its parent vault set when the vault is unlocked; null when missing.
     */
    public ItemB5 queryItem(String itemUuid, long vaultId) throws AppInternalError {
        List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.eq("mItemUuid", itemUuid),
                Expressions.eq("mVaultId", vaultId))).list();
        if (items.isEmpty()) {
            return null;
        }
        ItemB5 item = items.get(0);
        VaultB5 vault = AccountsCollection.getVaultB5(vaultId);
        if (vault != null) {
            item.setParent(vault);
        }
        return item;
    }

    /**
     * All stored items in the account's vaults except tombstones, without parent vault.
     */
    public List<ItemB5> queryItemsForAccount(Account account) {
        List<VaultB5> vaults = createQuery(VaultB5.class).where(Expressions.eq("mAccountId", account.mId)).list();
        if (vaults.isEmpty()) {
            return new ArrayList<>();
        }
        int[] vaultIds = new int[vaults.size()];
        for (int i = 0; i < vaultIds.length; i++) {
            vaultIds[i] = (int) vaults.get(i).mId;
        }
        return createQuery(ItemB5.class).where(Expressions.and(Expressions.in("mVaultId", vaultIds), notTombstonedExpr())).list();
    }

    /**
     * Live login and password items of all unlocked vaults, details decrypted. Items that cannot
     * be decrypted are logged and left out.
     */
    public List<GenericItem> queryItemsForWatchtower() {
        List<GenericItem> result = new ArrayList<>();
        Expression typeExpr = Expressions.or(Expressions.eq("mTemplateUuid", TemplateTypesEnum.LOGIN.getUuid()),
                Expressions.eq("mTemplateUuid", TemplateTypesEnum.PASSWORD.getUuid()));
        for (Account account : AccountsCollection.getAccounts()) {
            if (account.getVaults() == null) {
                continue;
            }
            for (VaultB5 vault : account.getVaults()) {
                List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.eq("mVaultId", vault.mId),
                        notArchivedExpr(), typeExpr)).asc("mId").list();
                for (ItemB5 itemB5 : items) {
                    try {
                        result.add(getGenericItem(itemB5, vault));
                    } catch (Exception e) {
                        LogUtils.logWtMsg("queryItemsForWatchtower: cannot get item " + itemB5.mItemUuid + " (" + Utils.getExceptionName(e) + ")");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Live logins of all unlocked vaults, for loading into the autofill preview database.
     */
    public List<GenericItemBase> getLoginsForAutofillPreview() throws AppInternalError {
        List<GenericItemBase> result = new ArrayList<>();
        for (Account account : AccountsCollection.getAccounts()) {
            if (account.getVaults() == null) {
                continue;
            }
            for (VaultB5 vault : account.getVaults()) {
                List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.eq("mVaultId", vault.mId),
                        notArchivedExpr(), Expressions.eq("mTemplateUuid", TemplateTypesEnum.LOGIN.getUuid()))).list();
                result.addAll(getItemBaseList(items, vault, false));
            }
        }
        return result;
    }

    /**
     * Items of the vault changed locally and not uploaded yet, with the parent vault set.
     */
    public List<ItemB5> getUpdatedItems(VaultB5 vault) throws AppInternalError {
        List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.eq("mVaultId", vault.mId),
                Expressions.gt("mLocalEditCount", 0), notTombstonedExpr())).asc("mId").list();
        for (ItemB5 item : items) {
            item.setParent(vault);
        }
        return items;
    }

    /**
     * Live document items of the account changed locally, whose file may wait for upload, with
     * the parent vault set.
     */
    public List<ItemB5> getUpdatedDocuments(Account account) throws AppInternalError {
        List<ItemB5> result = new ArrayList<>();
        if (account.getVaults() == null) {
            return result;
        }
        for (VaultB5 vault : account.getVaults()) {
            List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.eq("mVaultId", vault.mId),
                    Expressions.eq("mTemplateUuid", TemplateTypesEnum.DOCUMENT.getUuid()), notArchivedExpr(),
                    Expressions.gt("mLocalEditCount", 0))).list();
            for (ItemB5 item : items) {
                item.setParent(vault);
                result.add(item);
            }
        }
        return result;
    }

    //---------- SAVING ITEMS --------------//

    /**
     * Saves an item edited in the app: its overview and details are encrypted with the vault key
     * and the row is marked for upload. Creating needs the vault's create permission, archiving or
     * restoring the archive permission, other changes the update permission.
     */
    public boolean saveItem(GenericItem item) throws Exception {
        VaultB5 vault = item.getVaultB5();
        if (vault == null) {
            throw new AppInternalError("saveItem: item " + item.mUuId + " has no vault");
        }
        if (item.isTombstoned()) {
            throw new AppInternalError("item " + item.mUuId + " is tombstoned, cannot save");
        }
        if (vault.getDecryptedVaultKeyBa() == null) {
            throw new AppInternalError("saveItem: vault " + vault.mUuid + " is not unlocked");
        }
        long now = System.currentTimeMillis() / 1000;

        ItemB5 itemB5 = TextUtils.isEmpty(item.mUuId) ? null : queryItem(item.mUuId, vault.mId);
        if (itemB5 == null) {
            if (!vault.canCreate()) {
                throw new ACLViolationError("cannot create items in vault " + vault.mUuid);
            }
            itemB5 = new ItemB5();
            itemB5.mItemUuid = TextUtils.isEmpty(item.mUuId) ? Utils.getShortUuid() : item.mUuId;
            itemB5.mVaultId = vault.mId;
            itemB5.mTemplateUuid = getTemplateUuid(item);
            itemB5.mCreatedAt = item.mCreatedDate > 0 && item.mCreatedDate <= now ? item.mCreatedDate : now;
        } else if (itemB5.mIsTrashed != item.mIsTrashed) {
            if (!vault.canArchive()) {
                throw new ACLViolationError("cannot archive items in vault " + vault.mUuid);
            }
        } else if (!vault.canUpdate()) {
            throw new ACLViolationError("cannot update items in vault " + vault.mUuid);
        }

        item.setSubtitle();
        // A new item may carry its overview only as open contents (a new document: title, size, no parsed overview).
        JSONObject overview = item.mOverviewJson != null ? new JSONObject(item.mOverviewJson.toString())
                : !TextUtils.isEmpty(item.mOpenContents) ? new JSONObject(item.mOpenContents) : new JSONObject();
        RecordMgr.addUrlsToJson(overview, item);
        overview.put("title", item.mTitle != null ? item.mTitle : overview.optString("title", null));
        overview.put("url", !TextUtils.isEmpty(item.mPrimaryUrl) ? item.mPrimaryUrl : null);
        overview.put("ainfo", !TextUtils.isEmpty(item.mSubtitle) ? item.mSubtitle : null);
        if (item.getAllAppIds() != null) {
            JSONArray appIds = new JSONArray();
            for (GenericItemBase.AppIdentifier appId : item.getAllAppIds()) {
                appIds.put(appId.toJsonObject());
            }
            overview.put("appIds", appIds);
        }
        PasswordStrength passStrength = item.getPasswordStrength();
        if (passStrength != null) {
            overview.put("pgrng", passStrength.getPgrng());
            overview.put("pbe", passStrength.getPbe());
            overview.put("ps", passStrength.getPs());
        }
        JSONArray tags = new JSONArray();
        if (item.getTags() != null) {
            for (String tag : item.getTags()) {
                tags.put(tag);
            }
        }
        overview.put("tags", tags);
        String details = TextUtils.isEmpty(item.mSecureContent) ? "{}" : item.mSecureContent;

        String keyId = vault.getVaultKey().getKeyId();
        itemB5.mEncryptedOverview = B5CryptoUtils.encryptAes256Gcm(overview.toString(), vault.getDecryptedVaultKeyBa(), keyId);
        itemB5.mEncryptedDetails = B5CryptoUtils.encryptAes256Gcm(details, vault.getDecryptedVaultKeyBa(), keyId);
        itemB5.mChangerUuid = vault.getParent().mUserUuid;
        itemB5.mIsTrashed = item.mIsTrashed;
        itemB5.mFavIndex = item.isFavorite() ? Math.max(itemB5.mFavIndex, 1) : 0;
        itemB5.mUpdatedAt = item.preserveDatesOnSave() && item.mUpdatedDate > 0 ? item.mUpdatedDate : now;
        itemB5.mLocalEditCount++;

        try {
            mDb.beginTransaction();
            if (saveOrUpdate(itemB5) <= 0) {
                throw new AppInternalError("failure saving item " + itemB5.mItemUuid);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logB5Msg("Cannot save record " + itemB5.mItemUuid + ":" + Utils.getStacktraceString(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        LogUtils.logB5Msg("saved item " + itemB5.mItemUuid + " (" + itemB5.mId + ") vault:" + vault.mUuid + " edits:" + itemB5.mLocalEditCount);

        item.id = itemB5.mId;
        item.mUuId = itemB5.mItemUuid;
        item.mCreatedDate = itemB5.mCreatedAt;
        item.mUpdatedDate = itemB5.mUpdatedAt;
        GenericItemsStaticCollection.removeItemB5(item.id);

        if (mContext != null) {
            // staged attachment files move to the upload folder of the saved item
            if (item.hasPendingFilesForUpload()) {
                itemB5.setParent(vault);
                FileUploadUtils.INSTANCE.movePendingSaveFilesForUpload(mContext, itemB5);
            }
            if (TemplateTypesEnum.LOGIN.getUuid().equals(itemB5.mTemplateUuid)
                    && AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(mContext)) {
                AutofillPreviewPreferenceMgr.addItemIdsForAutofillDbLoad(mContext, Collections.singleton(itemB5.mId));
            }
        }
        return true;
    }

    /**
     * Stores an item as it is, e.g. downloaded from the server or changed by the sync. An item
     * without row id replaces the stored item with the same uuid in its vault. Returns a log text.
     */
    public String saveItem(Context context, ItemB5 item) throws Exception {
        ItemB5 existing = null;
        if (item.mId <= 0) {
            List<ItemB5> items = createQuery(ItemB5.class).where(Expressions.and(Expressions.eq("mItemUuid", item.mItemUuid),
                    Expressions.eq("mVaultId", item.mVaultId))).limit(1).list();
            if (!items.isEmpty()) {
                existing = items.get(0);
                item.mId = existing.mId;
            }
        }
        try {
            mDb.beginTransaction();
            if (saveOrUpdate(item) <= 0) {
                throw new AppInternalError("failure saving item " + item.mItemUuid);
            }
            mDb.setTransactionSuccessful();
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        GenericItemsStaticCollection.removeItemB5(item.mId);
        String log = "saved item " + item.mItemUuid + " (" + item.mId + ") ver:" + item.mItemVersion + (existing != null ? " updated" : " new");

        // a new version of a document replaces the local copy of its file
        if (existing != null && existing.mItemVersion != item.mItemVersion && item.getParent() != null
                && TemplateTypesEnum.DOCUMENT.getUuid().equals(item.mTemplateUuid)) {
            log += "\n" + B5Utils.deleteDocumentFolder(context, item);
        }
        return log;
    }

    /**
     * Marks the item deleted (trashed=2) for upload, which needs the vault's delete permission,
     * queues a login for removal from the autofill previews and removes the local copy of its
     * document.
     */
    public void deleteItem(Context context, GenericItem item) throws Exception {
        VaultB5 vault = item.getVaultB5();
        if (vault == null) {
            throw new AppInternalError("deleteItem: item " + item.mUuId + " has no vault");
        }
        if (!vault.canDelete()) {
            throw new ACLViolationError("cannot delete items in vault " + vault.mUuid);
        }
        ItemB5 itemB5 = queryItem(item.mUuId, vault.mId);
        if (itemB5 == null) {
            throw new AppInternalError("deleteItem: item " + item.mUuId + " not found in vault " + vault.mUuid);
        }
        itemB5.mIsTrashed = 2;
        itemB5.mFavIndex = 0;
        itemB5.mUpdatedAt = System.currentTimeMillis() / 1000;
        itemB5.mLocalEditCount++;
        try {
            mDb.beginTransaction();
            if (saveOrUpdate(itemB5) <= 0) {
                throw new AppInternalError("failure deleting item " + itemB5.mItemUuid);
            }
            mDb.setTransactionSuccessful();
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        item.mIsTrashed = 2;
        GenericItemsStaticCollection.removeItemB5(itemB5.mId);
        if (TemplateTypesEnum.LOGIN.getUuid().equals(itemB5.mTemplateUuid)
                && AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(context)) {
            AutofillPreviewPreferenceMgr.addItemIdsForAutofillDbLoad(context, Collections.singleton(itemB5.mId));
        }
        itemB5.setParent(vault);
        LogUtils.logB5Msg("deleted item " + itemB5.mItemUuid + " (" + itemB5.mId + ")\n" + B5Utils.deleteDocumentFolder(context, itemB5));
    }

    /**
     * Turns the item into a tombstone after it was deleted on the server: no longer listed, not
     * uploaded, its usage and local document removed. False when the vault has no live item with
     * that uuid.
     */
    public boolean tombstoneItem(Context context, String itemUuid, long vaultId) throws AppInternalError {
        ItemB5 itemB5 = queryItem(itemUuid, vaultId);
        if (itemB5 == null || TemplateTypesEnum.TOMBSTONE.getUuid().equals(itemB5.mTemplateUuid)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("category_uuid", TemplateTypesEnum.TOMBSTONE.getUuid());
        cv.put("trashed", 2);
        cv.put("fave_index", 0);
        cv.put("local_edit_count", 0);
        cv.put("updated_at", System.currentTimeMillis() / 1000);
        int count = mDb.update(DBHelperB5.ITEM_B5_TABLE, cv, "id=?", new String[]{"" + itemB5.mId});
        if (count != 1) {
            return false;
        }
        mDb.delete(DBHelperB5.ITEM_USAGE_TABLE, "item_uuid=? and vault_uuid in (select uuid from vaults where id=?)",
                new String[]{itemUuid, "" + vaultId});
        GenericItemsStaticCollection.removeItemB5(itemB5.mId);
        if (itemB5.getParent() != null) {
            LogUtils.logB5Msg(B5Utils.deleteDocumentFolder(context, itemB5));
        }
        return true;
    }

    public void saveFavorite(GenericItemBase item) throws Exception {
        List<GenericItemBase> items = new ArrayList<>();
        items.add(item);
        saveFavoritesInBulk(items);
    }

    /**
     * The first item decides: if it is a favorite, all are removed from the favorites, otherwise
     * all are added. Each change is marked for upload.
     */
    public void saveFavoritesInBulk(List<GenericItemBase> items) throws Exception {
        long favIndex = items.get(0).isFavorite() ? 0 : 1;
        long now = System.currentTimeMillis() / 1000;
        try {
            mDb.beginTransaction();
            for (GenericItemBase item : items) {
                mDb.execSQL("update items set fave_index=?, updated_at=?, local_edit_count=local_edit_count+1 where id=?",
                        new Object[]{favIndex, now, item.id});
            }
            for (GenericItemBase item : items) {
                item.mFavIndex = favIndex > 0 ? "1" : null;
                GenericItemsStaticCollection.removeItemB5(item.id);
            }
            mDb.setTransactionSuccessful();
            LogUtils.logB5Msg("saveFavoritesInBulk: " + items.size() + " items fav:" + favIndex);
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    //---------- UPLOAD BOOKKEEPING --------------//

    /**
     * Re-encrypts overview and details with new IVs and gives an item never uploaded a valid uuid,
     * so it passes validateBeforeUpload. Returns a log text.
     */
    public String fixItemForUpload(ItemB5 item) {
        String log = "Fixing item " + item.mItemUuid + " (" + item.mId + ") for upload...";
        try {
            VaultB5 vault = item.getParent();
            if (vault == null || vault.getDecryptedVaultKeyBa() == null) {
                return log + " vault is not unlocked, skipped.";
            }
            String keyId = vault.getVaultKey().getKeyId();
            String overview = B5CryptoUtils.decryptItemEncrData(vault.getDecryptedVaultKeyBa(), new JSONObject(item.mEncryptedOverview));
            String details = B5CryptoUtils.decryptItemEncrData(vault.getDecryptedVaultKeyBa(), new JSONObject(item.mEncryptedDetails));
            item.mEncryptedOverview = B5CryptoUtils.encryptAes256Gcm(overview, vault.getDecryptedVaultKeyBa(), keyId);
            item.mEncryptedDetails = B5CryptoUtils.encryptAes256Gcm(details, vault.getDecryptedVaultKeyBa(), keyId);
            log += " re-encrypted.";
            if (!Utils.isShortUuidValid(item.mItemUuid) && item.mItemVersion == 0) {
                item.mItemUuid = Utils.getShortUuid();
                log += " new uuid " + item.mItemUuid + ".";
            }
            saveOrUpdate(item);
            GenericItemsStaticCollection.removeItemB5(item.mId);
            log += " Done.";
        } catch (Exception e) {
            log += " failed: " + Utils.getExceptionName(e);
        }
        return log;
    }

    /**
     * The server accepted the item with this version: the uploaded edits are no longer pending.
     */
    public String updateItemAfterUpload(ItemB5 item, int version) {
        mDb.execSQL("update items set version=?, local_edit_count=max(local_edit_count-?, 0), rejected_build_version=0, "
                + "rejection_reason=null where id=?", new Object[]{version, item.mLocalEditCount, item.mId});
        item.mItemVersion = version;
        item.mLocalEditCount = 0;
        item.mRejectedBuildVer = 0;
        item.mRejectionReason = null;
        GenericItemsStaticCollection.removeItemB5(item.mId);
        return "updated item " + item.mItemUuid + " (" + item.mId + ") to ver:" + version;
    }

    /**
     * The server refused the item: it is not sent again before the app version changes.
     */
    public String updateFailedItemAfterUpload(String itemUuid, String errMsg) {
        ContentValues cv = new ContentValues();
        cv.put("rejected_build_version", (int) Utils.getClientVersionCode());
        cv.put("rejection_reason", errMsg);
        int count = mDb.update(DBHelperB5.ITEM_B5_TABLE, cv, "uuid=?", new String[]{itemUuid});
        return "marked item " + itemUuid + " as rejected (" + count + " record(s))";
    }

    /**
     * Saves the overview and details the migration changed and marks the item for upload.
     */
    public void updateItemAfterMigration(ItemB5 item) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("overview", item.mEncryptedOverview);
        cv.put("details", item.mEncryptedDetails);
        cv.put("updated_at", System.currentTimeMillis() / 1000);
        try {
            mDb.beginTransaction();
            int count = mDb.update(DBHelperB5.ITEM_B5_TABLE, cv, "id=?", new String[]{"" + item.mId});
            if (count != 1) {
                throw new AppInternalError("updateItemAfterMigration: item " + item.mItemUuid + " count incorrect (" + count + ")");
            }
            mDb.execSQL("update items set local_edit_count=local_edit_count+1 where id=?", new Object[]{item.mId});
            mDb.setTransactionSuccessful();
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        item.mLocalEditCount++;
        GenericItemsStaticCollection.removeItemB5(item.mId);
    }

    //---------- ITEM USAGE --------------//

    /**
     * Counts one use of the item (vault items only), to be reported to the server.
     */
    public void saveItemUsage(GenericItemBase item) throws AppInternalError {
        VaultB5 vault = item.getVaultB5();
        if (vault == null || vault.getParent() == null) {
            return;
        }
        try {
            long accountId = vault.getParent().mId;
            List<ItemUsage> usages = createQuery(ItemUsage.class).where(Expressions.and(Expressions.eq("mAccountId", accountId),
                    Expressions.eq("mVaultUuId", vault.mUuid), Expressions.eq("mItemUuid", item.mUuId))).limit(1).list();
            ItemUsage usage;
            if (usages.isEmpty()) {
                usage = new ItemUsage(accountId, vault.mUuid, item.mUuId);
            } else {
                usage = usages.get(0);
                usage.mUsageCounter++;
                usage.mLocalEditCount++;
            }
            usage.mLastUsedAt = System.currentTimeMillis() / 1000;
            usage.mLastUsedVer = item.getItemVersion();
            if (saveOrUpdate(usage) <= 0) {
                throw new AppInternalError("cannot save item usage for " + item.mUuId);
            }
            LogUtils.logB5Msg("saved item usage " + usage.printInfo());
        } catch (AppInternalError e) {
            throw e;
        } catch (Exception e) {
            throw new AppInternalError("cannot save item usage for " + item.mUuId + ": " + Utils.getExceptionName(e));
        }
    }

    /**
     * Usage records of the vault; with notSyncedOnly only those not reported yet.
     */
    public List<ItemUsage> getItemUsagesForVault(VaultB5 vault, boolean notSyncedOnly) {
        Expression expr = Expressions.and(Expressions.eq("mAccountId", vault.getParent().mId), Expressions.eq("mVaultUuId", vault.mUuid));
        if (notSyncedOnly) {
            expr = Expressions.and(expr, Expressions.gt("mLocalEditCount", 0));
        }
        return createQuery(ItemUsage.class).where(expr).asc("mId").list();
    }

    /**
     * The usages were reported to the server.
     */
    public String updateItemUsageAfterSync(List<ItemUsage> usages) {
        int count = 0;
        try {
            mDb.beginTransaction();
            for (ItemUsage usage : usages) {
                ContentValues cv = new ContentValues();
                cv.put("local_edit_count", 0);
                count += mDb.update(DBHelperB5.ITEM_USAGE_TABLE, cv, "id=?", new String[]{"" + usage.mId});
                usage.mLocalEditCount = 0;
            }
            mDb.setTransactionSuccessful();
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return "marked " + count + " of " + usages.size() + " item usages as synced";
    }

    //---------- HELPERS --------------//

    /**
     * Builds list items from the rows; with a null vault each row's unlocked vault is taken from
     * AccountsCollection. Rows whose vault is unknown or that cannot be decrypted are logged and
     * left out. Built items are cached in GenericItemsStaticCollection.
     */
    private List<GenericItemBase> getItemBaseList(List<ItemB5> items, VaultB5 vault, boolean sort) {
        List<GenericItemBase> result = new ArrayList<>();
        for (ItemB5 itemB5 : items) {
            VaultB5 itemVault = vault != null ? vault : AccountsCollection.getVaultB5(itemB5.mVaultId);
            if (itemVault == null) {
                continue;
            }
            try {
                GenericItemBase item = GenericItemsStaticCollection.getItemB5(itemB5.mId);
                if (item == null || item.getVaultB5() != itemVault) {
                    itemB5.setParent(itemVault);
                    item = new GenericItemBase(itemB5);
                    GenericItemsStaticCollection.addItemB5(item);
                }
                result.add(item);
            } catch (AppInternalError e) {
                LogUtils.logB5Msg("cannot get item " + itemB5.mItemUuid + " (" + Utils.getExceptionName(e) + ")");
            }
        }
        if (sort && !result.isEmpty()) {
            Utils.sortItems(result);
        }
        return result;
    }

    private GenericItem getGenericItem(ItemB5 itemB5, VaultB5 vault) throws Exception {
        itemB5.setParent(vault);
        GenericItem item = new GenericItem(itemB5).init();
        item.setTags();
        return item;
    }

    private int getItemCount(long vaultId, int trashed) {
        Cursor c = null;
        try {
            c = mDb.rawQuery("select sum(no_of_items) from " + ITEM_COUNTS_VIEW + " where vault_id=? and trashed=? and category_uuid!=?",
                    new String[]{"" + vaultId, "" + trashed, TemplateTypesEnum.TOMBSTONE.getUuid()});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            LogUtils.logB5Msg("getItemCount vault:" + vaultId + " trashed:" + trashed + " " + Utils.getExceptionName(e));
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes the vault with its access, items and their usage; returns the number of items.
     */
    private int deleteVaultRecords(long vaultId) {
        String[] args = new String[]{"" + vaultId};
        mDb.delete(DBHelperB5.ITEM_USAGE_TABLE, "vault_uuid in (select uuid from vaults where id=?)", args);
        int count = mDb.delete(DBHelperB5.ITEM_B5_TABLE, "vault_id=?", args);
        mDb.delete(DBHelperB5.VAULT_ACCESS_TABLE, "vault_id=?", args);
        mDb.delete(DBHelperB5.VAULTS_TABLE, "id=?", args);
        GenericItemsStaticCollection.clearB5ItemsCollection();
        return count;
    }

    private String getTemplateUuid(GenericItem item) {
        if (item.getTemplate() != null) {
            return item.getTemplate().mUuid;
        }
        String templateUuid = CategoryEnum.getCategoryUuidForItemTypeId(item.mTypeId);
        return !TextUtils.isEmpty(templateUuid) ? templateUuid : TemplateTypesEnum.LOGIN.getUuid();
    }

    /**
     * Encrypts the account login data the way Account.unlock reads it back: {data, iv} JSON under
     * the key record in B5-only mode, otherwise Base64 of the OPV or legacy encryption.
     */
    private String encryptLogin(Context context, String decrLogin, byte[] masterKey) throws Exception {
        if (MyPreferencesMgr.isB5OnlyMode(context)) {
            return B5CryptoUtils.encryptAes256Gcm(decrLogin, masterKey, RecordMgr.getEncrKeyRec().getKid());
        } else if (OnePassApp.isOpvFormat()) {
            return Base64.encode(EncryptionUtils.encryptItemSecureData(decrLogin, masterKey));
        }
        return Base64.encode(EncryptionMgr.encrypt(decrLogin.getBytes(CommonConstants.UTF_8), masterKey));
    }

    private Expression notArchivedExpr() {
        return Expressions.eq("mIsTrashed", 0);
    }

    private Expression notTombstonedExpr() {
        return Expressions.neq("mTemplateUuid", TemplateTypesEnum.TOMBSTONE.getUuid());
    }
}
