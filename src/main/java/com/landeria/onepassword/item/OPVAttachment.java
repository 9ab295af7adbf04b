/*
 * Loads one cached attachment file and decrypts it in stages. loadAttachmentOverview reads the
 * file from the attachments directory and splits it into a JSON metadata header, an encrypted icon
 * and encrypted contents. It stores the item key, decrypts the file name with the overview key
 * from RecordMgr, and decrypts the icon with the item key. isValidToList filters out trashed or
 * nameless entries. decryptAttachment later decrypts the contents with the stored item key, so it
 * needs a successful, non-trashed load first.
 */
package com.landeria.onepassword.item;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionException;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class OPVAttachment {
    private String mItemUuid;

    private String mUuId;

    /**
     * This and the other timestamp and size fields are read with optLong, so they are 0 when the
     * metadata omits them.
     */
    private long mTxTimestamp;

    private long mCreatedAt;

    private long mUpdatedAt;

    private long mContentsSize;

    /**
     * Holds every byte after the icon block; it stays null for trashed attachments.
     */
    private byte[] mDataBaEncr;

    /**
     * Set only by decryptAttachment.
     */
    public byte[] mDataBaDecr;

    private byte[] mIconBaEncr;

    /**
     * Stays null when the icon block is empty or fails to decrypt.
     */
    public byte[] mIconBaDecr;

    // Encrypted overview
    private String mAttachNameEncr;
    // Decrypted name of the attachment taken from the overview
    public  String mAttachNameDecr;

    // Name of the file in attachment directory.
    public String mFileName;

    // Item key. Used to encrypt/decrypt attachment
    private byte[] mItemKeyBa;

    // Flag indicates if the attachment is trashed
    private boolean mIsTrashed;

    // Entire attachment load method
    public void loadAttachmentOverview(Context ctx,
                                   String encCacheAttFileName,
                                   byte[] aItemKeyBa) throws AppInternalError {

        // The file is looked up by its cache name under the app's private files directory.
        File lAttachCacheFile = new File(ctx.getFilesDir() + "//attachments",
                encCacheAttFileName);

        //////
        // Parse attachmentFile to fill up attachment object

        // For attachments we are storing item keyBa, not vault keyBa
        mItemKeyBa = aItemKeyBa;
        long lStartTime = System.currentTimeMillis();
        try {
            // The whole file is read into memory, so memory use grows with the attachment size.
            byte[] localFileBas = FileMgr.localFileToByteArray(lAttachCacheFile);

            // Header: metadata length at bytes 8..10, icon length at bytes 12..16
            int headerOverviewStart = 16;
            // The metadata length comes from the two bytes at offsets 8 and 9, and it is counted
            // from offset 16. For example, a length of 100 places the metadata at bytes 16 to 115.
            int headerOverviewEnd = headerOverviewStart + EncryptionUtils.geIntFromSwappedBa(Arrays.copyOfRange(localFileBas, 8, 10));

            int iconStart = headerOverviewEnd;
            // The icon length comes from bytes 12 to 15, and the icon follows the metadata
            // directly. With a metadata length of 100 and an icon length of 50, the icon spans
            // bytes 116 to 165 and the data starts at 166.
            int iconEnd = iconStart + EncryptionUtils.geIntFromSwappedBa(Arrays.copyOfRange(localFileBas, 12, 16));

            int dataStart = iconEnd;
            int dataEnd = localFileBas.length;

            // new String(byte[]) decodes the metadata with the platform default charset.
            JSONObject objAttachMetadata = new JSONObject(
                    new String(Arrays.copyOfRange(localFileBas, headerOverviewStart, headerOverviewEnd)));

            mItemUuid = objAttachMetadata.optString("itemUUID");
            mUuId = objAttachMetadata.optString("uuid");

            mTxTimestamp = objAttachMetadata.optLong("txTimestamp");
            mCreatedAt = objAttachMetadata.optLong("createdAt");
            mUpdatedAt = objAttachMetadata.optLong("updatedAt");
            mContentsSize = objAttachMetadata.optLong("contentsSize");

            mFileName = encCacheAttFileName;

            // A trashed attachment gets no name, icon or data, so isValidToList rejects it.
            if (objAttachMetadata.has("trashed") && objAttachMetadata.getBoolean("trashed")) {
                // Trashed attachment: nothing to decrypt
                mIsTrashed = true;
                LogUtils.logAttachMsg("Attached file is trashed timestamp:" + mTxTimestamp);

            } else {
                // getString throws when "overview" is missing, and that failure surfaces as
                // AppInternalError below.
                mAttachNameEncr = objAttachMetadata.getString("overview");

                mIconBaEncr = Arrays.copyOfRange(localFileBas, iconStart, iconEnd);
                mDataBaEncr = Arrays.copyOfRange(localFileBas, dataStart, dataEnd);

                // Decrypt filename

                byte[] overviewKeyBA = RecordMgr.getEncrKeyRec().getOverviewKeyBa();

                // The name uses the overview key, while the icon and the contents use the item key
                // stored above.
                mAttachNameDecr = new JSONObject(
                        EncryptionUtils.decryptItemOverview(Base64.decodeBase64(mAttachNameEncr),
                                overviewKeyBA)).optString("filename");

                // Icon errors are only logged, so a bad icon does not stop the attachment from
                // loading.
                decryptIcon(mItemKeyBa);
            }

        } catch (Exception e) {
            // Every failure, including a truncated file whose lengths point past its end, is
            // rethrown as one AppInternalError carrying the file name and the exception name.
            String errMsg = "Cannot load attachment:" + encCacheAttFileName + "(" + Utils.getExceptionName(e) + ")";
            LogUtils.logAttachMsg(errMsg);
            throw new AppInternalError(errMsg);
        }
    }

    /**
     * An entry is listable only when it is not trashed, has a decrypted name and has non-empty
     * encrypted data.
     */
    public boolean isValidToList() {
        return !mIsTrashed
                && !TextUtils.isEmpty(mAttachNameDecr)
                && mDataBaEncr != null
                && mDataBaEncr.length > 0;
    }

    public boolean decryptAttachment() throws EncryptionException {
        // Decrypt attachment data

        long lStartTime = System.currentTimeMillis();

        // Reading mDataBaEncr.length requires a completed, non-trashed load.
        String logMsg = "Decrypting attach size:" + mDataBaEncr.length + "... ";
        mDataBaDecr = EncryptionUtils.decryptDataAsBa(mDataBaEncr, mItemKeyBa, false);
        // A null or empty result is reported as false rather than thrown.
        if (mDataBaDecr != null && mDataBaDecr.length > 0) {
            LogUtils.logAttachMsg(logMsg + "Done. Decrypted size:" + mDataBaDecr.length + " (" + (System.currentTimeMillis() - lStartTime) + " ms)");
            return true;
        } else {
            return false;
        }
    }




    /**
     * An empty or absent icon is skipped.
     */
    private void decryptIcon(byte[] itemKey) {
        if (mIconBaEncr != null && mIconBaEncr.length > 0) {
            try {
                mIconBaDecr = EncryptionUtils.decryptDataAsBa(mIconBaEncr, itemKey, false);
                LogUtils.logAttachMsg("Icon decrypted arr len:" + mIconBaDecr.length);
            } catch (EncryptionException e) {
                LogUtils.logAttachMsg(" cannot decrypt attachment icon(" + Utils.getExceptionName(e) + ")");
            }
        }
    }


}
