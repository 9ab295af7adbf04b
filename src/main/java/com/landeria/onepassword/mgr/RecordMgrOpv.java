/*
 * Keeps vault records in the local SQLite database: items with their encrypted detail rows,
 * folders, bands and local profiles. The overriding methods check OnePassApp.isOpvFormat() and
 * defer to RecordMgr when it is false; otherwise they work on the items, item_details, folders and
 * profiles tables, mostly scoped by the profile id from getEncrKeyRec(). An item's overview is
 * encrypted with the overview key, its own item key is wrapped with the master key, and its detail
 * data is encrypted with that item key, so reads unwrap in that order and writes rewrap in
 * reverse. Local edits set updated_flag to 1 and stamp tx_timestamp, and the band column (the
 * first uuid character) groups flagged items for getUpdatedBands and removeUpdatedItemsFlag.
 */
package com.landeria.onepassword.mgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.GenericItemsStaticCollection;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.backup.BackupTaskAbs;
import com.landeria.onepassword.crypto.MyPBKDF2Engine;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.TemplateTypesEnum;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.CategoryList;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.orb.Expression;
import com.landeria.onepassword.orb.Expressions;
import com.landeria.onepassword.orb.Query;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.JSONUtils;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.dataobj.Band;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.FolderOpv;
import com.landeria.onepassword.wifi.dataobj.ItemOpv;
import com.landeria.onepassword.wifi.dataobj.ItemOpvDetail;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionException;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.landeria.onepassword.orb.Expressions.and;

/**
 * Record manager for the OPV storage layout, layered on RecordMgr, whose mDb handle, createQuery,
 * saveOrUpdate, getItem and getInClause it reuses. It keeps no state of its own: every query reads
 * the current profile id and keys from getEncrKeyRec() at call time, so a key record must be
 * loaded before any profile-scoped method runs.
 */
public class RecordMgrOpv extends RecordMgr {

    public RecordMgrOpv(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Passing null skips the uuid condition, so this returns whichever profile row the query
     * yields first, or null when the profiles table is empty.
     */
    public LocalProfile getLocalProfile() throws Exception {
        return getLocalProfile(null);
    }

    public LocalProfile getLocalProfile(String profileUuid) throws Exception {
        // An empty or null uuid leaves the query unfiltered; a non-empty one narrows it to that
        // uuid. Either way only the first row is kept, so duplicate uuids resolve to one record
        // and a missing one gives null.
        Query q = createQuery(LocalProfile.class);
        if (!TextUtils.isEmpty(profileUuid)) {
            q = q.where(uuIdExpr(profileUuid));
        }
        q = q.limit(1);
        List<LocalProfile> profList = q.list();
        return profList == null || profList.isEmpty() ? null : profList.get(0);
    }

    /**
     * Snapshot of the current profile's items as uuid to tx_timestamp; it includes trashed and
     * tombstoned rows, and is null when there are none.
     */
    public Map<String, Long> getExistingItemsMap() {
        return getExistingRecordsHt("items");
    }

    /**
     * Same snapshot for folders of the current profile: uuid to tx_timestamp, null when the table
     * has no rows for this profile.
     */
    public Map<String, Long> getExistingFoldersMap() {
        return getExistingRecordsHt("folders");
    }

    @Override
    public void setFolderId(GenericItem itemDest, String folderUuid) throws Exception {
        // Moves one item into a folder, or out of every folder when folderUuid is empty, and marks
        // the item as changed so sync sends it. The row is matched by uuid and current profile id.
        if (!OnePassApp.isOpvFormat()) {
            super.setFolderId(itemDest, folderUuid);
        } else {
            try {
                LogUtils.logMsg("setFolderId " + (TextUtils.isEmpty(folderUuid) ? "null" : folderUuid) + " item=" + itemDest.mUuId);
                mDb.beginTransaction();
                ContentValues cv = new ContentValues();
                // Timestamps in this class are Unix seconds, so milliseconds are divided by 1000;
                // updated_at and tx_timestamp get the same value.
                long now = System.currentTimeMillis() / 1000;
                cv.put("updated_at", now);
                cv.put("updated_flag", 1);
                cv.put("tx_timestamp", now);

                // Clearing the folder stores a null folder_uuid with folder_id 0, the same pair
                // deleteFolder and saveItemInternal use for items with no folder.
                if (TextUtils.isEmpty(folderUuid)) {
                    cv.putNull("folder_uuid");
                    cv.put("folder_id", 0);
                } else {
                    cv.put("folder_uuid", folderUuid);
                    // Only a non-trashed folder is found here; for a trashed or unknown uuid
                    // getFolder returns null, reading its id throws, and the catch below logs and
                    // rethrows so no row changes.
                    long folderId = getFolder(folderUuid, false).id;
                    cv.put("folder_id", folderId);
                }
                int recordCnt = mDb.update("items", cv, "uuId=? and profile_id=?", new String[]{
                        itemDest.mUuId,
                        "" + getEncrKeyRec().getProfileId()
                });
                LogUtils.logMsg("setFolderId success:" + (recordCnt == 1));
                // Exactly one row must change; zero (unknown uuid or other profile) or more than
                // one throws, and since setTransactionSuccessful is never reached the finally
                // block rolls the update back.
                if (recordCnt != 1) {
                    throw new Exception("ERROR setting folderUuid=" + (!TextUtils.isEmpty(folderUuid) ? folderUuid : "NULL")
                            + " on item uuid=" + itemDest.mUuId + " record count=" + recordCnt);
                } else {
                    mDb.setTransactionSuccessful();
                }
            } catch (Exception e) {
                LogUtils.logMsg("Cannot setFolderId:" + folderUuid + ":" + Utils.getExceptionName(e));
                throw e;
            } finally {
                // endTransaction runs only while a transaction is open, which covers both the
                // committed path and an exception thrown before or after beginTransaction.
                if (mDb.inTransaction()) {
                    mDb.endTransaction();
                }
            }
        }
    }

    @Override
    protected GenericItem getItemInternal(String uuid, boolean includeArchived) throws Exception {
        // Builds a fully decrypted GenericItem from the item row and its detail row. With
        // includeArchived false the lookup is limited to non-trashed rows of the current profile
        // and a miss throws; with it true any row with that uuid counts and a miss returns null.
        if (!OnePassApp.isOpvFormat()) {
            return super.getItemInternal(uuid, includeArchived);
        } else {
            ItemOpv opv = getItemOpv(uuid, includeArchived);
            if (opv == null) {
                if (!includeArchived) {
                    throw new Exception("ERROR: opv item " + uuid + " does not exist !");
                } else {
                    return null;
                }
            } else {
                ItemOpvDetail opvd = getItemOpvDetail(opv.id);
                // Every item row needs a matching item_details row; its absence is treated as an
                // error in both modes.
                if (opvd == null) {
                    throw new Exception("ERROR: detail for opv item " + uuid + " does not exist !");
                } else {
                    GenericItem gi = new GenericItem(opv);
                    String decryptedOverview = null;
                    LogUtils.logMsg("------------- getItemInternal  item uuid=" + uuid + "-------------");
                    // Decryption order matters: the overview uses the profile overview key, the
                    // item key is unwrapped with the master key, and only that item key can open
                    // the secure data.
                    decryptedOverview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(opv.mOverviewRaw), getEncrKeyRec().getOverviewKeyBa());
                    LogUtils.logMsg("decrypted overview");
                    byte[] itemKey = EncryptionUtils.decrypItemKey(Base64.decodeBase64(opv.mItemKeyRaw), getEncrKeyRec().getMasterKeyBa());
                    LogUtils.logMsg("decrypted itemKey len=" + itemKey.length);
                    String decryptedSecureContent = EncryptionUtils.decryptItemSecureData(Base64.decodeBase64(opvd.mSecureData), itemKey);
                    LogUtils.logMsg("decrypted secureContent.\n---------------------");
                    gi.mSecureContent = decryptedSecureContent;
                    gi.mOpenContents = decryptedOverview;
                    gi.setItemKeyBa(itemKey);
                    // The plaintext overview is JSON; its url and ainfo fields become the primary
                    // URL and subtitle, and optString turns a missing field into an empty string
                    // rather than failing.
                    JSONObject opFields = new JSONObject(decryptedOverview);
                    gi.setPrimaryUrl(opFields.optString("url"));
                    gi.mSubtitle = opFields.optString("ainfo");
                    return gi.init();
                }

            }
        }
    }

