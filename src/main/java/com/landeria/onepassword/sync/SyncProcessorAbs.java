package com.landeria.onepassword.sync;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.support.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract class which handles commonly used methods used by other processors
 */
public abstract class SyncProcessorAbs implements SyncProcessorIface {
    /**
     * Sync task instance
     */
    protected SyncTaskAbs mSyncTask;
    /**
     * MgrRecord instance
     */
    protected RecordMgr mItemMgr;

    /**
     * Class constructor
     * @param syncTask SyncTaskAbs instance
     */
    SyncProcessorAbs(SyncTaskAbs syncTask) {
        mSyncTask = syncTask;
        // The record manager is read from the listener once, here. Later changes on the listener
        // are not seen.
        mItemMgr = mSyncTask.getListener().getRecordMgr();
    }

    /**
     * Retrieves string with identifier provided
     * @param strResId String identified
     * @return String as localized
     */
    protected String getString(int strResId) {
        return mSyncTask.getString(strResId);
    }

    /**
     * @param strResId String identifier
     * @param param String parameter
     * @return String as localized
     * @see {@link #getString(int)}
     */
    protected String getString(int strResId, String param) {
        return Utils.getStringWithParams(getString(strResId), param); 
    }

    /**
     * @param strResId String identifier
     * @param params String parameters
     * @return String as localized
     * @see {@link #getString(int)}
     */
    protected String getString(int strResId, String[] params) {
        return Utils.getStringWithParams(getString(strResId), params); 
    }

    /**
     * @param strResId String identifier
     * @param strEntries String parameters
     * @return String array as localized
     * @see {@link #getString(int)}
     */
    protected String[] getStringArr(int strResId, String[] strEntries) {
        return mSyncTask.getStringArr(strResId, strEntries); 
    }

    /**
     * @param strResId String identifier
     * @param param String parameter
     * @return String array as localized
     * @see {@link #getString(int)}
     */
    protected String[] getStringArr(int strResId, String param) {
        // Wraps the single parameter in a one-element array.
        return mSyncTask.getStringArr(strResId, new String[] {param}); 
    }

    /**
     * @param strResId String list identifier
     * @return String array as localized
     * @see {@link #getString(int)}
     */
    protected String[] getStringArr(int strResId) {
        return mSyncTask.getStringArr(strResId); 
    }

    /**
     * @param strResId String identifier
     * @param quantity Quantity
     * @return String as localized
     * @see {@link #getString(int)}
     */
    protected String getQuantityString(int strResId, int quantity) {
        return mSyncTask.getQuantityString(strResId, quantity);
    }

    /**
     * Get quantity string array
     * 
     * @param strResId String identifier
     * @param quantity Quantity
     * @return String array as localized
     */
    protected String[] getQuantityArr(int strResId, int quantity) {
        return mSyncTask.getQuantityArr(strResId, quantity);
    }

    /**
     * Saves item into database or updates existing one
     * 
     * @param importedItem
     *            item to process
     * @return integer flag to display corresponding icon on screen
     * @throws Exception
     *             if somthing bad happened
     */
    protected int saveImportedItem(GenericItem importedItem) throws Exception {
        // The result is a string resource id naming the outcome: created, updated or ignored.
        int actionResId = R.string.ActionCreatedMsg;
        // The lookup includes deleted items, so an imported item with a known uuid is never saved
        // as a second copy.
        GenericItem existingItem = mItemMgr.getItemInclDeleted(importedItem.mUuId);
        Utils.logMsg("saveImportedItem:" + importedItem.mUuId + "title=" + importedItem.mTitle + " type:" + importedItem.mTypeName
                + importedItem.mUpdatedDate);

        if (existingItem != null) {
            // Update item
            if (existingItem.isTombstoned()) {
                // A tombstoned local item is never revived or changed by import. The imported data
                // is dropped.
                actionResId = R.string.IgnoredTombstonedMsg;
            } else {
                actionResId = R.string.ActionUpdatedMsg;
                Utils.logMsg("updating values: old date:" + existingItem.mUpdatedDate + " new date:" + importedItem.mUpdatedDate);
                // Imported values are copied into the existing object, and that object is saved.
                existingItem.updateValues(importedItem);
                mItemMgr.saveItemPreserveDate(existingItem);
            }
        } else {
            // Save new
            mItemMgr.saveItemPreserveDate(importedItem);
            Utils.logMsg("saved new item " + importedItem.mUuId);
        }
        Utils.logMsg("end saveImportedItem");
        return actionResId;
    }

