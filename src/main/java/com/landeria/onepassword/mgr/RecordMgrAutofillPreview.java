/*
 * Keeps a SQLite store of login previews for autofill. Each preview row in autofill_data carries
 * the item, account and vault ids plus an enc_data column, and child rows in autofill_appid and
 * autofill_domain point back to it through data_id. initialLoad rebuilds the whole store inside
 * one transaction, and updateLoginPreviews replaces the rows of changed items one at a time. The
 * delete methods remove preview rows by account or by vault. The two lookups join the preview rows
 * with one child table and filter them with the vault clause from getWhereClause. Each preview is
 * built once with the keystore key, and a matching child record is attached only when the item's
 * account is not suspended.
 */
package com.landeria.onepassword.mgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewAppId;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewDomain;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewItem;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.orb.EntityManager;
import com.landeria.onepassword.orb.Expression;
import com.landeria.onepassword.orb.Expressions;
import com.landeria.onepassword.support.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.openyolo.protocol.AuthenticationDomain;

/**
 * This class is responsible for handling the tables for storing data required for the autofill preview features.
 *
 */
public class RecordMgrAutofillPreview extends EntityManager {

    /**
     * autofill_data is the parent table; the appid and domain tables link their rows to it through
     * data_id, and every query below aliases it as t1.
     */
    private static final String AUTOFILL_DATA_TABLE = "autofill_data";
    private static final String AUTOFILL_APPID_TABLE = "autofill_appid";
    private static final String AUTOFILL_DOMAIN_TABLE = "autofill_domain";