    @Override
    public void deleteFolder(GenericItemBase folder) throws Exception {
        // Trashes a folder and its whole non-trashed subtree rather than deleting rows: every
        // folder in the set loses its parent link and gets trashed=1, and every item inside any of
        // them is detached, trashed and unfavorited. Both updates are flagged as changed so sync
        // sends them.
        if (!OnePassApp.isOpvFormat()) {
            super.deleteFolder(folder);
        } else {
            LogUtils.logMsg("deleting folder:" + folder.mUuId);
            Set<String> uuIds = new HashSet<>();
            // The set starts with the folder itself, so a folder with no children still produces a
            // one-element IN list.
            getChildrenUuidsForParentFolder(uuIds, folder.mUuId);
            Iterator<String> iter = uuIds.iterator();

            // Builds a literal list such as in ( 'F1' , 'F2' ) from the collected uuids; the set's
            // iteration order decides the order, which does not affect the match.
            String inC = "in (";
            while (iter.hasNext()) {
                // quotes inside a uuid are doubled so it stays a single SQL literal
                String uuid = iter.next();
                inC += " '" + (uuid == null ? null : uuid.replace("'", "''")) + "' ";
                if (iter.hasNext()) {
                    inC += ",";
                }
            }
            inC += ")";
            long now = System.currentTimeMillis() / 1000;
            // Shared SET fragment putting the same Unix-second value into updated_at and
            // tx_timestamp of both statements.
            final String cv = " " + "updated_at" + " = " + now + ", " + "tx_timestamp" + "=" + now + " ";

            final String updFolders = "update folders set parent_uuid=null, parent_id=0, updated_flag=1, trashed=1, "
                    + cv + "  where uuid " + inC;
            final String updItems = "update items set "
                    + " folder_uuid=null, folder_id=0, trashed=1 ," + "updated_flag" + "=1, fave_index = 0, "
                    + cv + "  where folder_uuid " + inC;

            // Both statements are limited to the current profile, so folders or items of another
            // profile with a matching uuid stay as they are.
            final String profileEx = " and profile_id=" + getEncrKeyRec().getProfileId();

            final String sql1 = updFolders + profileEx;
            final String sql2 = updItems + profileEx;

            try {
                // The folder and item updates commit together or not at all; a failure in either
                // statement rolls back both.
                mDb.beginTransaction();
                LogUtils.logMsg("doing part1=>" + sql1);
                mDb.execSQL(sql1);
                LogUtils.logMsg("done. doing part2=>" + sql2);
                mDb.execSQL(sql2);
                LogUtils.logMsg("done");

                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtils.logMsg("Cannot delete folders :" + Utils.getExceptionName(e));
                throw e;
            } finally {
                if (mDb.inTransaction()) {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Removes every folder row with id above 0 for all profiles in one transaction and reports the
     * count; rows with id 0 or below stay. Items keep their folder references.
     */
    public String deleteAllFolders() {
        try {
            mDb.beginTransaction();
            int count = mDb.delete("folders", " id > 0", null);
            mDb.setTransactionSuccessful();
            return "Deleted " + count + " folders record(s).";
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Depth-first walk that adds folderUuid and then each non-trashed child of the current
     * profile, recursing into each child before moving to the next. Because the set is shared,
     * results from all levels collect in it; errors are only logged, so the set may hold a partial
     * subtree.
     */
    private void getChildrenUuidsForParentFolder(Set<String> uuids, String folderUuid) {
        uuids.add(folderUuid);
        Cursor cursor = null;
        try {
            String sql = "select uuid from folders where parent_uuid=? and profile_id="
                    + getEncrKeyRec().getProfileId() + " and trashed=0";
            LogUtils.logMsg("getChildredUuids... sql=>" + sql);
            cursor = mDb.rawQuery(sql, new String[]{folderUuid});
            // getCount is checked first so an empty result skips the loop; each child triggers its
            // own query and cursor, which the finally block closes.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String uuid = cursor.getString(0);
                    LogUtils.logMsg("got uuid=" + uuid);
                    uuids.add(uuid);
                    getChildrenUuidsForParentFolder(uuids, uuid);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtils.logMsg("Cannot setFolderIdOnItems :" + Utils.getExceptionName(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Delegates to RecordMgr.deleteAppData so the older storage layout can be wiped even when this
     * class runs in OPV mode.
     */
    public String deleteLegacyData() {
        return super.deleteAppData();
    }

    /**
     * Wipes all items and profiles and every folder with id above 0 in a single transaction.
     * Exceptions are not caught, so a failure rolls everything back and propagates before anything
     * is logged or returned; the message lists the three deleted counts on success.
     */
    public String deleteOpvData() {
        String msg = null;
        try {
            mDb.beginTransaction();
            msg = "Deleting existing OPV data...";
            int count = mDb.delete("items", null, null);
            msg += "\ndeleted items : " + count + ".";
            count = mDb.delete("folders", " id > 0", null);
            msg += "\ndeleted folders : " + count + ".";
            count = mDb.delete("profiles", null, null);
            msg += "\ndeleted profiles : " + count + ".";
            mDb.setTransactionSuccessful();
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        LogUtils.logMsg(msg);
        return msg;
    }

    @Override
    public String deleteAppData() {
        // Chooses which data set to erase by the current storage format.
        if (OnePassApp.isOpvFormat()) {
            return deleteOpvData();
        } else {
            return deleteLegacyData();
        }
    }

    @Override
    public void archiveItemsInBulk(List<GenericItemBase> items) throws Exception {
        // Archiving sets trashed=1 through the shared bulk update; in the legacy format RecordMgr
        // handles it.
        updateItemsInBulk(items, true);
    }

    public void restoreItemsInBulk(List<GenericItemBase> items) throws Exception {
        // Restoring sets trashed=0; unlike archiving, this always runs the items-table update,
        // whatever the storage format.
        updateItemsInBulk(items, false);
    }

    /**
     * updates items in bulk, sets expected flags like trashed, archived, updated
     *
     * @param items    items to modify
     * @param archived if true, set items to archived, otherwise restore
     */
    private void updateItemsInBulk(List<GenericItemBase> items, boolean archived) throws Exception {
        // Only archiving in the legacy format is handed to RecordMgr; restore in any format, and
        // archive in OPV format, run the update below.
        if (!OnePassApp.isOpvFormat() && archived) {
            super.archiveItemsInBulk(items);
        } else {
            String insql = getInClause(items);

            LogUtils.logMsg("updateItemsInBulk " + items.size() + "items... (" + (archived ? "archiving" : "restoring"));
            long now = System.currentTimeMillis() / 1000;
            ContentValues cv = new ContentValues();
            // The boolean is stored as 1 or 0, matching the values archivedExpr and
            // notArchivedExpr test.
            cv.put("trashed", archived);
            cv.put("updated_at", now);
            cv.put("tx_timestamp", now);
            cv.put("updated_flag", 1);
            try {
                mDb.beginTransaction();
                int recordCnt = mDb.update("items", cv, " id " + insql, null);
                // The updated row count must equal the list size, so a duplicate entry or an id
                // not in the table throws, e.g. 3 items with 2 rows updated; the transaction then
                // rolls back.
                if (recordCnt != items.size()) {
                    final String msg = "PROBLEM updateItemsInBulk : count incorrect (" + recordCnt + ") expected:" + items.size();
                    LogUtils.logMsg(msg);
                    throw new Exception(msg);
                } else {
                    LogUtils.logMsg("bulk updated " + recordCnt + " items");
                    // Dropping the cached objects forces getItemsForType and getItemsForTag to
                    // rebuild these items from the database with the new trashed state.
                    for (GenericItemBase item : items) {
                        GenericItemsStaticCollection.removeItem(item);
                    }
                    mDb.setTransactionSuccessful();
                    addForAutofillPreviewLoadingIfReq(items);
                }
            } catch (Exception e) {
                LogUtils.logMsg("updateItemsInBulk:" + Utils.getExceptionName(e));
                throw e;
            } finally {
                if (mDb.inTransaction()) {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes one item through the bulk path, so the same count check and tombstoning apply.
     */
    public void deleteItem(GenericItemBase item) throws Exception {
        List<GenericItemBase> items = new ArrayList<GenericItemBase>();
        items.add(item);
        deleteItemsInBulk(items);
    }

    /**
     * Soft-deletes items: trashed=2 plus the tombstone category. trashed=2 keeps them out of both
     * notArchivedExpr (0) and archivedExpr (1), and updated_flag=1 lets the next sync send the
     * deletion instead of the row simply vanishing.
     */
    public void deleteItemsInBulk(List<GenericItemBase> items) throws Exception {
        String insql = getInClause(items);
        LogUtils.logMsg("deleteItemsInBulk " + items.size() + "items...");
        long now = System.currentTimeMillis() / 1000;
        ContentValues cv = new ContentValues();
        cv.put("trashed", 2);
        cv.put("updated_at", now);
        cv.put("tx_timestamp", now);
        cv.put("updated_flag", 1);
        cv.put("category_uuid", TemplateTypesEnum.TOMBSTONE.getUuid());

        try {
            mDb.beginTransaction();
            int recordCnt = mDb.update("items", cv, " id " + insql, null);
            // As in updateItemsInBulk, a count mismatch rolls back the whole batch so no partial
            // delete is committed.
            if (recordCnt != items.size()) {
                final String msg = "PROBLEM deleteItemsInBulk : count incorrect (" + recordCnt + ") expected:" + items.size();
                LogUtils.logMsg(msg);
                throw new Exception(msg);
            } else {
                LogUtils.logMsg("bulk deleted " + recordCnt + " items");
                for (GenericItemBase item : items) {
                    GenericItemsStaticCollection.removeItem(item);
                }
                mDb.setTransactionSuccessful();
                addForAutofillPreviewLoadingIfReq(items);
            }
        } catch (Exception e) {
            LogUtils.logMsg("deleteItemsInBulk:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Deletes every archived item of the primary vault (soft, as deleteItemsInBulk); the next sync
     * passes the deletions on.
     */
    public void emptyTrash() throws Exception {
        // getArchivedItems returns null when there is nothing to delete, which skips the call.
        List<GenericItemBase> items = getArchivedItems(false);
        if (items != null) {
            deleteItemsInBulk(items);
        }
    }

    @Override
    public void saveFavoritesInBulk(List<GenericItemBase> items) throws Exception {
        LogUtils.logMsg("saveFavoritesInBulk " + items.size() + " records.");
        if (!OnePassApp.isOpvFormat()) {
            super.saveFavoritesInBulk(items);
        } else {
            try {
                // An empty list makes items.get(0) throw inside the try, and the finally block
                // still closes the transaction.
                mDb.beginTransaction();

                int favIndex = 0;
                //they are all fav or all not fav...
                if (!items.get(0).isFavorite()) {
                    favIndex = 1;
                }
                long now = System.currentTimeMillis() / 1000;
                ContentValues cv = new ContentValues();
                cv.put("fave_index", favIndex);
                cv.put("updated_at", now);
                cv.put("tx_timestamp", now);
                cv.put("updated_flag", 1);
                String inClause = getInClause(items);
                final int count = mDb.update("items", cv, "id " + inClause, null);
                // Every listed item must match exactly one row; otherwise the batch is rolled back
                // and an exception is thrown.
                if (count != items.size()) {
                    String msg = "PROBLEM saveFavoritesInBulk : count incorrect (" + count + "), expected " + items.size();
                    LogUtils.logMsg(msg);
                    throw new Exception(msg);
                } else {
                    for (GenericItemBase item : items) {
                        // The in-memory objects are updated to match the stored value ("1" or
                        // null) before they leave the cache.
                        item.mFavIndex = favIndex > 0 ? "1" : null;
                        GenericItemsStaticCollection.removeItem(item);
                    }
                    mDb.setTransactionSuccessful();
                    addForAutofillPreviewLoadingIfReq(items);
                }
            } finally {
                if (mDb.inTransaction()) {
                    mDb.endTransaction();
                }
            }
        }
    }

    @Override
    public boolean hasFavorites() {
        // Existence check limited to one row: a non-trashed item with fave_index above 0. This
        // query has no profile condition.
        if (!OnePassApp.isOpvFormat()) {
            return super.hasFavorites();
        } else {
            List<ItemOpv> opvs = createQuery(ItemOpv.class).where(and(notArchivedExpr(), favoriteExpr())).limit(1).list();
            return !opvs.isEmpty();
        }
    }

    @Override
    public List<GenericItemBase> getFavorites() {
        return getFavorites(true);
    }

    /**
     * Indexes all band rows by name, skipping rows with an empty name; a repeated name keeps the
     * last row read. Returns null instead of an empty map when there are no named rows.
     */
    public Map<String, Band> getBands() {
        List<Band> bands = createQuery(Band.class).list();
        Map<String, Band> bandMap = null;
        if (bands != null && !bands.isEmpty()) {
            bandMap = new HashMap<>();
            for (Band band : bands) {
                if (!TextUtils.isEmpty(band.mName)) {
                    bandMap.put(band.mName, band);
                }
            }
        }
        return bandMap;
    }

    public Band getBand(String bandName) {
        // Looks up a single band by name; null when none matches.
        List<Band> bands = createQuery(Band.class).where(Expressions.eq("mName", bandName)).limit(1).list();
        return bands == null || bands.isEmpty() ? null : bands.get(0);
    }

    /**
     * The argument only turns sorting off; the query and profile filter are the same as for
     * getFavorites().
     */
    public List<GenericItemBase> getFavoritesAllVaults() throws AppInternalError {
        return getFavorites(false);
    }

    @Override
    protected List<GenericItemBase> getFavorites(boolean sort) {
        // Favorites of the current profile that are not trashed, wrapped as GenericItemBase. Rows
        // that fail to convert are logged and skipped. Returns null when no row matches.
        if (!OnePassApp.isOpvFormat()) {
            return super.getFavorites(sort);
        } else {
            List<ItemOpv> opvs = null;
            List<GenericItemBase> items = null;
            opvs = createQuery(ItemOpv.class).where(and(notArchivedExpr(), favoriteExpr(), profileIdExpr())).list();
            LogUtils.logMsg("got " + opvs.size() + " favorites");
            if (opvs.size() > 0) {
                items = new ArrayList<>();
                for (ItemOpv opv : opvs) {
                    try {
                        GenericItemBase item = new GenericItemBase(opv);
                        items.add(item);
                    } catch (AppInternalError e) {
                        LogUtils.logMsg("Cannot get favorite for item:" + opv.mUuid + " (" + Utils.getExceptionName(e) + ")");
                    }
                }
            }
            // Sorting is applied whenever asked, even when no favorite was found and the list is
            // still null.
            if (sort) {
                Utils.sortItems(items);
            }
            return items;
        }
    }

    @Override
    public List<GenericItemBase> getAllItems() {
        // Every item row of the current profile, including trashed and tombstoned ones, as
        // GenericItemBase without decrypting secure data. Rows that fail to convert are skipped;
        // null when none remain.
        if (!OnePassApp.isOpvFormat()) {
            return super.getAllItems();
        }

        List<GenericItemBase> items = null;
        Expression expr;
        expr = Expressions.eq("mProfileId", getEncrKeyRec().getProfileId());
        List<ItemOpv> opvs = createQuery(ItemOpv.class).where(expr).list();

        LogUtils.logMsg("getAllItems(): got " + opvs.size() + " items in total");
        if (opvs.size() > 0) {
            items = new ArrayList<>();

            for (ItemOpv opv : opvs) {
                try {
                    GenericItemBase item = new GenericItemBase(opv);
                    items.add(item);

                } catch (AppInternalError e) {
                    LogUtils.logMsg("getAllItems for item:" + opv.mUuid + " (" + Utils.getExceptionName(e) + ")");
                }
            }
        }
        return items == null || items.size() <= 0 ? null : items;
    }

    /**
     * Archived items are rows with trashed=1; tombstoned ones are skipped. The query carries no
     * profile condition. Returns null when nothing is left, sorted first when asked.
     */
    public List<GenericItemBase> getArchivedItems(boolean sort) {
        List<GenericItemBase> items = null;
        List<ItemOpv> opvs = createQuery(ItemOpv.class).where(archivedExpr()).list();
        if (opvs.size() > 0) {
            items = new ArrayList<>();

            for (ItemOpv opv : opvs) {
                // Deleted items normally carry trashed=2, but this category check keeps any
                // tombstone with trashed=1 out of the archive list too.
                if (opv.mCategory.equals(TemplateTypesEnum.TOMBSTONE.getUuid())) {
                    continue;
                }
                try {
                    GenericItemBase item = new GenericItemBase(opv);
                    items.add(item);

                } catch (AppInternalError e) {
                    LogUtils.logMsg("getArchivedItems:" + opv.mUuid + " (" + Utils.getExceptionName(e) + ")");
                }
            }
            if (sort) {
                Utils.sortItems(items);
            }
        }
        return items == null || items.size() <= 0 ? null : items;
    }

    /**
     * Counts archived (trashed=1), non-tombstone items; 0 in the legacy format or when the query
     * fails. Like getArchivedItems, the query is not limited to a profile.
     */
    public int getArchivedItemsCount() {
        if (!OnePassApp.isOpvFormat()) {
            return 0;
        } else {
            try {
                String sql = "select count(*) from items"
                        + " where trashed = 1 and category_uuid != \"" + TemplateTypesEnum.TOMBSTONE.getUuid() + '"';
                Cursor cursor = mDb.rawQuery(sql, null);
                try {
                    // count(*) always yields one row, so moving to the first row and reading
                    // column 0 is enough; the inner finally closes the cursor even when that read
                    // fails.
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                LogUtils.logMsg("getArchivedItemsCount:" + Utils.getExceptionName(e));
            }
            return 0;
        }
    }

    @Override
    public List<GenericItemBase> getItemsForType(int typeId, boolean sort) {
        // Non-trashed items of the current profile, all categories when typeId is 0 or negative,
        // or only the category mapped from typeId otherwise. Cached objects are reused by row id,
        // and new ones are added to the cache.
        if (!OnePassApp.isOpvFormat()) {
            return super.getItemsForType(typeId, sort);
        }
        List<GenericItemBase> items = null;
        // Used only in the log message when no category filter applies.
        String catUuid = "ALL ITEMS";
        List<ItemOpv> opvs = null;
        Expression expr = and(notArchivedExpr(), Expressions.eq("mProfileId", getEncrKeyRec().getProfileId()));
        if (typeId > 0) {
            catUuid = CategoryEnum.getCategoryUuidForItemTypeId(typeId);
            expr = Expressions.and(expr, Expressions.eq("mCategory", catUuid));
        }
        opvs = createQuery(ItemOpv.class).where(expr).list();
        LogUtils.logMsg("got " + opvs.size() + " items for category=" + catUuid);
        if (opvs.size() > 0) {
            items = new ArrayList<>();
            for (ItemOpv opv : opvs) {
                // Reusing the cached object keeps one instance per row id; the bulk updates remove
                // entries so a changed row gets rebuilt here.
                GenericItemBase item = GenericItemsStaticCollection.getItem(opv.id);
                if (item == null) {
                    try {
                        item = new GenericItemBase(opv);
                        GenericItemsStaticCollection.addItem(item);

                    } catch (AppInternalError e) {
                        LogUtils.logMsg("getItemsForType for item:" + opv.mUuid + " (" + Utils.getExceptionName(e) + ")");
                    }
                }
                if (item != null) {
                    items.add(item);
                }
            }
            if (sort) {
                Utils.sortItems(items);
            }
        }
        return items == null || items.size() <= 0 ? null : items;
    }

    /**
     * Convenience overload that always sorts the result.
     */
    public List<GenericItemBase> getItemsForType(int typeId) {
        return getItemsForType(typeId, true);
    }

    /**
     * Fully decrypted items for the given row ids, loaded one by one through getItem. When no id
     * matches, getItemsForTag returns null, the loop throws, and the catch leaves the result
     * empty; any other failure also ends with whatever was gathered.
     */
    public List<GenericItem> getGenericItems(int[] ids) {
        List<GenericItem> result = new ArrayList<>();
        try {
            List<GenericItemBase> items = getItemsForTag(ids);
            for (GenericItemBase base : items) {
                result.add(getItem(base.mUuId));
            }
        } catch (Exception e) {
            LogUtils.logMsg("Error getting generic Items: " + Utils.getStacktraceString(e));
        }
        return result;
    }

    /**
     * Items of the current profile whose row id is in ids, excluding trashed rows unless
     * includeTrashed is set. Shares the cache logic of getItemsForType, always sorts, and returns
     * null when nothing matches.
     */
    public List<GenericItemBase> getItemsForTag(int[] ids, boolean includeTrashed) {
        List<GenericItemBase> items = null;
        final Expression exUser = Expressions.eq("mProfileId", getEncrKeyRec().getProfileId());
        Expression expr= ! includeTrashed ? and(notArchivedExpr(), exUser) : exUser;
        expr = and(expr, Expressions.in("id", ids));
        List<ItemOpv> opvs = createQuery(ItemOpv.class).where(expr).list();
        if (opvs.size() > 0) {
            items = new ArrayList<>();
            for (ItemOpv opv : opvs) {
                GenericItemBase item = GenericItemsStaticCollection.getItem(opv.id);
                if (item == null) {
                    try {
                        item = new GenericItemBase(opv);
                        GenericItemsStaticCollection.addItem(item);
                    } catch (AppInternalError e) {
                        LogUtils.logMsg("getItemsForType for item:" + opv.mUuid + " (" + Utils.getExceptionName(e) + ")");
                    }
                }
                if (item != null) {
                    items.add(item);
                }
            }
            Utils.sortItems(items);
        }
        return items == null || items.size() <= 0 ? null : items;    }

    public List<GenericItemBase> getItemsForTag(int[] ids) {
        return getItemsForTag(ids, false);
    }

    /**
     * Non-trashed password and login items joined with their details, of the current profile, in
     * id order, decrypted with that profile's keys. A failure on one row ends the loop, and
     * the items gathered before it are returned.
     */
    public List<GenericItem> queryItemsForWatchtower() {
        // Returns an empty list rather than null in the legacy format, so callers can iterate
        // without a check.
        if (!OnePassApp.isOpvFormat()) {
            return new ArrayList<>();
        } else {
            Cursor c = null;

            StringBuilder builder = new StringBuilder();
            // The column order in this SELECT is the read order below: j runs 0 to 9 over id,
            // uuid, overview_data, profile_id, category_uuid, category_id, key_data, created_at,
            // updated_at, then d.data.
            builder.append("SELECT i.id, i.uuid, i.overview_data, i.profile_id, ");
            builder.append(" i.category_uuid, i.category_id, i.key_data, i.created_at, i.updated_at, ");
            builder.append("d.data").append(" FROM ").append("items").append(" i INNER JOIN ")
                    .append("item_details").append(" d ")
                    .append("ON i.id = d.item_id")
                    .append(" WHERE i.trashed == 0 AND i.profile_id == ?")
                    .append(" AND (i.category_uuid == \"").append(TemplateTypesEnum.PASSWORD.getUuid())
                    .append("\" OR i.category_uuid == \"").append(TemplateTypesEnum.LOGIN.getUuid()).append("\") ")
                    .append(" ORDER BY i.id ");
            List<GenericItem> items = new ArrayList<>();
            try {
                // The profile id is bound as a parameter; the category uuids come from the enum
                // and are written into the SQL text.
                c = mDb.rawQuery(builder.toString(), new String[]{getEncrKeyRec().getProfileId() + ""});
                c.moveToFirst();

                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    ItemOpv opv = new ItemOpv();
                    int j = 0;
                    opv.id = c.getLong(j++);
                    opv.mUuid = c.getString(j++);
                    opv.mOverviewRaw = c.getString(j++);
                    opv.mProfileId = c.getLong(j++);
                    opv.mCategory = c.getString(j++);
                    opv.mCategoryId = c.getInt(j++);
                    opv.mItemKeyRaw = c.getString(j++);
                    opv.mCreatedDate = c.getLong(j++);
                    opv.mUpdatedDate = c.getLong(j++);
                    String secureData = c.getString(j++);
                    String decryptedSecureContent = null;
                    String decryptedOverview = null;
                    // Rows were selected with trashed=0, so the flag is set to match before the
                    // GenericItem is built from it.
                    opv.mIsTrashed = 0;
                    GenericItem gi = new GenericItem(opv);
                    // Same three-step decryption as getItemInternal: overview with the overview
                    // key, item key with the master key, secure data with the item key.
                    decryptedOverview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(opv.mOverviewRaw), getEncrKeyRec().getOverviewKeyBa());
                    byte[] itemKey = EncryptionUtils.decrypItemKey(Base64.decodeBase64(opv.mItemKeyRaw), getEncrKeyRec().getMasterKeyBa());
                    decryptedSecureContent = EncryptionUtils.decryptItemSecureData(Base64.decodeBase64(secureData), itemKey);
                    gi.mSecureContent = decryptedSecureContent;
                    gi.mOpenContents = decryptedOverview;
                    gi.setItemKeyBa(itemKey);
                    JSONObject opFields = new JSONObject(decryptedOverview);
                    gi.setPrimaryUrl(opFields.optString("url"));
                    gi.mSubtitle = opFields.optString("ainfo");
                    items.add(gi.init());
                }
            } catch (Exception e) {
                LogUtils.logMsg("queryItemsForWatchtower cannot query items from DB:" + Utils.getExceptionName(e));
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return items;
        }
    }

    /**
     * Returns subfolders and items, the same as getChildren(folderUuid, false).
     */
    public List<GenericItemBase> getChildren(String folderUuid) {
        return getChildren(folderUuid, false);
    }

    @Override
    public CategoryList getCategories() throws Exception {
        // Builds one Category per item type present among the current profile's non-trashed items,
        // with the item count per category uuid. Category uuids that map to no item type name, or
        // categories without a generic item, are left out. Returns null when no row matches.
        if (!OnePassApp.isOpvFormat()) {
            return super.getCategories();
        }
        CategoryList catList = null;
        Cursor cursor = null;

        try {
            // The tab before group by only separates tokens; rows with category_uuid '099' are
            // never counted.
            String sql = "select  category_uuid, count(*) as noOfItems from items where trashed = 0 "
                    + "and category_uuid !='099' "
                    + " and profile_id=" + getEncrKeyRec().getProfileId() + "\tgroup by category_uuid";
            cursor = mDb.rawQuery(sql, null);
            LogUtils.logMsg("getTemplates() =>" + sql);

            if (cursor.moveToFirst()) {
                catList = new CategoryList();
                while (!cursor.isAfterLast()) {
                    LogUtils.logMsg("got  category :" + cursor.getString(1) + " count:" + cursor.getString(0));
                    String itemTypeName = CategoryEnum.getItemTypeNameForCategoryUuid(cursor.getString(0));
                    if (!TextUtils.isEmpty(itemTypeName)) {
                        Category category = new Category(CategoryEnum.getItemTypeNameForCategoryUuid(cursor.getString(0)), cursor.getInt(1));
                        if (category.getGenericItem() != null) {
                            catList.add(category);
                        }
                    }
                    cursor.moveToNext();
                }
                LogUtils.logMsg("categories: " + catList.size() + " total items:" + catList.getCategoryItemsCount());
            } else {
                LogUtils.logMsg("no categories exists");
            }
        } catch (Exception ex) {
            LogUtils.logMsg("ex on getTemplates:" + Utils.getStacktraceString(ex));
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return catList;
    }

    /**
     * With countArchived true the match is on uuid alone, any trashed state and any profile; with
     * false it also requires trashed=0 and the current profile. Duplicates are logged and the
     * first row wins; no match gives null.
     */
    public ItemOpv getItemOpv(String itemUuid, boolean countArchived) throws Exception {

        ItemOpv item = null;
        List<ItemOpv> items = null;
        Expression expr = uuIdExpr(itemUuid);
        expr = countArchived ? expr : and(expr, notArchivedExpr(), profileIdExpr());
        items = createQuery(ItemOpv.class).where(expr).list();
        if (items.size() > 0) {
            try {
                if (items.size() > 1) {
                    LogUtils.logMsg("ERROR: duplicate rec: " + itemUuid);
                }
                item = items.get(0);
            } catch (Exception e) {
                throw new Exception("Cannot get item: " + itemUuid + " (" + Utils.getExceptionName(e) + ")");
            }
        }
        return item;
    }

    /**
     * Export without a target profile: keys and overview stay encrypted as stored.
     */
    public JSONObject getItemOpvAsJson(String itemUuid) throws Exception {
        return getItemOpvAsJson(itemUuid, null);
    }

    /**
     * Builds the JSON record for one item for sync or export. With a target profile, the item key
     * is rewrapped with that profile's master key and the overview is decrypted and re-encrypted
     * with its overview key; without one the stored encrypted values are copied. Detail data is
     * always decrypted, pruned and re-encrypted with the item's own key, and an HMAC over the
     * result uses the target's overview key.
     */
    public JSONObject getItemOpvAsJson(String itemUuid, ExternalProfile profile) throws Exception {
        JSONObject result = new JSONObject();
        LogUtils.logMsg("getItemOpvAsJson for item: " + itemUuid);
        // Archived rows are included so trashed items can still be exported, with the trashed
        // attribute set below.
        ItemOpv opvItem = getItemOpv(itemUuid, true);
        ItemOpvDetail opvd = getItemOpvDetail(opvItem.id);

        result.put("uuid", opvItem.mUuid);
        result.put("category", opvItem.mCategory);
        result.put("created", opvItem.mCreatedDate);
        result.put("updated", opvItem.mUpdatedDate);
        result.put("tx", opvItem.mTxTimestamp);
        // Key names follow the exported record layout: k is the wrapped item key, o the overview,
        // d the detail data.
        result.put("fave", opvItem.mFavIndex);
        byte[] decItemKey = EncryptionUtils.decrypItemKey(Base64.decodeBase64(opvItem.mItemKeyRaw), getEncrKeyRec().getMasterKeyBa());
        String overview = null;

        result.put("k", profile == null ? opvItem.mItemKeyRaw : Base64.encodeBase64String(EncryptionUtils.encrypItemKey(decItemKey, profile.mMasterKeyBa)));
        overview = profile != null ? Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(EncryptionUtils.decryptItemOverview(Base64.decodeBase64(opvItem.mOverviewRaw), getEncrKeyRec().getOverviewKeyBa()), profile.mOverviewKeyBa)) : opvItem.mOverviewRaw;
        result.put("o", overview);
        final String parentUuid = opvItem.mParentUuid;
        if (!TextUtils.isEmpty(parentUuid)) {
            result.put("folder", opvItem.mParentUuid);
        }
        if (opvItem.mIsTrashed > 0) {
            result.put("trashed", true);
        }
        JSONObject secureContentJson = new JSONObject(EncryptionUtils.decryptItemSecureData(Base64.decodeBase64(opvd.mSecureData), decItemKey));
        Iterator<String> iKeys = secureContentJson.keys();
        String key;
        boolean remove;
        while (iKeys.hasNext()) {
            key = iKeys.next();
            // only arrays, objects and plain notes are kept (plus the password of a password item)
            remove = !(secureContentJson.get(key) instanceof JSONArray) && !(secureContentJson.get(key) instanceof JSONObject) && !key.equals("notesPlain");
            if (CategoryEnum.getItemTypeNameForCategoryUuid(opvItem.mCategory).equals("passwords.Password")
                    && key.equals("password")) {
                remove = false;
            }
            if (remove) {
                // Removing through the key iterator drops the key from the JSON object itself, so
                // the re-encrypted string below no longer holds it.
                iKeys.remove();
            }
        }
        // The pruned detail is encrypted with the unwrapped item key, the same key the k attribute
        // carries in wrapped form.
        result.put("d", Base64.encodeBase64String(EncryptionUtils.encryptItemSecureData(secureContentJson.toString(), decItemKey)));
        EncryptionUtils.setHmacAttr(result, profile == null ? getEncrKeyRec().getOverviewKeyBa() : profile.mOverviewKeyBa);

        return result;
    }

    /**
     * Export of one folder without a target profile.
     */
    public JSONObject geFolderOpvAsJson(String folderUuid) throws Exception {
        return geFolderOpvAsJson(folderUuid, null);
    }

    /**
     * Folder counterpart of getItemOpvAsJson: copies dates, trashed state and parent, and either
     * copies the stored overview or re-encrypts it with the target profile's overview key, then
     * signs with the matching HMAC key. Trashed folders are included, and the overview is written
     * under the key overview, not o.
     */
    public JSONObject geFolderOpvAsJson(String folderUuid, ExternalProfile profile) throws Exception {
        JSONObject result = new JSONObject();
        LogUtils.logMsg("geFolderOpvAsJson for folder: " + folderUuid);
        final FolderOpv ofolder = getFolder(folderUuid, true);

        result.put("uuid", ofolder.mUuid);
        result.put("created", ofolder.mCreatedDate);
        result.put("tx", ofolder.mTxTimestamp);
        result.put("updated", ofolder.mUpdatedDate);

        if (ofolder.mIsTrashed > 0) {
            result.put("trashed", true);
        }
        final String parentUuid = ofolder.mParentUuid;
        if (!TextUtils.isEmpty(parentUuid)) {
            result.put("parent", parentUuid);
        }
        String overview = null;
        String decryptedOverview = null;
        if (profile != null) {
            decryptedOverview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(ofolder.mOverviewRaw), getEncrKeyRec().getOverviewKeyBa());
            LogUtils.logMsg(" WINSYNC => Got decrypted overview len:" + (!TextUtils.isEmpty(decryptedOverview) ? decryptedOverview.length() : 0));
            overview = Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(decryptedOverview, profile.mOverviewKeyBa));
        } else {
            overview = ofolder.mOverviewRaw;
        }
        result.put("overview", overview);
        EncryptionUtils.setHmacAttr(result, profile == null ? getEncrKeyRec().getOverviewKeyBa() : profile.mOverviewKeyBa);
        return result;
    }

    /**
     * Detail row for an item's numeric id, or null when none exists; duplicates are logged and the
     * first is used.
     */
    public ItemOpvDetail getItemOpvDetail(long itemId) throws Exception {
        ItemOpvDetail detail = null;
        List<ItemOpvDetail> items = null;
        final Expression expr = Expressions.eq("mItemId", itemId);
        items = createQuery(ItemOpvDetail.class).where(expr).list();
        if (items.size() > 0) {
            try {
                if (items.size() > 1) {
                    LogUtils.logMsg("ERROR: duplicate item detail rec for " + itemId);
                }
                detail = items.get(0);
            } catch (Exception e) {
                throw new Exception("Cannot get item detail: " + itemId + " (" + Utils.getExceptionName(e) + ")");
            }
        }
        return detail;
    }

    @Override
    protected boolean saveItemInternal(GenericItem item, boolean updatedFlag) throws Exception {
        // Saves a GenericItem in OPV form: folders go through saveFolder, other items through an
        // encrypted item row plus a detail row. An existing item is saved only when its overview
        // or secure content really changed; the return value tells whether a write happened. The
        // legacy path and the folder path return true regardless.
        if (!OnePassApp.isOpvFormat()) {
            super.saveItemInternal(item, updatedFlag);
        } else {
            // A tombstoned item cannot be saved; the deletion must stay as it is for sync.
            if (item.isTombstoned()) {
                throw new Exception("item " + item.mUuId + " is tombstoned (" + item.isTombstoned() + ") cannot save");
            }
            LogUtils.logMsg("saveItem uuid=" + item.mUuId);
            if (!item.isFolder()) {
                // The caller's secure content is restored in the finally block, so the item keeps
                // the value it entered with whatever happens during the save.
                final String saveSecureContent = item.mSecureContent;
                item.setSubtitle();
                final long now = System.currentTimeMillis() / 1000;
                try {
                    // The updated date moves forward only for flagged saves that do not preserve
                    // dates, and only when it is unset or in the past; e.g. 1000 with now 2000
                    // becomes 2000, while a future value stays.
                    if (updatedFlag && !item.preserveDatesOnSave() && (item.mUpdatedDate == 0 || item.mUpdatedDate < now)) {
                        item.mUpdatedDate = now;
                        LogUtils.logMsg("set updated date to " + item.mUpdatedDate);
                    }
                    // Archived rows are matched too, so saving an item that is in the archive
                    // updates its row instead of inserting a second row with the same uuid.
                    ItemOpv opvItem = getItemOpv(item.mUuId, true);

                    JSONObject opFields = null;
                    GenericItem gItem = null;
                    byte[] newItemKey = null;

                    if (opvItem != null) {

                        // The stored version is loaded fully decrypted before any change, so it
                        // can be compared with the new content below.
                        gItem = getItem(opvItem.mUuid);
                        opvItem.mTxTimestamp = opvItem.mUpdatedDate = item.mUpdatedDate;

                        LogUtils.logMsg("item already exists (id=" + opvItem.id + ") updating values....");
                        try {
                            // The existing overview is decrypted and updated field by field so
                            // that overview fields not handled here stay in the record.
                            String openContents = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(opvItem.mOverviewRaw), getEncrKeyRec().getOverviewKeyBa());
                            opFields = new JSONObject(openContents);
                            opFields.put("title", item.mTitle);
                            opFields.put("url", !TextUtils.isEmpty(item.mPrimaryUrl) ? item.mPrimaryUrl : null);
                            opFields.put("ainfo", !TextUtils.isEmpty(item.mSubtitle) ? item.mSubtitle : null);

                            if (opFields.has("URLs") && opFields.getJSONArray("URLs").length() > 0) {
                                JSONObject primaryUrlObj = opFields.getJSONArray("URLs").getJSONObject(0);
                                // An empty l attribute on the first URL is dropped from the stored
                                // overview.
                                if (primaryUrlObj.has("l") && primaryUrlObj.optString("l", "").equals("")) {
                                    primaryUrlObj.remove("l");
                                }

                            }
                            opvItem.mOverviewRaw = Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(opFields.toString(), getEncrKeyRec().getOverviewKeyBa()));
                            opvItem.setTitle(item.mTitle);
                        } catch (Exception e) {
                            LogUtils.logMsg("ERROR: unable to decrypt overview itemUuid=" + opvItem.mUuid + " (" + Utils.getExceptionName(e) + ")");
                            // A failure to decrypt the stored overview stops the save so the
                            // record is not overwritten with partial data.
                            throw e;
                        }
                    } else {
                        // new record, new uuid
                        opvItem = new ItemOpv();
                        opvItem.mUuid = item.mUuId;
                        if (!item.preserveDatesOnSave()) {
                            // New records get one Unix-second timestamp for created, updated and
                            // tx unless the item asks to keep its own dates.
                            opvItem.mTxTimestamp = now;
                            opvItem.mUpdatedDate = now;
                            opvItem.mCreatedDate = now;
                        } else {
                            opvItem.mCreatedDate = item.mCreatedDate;
                            opvItem.mUpdatedDate = item.mUpdatedDate;
                            opvItem.mTxTimestamp = opvItem.mUpdatedDate;
                        }
                        opvItem.setTitle(item.mTitle);
                        opvItem.mCategory = CategoryEnum.getCategoryUuidForItemTypeId(item.mTypeId);
                        // An item type with no known category is stored as a login.
                        if (TextUtils.isEmpty(opvItem.mCategory)) {
                            opvItem.mCategory = TemplateTypesEnum.LOGIN.getUuid();
                        }
                        opvItem.mProfileId = getEncrKeyRec().getProfileId();
                        // Each new item gets its own generated key, stored wrapped with the master
                        // key; the raw key is kept to encrypt the detail data below.
                        newItemKey = MyPBKDF2Engine.getGeneratedKey(64);
                        opvItem.mItemKeyRaw = Base64.encodeBase64String(EncryptionUtils.encrypItemKey(newItemKey, getEncrKeyRec().getMasterKeyBa()));
                        opFields = new JSONObject();
                    }
                    opvItem.mParentUuid = item.mParentUuid;
                    // Without a parent uuid the numeric folder link is reset to 0.
                    if (TextUtils.isEmpty(opvItem.mParentUuid)) {
                        opvItem.mFolderId = 0;
                    }
                    if (!TextUtils.isEmpty(item.mFavIndex)) {
                        // A non-empty favorite index is parsed as a number; anything that is not
                        // numeric throws and aborts the save.
                        opvItem.mFavIndex = new Long(item.mFavIndex);
                    }

                    opvItem.mIsTrashed = item.mIsTrashed;
                    addUrlsToJson(opFields, item);
                    opFields.put("title", item.mTitle);
                    opFields.put("url", !TextUtils.isEmpty(item.mPrimaryUrl) ? item.mPrimaryUrl : null);
                    opFields.put("ainfo", !TextUtils.isEmpty(item.mSubtitle) ? item.mSubtitle : null);
                    final List<GenericItemBase.AppIdentifier> appIds = item.getAllAppIds();
                    if (appIds != null) {
                        JSONArray jAppIds = new JSONArray();
                        for (GenericItemBase.AppIdentifier appId : appIds) {
                            jAppIds.put(appId.toJsonObject());
                        }
                        opFields.put("appIds", jAppIds);
                    }
                    // Password strength data goes into the overview in both branches with the same
                    // pbe and ps values; only pgrng differs.
                    if (item.getPasswordStrength() != null) {
                        PasswordStrength passStrength = item.getPasswordStrength();
                        if (passStrength.getPgrng()) {
                            opFields.put("pgrng", true);
                            opFields.put("pbe", passStrength.getPbe());
                            opFields.put("ps", passStrength.getPs());
                        } else {
                            opFields.put("pgrng", false);
                            opFields.put("pbe", passStrength.getPbe());
                            opFields.put("ps", passStrength.getPs());
                        }
                    }
                    final Set<String> tags = item.getTags();
                    if (tags != null && !tags.isEmpty()) {
                        final JSONArray tagsJson = new JSONArray();
                        for (String tag : tags) {
                            tagsJson.put(tag);
                        }
                        opFields.put("tags", tagsJson);
                    } else {
                        // An empty tags array is written when there are no tags, so an earlier
                        // tags value in an existing overview is overwritten.
                        opFields.put("tags", new JSONArray());
                    }
                    opvItem.mOverviewRaw = Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(opFields.toString(), getEncrKeyRec().getOverviewKeyBa()));
                    LogUtils.logMsg("Saving opv item from " + item.mUuId + "(" + item.id + ") createdAt:" + item.mCreatedDate
                            + " updatedAt:" + item.mUpdatedDate + " secureContents length:" + (TextUtils.isEmpty(item.mSecureContent) ? "empty" : item.mSecureContent.length())
                            + " favorites:" + item.mFavIndex);

                    mDb.beginTransaction();
                    boolean doSave = true;
                    opvItem.mUpdatedFlag = updatedFlag ? 1 : 0;
                    // The band is the uuid's first character in upper case, e.g. "b7c1..." gives
                    // "B"; sync groups changed items by this value.
                    opvItem.mBand = opvItem.mUuid.substring(0, 1).toUpperCase(Locale.US);
                    if (gItem != null) {
                        // doSave starts true, so this evaluates to whether both overviews are
                        // empty; opFields always serializes to at least braces, so in practice the
                        // overview comparison below decides.
                        doSave = TextUtils.isEmpty(gItem.mOpenContents) && TextUtils.isEmpty(opFields.toString()) || !doSave;
                        //compare items..
                        if (!doSave) {
                            // Both overviews are normalized before comparison; the stored item's
                            // parsed overview is replaced by its normalized form.
                            JSONObject newOverview = JSONUtils.prepareOverviewForComparison(opFields.toString());
                            gItem.mOverviewJson = JSONUtils.prepareOverviewForComparison(gItem.mOverviewJson != null ? gItem.mOverviewJson.toString() : null);
                            doSave = !JSONUtils.areEqual(gItem.mOverviewJson, newOverview);

                        }
                        if (!doSave) {
                            // When the overviews match, the secure content decides: both empty
                            // counts as a change to save, otherwise the normalized contents are
                            // compared.
                            doSave = TextUtils.isEmpty(gItem.mSecureContent) && TextUtils.isEmpty(item.mSecureContent);
                            if (!doSave) {
                                doSave = !JSONUtils.areEqual(JSONUtils.prepareSecureContentForComparison(gItem.mSecureContent), JSONUtils.prepareSecureContentForComparison(item.mSecureContent));
                            }
                        }

                    }
                    if (!doSave) {
                        // Nothing changed: the item takes back the stored updated date so the
                        // caller does not see a new timestamp, and the transaction ends with no
                        // write.
                        item.mUpdatedDate = gItem.mUpdatedDate;
                    } else {
                        // saveOrUpdate returns the row id; 0 or below is treated as a failure and
                        // rolls back the item row too.
                        final long id = saveOrUpdate(opvItem);
                        if (id > 0) {
                            LogUtils.logMsg("just saved with id=" + id + " saving detail....");
                            ItemOpvDetail opvItemDetail = new ItemOpvDetail();
                            opvItemDetail.mItemId = id;
                            // For an existing item there is no raw key yet, so it is unwrapped
                            // from the stored key_data before the detail data is encrypted.
                            if (newItemKey == null) {
                                //item already exists, get item key from db, if this is a new item we already have it.
                                newItemKey = EncryptionUtils.decrypItemKey(Base64.decodeBase64(opvItem.mItemKeyRaw), getEncrKeyRec().getMasterKeyBa());
                                LogUtils.logMsg("decrypted item key size=" + newItemKey.length);
                            }
                            opvItemDetail.mSecureData = Base64.encodeBase64String(EncryptionUtils.encryptItemSecureData(item.mSecureContent, newItemKey));
                            LogUtils.logMsg("encrypted secure data with itemKey " );
                            opvItem.setItemDetail(opvItemDetail);
                            saveItemDetail(opvItem);
                        } else {
                            throw new Exception("failure saving, id:" + id);
                        }
                        item.id = id;
                        // The new id is written back to the item before the transaction is marked
                        // successful; the finally block then commits.
                        addForAutofillPreviewLoadingIfReq(item);
                        mDb.setTransactionSuccessful();
                    }
                    return doSave;
                } catch (Exception e) {
                    LogUtils.logMsg("Cannot save record " + item.mUuId + ":" + Utils.getStacktraceString(e));
                    throw e;
                } finally {
                    if (mDb.inTransaction()) {
                        mDb.endTransaction();
                    }
                    item.mSecureContent = saveSecureContent;
                }
            } else {
                // Folders go through saveFolder, which opens its own transaction.
                FolderOpv opv = new FolderOpv((Folder) item);
                opv.mUpdatedFlag = updatedFlag ? 1 : 0;
                saveFolder(opv);
            }
        }
        return true;
    }

    @Override
    public void updateFolder(String uuId, String newTitle) throws Exception {
        // Renames a folder: only uuid, title and timestamps are set here, and saveFolder merges
        // the new title into the stored overview when the folder exists.
        if (!OnePassApp.isOpvFormat()) {
            super.updateFolder(uuId, newTitle);
        } else {
            final FolderOpv folder = new FolderOpv();
            folder.mUuid = uuId;
            folder.setTitle(newTitle);
            folder.mTxTimestamp = folder.mUpdatedDate = System.currentTimeMillis() / 1000;
            saveFolder(folder);
        }
    }

    /**
     * Public entry for local edits: saves with updated_flag 1 and drops the cached object only
     * when a write happened.
     */
    public boolean saveItem(GenericItem item) throws Exception {
        boolean saved = saveItemInternal(item, true);
        if (saved) {
            GenericItemsStaticCollection.removeItem(item);
        }
        return saved;
    }

    /**
     * Stores an ItemOpv that already holds its encrypted fields and detail, together with the
     * detail row, in one transaction. updated_flag is set to 0, so the row is not reported as a
     * local change by getUpdatedBands. The caller must attach a detail object first, because
     * saveItemDetail reads it without a null check.
     */
    public long saveItem(ItemOpv item) throws Exception {
        long id = 0;
        try {
            mDb.beginTransaction();
            if (!item.mCategory.equals(TemplateTypesEnum.TOMBSTONE.getUuid())) {
                LogUtils.logMsg("Saving item:" + item.mUuid);
            } else {
                LogUtils.logMsg("Saving tombstoned item: " + item.mUuid);
            }
            // An id of 0 or below means the caller does not know the row; an existing row with the
            // same uuid is reused so no duplicate is inserted, and its cache entry is dropped.
            if (item.id <= 0) {
                ItemOpv existingItem = getItemOpv(item.mUuid, true);
                if (existingItem != null) {
                    item.id = existingItem.id;
                    GenericItemsStaticCollection.removeItem(item.id);
                }
            }
            item.mUpdatedFlag = 0;
            item.mBand = item.mUuid.substring(0, 1).toUpperCase(Locale.US);
            id = saveOrUpdate(item);
            // A new row takes the id returned by saveOrUpdate so saveItemDetail can link the
            // detail to it.
            if (item.id == 0) {
                item.id = id;
            }
            if (id > 0) {
                LogUtils.logMsg("just saved with id=" + id);
                saveItemDetail(item);
                mDb.setTransactionSuccessful();
            } else {
                throw new Exception("failure saving, id:" + id);
            }
        } catch (Exception e) {
            LogUtils.logMsg("Cannot save record " + item.mUuid + ":" + Utils.getStacktraceString(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return id;
    }

    /**
     * Inserts or updates a band row in its own transaction; a non-positive id from saveOrUpdate
     * rolls back and throws.
     */
    public long saveBand(Band band) throws Exception {
        long id = 0;
        try {
            mDb.beginTransaction();
            id = saveOrUpdate(band);
            if (band.id == 0) {
                band.id = id;
            }
            if (id > 0) {
                mDb.setTransactionSuccessful();
                LogUtils.logMsg("just saved with id=" + id);
            } else {
                throw new Exception("failure saving, id:" + id);
            }
        } catch (Exception e) {
            LogUtils.logMsg("Cannot save band " + band.mName + ":" + Utils.getStacktraceString(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return id;
    }

    /**
     * Saves the item's detail row; when the detail has no id yet, the id of the existing detail
     * for the same item id is reused so each item keeps one detail row. Runs inside the caller's
     * transaction.
     */
    public long saveItemDetail(ItemOpv item) throws Exception {
        try {
            ItemOpvDetail detail = item.getItemDetail();
            if (detail.id <= 0) {
                ItemOpvDetail existingDetail = getItemOpvDetail(item.id);
                if (existingDetail != null) {
                    detail.id = existingDetail.id;
                }
            }
            long detailId = saveOrUpdate(detail);
            if (detailId > 0) {
                LogUtils.logMsg("just saved detail for item " + item.id + " uuid= " + item.mUuid + " id=" + detailId);
            } else {
                throw new Exception("failure saving item detail, itemid:" + item.id + " uuid= " + item.mUuid + " id=" + detailId);
            }

            return detailId;
        } catch (Exception e) {
            LogUtils.logMsg("Cannot save record " + item.mUuid + ":" + Utils.getStacktraceString(e));
            throw e;
        }
    }

    /**
     * Clears updated_flag on the current profile's flagged items in one band, and returns how many
     * rows changed.
     */
    public int removeUpdatedItemsFlag(Band band) throws Exception {
        int count = 0;
        try {
            LogUtils.logMsg("removeUpdatedFlag for band: " + band.mName);
            mDb.beginTransaction();
            ContentValues cvs = new ContentValues();
            cvs.put("updated_flag", 0);
            count = mDb.update("items", cvs, "updated_flag" + "=? and profile_id=? and band=?",
                    new String[]{"" + 1, getEncrKeyRec().getProfileId() + "", band.mName});
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Exception in removeUpdatedFlag:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return count;
    }

    /**
     * The band argument is not part of this update: it clears the flag on every flagged folder of
     * the current profile, the same as the overload with no argument.
     */
    public int removeUpdatedFoldersFlag(Band band) throws Exception {
        int count = 0;
        try {
            LogUtils.logMsg("removeUpdatedFlag for folders");
            mDb.beginTransaction();
            ContentValues cvs = new ContentValues();
            cvs.put("updated_flag", 0);
            count = mDb.update("folders", cvs, "updated_flag" + "=? and profile_id=?",
                    new String[]{"" + 1, getEncrKeyRec().getProfileId() + ""});
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Exception in removeUpdatedFlag:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return count;
    }

    /**
     * Clears updated_flag on all flagged folders of the current profile and returns the count.
     */
    public int removeUpdatedFoldersFlag() throws Exception {
        int count = 0;
        try {
            LogUtils.logMsg("removeUpdatedFlag from folders");
            mDb.beginTransaction();
            ContentValues cvs = new ContentValues();
            cvs.put("updated_flag", 0);
            count = mDb.update("folders", cvs, "updated_flag" + "=? and profile_id=?",
                    new String[]{"" + 1, getEncrKeyRec().getProfileId() + ""});
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Exception in removeUpdatedFlag:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return count;
    }

    /**
     * Saves a local profile, reusing the id of an existing profile with the same uuid when the
     * object has no id yet. Returns the id from saveOrUpdate.
     */
    public long saveLocalProfile(LocalProfile profile) throws Exception {
        long profileId = 0;
        try {
            mDb.beginTransaction();
            if (profile.id <= 0) {
                LocalProfile existingProfile = getLocalProfile(profile.mUuid);
                if (existingProfile != null) {
                    profile.id = existingProfile.id;
                }
            }
            profileId = saveOrUpdate(profile);
            mDb.setTransactionSuccessful();
            LogUtils.logMsg("saved  profile " + profile.mUuid + " with id=" + profileId);
        } catch (Exception e) {
            LogUtils.logMsg("Exception cannot create master key:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return profileId;
    }

    /**
     * Folder by uuid, excluding trashed ones unless includeArchived is set; not limited to a
     * profile. Duplicates are logged and the first is used; no match gives null.
     */
    public FolderOpv getFolder(String uuid, boolean includeArchived) throws Exception {
        FolderOpv folder = null;
        List<FolderOpv> folders = null;
        Expression expr = uuIdExpr(uuid);
        expr = includeArchived ? expr : and(expr, notArchivedExpr());
        folders = createQuery(FolderOpv.class).where(expr).list();
        if (folders.size() > 0) {
            try {
                if (folders.size() > 1) {
                    LogUtils.logMsg("ERROR: duplicate rec: " + uuid);
                }
                folder = folders.get(0);
            } catch (Exception e) {
                throw new Exception("Cannot get folder: " + uuid + " (" + Utils.getExceptionName(e) + ")");
            }
        }
        return folder;
    }

    public long saveFolder(FolderOpv folder) throws Exception {
        long id = 0;
        try {
            mDb.beginTransaction();
            // Archived folders are matched too, so an existing uuid is always updated rather than
            // inserted twice.
            final FolderOpv currFolder = getFolder(folder.mUuid, true);
            if (currFolder != null) {
                // With a new title the stored folder is re-encrypted with that title, stamped with
                // the current time and flagged for sync, and then replaces the argument as the
                // object to save.
                if (!TextUtils.isEmpty(folder.getTitle())) {
                    JSONObject opFields = new JSONObject(EncryptionUtils.decryptItemOverview(Base64.decodeBase64(currFolder.mOverviewRaw), getEncrKeyRec().getOverviewKeyBa()));
                    opFields.put("title", folder.getTitle());
                    LogUtils.logMsg("saving folder =>  updated overview");

                    currFolder.mOverviewRaw = Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(opFields.toString(), getEncrKeyRec().getOverviewKeyBa()));
                    currFolder.mTxTimestamp = currFolder.mUpdatedDate = System.currentTimeMillis() / 1000;
                    currFolder.mUpdatedFlag = 1;
                    folder = currFolder;

                } else {
                    //no title change
                    folder.id = currFolder.id;
                    folder.mUpdatedFlag = 0;
                }
            } else if (folder.id == -999 && TextUtils.isEmpty(folder.mOverviewRaw)) {
                // overview is missing at this point, build it from the title
                JSONObject opFields = new JSONObject();
                opFields.put("title", folder.getTitle());
                folder.mOverviewRaw = Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(opFields.toString(), getEncrKeyRec().getOverviewKeyBa()));
            }

            id = saveOrUpdate(folder);
            mDb.setTransactionSuccessful();
            LogUtils.logMsg("saved folder " + folder.mUuid);
        } catch (Exception e) {
            LogUtils.logMsg("Exception update folder name:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return id;
    }

    /**
     * Condition matching the mUuid field to the given uuid.
     */
    private Expression uuIdExpr(String uuid) {
        return Expressions.eq("mUuid", uuid);
    }


    /**
     * Non-trashed rows only: trashed=0 excludes both archived (1) and deleted (2) records.
     */
    private Expression notArchivedExpr() {
        return Expressions.eq("mIsTrashed", 0);
    }

    /**
     * Archived rows only (trashed=1); deleted rows with trashed=2 do not match.
     */
    private Expression archivedExpr() {
        return Expressions.eq("mIsTrashed", 1);
    }

    /**
     * Condition on the tombstone category uuid.
     */
    private Expression tombstonedExpr() {
        return Expressions.eq("mCategory", TemplateTypesEnum.TOMBSTONE.getUuid());
    }

    /**
     * Rebuilds the numeric folder links from the uuid links: items get folder_id of the folder
     * whose uuid matches folder_uuid, and folders get parent_id of the parent folder in the same
     * profile. The exists clauses leave rows whose uuid has no matching folder unchanged; both
     * statements commit together.
     */
    public void massUpdateFolderIds() throws Exception {
        try {
            mDb.beginTransaction();
            mDb.execSQL("update items set folder_id = (select  b.id from items a inner join folders b on items.folder_uuid=b.uuid ) where exists (select * from folders b where items.folder_uuid = b.uuid) and folder_uuid is not null");
            mDb.execSQL("update folders set parent_id = (select b.id from folders a inner join folders b on folders.parent_uuid=b.uuid and b.profile_id=folders.profile_id) where exists (select * from  folders b where folders.parent_uuid=b.uuid and b.profile_id=folders.profile_id) and parent_uuid is not null");
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Cannot setFolderIdOnItems :" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    @Override
    public List<Folder> getTopFolders(boolean foldersOnly) {
        // Non-trashed folders of the current profile with no parent, each with its child count,
        // sorted by Folder.compareTo; null when there are none.
        if (!OnePassApp.isOpvFormat()) {
            return super.getTopFolders(foldersOnly);
        } else {
            List<Folder> folders = null;
            List<FolderOpv> opvFolders;
            Expression expr = and(notArchivedExpr(), topFoldersExpr(), profileIdExpr());
            opvFolders = createQuery(FolderOpv.class).where(expr).list();
            if (!opvFolders.isEmpty()) {
                folders = new ArrayList<>();
                for (FolderOpv opv : opvFolders) {
                    Folder folder = new Folder(opv);
                    // foldersOnly is passed as getNoOfChildren's all flag, so true counts only
                    // subfolders and false counts subfolders plus items.
                    folder.setNoOfChildren(getNoOfChildren(folder.mUuId, foldersOnly));
                    folders.add(folder);
                }
            }
            if (folders != null && !folders.isEmpty()) {
                Utils.doSort(folders, new Comparator<Folder>() {
                    @Override
                    public int compare(Folder lhs, Folder rhs) {
                        return lhs.compareTo(rhs);
                    }
                });
            }
            return folders;
        }
    }

    /**
     * Top folders with child counts that include items.
     */
    public List<Folder> getTopFolders() {
        return getTopFolders(false);
    }

    /**
     * Uuids of the current profile's items in one band, trashed and deleted ones included; null
     * when the band has none.
     */
    public List<String> getItemsUuidForBand(String band) throws Exception {
        try {
            List<String> list = null;
            Cursor cursor = mDb.rawQuery("select uuid from items where band=? and profile_id=?",
                    new String[]{band, getEncrKeyRec().getProfileId() + ""});
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            LogUtils.logMsg("Cannot getItemsUuidForBand :" + Utils.getExceptionName(e));
            throw e;
        }
    }

    /**
     * Same as getItemsUuidForBand but only rows with trashed=0.
     */
    public List<String> getItemsUuidForBandIgnoreDeleted(String band) throws Exception {
        try {
            List<String> list = null;
            Cursor cursor = mDb.rawQuery("select uuid from items where trashed=? and band=? and profile_id=?",
                    new String[]{"0", band, getEncrKeyRec().getProfileId() + ""});
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            LogUtils.logMsg("Cannot getItemsUuidForBand :" + Utils.getExceptionName(e));
            throw e;
        }
    }

    /**
     * Uuids of every folder of the current profile, trashed ones included; null when there are
     * none.
     */
    public List<String> getFoldersUuids() {
        try {
            List<String> list = null;
            Cursor cursor = mDb.rawQuery("select uuid from folders where profile_id=?",
                    new String[]{getEncrKeyRec().getProfileId() + ""});
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            LogUtils.logMsg("Cannot getItemsUuidForBand :" + Utils.getExceptionName(e));
            throw e;
        }
    }

    /**
     * Number of flagged folders of the current profile; 0 when none.
     */
    public int getUpdatedFoldersNo() throws Exception {
        int noOfFolders = 0;
        Cursor cursor = mDb.rawQuery("select count(*) from folders where updated_flag=? and profile_id=?",
                new String[]{"" + 1, getEncrKeyRec().getProfileId() + ""});
        cursor.moveToFirst();
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            noOfFolders = cursor.getInt(0);
        }
        cursor.close();
        return noOfFolders;
    }

    /**
     * Counts a folder's direct children of the current profile, with trashed rows included. With
     * all false, folder and item counts are added through union all; with all true only subfolders
     * count. E.g. 2 subfolders and 3 items give 5 or 2. Any error gives 0.
     */
    protected int getNoOfChildren(String folderUuid, boolean all) {
        String sql = null;
        String[] args;
        if (!all) {
            sql = " select sum(no_of_rec) from ( select count(*) as no_of_rec from folders where parent_uuid=? and profile_id=%PROFILE_ID% union all "
                    + "select count(*) from items where folder_uuid=? and profile_id=%PROFILE_ID%)";
            args = new String[]{folderUuid, folderUuid};
        } else {
            sql = "select count(*) as no_of_rec from folders where parent_uuid=? and profile_id=%PROFILE_ID%";
            args = new String[]{folderUuid};
        }
        // The profile id is written into the SQL text for every placeholder, while the folder uuid
        // is bound once per ?.
        sql = sql.replaceAll("%PROFILE_ID%", getEncrKeyRec().getProfileId() + "");
        try {
            Cursor cursor = mDb.rawQuery(sql, args);
            try {
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.logMsg("Cannot setFolderIdOnItems :" + Utils.getExceptionName(e));
        }
        return 0;
    }

    @Override
    public GenericItem getFolder(String uuid) throws Exception {
        // Wraps the non-trashed folder with this uuid as a Folder item.
        if (!OnePassApp.isOpvFormat()) {
            return super.getFolder(uuid);
        } else {
            return new Folder(getFolder(uuid, false));
        }
    }

    /**
     * Fully decrypted items, not folders, directly inside a folder, for the current profile and
     * non-trashed only; each is loaded through getItem, so a failure on one child propagates.
     */
    public List<GenericItem> getChildrenExcludeFolders(String folderUuid) throws Exception {
        List<GenericItem> result = new ArrayList<>();
        List<ItemOpv> opvs;
        opvs = createQuery(ItemOpv.class).where(and(notArchivedExpr(), parentUuidExpr(folderUuid), profileIdExpr())).list();
        if (opvs.size() > 0) {
            {
                LogUtils.logMsg("selected opv items: " + opvs.size() + " for parent:" + folderUuid);
                for (ItemOpv opv : opvs) {
                    result.add(getItem(opv.mUuid));
                }
            }
        }
        return result;
    }

    /**
     * With foldersOnly, only subfolders are returned; items are added only when it is false.
     * Folders always sort before items, and compareTo orders within each group.
     */
    @Override
    public List<GenericItemBase> getChildren(String folderUuid, boolean foldersOnly) {
        // Subfolders get child counts from getNoOfChildren; items are decrypted only as far as
        // decryptLocation goes, enough for sorting, and rows that fail are skipped. The result is
        // an empty list, never null.
        if (!OnePassApp.isOpvFormat()) {
            return super.getChildren(folderUuid, foldersOnly);
        } else {
            List<GenericItemBase> result = new ArrayList<>();
            List<FolderOpv> opvs;
            Folder folder;
            opvs = createQuery(FolderOpv.class).where(and(notArchivedExpr(), parentUuidExpr(folderUuid), profileIdExpr())).list();
            if (!opvs.isEmpty()) {
                for (FolderOpv opv : opvs) {
                    folder = new Folder(opv);
                    folder.setNoOfChildren(getNoOfChildren(folder.mUuId, foldersOnly));
                    result.add(folder);
                }
            }
            if (!foldersOnly) {
                List<ItemOpv> oItems = createQuery(ItemOpv.class).where(and(notArchivedExpr(), parentUuidExpr(folderUuid), profileIdExpr())).list();
                if (oItems.size() > 0) {
                    LogUtils.logMsg("selected opv items: " + oItems.size() + " for parent:" + folderUuid);

                    // decrypt all for sorting
                    for (ItemOpv item : oItems) {
                        try {
                            GenericItem gi = new GenericItem(item);
                            gi.decryptLocation();
                            result.add(gi);
                        } catch (AppInternalError e) {
                            LogUtils.logMsg("getChildren: (" + Utils.getExceptionName(e) + ")");

                        }
                    }
                }
            }
            if (!result.isEmpty()) {
                Utils.doSort(result, new Comparator<GenericItemBase>() {
                    @Override
                    public int compare(GenericItemBase lhs, GenericItemBase rhs) {
                        if (lhs.isFolder() && !rhs.isFolder()) {
                            return -1;
                        } else if (!lhs.isFolder() && rhs.isFolder()) {
                            return 1;
                        }
                        return lhs.compareTo(rhs);
                    }
                });
            }
            return result;
        }
    }

    /**
     * All folders are read, then trashed and smart folders are filtered out in memory; no profile
     * condition applies. Returns null instead of an empty list.
     */
    public List<FolderOpv> getFolders() {
        List<FolderOpv> opvs = createQuery(FolderOpv.class).list();
        List<FolderOpv> filteredFolders = new ArrayList<>();

        for (FolderOpv folder : opvs) {
            if (folder.mIsTrashed == 0 && folder.mIsSmartFolder == 0) {
                filteredFolders.add(folder);
            }
        }
        return filteredFolders.size() > 0 ? filteredFolders : null;
    }


    @Override
    public void saveEncrKeyRec(String newMasterPwd, String newPwdHint) throws Exception {
        LogUtils.logMsg("=======>>>> saving  encrKeyRec: ");
        if (!OnePassApp.isOpvFormat()) {
            super.saveEncrKeyRec(newMasterPwd, newPwdHint);
        } else {
            try {
                EncrKeyRec k = getEncrKeyRec();
                if (k == null) {
                    throw new Exception("ERROR: saveEncrKeyRec() encryption key record doesn't exist");
                }
                List<LocalProfile> profileLst = null;
                try {
                    // The profile row is the one whose id equals the key record's profile id.
                    profileLst = createQuery(LocalProfile.class).where(currentProfileExpr()).list();
                    if (profileLst.size() > 0) {
                        try {
                            mDb.beginTransaction();
                            final LocalProfile profile = profileLst.get(0);
                            profile.mUpdatedDate = System.currentTimeMillis() / 1000;
                            profile.mPwdHint = newPwdHint;
                            profile.mMasterKeyData = BinTools.bin2hex(EncryptionUtils.encryptWithPBKDEF2(k.getMasterKeyBa(), Base64.decodeBase64(profile.mSalt), newMasterPwd, profile.mIterations));
                            profile.mOverviewKeyData = BinTools.bin2hex(EncryptionUtils.encryptWithPBKDEF2(k.getOverviewKeyBa(), Base64.decodeBase64(profile.mSalt), newMasterPwd, profile.mIterations));
                            saveOrUpdate(profile);
                            mDb.setTransactionSuccessful();
                            // The key record then holds the newly wrapped data and the new master
                            // password encrypted with the master key, so later unlocks match the
                            // stored profile.
                            k.mEncrData = profile.mMasterKeyData;
                            k.setOverviewKey(profile.mOverviewKeyData);
                            k.setMasterPwd(EncryptionUtils.encryptItemSecureData(newMasterPwd, k.getMasterKeyBa()));
                        } catch (Exception e) {
                            // Any failure in the update is rethrown under this message, which the
                            // outer handlers log and pass on.
                            throw new Exception("ERROR: Cannot find profile " + getEncrKeyRec().getProfileId());
                        }
                    }

                } catch (Exception e) {
                    // Failures while updating the profile are logged and passed on to the caller.
                    // When no current profile row exists, nothing changes.
                    LogUtils.logMsg("error getting local profile from db:" + Utils.getExceptionName(e));
                    throw e;
                }
                LogUtils.logMsg(" existing record updated");
            } catch (Exception e) {
                LogUtils.logMsg("Exception cannot create master key:" + Utils.getExceptionName(e));
                throw e;
            } finally {
                if (mDb.inTransaction()) {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Non-trashed item rows of the current profile as stored, without conversion; null when there
     * are none.
     */
    public List<ItemOpv> getItemsExclDeleted() throws Exception {

        List<ItemOpv> list = null;
        Expression expr = and(notArchivedExpr(), Expressions.eq("mProfileId", getEncrKeyRec().getProfileId()));
        List<ItemOpv> opvs = createQuery(ItemOpv.class).where(expr).list();
        if (opvs.size() > 0) {
            try {
                LogUtils.logMsg("selected items: " + opvs.size());
                list = opvs;
            } catch (Exception e) {
                throw new Exception("Cannot get items:  (" + Utils.getExceptionName(e) + ")");
            }
        }
        return list;
    }

    /**
     * Sets updated_at and tx_timestamp of one item of the current profile.
     */
    public void updateDateOnItem(String uuid, long date) throws Exception {
        updateDateOnRecord(uuid, date, false);
    }

    /**
     * Same date update for one folder of the current profile.
     */
    public void updateDateOnFolder(String uuid, long date) throws Exception {
        updateDateOnRecord(uuid, date, true);
    }

    /**
     * Bands that hold flagged items of the current profile, with the count per band; e.g. two
     * flagged items in band A and one in C give {A=2, C=1}. Null when none or on a query error.
     */
    public Map<String, Long> getUpdatedBands() {
        String rawSql = "select band, count(*) as no_of_rec from items where updated_flag=1 and profile_id="
                + getEncrKeyRec().getProfileId() + " group by band";

        try {
            Cursor cursor = mDb.rawQuery(rawSql, null);
            cursor.moveToFirst();
            Map<String, Long> result = null;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = new HashMap<>();
                do {
                    result.put(cursor.getString(0), cursor.getLong(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            LogUtils.logMsg("Cannot getUpdatedBands :" + Utils.getExceptionName(e));
        }
        return null;
    }

    /**
     * Creates a fresh export profile: a new uuid, a random 16-byte salt, and a random 256-byte
     * master key and 64-byte overview key, each wrapped with the password at the backup iteration
     * count. The raw keys stay on the returned object so getItemOpvAsJson and geFolderOpvAsJson
     * can re-encrypt records for it.
     */
    public ExternalProfile prepareNewProfileForExport(String password, String hint) throws Exception {

        JSONObject profJson = new JSONObject();
        final long now = System.currentTimeMillis() / 1000;
        final byte[] salt = EncryptionUtils.generateRandomBytes(16);
        final String encSalt = Base64.encodeBase64String(salt);

        profJson.put("uuid", UUID.randomUUID().toString().toUpperCase(Locale.US));
        profJson.put("updatedAt", now);
        profJson.put("createdAt", now);
        profJson.put("iterations", CommonConstants.BACKUP_KEYCHAIN_ITERATIONS);
        profJson.put("lastUpdatedBy", "1Password for Android");
        profJson.put("profileName", "default");
        profJson.put("salt", encSalt);
        profJson.put("passwordHint", hint);
        byte[] masterKey = EncryptionUtils.generateRandomBytes(256);
        byte[] overviewKey = EncryptionUtils.generateRandomBytes(64);
        byte[] encMasterKeyPbe = encryptKeyForBackup(salt, masterKey, password);
        byte[] encOverviewKey = encryptKeyForBackup(salt, overviewKey, password);
        profJson.put("masterKey", Base64.encodeBase64String(encMasterKeyPbe));
        profJson.put("overviewKey", Base64.encodeBase64String(encOverviewKey));
        ExternalProfile profile = new ExternalProfile(profJson);
        profile.mMasterKeyBa = masterKey;
        profile.mOverviewKeyBa = overviewKey;
        profile.setProfileForExport(profJson);
        return profile;
    }

    /**
     * Serializes the current local profile for a backup, with the vault's own master and overview
     * keys wrapped under the export password and a fresh salt and uuid. Optional attributes are
     * written only when present, and progress is reported when a backup task is given.
     */
    public String prepareProfileForExport(Context ctx, BackupTaskAbs backupTask, String exportPwd, long exportDate) throws Exception {
        JSONObject profJson = new JSONObject();
        LocalProfile profile = getLocalProfile(MyPreferencesMgr.getProfileUuid(ctx));
        if (backupTask != null) {
            backupTask.updateProgress(null, "exporting profile " + profile.mUuid + "...");
        }
        // One salt serves both keys; encryptKeyForBackup uses it with the fixed backup iteration
        // count.
        final byte[] salt = EncryptionUtils.generateRandomBytes(16);
        final String encSalt = Base64.encodeBase64String(salt);

        profJson.put("uuid", UUID.randomUUID().toString().toUpperCase(Locale.US));
        profJson.put("updatedAt", exportDate);
        profJson.put("createdAt", exportDate);
        profJson.put("iterations", CommonConstants.BACKUP_KEYCHAIN_ITERATIONS);
        profJson.put("lastUpdatedBy", "1Password for Android");
        profJson.put("profileName", profile.mProfileName);
        profJson.put("salt", encSalt);
        if (profile.mHasColor > 0) {
            profJson.put("hasColor", true);
        }
        if (!TextUtils.isEmpty(profile.mPwdHint)) {
            profJson.put("passwordHint", profile.mPwdHint);
        }
        if (!TextUtils.isEmpty(profile.mCa)) {
            profJson.put("cA", profile.mCa);
        }

        if (!TextUtils.isEmpty(profile.mCs)) {
            profJson.put("cS", profile.mCs);
        }
        if (!TextUtils.isEmpty(profile.mCb)) {
            profJson.put("cB", profile.mCb);
        }
        if (!TextUtils.isEmpty(profile.mCh)) {
            profJson.put("cH", profile.mCh);
        }

        if (!TextUtils.isEmpty(profile.mIconData)) {
            profJson.put("iconData", profile.mIconData);
        }
        if (backupTask != null) {
            backupTask.updateProgress(R.string.BackupExportingMasterKeyMsg);
        }
        byte[] encMasterKeyPbe = encryptKeyForBackup(salt, getEncrKeyRec().getMasterKeyBa(), exportPwd);
        profJson.put("masterKey", Base64.encodeBase64String(encMasterKeyPbe));

        if (backupTask != null) {
            backupTask.updateProgress(R.string.BackupExportingOverviewKeyMsg);
        }
        byte[] encOverviewKey = encryptKeyForBackup(salt, getEncrKeyRec().getOverviewKeyBa(), exportPwd);
        profJson.put("overviewKey", Base64.encodeBase64String(encOverviewKey));
        if (backupTask != null) {
            backupTask.updateProgress(null, "Exported");
        }
        return SyncProcessorHelper.profileJsonToProfileStr(profJson);
    }

    /**
     * Fills the band column for rows that have none from the first uuid character as stored,
     * without the upper-casing the save methods apply.
     */
    public void setBandOnItems() throws SQLException {
        try {
            mDb.beginTransaction();
            mDb.execSQL("update items set band = substr(uuid, 1, 1) where band is null");
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Distinct bands that hold non-trashed items of the current profile; null when there are none.
     */
    public List<String> getBandsForBackup() {
        String sql = "select distinct band from items where trashed=0 and profile_id=" + getEncrKeyRec().getProfileId();
        List<String> bands = null;
        Cursor cursor = mDb.rawQuery(sql, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            bands = new ArrayList<>();
            do {
                bands.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bands;
    }

    /**
     * Wraps a key with a key derived from the export password, the given salt and the backup
     * iteration count.
     */
    private static byte[] encryptKeyForBackup(byte[] salt, byte[] key, String exportPwd) throws EncryptionException {
        return EncryptionUtils.encryptWithPBKDEF2(key, salt, exportPwd, CommonConstants.BACKUP_KEYCHAIN_ITERATIONS);
    }

    /**
     * Updates the dates of exactly one record of the current profile without touching
     * updated_flag; a count other than one throws and rolls back.
     */
    private void updateDateOnRecord(String uuid, long date, boolean folder) throws Exception {
        try {
            ContentValues cv = new ContentValues();
            cv.put("updated_at", date);
            cv.put("tx_timestamp", date);

            mDb.beginTransaction();
            int cnt = mDb.update(folder ? "folders" : "items",
                    cv, "uuId=? AND profile_id=?", new String[]{uuid, "" + getEncrKeyRec().getProfileId()});
            if (cnt == 1) {
                LogUtils.logMsg("updated date on " + (folder ? "folder" : "item") + "=" + uuid + " date=" + date);
                mDb.setTransactionSuccessful();
            } else {
                final String msg = "PROBLEM updateItem :" + uuid + " count incorrect (" + cnt + ")";
                LogUtils.logMsg(msg);
                throw new Exception(msg);
            }
        } catch (Exception e) {
            LogUtils.logMsg("ERROR: Cannot update date on  " + (!folder ? "item" : "folder") + "=" + uuid + " date = " + date
                    + " (" + Utils.getExceptionName(e) + ")");
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Builds uuid to tx_timestamp for one table and the current profile; a repeated uuid keeps the
     * last row. Returns null when there are no rows or the query fails.
     */
    private Map<String, Long> getExistingRecordsHt(String table) {
        Cursor cursor = null;
        Map<String, Long> records = null;
        try {
            String sql = "select uuid, tx_timestamp  from " + table + "  where profile_id=" + getEncrKeyRec().getProfileId();
            LogUtils.logMsg("getExistingItemsMap() ......");
            cursor = mDb.rawQuery(sql, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                records = new HashMap<>();

                do {
                    records.put(cursor.getString(0), cursor.getLong(1));
                } while (cursor.moveToNext());
                LogUtils.logMsg("got " + table + ":" + records.keySet().size());
            } else {
                LogUtils.logMsg(table + " records not found");
            }
            return records;
        } catch (Exception e) {
            LogUtils.logMsg("Cannot getExisting" + table + "Ht :" + Utils.getExceptionName(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Favorites are rows with fave_index above 0.
     */
    private Expression favoriteExpr() {
        return Expressions.gt("mFavIndex", 0);
    }

    /**
     * Reads the profile id at each call, so queries follow whichever key record is current.
     */
    private Expression profileIdExpr() {
        return Expressions.eq("mProfileId", getEncrKeyRec().getProfileId());
    }

    /**
     * Matches the profile row itself by id, not by a profile_id column.
     */
    private Expression currentProfileExpr() {
        return Expressions.eq("id", getEncrKeyRec().getProfileId());
    }


    /**
     * Top-level folders are those with no parent uuid.
     */
    private Expression topFoldersExpr() {
        return Expressions.isNull("mParentUuid");

    }

    /**
     * Direct children of one folder, matched by parent uuid.
     */
    private Expression parentUuidExpr(String folderUuid) {
        return Expressions.eq("mParentUuid", folderUuid);
    }
}
