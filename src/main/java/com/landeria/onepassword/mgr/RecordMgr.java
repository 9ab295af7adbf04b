/*
 * Stores and reads password-vault records in SQLite through the EntityManager query layer: the
 * encryption key record, the external key record, vault items and folders, and the in-app license.
 * The loaded key record lives in a static field shared by every instance. Item secure contents and
 * subtitles are encrypted with its master key before a save and decrypted on read, so that record
 * must be loaded first, through initEncrObjFromDb, setEncrKeyRec or saveEncrKeyRec. Each write
 * runs in its own database transaction. Reads reuse cached objects from
 * GenericItemsStaticCollection, and writes evict the affected entries so later reads reload them.
 */
package com.landeria.onepassword.mgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.landeria.onepassword.activity.GenericItemsStaticCollection;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.db.DbHelper;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.inapp.InAppLicense;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.CategoryList;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.orb.EntityManager;
import com.landeria.onepassword.orb.Expression;
import com.landeria.onepassword.orb.Expressions;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds vault-specific queries and transactional writes to the generic entity manager, which
 * supplies mDb, mContext, createQuery and saveOrUpdate.
 */
public class RecordMgr extends EntityManager {

    /**
     * Static, so one profile is shared by all RecordMgr instances and outlives any single database
     * adapter.
     */
    private static LocalProfile mLocalProfile = null;
    /**
     * Static key record used to encrypt and decrypt item data in this class; null until loaded or
     * created.
     */
    private static EncrKeyRec mEncrKeyRec = null;

    public static EncrKeyRec getEncrKeyRec() {
        return mEncrKeyRec;
    }

    public static LocalProfile getLocalProfileAttrs() {
        return mLocalProfile;
    }

    public static void setLocalProfileAttrs(LocalProfile localProfileAttrs) {
        RecordMgr.mLocalProfile = localProfileAttrs;
    }

    /**
     * Switches the app to the OPV format when the record carries a positive profile id; nothing
     * here ever switches it back, and a null record leaves the flag unchanged.
     */
    public static void setEncrKeyRec(EncrKeyRec encrKeyRec) {
        mEncrKeyRec = encrKeyRec;
        if (mEncrKeyRec != null && mEncrKeyRec.getProfileId() > 0) {
            OnePassApp.setOpvFormat(true);
        }
    }

    /**
     * True only when a record is loaded and reports it can decrypt; a record that merely passed
     * validation readiness may still be false here.
     */
    public static boolean hasValidEncrKeyRec() {
        return mEncrKeyRec != null && mEncrKeyRec.isReadyToDecrypt();
    }

    /**
     * Loads the first stored key record and keeps it only if it is ready for validation;
     * otherwise, or when the table is empty, the previously loaded static record stays in place.
     */
    public static void initEncrObjFromDb(Context context) {
        EncrKeyRec encrKey = DbAdapter.getDbAdapter(context).getRecordMgr().getEncrKeyRecFromDb();
        if (encrKey != null) {
            if (encrKey.isReadyForValidation(context)) {
                mEncrKeyRec = encrKey;
            }
        }
    }