    public RecordMgrAutofillPreview(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Only autofill_data rows are deleted here, but the id counters of all three tables are reset.
     * Setting seq to 0 makes SQLite's AUTOINCREMENT hand out 1 as the next id for that table.
     */
    public void wipeOutData() {
        mDb.execSQL("delete from " + AUTOFILL_DATA_TABLE);
        mDb.execSQL("update SQLITE_SEQUENCE set seq=0 where name='" + AUTOFILL_DATA_TABLE + "'");
        mDb.execSQL("update SQLITE_SEQUENCE set seq=0 where name='" + AUTOFILL_APPID_TABLE + "'");
        mDb.execSQL("update SQLITE_SEQUENCE set seq=0 where name='" + AUTOFILL_DOMAIN_TABLE + "'");

        LogUtils.logAutofillMsg(mDb.getPath() + ": wiped out data.");
    }

    /**
     * The returned summary counts items, not detail rows. For example, three items where one has
     * two appIds and another has one appId give "Saved 3 ... (0 domains, 2 appIds)", because
     * appIdCount and domainCount each go up by at most one per item.
     */
    public String initialLoad(List<GenericItemBase> items, SecretKey key) throws Exception {
        LogUtils.logAutofillMsg("initialLoad: loading " + items.size() + " logins.");
        // The wipe runs before beginTransaction, so a failure later in the load rolls back only
        // the inserts and leaves the data table empty.
        wipeOutData();

        int perItemCnt = 0;
        int appIdCount = 0;
        int domainCount = 0;
        try {
            beginTransaction();
            // Save each item in encrypted form together with its appIds and domains.
            for (GenericItemBase genericItem : items) {
                // The preview must be saved before saveDetailRecords is called, because each child
                // row copies item.mId as its data_id.
                AutofillPreviewItem item = new AutofillPreviewItem().init(genericItem, key);
                saveOrUpdate(item);
                perItemCnt++;

                saveDetailRecords(item);

                List<AutofillPreviewAppId> appIds = item.getAppIds();
                if (appIds != null && !appIds.isEmpty()) {
                    appIdCount++;
                }

                List<AutofillPreviewDomain> domains = item.getDomains();
                if (domains != null && !domains.isEmpty()) {
                    domainCount++;
                }
            }

            endTransactionWithSuccess();
        } catch (Exception ex) {
            // Rolls back every preview already inserted in this load, then rethrows so the caller
            // sees the original failure.
            endTransactionWithFailure();
            throw ex;
        }

        return "Saved " + perItemCnt + " autofillPreview records" +
                " (" + domainCount + " domains, " + appIdCount + " appIds)";
    }

    /**
     * Builds the filter fragment used by both lookups, or returns null when there is nothing to
     * search. With primaryInAllVaults true and vaults [3,7] it returns " where  t1.account_id = 0
     * OR ( t1.vault_id IN (3,7))". With false and [3,7] it returns " where  t1.vault_id IN (3,7)".
     * With true and no vaults it returns " where  t1.account_id = 0 ". With false and no vaults it
     * returns null.
     */
    private String getWhereClause(Context context) {

        // There is no account table to join in the autofill db at this point, so if we have the accounts
        // cache loaded, get ids from there; otherwise, we have to access the b5 db to get the vault ids enabled
        // for autofill.
        int[] vaultIds;
        String logMessage;
        // When the accounts cache is loaded, the ids come from preferences; otherwise they are
        // read from the B5 database.
        if (AccountsCollection.hasAccounts()) {
            vaultIds = MyPreferencesMgr.getIdsForAllVaults(context);
            logMessage = "getWhereClause: got vaultIds from collection";
        } else {
            vaultIds = DbAdapter.getDbAdapter(context).getRecordMgrB5().getVaultIdsForAutofillPreview(context);
            logMessage = "getWhereClause: got vaultIds from db";
        }

        LogUtils.logAutofillMsg(logMessage + " vaults:" + (vaultIds != null ? vaultIds : 0));

        boolean primaryInAllVaults = MyPreferencesMgr.isPrimaryInAllVaults(context);

        // Both callers treat a null result as "no previews" and return null themselves.
        if (!primaryInAllVaults && (vaultIds == null || vaultIds.length == 0)) {
            return null;
        }

        String sql = " where ";
        if (primaryInAllVaults) {
            sql += " t1.account_id = 0 ";
        }

        String vaultWhereClause = null;
        if (vaultIds != null && vaultIds.length > 0) {
            vaultWhereClause = " t1.vault_id IN (";
            for (int i = 0; i < vaultIds.length; i++) {
                // Each id is followed by a comma except the last, which closes the IN list. The
                // ids are ints, so they are written straight into the SQL.
                vaultWhereClause = vaultWhereClause +vaultIds[i] + (i == vaultIds.length - 1 ? ")" : ",");
            }
        }

        if (primaryInAllVaults && vaultWhereClause != null) {
            sql = sql + " OR (" + vaultWhereClause + ")";
        } else if (!primaryInAllVaults) {
            sql = sql + vaultWhereClause;
        }

        return sql;
    }

    /**
     * Reads columns 0 to 5 by position, so every select that uses this must list id, item_id,
     * account_id, vault_id, fave_index and enc_data first and in that order. The callers read
     * columns 6 and 7 themselves.
     */
    private AutofillPreviewItem getRecordFromCursor(Cursor cursor) {
        AutofillPreviewItem item = new AutofillPreviewItem();
        item.mId = cursor.getInt(0);
        item.mItemId = cursor.getInt(1);
        item.mAccountId = cursor.getInt(2);
        item.mVaultId = cursor.getInt(3);
        item.mFavIndex = cursor.getInt(4);
        item.mEncryptedData = cursor.getString(5);
        return item;
    }

    /**
     * Returns null when the package name is empty, when no AuthenticationDomain can be built from
     * it, or when getWhereClause yields null. Otherwise it returns one preview per matching data
     * row, with its matching appIds attached.
     */
    public List<AutofillPreviewItem> getLoginPreviewsForPackageName(Context context, String packageName) throws Exception {
        AuthenticationDomain authenticationDomain = null;

        if (!TextUtils.isEmpty(packageName)) {
            authenticationDomain = AuthenticationDomain.fromPackageName(context, packageName);
        }

        if (authenticationDomain == null) {
            return null;
        }

        SecretKey key = B5CryptoUtils.getKeyFromKeystore("AUTOFILL_PREVIEW_KEY_NAME");
        String sql = "select t1.id, t1.item_id, t1.account_id, t1.vault_id, t1.fave_index, t1.enc_data, t2.appid_data , t2.id from " +
                AUTOFILL_DATA_TABLE + " t1 inner join  " +
                AUTOFILL_APPID_TABLE + " t2 on t1.id=t2.data_id ";
        String[] selectionArgs = null;

        String whereClause = getWhereClause(context);
        if (TextUtils.isEmpty(whereClause)) {
            return null;
        } else if (!TextUtils.isEmpty(authenticationDomain.toString())) {
            // Strips the keyword so the fragment can be wrapped in parentheses and ANDed with the
            // appid match. The parentheses keep the OR of the primary-vault case from swallowing
            // the appid condition.
            whereClause = whereClause.replace("where", "");

            sql = sql + " where (" + whereClause + ") and t2.appid_data = ?";
            // The appid string is passed as a bind argument, not concatenated into the SQL.
            selectionArgs = new String[]{authenticationDomain.toString()};
        }

        // At minimum, we need to have the vaults enabled for autofill preview in the criteria OR use the primary
        // vault OR both.

        List<Account> accounts = AccountsCollection.getAccounts();

        // Keyed by the preview row id, so a preview that joins to several appId rows collapses
        // into one entry.
        Map<Object, AutofillPreviewItem> previewMap = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(sql, selectionArgs);
            // An unusable cursor is reported as an error rather than as an empty result.
            if (cursor == null || cursor.isClosed()) {
                throw new AppInternalError("getLoginPreviewsForPackageName: unable to open cursor.");
            }

            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {

                    AutofillPreviewItem item = getRecordFromCursor(cursor);

                    // The appId is only attached to the item if the item's account is not suspended.
                    int itemAccountId = cursor.getInt(2);
                    AutofillPreviewAppId appId = new AutofillPreviewAppId();
                    appId.mAppIdData = cursor.getString(6);
                    appId.mDataId = item.mId;
                    appId.mId = cursor.getInt(7);

                    // The query result can contain the same item several times due to the join, so
                    // inflate each item only once and add the loaded detail objects to it.
                    if (previewMap.containsKey(item.mId)) {
                        // Later rows for the same preview reuse the first instance, so setData
                        // runs only once per preview.
                        item = previewMap.get(item.mId);
                    } else {
                        // set the item data with the key before the item is stored into the map.
                        item.setData(key);
                        previewMap.put(item.mId, item);
                    }

                    boolean isAccountSuspended = false;
                    // Account id 0 (the primary vault) is never checked and so never counts as
                    // suspended. Other ids are looked up with a linear scan of the cached
                    // accounts.
                    if (itemAccountId > 0) {
                        for (Account account : accounts) {
                            if ((account.mId == itemAccountId) &&
                                    account.mAcctState.equals(Enumerations.AccountStateEnum.SUSPENDED.getValue())) {
                                isAccountSuspended = true;
                                break;
                            }
                        }
                    }

                    // avoid loading ones for suspended accounts.
                    if (!isAccountSuspended) {
                        item.addAppId(appId);
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The order of the returned list follows HashMap iteration, not the query order.
        return new ArrayList<>(previewMap.values());
    }


    /**
     * Reduces the URL to its naked domain with XplatformUtils and matches it exactly against
     * web_domain. Returns null for an empty URL, an empty domain or a null where clause.
     */
    public List<AutofillPreviewItem> getLoginPreviewsForUrl(Context context, String webUrl) throws Exception {

        String webDomain = null;
        if (!TextUtils.isEmpty(webUrl)) {
            webDomain = XplatformUtils.INSTANCE.getNakedDomainForUrl(webUrl);
        }

        if (TextUtils.isEmpty(webDomain)) {
            return null;
        }

        SecretKey key = B5CryptoUtils.getKeyFromKeystore("AUTOFILL_PREVIEW_KEY_NAME");
        String sql = "select t1.id, t1.item_id, t1.account_id, t1.vault_id, t1.fave_index, t1.enc_data, t2.web_domain , t2.id from " +
                AUTOFILL_DATA_TABLE + " t1 inner join  " +
                AUTOFILL_DOMAIN_TABLE + " t2 on t1.id=t2.data_id ";

        // At minimum, we need to have the vaults enabled for autofill preview in the criteria OR use the primary
        // vault OR both.

        String whereClause = getWhereClause(context);
        if (TextUtils.isEmpty(whereClause)) {
            return null;
        } else {
            whereClause = whereClause.replace("where", "");
            // Same rewrite as in the package lookup, but here the domain condition is always added
            // and always bound.
            sql = sql + "where (" + whereClause + ") and t2.web_domain = ?";
        }

        List<Account> accounts = AccountsCollection.getAccounts();

        Map<Object, AutofillPreviewItem> previewMap = new HashMap<>();

        Cursor cursor = null;
        try {
            // The naked domain is the single bind argument for the trailing "t2.web_domain = ?".
            cursor = mDb.rawQuery(sql, new String[]{webDomain});
            if (cursor == null || cursor.isClosed()) {
                throw new AppInternalError("getLoginPreviewsForUrl: unable to open cursor.");
            }

            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {

                    AutofillPreviewItem item = getRecordFromCursor(cursor);

                    // The domain is only attached to the item if the item's account is not suspended.
                    int itemAccountId = cursor.getInt(2);
                    AutofillPreviewDomain domain = new AutofillPreviewDomain();
                    domain.mWebDomain = cursor.getString(6);
                    domain.mDataId = item.mId;
                    domain.mId = cursor.getInt(7);

                    // The query result can contain the same item several times due to the join, so
                    // inflate each item only once and add the loaded detail objects to it.
                    if (previewMap.containsKey(item.mId)) {
                        item = previewMap.get(item.mId);
                    } else {
                        // set the item data with the key before the item is stored into the map.
                        item.setData(key);
                        previewMap.put(item.mId, item);
                    }

                    // As in the appId lookup, account id 0 skips the suspension check, and the
                    // preview stays in the map even when its domain is dropped.
                    boolean isAccountSuspended = false;
                    if (itemAccountId > 0) {
                        for (Account account : accounts) {
                            if ((account.mId == itemAccountId) &&
                                    account.mAcctState.equals(Enumerations.AccountStateEnum.SUSPENDED.getValue())) {
                                isAccountSuspended = true;
                                break;
                            }
                        }
                    }

                    // avoid loading ones for suspended accounts.
                    if (!isAccountSuspended) {
                        item.addDomain(domain);
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return new ArrayList<>(previewMap.values());
    }

    /**
     * Processes each changed item in turn: it deletes the existing preview found by item and vault
     * id, re-adds a preview unless the item is trashed, and records the signed item id. No
     * transaction wraps the loop, so an exception stops it with earlier items already written and
     * their ids not yet removed from the loaded set. The returned string is only the opening
     * "processing" message.
     */
    public String updateLoginPreviews(List<GenericItemBase> updatedItems) throws Exception {
        String resultMsg = "UpdateLoginPreviews processing " + updatedItems.size() + " logins...";
        LogUtils.logAutofillMsg(resultMsg);

        SecretKey key = B5CryptoUtils.getKeyFromKeystore("AUTOFILL_PREVIEW_KEY_NAME");

        Set<Long> processedItemIds = new HashSet<>();

        for (GenericItemBase item : updatedItems) {
            long acctId = 0;
            long vaultId = 0;
            VaultB5 vault = item.getVaultB5();

            if (vault != null) {
                vaultId = vault.mId;
            }

            // A non-zero vault id can only come from a non-null vault, so getParent is reached
            // only when the vault exists.
            if (vaultId != 0) {
                acctId = vault.getParent().mId;
            }

            // ids of items without an account are recorded as negative values.
            long itemId = item.id;
            // For example, item 42 in the primary vault (account 0) is recorded as -42, while item
            // 42 under account 5 stays 42. The database calls below keep using the positive
            // item.id.
            if (acctId <= 0) {
                itemId *= -1;
            }

            // The existing row is found by item and vault id but deleted by account and item id.
            // Anything other than exactly one deleted row is thrown as an error.
            AutofillPreviewItem previewItem = queryItem(item.id, vaultId);
            if (previewItem != null) {
                LogUtils.logAutofillMsg("in DB PreviewItem: " + previewItem.mId + "vault:" +
                        previewItem.mVaultId + " itemId:" + previewItem.mItemId + " acctId:" + previewItem.mAccountId);
                // delete existing record for this item

                int rowsDeleted = mDb.delete(AUTOFILL_DATA_TABLE, "account_id=? and item_id=?",
                        new String[]{"" + acctId, "" + item.id});

                if (rowsDeleted != 1) { // delete should affect just one record.
                    String msg = "Failed to delete item:" + item.id + " vault:" + vaultId + " acct:" + acctId;
                    LogUtils.logAutofillMsg(msg);
                    throw new AppInternalError(msg);
                } else {
                    LogUtils.logAutofillMsg("Deleted item:" + item.id + " vault:" + vaultId + " acct:" + acctId);
                }
            }

            // mIsTrashed == 0 marks an item that is not trashed. A trashed item only has its old
            // preview deleted and is still counted as processed.
            if (item.mIsTrashed == 0) {
                // don't store trashed items.
                LogUtils.logAutofillMsg("Will be adding preview for vault:" + vaultId + " itemId:" + item.id + " acctId:" + acctId);

                long previewItemId;
                previewItem = new AutofillPreviewItem();
                previewItem.init(item, key);

                LogUtils.logAutofillMsg("Saving preview record:" + previewItem.mId + " itemId:" + item.id + " vault:" + vaultId);

                // saveOrUpdate's returned id is checked here; zero or a negative value aborts the
                // whole update.
                previewItemId = saveOrUpdate(previewItem);

                if (previewItemId <= 0) {
                    String msg = "Failed to update item:" + item.id + "previewItemId:" + previewItem.mId;
                    LogUtils.logAutofillMsg(msg);
                    throw new AppInternalError(msg);
                }

                LogUtils.logAutofillMsg("Created ItemId:" + item.id + " vault:" + vaultId + " acct:" + acctId + " previewItemId:" + previewItemId);

                // Now save the appIds and urls.
                saveDetailRecords(previewItem);
            }

            processedItemIds.add(itemId);
        }

        // remove the processed ids from the loaded item ids.
        if (!processedItemIds.isEmpty()) {
            // Only called when at least one item was processed; the ids are negative for items
            // without an account, as set above.
            AutofillPreviewPreferenceMgr.removeLoadedItemIds(mContext, processedItemIds);
        }

        return resultMsg;
    }

    /**
     * Returns the number of preview rows deleted; only autofill_data is touched here.
     */
    public int deletePreviewRecordsForAcct(long acctId) {
        return mDb.delete(AUTOFILL_DATA_TABLE, "account_id=?", new String[]{acctId + ""});
    }

    /**
     * Primary-vault previews are stored with account_id 0, the same value getWhereClause uses for
     * the primary vault.
     */
    public int deletePreviewRecordsForPrimaryVault() {
        return mDb.delete(AUTOFILL_DATA_TABLE, "account_id=?", new String[]{0 + ""});
    }

    /**
     * Returns how many preview rows held this vault id.
     */
    public int deletePreviewRecordsForVault(long vaultId) {
        return mDb.delete(AUTOFILL_DATA_TABLE, "vault_id=?", new String[]{vaultId + ""});
    }

    /**
     * Builds the query through the ORM on the field names mItemId and mVaultId rather than on
     * column names. It returns the first match or null when none exists.
     */
    private AutofillPreviewItem queryItem(long itemId, long vaultId) {
        Expression w = Expressions.and(Expressions.eq("mItemId", itemId),
                Expressions.eq("mVaultId", vaultId));

        List<AutofillPreviewItem> items = createQuery(AutofillPreviewItem.class).where(w).list();
        if (!items.isEmpty()) {
            return items.get(0);
        }

        return null;
    }

    /**
     * Precondition: the item has already been saved, so item.mId is its row id. Each child is
     * stamped with that id before it is saved. A child whose mId is still 0 after saveOrUpdate
     * counts as a failed insert and throws, which inside initialLoad rolls back the whole load.
     */
    private void saveDetailRecords(AutofillPreviewItem item) throws Exception {
        // Now save the appIds and urls.
        List<AutofillPreviewAppId> appIds = item.getAppIds();
        if (appIds != null && !appIds.isEmpty()) {
            for (AutofillPreviewAppId appId : appIds) {
                appId.mDataId = item.mId;
                saveOrUpdate(appId);
                if (appId.mId == 0) {
                    throw new AppInternalError("Failed to save appId for previewItem " + item.mId);
                }
            }
        }

        List<AutofillPreviewDomain> domains = item.getDomains();
        if (domains != null && !domains.isEmpty()) {
            for (AutofillPreviewDomain domain : domains) {
                domain.mDataId = item.mId;
                saveOrUpdate(domain);
                if (domain.mId == 0) {
                    throw new AppInternalError("Failed to save domain record for previewItem " + item.mId);
                }
            }
        }
    }
}