    /**
     * Determines case when item type is obsolete and should be ignored during
     * import saveItem of update
     * 
     * @param itemTypeName
     * @return flag that indicates that item should be ignored
     */
    protected boolean itemTypeIsObsolete(String itemTypeName) {
        // Matches case-insensitively, so "System.Sync.Point" also counts as obsolete.
        return (itemTypeName.equalsIgnoreCase("system.sync.Point") ||
                itemTypeName.equalsIgnoreCase("wallet.computer.MySQLConnection") ||
                itemTypeName.equalsIgnoreCase("system.sync.BookmarkletSyncPoint"));
    }

    /**
     * Search appropriate key for provided encryptedAttachKey from 1PW keychain
     * 
     * @param encryptedAttachKey Key used to encrypt attachment file
     * @param externalKeyRec External key rec instance 
     * @param fileName         name of file to display in error message (if decoding failed)
     * @return desired encryption key or null if the one was not found
     */
    protected byte[] getEncryptionKeyForAttachment(String encryptedAttachKey, ExternalKeyRec externalKeyRec, String fileName) {
        byte[] externalEncryptionKey = null;
        // The SL3 identifier is compared first, so if both identifiers are equal the SL3 key is
        // used.
        boolean useSL5 = false;
        // match attachment key encrypted with external key
        if (encryptedAttachKey.equals(externalKeyRec.mIdentifierSL3)) {
            externalEncryptionKey = externalKeyRec.getEncrKeyArraySL3();
        } else if (encryptedAttachKey.equals(externalKeyRec.mIdentifierSL5)) {
            externalEncryptionKey = externalKeyRec.getEncrKeyArraySL5();
            useSL5 = true;
        } else {
            // With no match, the user sees the file name and the details list both identifiers.
            // The method then returns null.
            String msg = Utils.getStringWithParams(getString(R.string.CannotDecryptAttachFileMsg), fileName); 
            mSyncTask.updateProgress(msg, getStringArr(R.string.CannotDecryptAttachFileMsg, fileName + " attachKeyEncrypted:" + encryptedAttachKey
                    + " doesn't match (" + externalKeyRec.mIdentifierSL3 + ", " + externalKeyRec.mIdentifierSL5 + ")"));
        }

        // An empty key is logged like a missing one but returned as is. Callers must check for
        // both null and length 0.
        if (externalEncryptionKey == null || externalEncryptionKey.length == 0) {
            Utils.logMsg("ERROR  attachKeyEncrypted is null for attachment " + fileName);
        } else {
            Utils.logMsg("using " + (useSL5 ? "SL5" : "SL3") + " key");
        }

        return externalEncryptionKey;
    }