    /**
     * Removes every row of the encryptionKey table but leaves the static mEncrKeyRec untouched, so
     * callers must clear it separately if needed.
     */
    public void deleteEncrKeyRec() throws Exception {
        try {
            mDb.beginTransaction();
            int effected = mDb.delete("encryptionKey", null, null);
            LogUtils.logMsg("deleted encrKeyRec from DB " + (effected > 0 ? "OK" : "FAILED"));
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public RecordMgr(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Updates the currently loaded encryption key record with the given password,
     * or creates a new one if none is loaded, and saves it.
     */
    public void saveEncrKeyRec(String password, String hint) throws Exception {
        // Any exception below leaves the transaction unmarked, so endTransaction in the finally
        // block rolls back the row write.
        mDb.beginTransaction();
        try {
            EncrKeyRec encrKey = getEncrKeyRec();

            // Decides create or update from the in-memory static record, not from the table, so
            // the key record must be loaded beforehand or a second record would be created.
            if (encrKey == null) {
                //creates first time
                encrKey = EncryptionMgr.createEncrKeyRec(password);
                LogUtils.logMsg(" new rec created");
            } else {
                //updates the existing one
                encrKey = EncryptionMgr.updateEncrKeyRec(password, encrKey);
                LogUtils.logMsg(" existing record updated");
            }
            // An explicit hint wins; otherwise a hint staged by
            // updateEncryptionKeyWithExternalData is promoted to the active hint, and with neither
            // the old hint stays.
            if (!TextUtils.isEmpty(hint)){
                encrKey.mHint = hint;
            }else if(!TextUtils.isEmpty(encrKey.mNewHint)){
                encrKey.mHint = encrKey.mNewHint;
            }
            // Clears the staged fields written by updateEncryptionKeyWithExternalData so they are
            // not saved again with the active key.
            encrKey.mNewExternalKey = null;
            encrKey.mNewValidation = null;
            encrKey.mNewHint = null;
            encrKey.mNewIterations = 0L;
            final long effectedSavedRow = saveOrUpdate(encrKey);
            // The static record is replaced only after exactly one row is written; any other count
            // throws and the stored key stays as it was.
            if (effectedSavedRow == 1) {
                mEncrKeyRec = encrKey;
                //store locally encrypted password
                byte[] encrBytes = EncryptionMgr.encrypt(password.getBytes(), mEncrKeyRec.getMasterKeyBa());
                mEncrKeyRec.setMasterPwd(encrBytes);
                mDb.setTransactionSuccessful();
                LogUtils.logMsg("saved  encrKeyRec");
            } else {
                throw new Exception("Error saving password: invalid number of records updated: (" + effectedSavedRow + ")");
            }
        } catch (Exception e) {
            final String message = "Exception cannot create master key:" + Utils.getExceptionName(e);
            LogUtils.logMsg(message);
            throw e;
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Keeps a single external key row: all existing rows are deleted and the new one saved in one
     * transaction, so a failed save restores the old rows. Needs a loaded mEncrKeyRec for its
     * master key.
     */
    public void saveNewExternalKey(ExternalKeyRec externalKeyRec) throws Exception{
        try {
            mDb.beginTransaction();
            int effected = mDb.delete("externalKey",null,null);
            LogUtils.logMsg("deleted " + effected + " externalKeyRec from DB");
            externalKeyRec.beforeSaveNewRec(getEncrKeyRec().getMasterKeyBa());
            final long effectedSavedRow = saveOrUpdate(externalKeyRec);
            if (effectedSavedRow  == 1) {
                LogUtils.logMsg("externalKey saved:");
            } else {
                throw new Exception("saveNewExternalKey invalid count ("+effectedSavedRow+")");
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public ExternalKeyRec getExtKeyRecFromDb(){
        return (ExternalKeyRec) getRecFromDb(ExternalKeyRec.class);
    }

    public EncrKeyRec getEncrKeyRecFromDb() {
        EncrKeyRec rec = (EncrKeyRec) getRecFromDb(EncrKeyRec.class);
        if (rec != null) {
            LogUtils.logMsg("getEncrKeyRecFromDb: key updated=" + rec.isUpdated());
        }

        return rec;
    }

    /**
     * Returns the first row of the class's table, or null when the table is empty; the element
     * type is unchecked and comes from the caller's cast or target type.
     */
    private <T> T getRecFromDb(Class klass){
        List<T> recList = createQuery(klass).list();
        return recList.size() > 0 ? recList.get(0) : null;
    }

    /**
     * Sets only the updatedAt column, stored as a string of the given value; anything but exactly
     * one matching uuId throws and rolls back.
     */
    public void updateDate(GenericItem item, long timeStamp) throws Exception {
        try {
            ContentValues cv = new ContentValues();
            cv.put("updatedAt", "" + timeStamp);
            mDb.beginTransaction();
            int count = mDb.update("item", cv, "uuId=?", new String[]{item.mUuId});
            if (count == 1) {
                mDb.setTransactionSuccessful();
                LogUtils.logMsg("updated date for :" + item.mUuId + " (" + timeStamp + ") ");
            } else {
                throw new Exception("cannot update date:" + item.mUuId + " count incorrect (" + count + ")");
            }
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Encrypts the item in place, saves it, and then restores the plain values in the finally
     * block, so the caller's object ends up holding readable content even when the save fails.
     */
    protected boolean saveItemInternal(GenericItem item, boolean modified) throws Exception {
        String unencryptedContents = "", subtitle = "";

        // Empty or tombstoned items are saved with empty secure contents
        if (TextUtils.isEmpty(item.mSecureContent) || item.isTombstoned()) {
            // For tombstoned items this "{}" is never encrypted and is what gets stored.
            item.mSecureContent = "{}";
        }

        if (!item.isTombstoned()) {
            // Kept so the finally block can put the plain JSON back after encryption replaces it.
            unencryptedContents = item.mSecureContent;

            item.setSubtitle();

            if (!TextUtils.isEmpty(item.mSubtitle)) {
                subtitle = item.mSubtitle;
                // The stored subtitle is Base64 of the encrypted bytes; the plain text is restored
                // after the save.
                item.mSubtitle = Base64.encodeBase64String(EncryptionMgr.encrypt(item.mSubtitle.getBytes(), mEncrKeyRec.getMasterKeyBa()));
            }

            JSONObject json = new JSONObject(item.mSecureContent);
            // URL properties are merged into the JSON before encryption, which also sets or clears
            // the item's primary URL.
            addUrlsToJson(json, item);
            item.mSecureContent = json.toString();
            item.mSecureContent = Base64.encodeBase64String(EncryptionMgr.encrypt(item.mSecureContent.getBytes(), mEncrKeyRec.getMasterKeyBa()));
            // The numeric type id is always re-derived from the type name, so a stale mTypeId on
            // the object is overwritten.
            item.mTypeId = CategoryEnum.getItemTypeId(item.mTypeName);
        }

        // Timestamps in this class are Unix seconds.
        long curTime = System.currentTimeMillis() / 1000;

        if (!item.preserveDatesOnSave()) {
            // If the item was modified or tombstoned, bump its update date
            if ((modified || item.isTombstoned())
                    && item.mUpdatedDate < curTime) {
                // The update date only moves forward: a date already later than now is kept.
                item.mUpdatedDate = curTime;
            }
            // Reset created dates that lie in the future (even as milliseconds) or are negative
            if (item.mCreatedDate > curTime * 1000 || item.mCreatedDate < 0) {
                // The bound is compared at millisecond scale. With curTime 1000, a created date of
                // 2,000,000 is reset to 1000, while 5000 (ahead of now in seconds but below
                // 1,000,000) is kept.
                item.mCreatedDate = curTime;
            }
        }

        long itemId = 0;

        try {
            if (!item.isTombstoned()) {
                LogUtils.logMsg("Saving item:"+item.mUuId
                                +"(" + item.id + ")"
                                +" typeName:" + item.mTypeName
                                +" createdAt:" + item.mCreatedDate
                                +" updatedAt:" + item.mUpdatedDate
                                +" secureContents length:" + (TextUtils.isEmpty(item.mSecureContent) ? "empty" : item.mSecureContent.length())
                                +" securityLevel=" + item.mSecurityLevel
                                +" itemTypeId=" + item.mTypeId
                                +" favorites:" + item.mFavIndex
                );
            } else {
                LogUtils.logMsg("Saving tombstoned item:" + (!TextUtils.isEmpty(item.mUuId) ? item.mUuId : "NULL") + " (" + item.id + ")"
                                + " updatedAt:" + item.mUpdatedDate);
            }

            // The transaction starts only after encryption and date handling, so a failure there
            // throws before anything is written.
            mDb.beginTransaction();

            final long effectedSavedItem = saveOrUpdate(item);
            // Evicts the cached copy under the id the item had before saving, so later reads
            // rebuild it from the row.
            GenericItemsStaticCollection.removeItem(item.id);

            // A positive result is taken as the row id and copied onto the item, so new items
            // learn their database id here.
            if (effectedSavedItem > 0) {
                itemId = effectedSavedItem;
                mDb.setTransactionSuccessful();
                item.id = itemId;
                LogUtils.logMsg("just saved with id=" + itemId);
            } else {
                throw new Exception("failure saving, id:" + effectedSavedItem);
            }
        } catch (Exception e) {
            LogUtils.logMsg("Cannot save record " + item.mUuId + ":" + Utils.getStacktraceString(e));
            throw e;
        } finally {
            mDb.endTransaction();
            //restore original values - do not modify the object in memory after save
            item.mSecureContent = unencryptedContents;
            item.mSubtitle = subtitle;
        }
        return true;
    }

    /**
     * Imported items are saved as unmodified, so their update date is not bumped to now.
     */
    public void saveImportedItem(GenericItem item) throws Exception {
        saveItemInternal(item,false);
    }

    /**
     * An empty or null folder uuid moves the item to the top level by storing SQL NULL. The
     * transaction commits even if no row matched; the count is only logged.
     */
    protected void setFolderId(GenericItem item, String folderUuId) throws Exception {
        try {
            LogUtils.logMsg("setFolderId "+(TextUtils.isEmpty(folderUuId)?"null":folderUuId) + " item=" + item.mUuId);
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();
            long curTime = System.currentTimeMillis() / 1000;
            cv.put("updatedAt", "" + curTime);
            if (TextUtils.isEmpty(folderUuId)) {
                cv.putNull("folderUuid");
            } else {
                cv.put("folderUuid", folderUuId);
            }

            int effected = mDb.update("item", cv, "uuId=?", new String[]{item.mUuId});
            mDb.setTransactionSuccessful();
            LogUtils.logMsg("setFolderId success:" + (effected == 1));
        } catch (Exception e) {
            LogUtils.logMsg("Cannot setFolderId:" + folderUuId + ":" + Utils.getExceptionName(e));
            throw e;
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Stages a new key in the "new*" columns of every encryptionKey row without replacing the
     * active key, and stamps the externalKey rows with the downloaded key's datetime in the same
     * transaction. The staged values are cleared by the next saveEncrKeyRec.
     */
    public void updateEncryptionKeyWithExternalData(ExternalKeyRec externalKey,  String hint) throws Exception {
        try {
            mDb.beginTransaction();
            LogUtils.logMsg("==== updateEncryptionKeyWithExternalData===");
            final long timeStamp = new Date().getTime() / 1000;
            LogUtils.logMsg("updating ExtKeyTimestamp:"+timeStamp);
            ContentValues cvKeys = new ContentValues();
            // Base64 fields are decoded and stored as hex text in these columns.
            cvKeys.put("newExternalKey", BinTools.bin2hex(Base64.decodeBase64(externalKey.mEncrDataSL5)));
            cvKeys.put("newValidation", BinTools.bin2hex(Base64.decodeBase64(externalKey.getEncrValidationSL5())));
            cvKeys.put("newHint", hint);
            cvKeys.put("newIterations", externalKey.getIterationsSL5());
            // Null where clauses update every row; a count other than 1 is only logged and does
            // not abort.
            int effected = mDb.update("encryptionKey", cvKeys, null, null);
            LogUtils.logMsg("updateEncryptionKeyWithExternalData: OK:" + (effected==1));
            ContentValues cvEKeys = new ContentValues();
            cvEKeys.put("datetime", externalKey.getDownloadedKeyDatetime());
            int rc = mDb.update("externalKey", cvEKeys,null,null);
            LogUtils.logMsg("updated EXTKEY_TABLE timestamp (old:" + externalKey.mTimeStamp + " new:" + externalKey.getDownloadedKeyDatetime()+ " : OK:" + (rc == 1));
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Error updateEncryptionKeyWithExternalData:" + Utils.getStacktraceString(e));
            throw e;
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Overwrites the datetime of every externalKey row; zero matching rows still commits.
     */
    public void updateExternalKeyTimestamp(final long timeStamp) throws Exception {
        try {
            mDb.beginTransaction();
            LogUtils.logMsg("updating ExtKeyTimestamp:"+timeStamp);
            ContentValues cvEKeys = new ContentValues();
            cvEKeys.put("datetime", timeStamp);
            int effected = mDb.update("externalKey", cvEKeys,null,null);
            LogUtils.logMsg("updated ExtKeyTimestamp: success:" + (effected==1));
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Error updateExternalKeyTimestamp:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Copies both identifiers from the record into every externalKey row; the row count is logged,
     * not enforced.
     */
    public void updateExternalKeyIdentifiers(ExternalKeyRec externalKeyRec) throws Exception {
        try {
            mDb.beginTransaction();
            LogUtils.logMsg("updating updateExternalKeyIdentifiers");
            ContentValues cvEKeys = new ContentValues();
            cvEKeys.put("keyIdentifierSL3", externalKeyRec.mIdentifierSL3);
            cvEKeys.put("keyIdentifierSL5", externalKeyRec.mIdentifierSL5);
            int effected = mDb.update("externalKey", cvEKeys,null,null);
            LogUtils.logMsg("updated updateExternalKeyIdentifiers: success:" + (effected == 1));
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Error updateExternalKeyTimestamp:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Moves each direct child to the top level, recurses into child folders, and archives the
     * folder itself. The recursive calls and archiveItem open nested transactions; on Android, if
     * any of them ends without being marked successful, the whole outer transaction rolls back.
     */
    protected void deleteFolder(GenericItemBase folder) throws Exception {
        try {
            mDb.beginTransaction();

            LogUtils.logMsg("delete folder:" + folder.mUuId);
            // Only non-archived children are found, so archived items keep pointing at the deleted
            // folder.
            List<GenericItemBase> folderChildren = getChildren(folder.mUuId, false);
            for (GenericItemBase child : folderChildren) {
                ContentValues cv = new ContentValues();
                cv.putNull("folderUuid");
                cv.put("updatedAt", "" + (System.currentTimeMillis() / 1000));
                int effected = mDb.update("item", cv, "uuId=?", new String[]{child.mUuId});
                LogUtils.logMsg(" set folderUuid=null item= " + child.mUuId + " success:" + (effected == 1));
                // recurse into subfolders
                if (child.isFolder()) {
                    // The child's folderUuid was cleared just above, so the subfolder is emptied
                    // and archived as well rather than kept as a top-level folder.
                    deleteFolder(child);
                }
            }
            this.archiveItem(folder);
            mDb.setTransactionSuccessful();
            LogUtils.logMsg("folderUuid=" + folder.mUuId + " updated children:" + folderChildren.size());
        } catch (Exception e) {
            LogUtils.logMsg("Cannot wipe out children for folder:" + folder.mUuId + ":" + Utils.getExceptionName(e));
            throw e;
        } finally {
            mDb.endTransaction();
            LogUtils.logMsg("done delete folder:" + folder.mUuId);
        }
    }

    /**
     * With safeMode the update runs in its own transaction; without it the caller must supply the
     * transaction. Exactly one matching row is required, otherwise it throws.
     */
    private void updateItem(String uuId, ContentValues cv, boolean safeMode) throws Exception {
        try {
            if (safeMode) {
                mDb.beginTransaction();
            }
            final int count = mDb.update("item", cv, "uuId=?", new String[]{uuId});
            if (count == 1) {
                LogUtils.logMsg("updateItem "+ uuId + " OK");
                if (safeMode) {
                    mDb.setTransactionSuccessful();
                }
            } else {
                final String message = "PROBLEM updateItem :" + uuId + " count incorrect (" + count + ")";
                LogUtils.logMsg(message);
                throw new Exception(message);
            }
        } catch (Exception e) {
            LogUtils.logMsg("Cannot updateItem "+ uuId + ":" + Utils.getExceptionName(e));
            throw e;
        } finally {
            // inTransaction guards against ending a transaction this call never began.
            if (safeMode && mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Toggles favorites for the whole list based on the first item only. If it is a favorite,
     * every item gets favIndex null; otherwise every item gets "1". For [A favorite, B not], both
     * end up unfavorited. The list must be non-empty, since get(0) is read first.
     */
    public void saveFavoritesInBulk(final List<GenericItemBase> items) throws Exception {
        try {
            String favIndex = items.get(0).isFavorite() ? null : "1";
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("favIndex", favIndex);
            cv.put("updatedAt", getCurrentTimestampAsString());
            String whereIn = RecordMgr.getInClause(items);
            // The where clause becomes, for example, "_id IN(5,9)"; every id must match a row, or
            // the count check throws and rolls back.
            int effected = mDb.update("item", cv, "_id " + whereIn, null);

            if (effected == items.size()) {
                LogUtils.logMsg("saveFavoritesInBulk OK ");
            } else {
                final String message = "PROBLEM saveFavoritesInBulk: count incorrect (" + effected + ") expected " + items.size();
                LogUtils.logMsg(message);
                throw new Exception(message);
            }
            // In-memory items are updated and evicted from the cache before the commit; a later
            // failure to commit would leave them changed in memory.
            for (GenericItemBase item : items) {
                item.mFavIndex = favIndex;
                GenericItemsStaticCollection.removeItem(item);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Cannot saveFavoritesInBulk:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    public void saveFavorite(GenericItemBase genericItem) throws Exception {
        List<GenericItemBase> items = new ArrayList<GenericItemBase>();
        items.add(genericItem);
        saveFavoritesInBulk(items);
    }

    /**
     * Single-item form of archiveItemsInBulk; the item must already have its row id.
     */
    public void archiveItem(GenericItemBase itemToDel) throws Exception {
        List<GenericItemBase> items = new ArrayList<GenericItemBase>();
        items.add(itemToDel);
        archiveItemsInBulk(items);
    }

    /**
     * Archiving is a soft delete: isTrashed is set to 1, and every query here that uses
     * notArchivedExpr then hides the rows. The update count must equal the list size, or nothing
     * is committed.
     */
    public void archiveItemsInBulk(final List<GenericItemBase> items) throws Exception {
        try {
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("isTrashed", "1");
            cv.put("updatedAt", getCurrentTimestampAsString());
            String whereIn = RecordMgr.getInClause(items);
            LogUtils.logMsg("archive "+ items.size() +"items...");
            int effected = mDb.update("item", cv, "_id " + whereIn, null);

            if (effected == items.size()) {
                LogUtils.logMsg("archiveItemsInBulk OK ");
            } else {
                final String message = "PROBLEM archiveItemsInBulk: count incorrect (" + effected + ") expected " + items.size();
                LogUtils.logMsg(message);
                throw new Exception(message);
            }
            for (GenericItemBase item : items) {
                GenericItemsStaticCollection.removeItem(item.id);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.logMsg("Cannot archiveItemsInBulk:" + Utils.getExceptionName(e));
            throw e;
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Wipes the encryptionKey and item tables together in one transaction and returns a readable
     * log of the counts. The externalKey and license tables and the static key record are left as
     * they are.
     */
    public String deleteAppData() {
        String log = "";
        try {
            mDb.beginTransaction();

            int effected = mDb.delete("encryptionKey", null, null);

            log += "deleting legacy data... \ndeleted " + effected + " encryption key record.";

            effected = mDb.delete("item", null, null);
            log += "\ndeleted " + effected + " item record(s).";

            mDb.setTransactionSuccessful();
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        LogUtils.logMsg(log);
        return log;
    }

    /**
     * Lists the non-archived children of a folder, with folders first, and never returns null.
     * With foldersOnly, non-folder rows are skipped in the loop rather than in the query, and the
     * child counts of subfolders include folders only.
     */
    protected List<GenericItemBase> getChildren(String folderUuid, boolean foldersOnly) {
        List<GenericItemBase> itemList = null;
        Cursor c = getChildrenCursor(folderUuid);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                itemList = new ArrayList<GenericItemBase>(c.getCount());
                do {
                    try {
                        // Reuses a cached object for the row id when one exists, so callers share
                        // instances with other lists.
                        GenericItemBase i = GenericItemsStaticCollection.getItem(c.getLong(c.getColumnIndex("_id")));
                        if (i == null) {
                            i = getItemBaseFromCursor(c);
                            GenericItemsStaticCollection.addItem(i);
                        }
                        Folder folderChild = null;
                        if (i.isFolder()) {
                            //set number of children
                            Cursor subCursor = getChildrenCursor(i.mUuId, foldersOnly);
                            // Folders are returned as new Folder objects holding only row id, title,
                            // uuid, parent and child count. The child count is therefore not stored
                            // on the cached item.
                            folderChild = new Folder();
                            // Copies only the fields listed above; the folder wrapper has no
                            // dates, type or subtitle.
                            folderChild.id = i.id;
                            folderChild.setNoOfChildren(subCursor.getCount());
                            folderChild.mTitle = i.mTitle;
                            folderChild.mUuId = i.mUuId;
                            folderChild.mParentUuid = i.mParentUuid;
                            closeCursor(subCursor);
                        }
                        // Reads as (isFolder and foldersOnly) or not foldersOnly: every row passes
                        // when foldersOnly is false, and only folders pass when it is true.
                        if (i.isFolder() && foldersOnly || !foldersOnly) {
                            if(folderChild != null){
                                itemList.add(folderChild);
                            }else {
                                itemList.add(i);
                            }
                        }
                    } catch (Exception e) {
                        // A row that cannot be built is skipped, and the rest of the list is still
                        // returned.
                        LogUtils.logMsg("cannot init item from cursor, ignore it" + Utils.getExceptionName(e));
                    }
                } while (c.moveToNext());
            }
        }
        closeCursor(c);
        //never return null
        if (itemList == null) itemList = new ArrayList<GenericItemBase>();
        else { //first folders then items
            // Folders sort before items; within each group the items' own compareTo decides the
            // order.
            Utils.doSort(itemList , new Comparator<GenericItemBase>() {

                @Override
                public int compare(GenericItemBase lhs, GenericItemBase rhs) {
                    if (lhs.isFolder() && !rhs.isFolder()) {
                        return -1;
                    }
                    if (!lhs.isFolder() && rhs.isFolder()) {
                        return 1;
                    }
                    return lhs.compareTo(rhs);
                }});
        }
        return itemList;
    }

    public boolean hasFolders() {
        // Counts non-archived folders by loading the full matching list.
        int folderCount = createQuery(GenericItem.class).where(Expressions.and(notArchivedExpr(), allFoldersExpr())).list().size();
        LogUtils.logMsg("hasFolders total :" + folderCount);
        return folderCount > 0;
    }

    /**
     * Limits the query to one row, since only existence matters.
     */
    protected boolean hasFavorites() {
        return !createQuery(GenericItem.class).where(Expressions.and(notArchivedExpr(), favoriteExpr())).limit(1).list().isEmpty();
    }

    /**
     * Returns null when no favorites match. Errors are logged rather than thrown. Sorting happens
     * only when sort is set.
     */
    protected List<GenericItemBase> getFavorites(boolean sort) {
        Cursor c = null;
        List<GenericItemBase> itemList = null;
        try {
            // Favorites are non-archived items whose favIndex is not null, whatever its value.
            c = createQuery(GenericItemBase.class).where(Expressions.and(notArchivedExpr(), favoriteExpr())).execute();
            if (c == null) {
                throw new Exception("cursor is null");
            }
            if (c.getCount() > 0) {
                itemList = new ArrayList<GenericItemBase>(c.getCount());
                if (c.moveToFirst()) {
                    do {
                        GenericItemBase item = GenericItemsStaticCollection.getItem(c.getLong(c.getColumnIndex("_id")));
                        if (item == null) {
                            item = getItemBaseFromCursor(c);
                            GenericItemsStaticCollection.addItem(item);
                        }
                        LogUtils.logMsg("got favorite:" + item.mUuId + " favindex:" + item.mFavIndex);
                        itemList.add(item);
                    } while (c.moveToNext());
                }
            }
            if (sort) Utils.sortItems(itemList);
        } catch (Exception e) {
            // whatever was collected so far is returned
            LogUtils.logMsg("cannot get favorites:" + Utils.getStacktraceString(e));
        } finally {
            if (c != null) {
                closeCursor(c);
            }
        }
        return itemList;
    }

    /**
     * Same as getFavorites(true), so the result is sorted.
     */
    protected List<GenericItemBase> getFavorites() {
        return getFavorites(true);
    }

    /**
     * Returns non-archived folders with no parent, ordered by title, each carrying its child count
     * under the same foldersOnly rule as getChildren.
     */
    protected List<Folder> getTopFolders(boolean foldersOnly) {
        Expression expression = Expressions.and(notArchivedExpr(), allFoldersExpr(), Expressions.isNull("mParentUuid"));
        List<Folder> recs = createQuery(Folder.class).where(expression)
                .asc("mTitle").list();
        //process folders and set number of children
        if(!recs.isEmpty()) {
            for(Folder f: recs){
                Cursor subCursor = getChildrenCursor(f.mUuId, foldersOnly);
                f.setNoOfChildren(subCursor.getCount());
                closeCursor(subCursor);
            }
        }
        return recs;
    }

    /**
     * Returns every item row, including archived ones, as fresh objects that bypass and do not
     * fill the cache; an empty table gives an empty list.
     */
    public List<GenericItemBase> getAllItems(){
        List<GenericItemBase> itemList = null;
        Cursor c = createQuery(GenericItemBase.class).execute();
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                itemList = new ArrayList<GenericItemBase>(c.getCount());
                do {
                    GenericItemBase item = getItemBaseFromCursor(c);
                    itemList.add(item);
                } while (c.moveToNext());
            }
        }
        closeCursor(c);
        return itemList != null?itemList:new ArrayList<GenericItemBase>(0);
    }

    protected CategoryList getCategories() throws Exception {
        Cursor c = null;
        CategoryList recs = null;
        try {
            // Groups non-archived items with a positive typeId and counts them; min(typeName)
            // picks one name per group when names differ.
            c = mDb.rawQuery("select typeId, min(typeName) as typeName,count(*) as noOfItems from item where isTrashed = 0 and typeId > 0 \tgroup by typeId", null);
            if (c.moveToFirst()) {
                recs = new CategoryList();
                while (!c.isAfterLast()) {
                    LogUtils.logMsg("got :" + c.getString(1) + " type:" + c.getString(0));
                    // Category is built from the type name and item count; groups whose category
                    // has no generic item are dropped.
                    Category cat = new Category(c.getString(1), c.getInt(2));
                    if (cat.getGenericItem() != null) recs.add(cat);
                    c.moveToNext();
                }
                LogUtils.logMsg("categories: " + recs.size() + " total items:" + recs.getCategoryItemsCount());
            } else {
                LogUtils.logMsg("no categories exists");
            }
        } catch (Exception ex) {
            LogUtils.logMsg("ex on getTemplates:" + Utils.getStacktraceString(ex));
            throw ex;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Null when the query returns no rows; any error is logged and rethrown after the cursor
        // is closed.
        return recs;
    }

    /**
     * A positive typeId selects that type (expanded for web forms by itemTypeExpr); zero or
     * negative selects every non-folder item. Returns null when nothing matches.
     */
    protected List<GenericItemBase> getItemsForType(int typeId, boolean sort) {
        Expression expression = Expressions.and(notArchivedExpr(), typeId > 0 ? itemTypeExpr(typeId) : itemTypeNotFolderExpr());
        List<GenericItemBase> itemList = null;
        Cursor c = createQuery(GenericItemBase.class).where(expression).execute();
        if (c != null) {
            int total = c.getCount();
            if (total > 0) {
                itemList = new ArrayList<GenericItemBase>(total);
                c.moveToFirst();
                do {
                    GenericItemBase item = GenericItemsStaticCollection.getItem(c.getLong(c.getColumnIndex("_id")));
                    if(item == null){
                        item = getItemBaseFromCursor(c);
                        GenericItemsStaticCollection.addItem(item);
                    }
                    itemList.add(item);
                } while (c.moveToNext());
                if (sort) Utils.sortItems(itemList);
            }
        }
        closeCursor(c);
        return itemList;
    }

    /**
     * Requires exactly one non-archived item with this uuid, or throws; the type is not checked,
     * so any item uuid is accepted.
     */
    protected GenericItem getFolder(String folderUuid) throws Exception {
        List<GenericItem> items = createQuery(GenericItem.class).where(Expressions.and(uuIdExpr(folderUuid), notArchivedExpr())).list();
        if (items.size() == 1) {
            return items.get(0);
        } else {
            throw new Exception("error getting item uuId:" + folderUuid + " count:" + items.size());
        }
    }

    /**
     * Renames by uuid and bumps updatedAt; anything but exactly one matching row throws and rolls
     * back.
     */
    protected void updateFolder(String folderUuId, String newTitle) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("title", newTitle);
        cv.put("updatedAt", getCurrentTimestampAsString());
        try {
            mDb.beginTransaction();
            int count = mDb.update("item", cv, "uuId=?", new String[]{folderUuId});
            if (count == 1) {
                mDb.setTransactionSuccessful();
                LogUtils.logMsg("updated title for :" + folderUuId);
            } else {
                throw new Exception("cannot rename folder" + folderUuId + " count incorrect (" + count + ")");
            }
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Returns the non-archived item with its contents decrypted, or null when none exists.
     */
    public GenericItem getItem(String uuId) throws Exception {
        return getItemInternal(uuId, false);
    }

    public GenericItem getItemInclDeleted(String uuId) throws Exception {
        return getItemInternal(uuId, true);
    }

    /**
     * Rebuilds the "URLs" array from the item's URL properties and sets the item's primary URL to
     * the first entry kept. An entry is dropped only when it has no label and is also deleted or
     * has an empty value, so a labeled entry with no value is kept with u set to "". The primary
     * URL can therefore be empty or null when that first kept entry has no value.
     */
    static void addUrlsToJson(JSONObject json, GenericItem item) throws Exception {
        List<ItemProperty> list = item.getUrlPropertyList();
        if (list == null || list.isEmpty()) {
            //set null to the primary url
            item.setPrimaryUrl(null);
            //make sure json does not contain obsolete urls field
            if (json.has("URLs")) {
                json.remove("URLs");
            }
        } else {
            boolean setPrimary = true;
            JSONArray urls = new JSONArray();
            item.setPrimaryUrl(null);
            for (ItemProperty u : list) {
                if ((u.isDeleted() || TextUtils.isEmpty(u.getValue())) && TextUtils.isEmpty(u.getLabel())) {
                    continue;
                }
                JSONObject url = new JSONObject();
                // putOpt leaves out the "l" key when the label is null.
                url.putOpt("l", u.getLabel());
                url.put("u", u.getValue()!= null ? u.getValue(): "");
                urls.put(url);
                //the first kept url becomes the primary one
                if (setPrimary) {
                    item.setPrimaryUrl(u.getValue());
                    setPrimary = false;
                }
            }
            json.put("URLs", urls);
        }
    }

    /**
     * Builds the IN part of the where clause from row ids: ids 5 and 9 give " IN(5,9)". An empty
     * list gives null instead.
     */
    public static String getInClause(List<GenericItemBase> items) {
        String whereIn = " IN(";
        if (items.isEmpty()) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            whereIn += items.get(i).id;
            whereIn += i != items.size() - 1 ? "," : ")";
        }
        return whereIn;
    }

    /**
     * When several rows share the uuid, the first is used and the duplicate is logged. init
     * decrypts with the static key record, so that record must be loaded; any failure there is
     * rethrown with the uuid added.
     */
    protected GenericItem getItemInternal(String uuId, boolean inclDeleted) throws Exception {
        Expression exp = uuIdExpr(uuId);
        if (!inclDeleted) {
            exp = Expressions.and(exp, notArchivedExpr());
        }
        List<GenericItem> items = createQuery(GenericItem.class).where(exp).list();
        if (items.size() > 0) {
            try {
                if (items.size() > 1) {
                    LogUtils.logMsg("ERROR: duplicate rec: " + uuId);
                }
                return items.get(0).init(mEncrKeyRec.getMasterKeyBa());
            } catch (Exception e) {
                throw new Exception("Cannot decrypt secure contents: for " + uuId + ":" + Utils.getStacktraceString(e));
            }
        }
        return null;
    }

    private Cursor getChildrenCursor(String parentUuid){
        return getChildrenCursor(parentUuid, false);
    }

    /**
     * Children are non-archived items whose folder uuid equals the parent uuid; the caller owns
     * and must close the returned cursor.
     */
    private Cursor getChildrenCursor(String parentUuid, boolean foldersOnly){
        Expression expression =  Expressions.and(notArchivedExpr(), Expressions.eq("mParentUuid", parentUuid));
        if(foldersOnly){
            expression = Expressions.and(expression, allFoldersExpr());
        }
        return createQuery(GenericItem.class).where(expression).execute();
    }

    /**
     * Reads the "e_"-prefixed columns produced by the query layer into a light item with no secure
     * contents.
     */
    private GenericItemBase getItemBaseFromCursor(Cursor c) {
        GenericItemBase i = new GenericItemBase();
        i.mCreatedDate = c.getLong(c.getColumnIndex("e_createdAt"));
        i.mUpdatedDate = c.getLong(c.getColumnIndex("e_updatedAt"));
        i.mTitle = c.getString(c.getColumnIndex("e_title"));
        i.mTypeName = c.getString(c.getColumnIndex("e_typeName"));
        i.mTypeId = c.getInt(c.getColumnIndex("e_typeId"));
        i.mKeyId = c.getString(c.getColumnIndex("e_keyId"));
        i.mPrimaryUrl = c.getString(c.getColumnIndex("e_location"));
        i.mPrimaryUrlKey = c.getString(c.getColumnIndex("e_locationKey"));
        i.mUuId = c.getString(c.getColumnIndex("e_uuId"));
        i.mIsTrashed = c.getInt(c.getColumnIndex("e_isTrashed"));
        i.mParentUuid = c.getString(c.getColumnIndex("e_folderUuid"));
        i.mSecurityLevel = c.getString(c.getColumnIndex("e_securityLevel"));
        i.mFavIndex = c.getString(c.getColumnIndex("e_favIndex"));
        i.mSubtitle = c.getString(c.getColumnIndex("e_subtitle"));
        i.id = c.getLong(c.getColumnIndex("_id"));
        // A subtitle that cannot be decrypted is replaced by an error text, so a single bad row
        // does not stop a listing.
        if (!TextUtils.isEmpty(i.mSubtitle)) {
            try {
                i.setSubtitleDecrypted(new String(EncryptionMgr.decrypt(Base64.decodeBase64(i.mSubtitle),
                        getEncrKeyRec().getMasterKeyBa()),

                        CommonConstants.UTF_8));
            } catch (Exception e) {
                i.setSubtitleDecrypted("INTERNAL ERROR:("+ Utils.getExceptionName(e)+")");
            }
        }
        return i;
    }

    /**
     * Current Unix time in seconds, as text, matching the format the updatedAt writes above use.
     */
    private String getCurrentTimestampAsString() {
        return "" + (System.currentTimeMillis() / 1000);
    }

    /**
     * Safe to call with null or an already closed cursor.
     */
    protected void closeCursor(Cursor c) {
        if (c != null && !c.isClosed()) c.close();
    }

//---------- ORB --------------//
    private Expression notArchivedExpr(){
        // Filters on the trashed flag that archiveItemsInBulk sets to 1.
        return Expressions.eq("mIsTrashed", 0);
    }

    private Expression itemTypeExpr(int typeId){
        Expression exp = Expressions.eq("mTypeId", typeId);
        // The web-form type also matches the other login-like account types listed, so they are
        // listed together under one category.
        if(typeId == CategoryEnum.ITEM_TYPE_ID_WEBFORM){
            exp = Expressions.or(exp, Expressions.eq("mTypeId", CategoryEnum.ITEM_TYPE_ID_FTP),
                    Expressions.eq("mTypeId",CategoryEnum.ITEM_TYPE_ID_GENERIC_ACCT),
                    Expressions.eq("mTypeId",CategoryEnum.ITEM_TYPE_ID_ITUNES),
                    Expressions.eq("mTypeId",CategoryEnum.ITEM_TYPE_ID_AMAZON),
                    Expressions.eq("mTypeId",CategoryEnum.ITEM_TYPE_ID_INSTANT_MGR),
                    Expressions.eq("mTypeId",CategoryEnum.ITEM_TYPE_ID_ISP),
                    Expressions.eq("mTypeId",CategoryEnum.ITEM_TYPE_ID_DOTMAC)
                    );
        }
        return exp;
    }

    private Expression favoriteExpr(){
        // Any non-null favIndex counts as a favorite; saveFavoritesInBulk only writes "1" or null.
        return Expressions.isNotNull("mFavIndex");
    }

    private Expression allFoldersExpr(){
        return Expressions.eq("mTypeId", CategoryEnum.ITEM_TYPE_ID_FOLDER);
    }

    private Expression itemTypeNotFolderExpr(){
        return Expressions.neq("mTypeId", CategoryEnum.ITEM_TYPE_ID_FOLDER);
    }

    private Expression uuIdExpr(String uuId){
        return Expressions.eq("mUuId", uuId);
    }

    /**
     * Queues the saved logins for the autofill preview database when that feature is on. Primary
     * vault items are queued by their negated id (see AutofillDbUpdateTask).
     */
    protected void addForAutofillPreviewLoadingIfReq(List<GenericItemBase> items) {
        // Nothing is queued when the manager has no context, the preference is off, or the list
        // has no web-form items; the set drops duplicate ids.
        if (mContext != null && AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(mContext)) {
            Set<Long> loginIds = new HashSet<>();
            for (GenericItemBase item : items) {
                if (item.isWebForm()) {
                    loginIds.add(item.id * -1L);
                }
            }
            if (!loginIds.isEmpty()) {
                AutofillPreviewPreferenceMgr.addItemIdsForAutofillDbLoad(mContext, loginIds);
            }
        }
    }

    protected void addForAutofillPreviewLoadingIfReq(GenericItemBase item) {
        List<GenericItemBase> items = new ArrayList<>();
        items.add(item);
        addForAutofillPreviewLoadingIfReq(items);
    }

    /**
     * The locally kept in-app license (table license), or null when there is none.
     */
    public InAppLicense getInAppLicense() {
        return getRecFromDb(InAppLicense.class);
    }

    /**
     * Replaces the kept license with this one.
     */
    public void saveInAppLicense(InAppLicense license) throws Exception {
        // Delete and save share one transaction, so a failed save keeps the previous license.
        try {
            mDb.beginTransaction();
            mDb.delete(DbHelper.LICENSE_TABLE, null, null);
            // The id is reset to -1 before saving, after the table has been emptied, so the record
            // does not carry the id of a deleted row.
            license.id = -1;
            if (saveOrUpdate(license) <= 0) {
                throw new Exception("cannot save license " + license.mOrderId);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Runs outside a transaction and removes every license row; the count is only logged.
     */
    public void deleteInAppLicense() {
        int deleted = mDb.delete(DbHelper.LICENSE_TABLE, null, null);
        LogUtils.logMsg("deleted " + deleted + " license record(s)");
    }
}
