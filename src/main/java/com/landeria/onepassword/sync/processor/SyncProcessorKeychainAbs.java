/*
 * Shared helpers for keychain sync processors: merging imported items into the local store by
 * UUID, filtering obsolete item types, picking and applying attachment keys, and writing key
 * values into an XML node list. An attachment is decrypted with the keychain key chosen by its
 * identifier, then re-encrypted with the local master key before being written to disk, so
 * getEncryptionKeyForAttachment feeds saveAttachmentFile.
 */
package com.landeria.onepassword.sync.processor;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.support.XMLUtils;
import com.landeria.onepassword.sync.task.SyncTaskAbs;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SyncProcessorKeychainAbs extends SyncProcessorAbs {

    SyncProcessorKeychainAbs(SyncTaskAbs task) {
        super(task);
    }

    /**
     * The lookup includes deleted items, so a tombstoned item is ignored rather than recreated. An
     * existing item gets the new values copied into it and is saved as that same object. The
     * return value is a string resource id naming the action taken: ignored, updated or created.
     */
    protected int saveImportedItem(GenericItem item) throws Exception {

        GenericItem existingItem = mItemMgr.getItemInclDeleted(item.mUuId);
        LogUtils.logMsg("saveImportedItem:" + item.mUuId + " type:" + item.mTypeName + item.mUpdatedDate);
        int retval = 0;
        if (existingItem != null) {
            // check if it is tombstone
            if (existingItem.isTombstoned()) {
                retval = R.string.IgnoredTombstonedMsg;
            } else {
                // update
                LogUtils.logMsg("updating values: old date:" + existingItem.mUpdatedDate + " new date:" + item.mUpdatedDate);
                existingItem.updateValues(item);
                mItemMgr.saveImportedItem(existingItem);
                retval = R.string.ActionUpdatedMsg;

            }
        } else {
            // just save
            mItemMgr.saveImportedItem(item);
            LogUtils.logMsg("saved new item " + item.mUuId);
            retval = R.string.ActionCreatedMsg;
        }
        LogUtils.logMsg("end saveImportedItem");
        return retval;
    }

    /**
     * Matches three item type names case-insensitively and returns true for them.
     */
    protected boolean itemTypeIsObsolete(String itemType) {
        if (itemType.equalsIgnoreCase("system.sync.Point") ||
                itemType.equalsIgnoreCase("wallet.computer.MySQLConnection") ||
                itemType.equalsIgnoreCase("system.sync.BookmarkletSyncPoint")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The key is chosen by comparing the identifier with the SL3 one first, then the SL5 one. With
     * no match it reports a progress message and returns null, so callers must expect a null or
     * empty key.
     */
    protected byte[] getEncryptionKeyForAttachment(String attachKeyEncrypted, ExternalKeyRec externalKeyRec) {
        byte[] encrKeyArr = null;
        boolean isSL5 = false;
        if (attachKeyEncrypted.equals(externalKeyRec.mIdentifierSL3)) {
            encrKeyArr = externalKeyRec.getEncrKeyArraySL3();
        } else if (attachKeyEncrypted.equals(externalKeyRec.mIdentifierSL5)) {
            encrKeyArr = externalKeyRec.getEncrKeyArraySL5();
            isSL5 = true;
        } else {
            String message = getString(R.string.CannotDecryptAttachFileMsg);
            // show info message notification
            mSyncTask.updateProgress(message, message + " attachKeyEncrypted: doesn't match");
        }
        if (encrKeyArr == null || encrKeyArr.length == 0) {
            LogUtils.logMsg("ERROR  attachKeyEncrypted is null for attachment");
        } else {
            LogUtils.logMsg("using " + (isSL5 ? "SL5" : "SL3"));
        }
        return encrKeyArr;
    }

    /**
     * Returns true only when the content is non-empty, decrypts to a non-empty array, is
     * re-encrypted and is written to fullDir/fName. Empty input or empty decrypted output returns
     * false without a message, and decrypt or write failures report progress and return false.
     */
    protected boolean saveAttachmentFile(byte[] attEncrContent, byte[] encrKey, String fullDir, String fName, long attMSec) {

        byte[] attDecrArr = null;
        if (attEncrContent != null && attEncrContent.length > 0) {
            try {
                attDecrArr = EncryptionMgr.decrypt(attEncrContent, encrKey);
                LogUtils.logMsg("creating file. decr arr length=" + (attDecrArr == null ? "null" : attDecrArr.length));
            } catch (Exception e) {
                mSyncTask.updateProgress(getString(R.string.CannotDecryptAttachFileMsg));
                return false;
            }
            if (attDecrArr != null && attDecrArr.length > 0) {

                try {
                    // The decrypted bytes are stored under the local master key rather than the
                    // keychain key, so reading the file later needs only the local key record.
                    byte[] encrContent = EncryptionMgr.encrypt(attDecrArr, RecordMgr.getEncrKeyRec().getMasterKeyBa());
                    File f = new File(fullDir + "/" + fName);
					FileMgr.byteArrayToLocalFile(encrContent, f, attMSec);
                    System.gc();
                } catch (Exception e) {
                    String[] message = getStringArr(R.string.CannotGetAttachmentMsg, new String[]{fName, Utils.getExceptionName(e)});
                    // show info message notification
                    mSyncTask.updateProgress(message);
                    return false;
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Scans the node list for "key" elements whose text is "data" or "validation" and writes the
     * matching key into the element that follows each one. Index 0 of the SL5 or SL3 base64 pair,
     * chosen by isHighEncrMode, goes to data, and index 1 goes to validation.
     */
    protected void updatePwdKeyXMLValues(NodeList nl, ExternalKeyRec rec, boolean isHighEncrMode) {
        LogUtils.logMsg("updateKeyXMLValues high encryption:" + isHighEncrMode);
        String dataKey = isHighEncrMode ? rec.getEncrKeysBase64SL5()[0] : rec.getEncrKeysBase64SL3()[0];
        String validKey = isHighEncrMode ? rec.getEncrKeysBase64SL5()[1] : rec.getEncrKeysBase64SL3()[1];

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String tagName = elem.getNodeName();
                String value = XMLUtils.getElementValue(elem);
                if (tagName.equals("key")) {
                    if (value.equals("data")) {
                        XMLUtils.setNextElementValue(node, dataKey);
                    } else if (value.equals("validation")) {
                        XMLUtils.setNextElementValue(node, validKey);
                    }
                }
            }
        }
    }
}