    /**
     * Copies attachment file to proper location, performs decrypt first
     * 
     * @param encryptedAttachBa Attachment file as a byte array
     * @param encryptionKey     Key used to encode attachment file
     * @param attachFolderPath Folder which should contain attachment(s) 
     * @param fileName attachment file name
     * @param remoteFolderTimestamp timestamp (in seconds) attachment file has on remote keychain
     * @return <code>true</code> if attachment file was copied successfully
     */
    protected boolean saveAttachmentFile(byte[] encryptedAttachBa, byte[] encryptionKey, String attachFolderPath, String fileName, long remoteFolderTimestamp) {
        boolean ret = true;
        byte[] decryptedFileBa;

        // Null or empty input fails without any progress message.
        if ((encryptedAttachBa == null) || (encryptedAttachBa.length <= 0)) {
            return false;
        }

        File localAttachFile;
        try {
            // Decrypted with the keychain key here, then re-encrypted below with the local master
            // key, so stored files use the local key.
            decryptedFileBa = EncryptionMgr.decrypt(encryptedAttachBa, encryptionKey);
            Utils.logMsg("creating file " + fileName + " decr arr length=" + (decryptedFileBa != null ? decryptedFileBa.length : "null"));
        } catch (Exception ex) {
            // Encryption/Decryption problem.
            mSyncTask.updateProgress(getStringArr(R.string.CannotDecryptAttachFileMsg, fileName));
            return false;
        }

        // A null or empty decryption result also fails without a message.
        if ((decryptedFileBa != null) && (decryptedFileBa.length > 0)) {
            try {
                // now encode file with local master key
                byte[] encryptedFileBa = EncryptionMgr.encrypt(decryptedFileBa, RecordMgr.getEncrKeyRec().getMasterKeyBa());
                // create the file in attachments folder
                localAttachFile = new File(attachFolderPath + "/" + fileName);
                // A file name such as "../x" that resolves outside attachFolderPath is rejected
                // before anything is written. The failure is reported by the catch below.
                if (!isInsideFolder(new File(attachFolderPath + "/"), localAttachFile)) {
                    throw new IOException("Invalid attachment file name: " + fileName);
                }
                FileMgr.byteArrayToLocalFile(encryptedFileBa, localAttachFile, remoteFolderTimestamp);
                mSyncTask.updateProgress(getStringArr(R.string.GettingAttachmentFileMsg, fileName));
                System.gc();
            } catch (Exception ex) {
                mSyncTask.updateProgress(getStringArr(R.string.CannotGetAttachmentMsg, new String[]{fileName, Utils.getExceptionMsg(ex)}));
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Checks whether the file resolves to a location within the folder
     *
     * @param folder Folder which should contain the file
     * @param file File to check
     * @return <code>true</code> if the file lies within the folder
     * @throws IOException if a canonical path cannot be determined
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links before the comparison.
        String basePath = folder.getCanonicalPath();
        // The trailing separator stops a sibling with the same prefix from matching:
        // "/data/att2/f" does not start with "/data/att/". The folder itself also does not count
        // as inside.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Sets the values following the "data" and "validation" key nodes
     * to the encrypted keys of the selected security level
     * 
     * @param keyNodeList
     *            list of key nodes
     * @param externalKeyRec
     *            external key rec illustrates master key used for encryption 
     * @param isHighEnStrength
     *            encryption strength option
     */
    protected void updatePwdKeyXMLValues(NodeList keyNodeList, ExternalKeyRec externalKeyRec, boolean isHighEnStrength) {
        Utils.logMsg("updateKeyXMLValues high encryption:" + isHighEnStrength);
        // Index 0 of the SL3 or SL5 array is the data key, and index 1 the validation value.
        final String encrKeysBase64Key = isHighEnStrength
                ? externalKeyRec.getEncrKeysBase64SL5()[0]
                : externalKeyRec.getEncrKeysBase64SL3()[0];
        final String encrKeysBase64Valid = isHighEnStrength
                ? externalKeyRec.getEncrKeysBase64SL5()[1]
                : externalKeyRec.getEncrKeysBase64SL3()[1];

        // Iterate through keys, node by node and if the one you need was found
        // set the value of the next element
        for (int i = 0; i < keyNodeList.getLength(); ++i) {
            Node currentNode = keyNodeList.item(i);
            // Text and other non-element nodes are skipped.
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) currentNode;
                String name = elem.getNodeName();
                String value = XMLUtils.getElementValue(elem);

                // Each "key" element is followed by its value element. Only the values after
                // "data" and "validation" are replaced; all other nodes are left as they are.
                if (name.equals("key")) {
                    if (value.equals("data")) {
                        XMLUtils.setNextElementValue(currentNode, encrKeysBase64Key);
                    } else if (value.equals("validation")) {
                        XMLUtils.setNextElementValue(currentNode, encrKeysBase64Valid);
                    }
                }
            }
        }
    }

    /**
     * Do some controlling of possible low memory condition
     */
    protected void checkMemoryLow() {
        // check memory status
        if (Utils.isLowOnMemory(mSyncTask.getListener().getContext())) {
            // wait needs this object's monitor. The wait of up to 1 s gives the collector time to
            // run before the warning. An interrupt only cuts the wait short.
            synchronized (this) {
                try {
                    System.gc();
                    wait(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } // no matter
                String[] msgs = getStringArr(R.string.LowOnMemoryMsg);
                // The first message is the main text, and the whole array serves as details.
                mSyncTask.updateProgress(msgs[0], msgs);
            }
        }
    }
    
    /**
     * Builds an external key rec from a sample JSON string
     * @return External key rec instance
     * @throws Exception
     */
    protected ExternalKeyRec loadNewExternalKey() throws Exception {
        // Seconds, not milliseconds: 5,500 ms becomes 5.
        final long encrKeyRemoteTimestamp = new Date().getTime() / 1000L;  
        JSONObject downloadedExternalKeyObj = new JSONObject("that will be a sample of encrKeys.js stored in assets !!!");
        // Initialize ExternalKeyRec instance with the JSON content
        return new ExternalKeyRec().init(downloadedExternalKeyObj, encrKeyRemoteTimestamp);
    }

}
