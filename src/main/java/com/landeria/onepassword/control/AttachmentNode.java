/*
 * Shows an attachment as a clickable row and, when clicked, decrypts its content into a file in
 * the attachment directory. It then passes a FileProvider content URI to whichever app can view
 * the attachment's guessed MIME type. The data comes from an attachment object that decrypts
 * itself. When no object is given, or its decryption returns false, it comes instead from an
 * encrypted file in the item's UUID folder, decrypted with the master key from RecordMgr. Most
 * errors show an error dialog and write an attachment log entry, but a missing viewer app shows a
 * toast.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.OPVAttachment;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionException;

import java.io.File;
import java.net.URLConnection;

/**
 * UI node for Attachments.
 */
public class AttachmentNode extends ReferenceAbstractNode {

	/**
	 * UUID of the owning item; it names the subfolder searched for the encrypted file when no
	 * attachment object is used.
	 */
	private String mItemUuid;
	/**
	 * Attachment name, used both to guess the MIME type from its extension and as the name of the
	 * decrypted output file.
	 */
	private String mFileName;
	/**
	 * Set only by the attachment-object constructor; it stays null for nodes built from a file
	 * name, which sends loadAttachment straight to the encrypted local file.
	 */
	private OPVAttachment mOpvAttachment;
	
	/**
	 * Node for an attachment object read from the item; its icon comes from the attachment.
	 * @param parent
	 * @param itemUuid
	 * @param opvAttachment - attachment object which details read from the item
 	*/
	public AttachmentNode(LinearLayout parent, String itemUuid, OPVAttachment opvAttachment) {
		// Delegates first so the row, default icon and file name exist; a decoded icon below then
		// replaces the default one.
		this(parent, itemUuid, opvAttachment.mAttachNameDecr);
		if(opvAttachment.mIconBaDecr != null && opvAttachment.mIconBaDecr.length > 0){
			// decodeByteArray returns null for bytes it cannot parse, in which case the default
			// icon stays.
			Bitmap bitmap = BitmapFactory.decodeByteArray(opvAttachment.mIconBaDecr, 0, opvAttachment.mIconBaDecr.length);
			if(bitmap != null){
				mRowIcon.setImageBitmap(bitmap);
			}
		}
		mOpvAttachment = opvAttachment;
	}
	
	/**
	 * Node for an attachment stored as an encrypted local file.
	 * The icon is the default attachment icon.
	 * @param parent
	 * @param itemUuid - UUID of the OPVItem
	 * @param fileName - name of the attachment file.
	 */
	public AttachmentNode(LinearLayout parent, String itemUuid,  String fileName) {
		super(parent, new ItemProperty("", "", fileName, Enumerations.ItemPropertyTypeEnum.ATTACHMENT));
		mItemUuid = itemUuid;
		mFileName = fileName;
		// Default icon; the attachment-object constructor replaces it when the attachment carries
		// a decodable icon.
		mRowIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.type_software));
	}

    private void loadAttachment() {
        String mimeType;
        try {
            // The guess is made from the extension, e.g. "scan.pdf" gives "application/pdf", while
            // an unknown extension gives null.
            mimeType = URLConnection.guessContentTypeFromName(mFileName);
        } catch (Exception e) {
            LogUtils.logAttachMsg("Unable to determine mime type: " + Utils.getStacktraceString(e));
            mimeType = null;
        }

        // Falls back to text/plain when nothing was guessed, so the view intent always carries a
        // type.
        String type = TextUtils.isEmpty(mimeType) ? "text/plain" : mimeType;
        LogUtils.logAttachMsg("loading attachment. Mime type:" + type);

        try {
            final File attachDir = Utils.getAttachmentDirectory(mContext);
            if (!attachDir.exists())
                attachDir.mkdirs();

            // The plaintext copy is written here under the attachment's own name, replacing any
            // earlier copy with that name.
            final File localFile = new File(attachDir, mFileName);
            // The attachment object is tried first; if decryptAttachment returns false, the
            // encrypted local file is used instead.
            if (mOpvAttachment != null && mOpvAttachment.decryptAttachment()) {
                LogUtils.logAttachMsg("Attach decrypted. len=" + mOpvAttachment.mDataBaDecr.length);
                FileMgr.byteArrayToLocalFile(mOpvAttachment.mDataBaDecr, localFile,
                        System.currentTimeMillis());
            } else {
                // Encrypted copy lives under the files directory in "attachments", then the item
                // UUID, then the file name.
                final File attachFile = new File(mContext.getFilesDir().getAbsolutePath() + "/attachments"
                        + File.separator + mItemUuid + File.separator + mFileName);
                if (attachFile.exists()) {
                    byte[] encryptedData = FileMgr.localFileToByteArray(attachFile);
                    // The whole file is read into memory and decrypted with the master key from
                    // RecordMgr's encryption key record.
                    byte[] decryptedData = EncryptionMgr.decrypt(encryptedData,
                            RecordMgr.getEncrKeyRec().getMasterKeyBa());
                    LogUtils.logAttachMsg("file encrypted.len=" + encryptedData.length
                            + " file decrypted.len=" + decryptedData.length);
                    FileMgr.byteArrayToLocalFile(decryptedData, localFile,
                            System.currentTimeMillis());
                } else {
                    // Neither source is available, so this returns before any URI is built.
                    showError(mContext.getString(R.string.AttachFileNotExitMsg));
                    return;
                }
            }
            // A content URI from the app's FileProvider, together with
            // FLAG_GRANT_READ_URI_PERMISSION, lets the receiving app read this private file.
            Uri uriToFile = FileProvider.getUriForFile(mContext,
                    "com.landeria.onepassword.fileprovider", localFile);
            LogUtils.logAttachMsg("Loading from content Uri");

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uriToFile, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ((Activity) mContext).startActivity(intent);

        } catch (EncryptionException e1) {
            // Decryption failures are caught separately from other errors so the message can name
            // the exception type.
            showError("INTERNAL ERROR: Cannot decrypt attachment file " + " (" + Utils.getExceptionName(e1) + ")");
        } catch (Exception e) {
            // startActivity throws ActivityNotFoundException when no app handles the type; this
            // case gets a toast naming the type rather than a dialog.
            if (e instanceof ActivityNotFoundException) {
                ActivityHelper.showToast(mContext, Utils.getStringWithParams(mContext.getString(R.string.NoAppAvailForMimeTypeMsg), type));
            } else {
                final String errMsg = Utils.getStringWithParams(mContext.getString(R.string.CannotViewAttachmentMsg),
                        new String[]{Utils.getStacktraceString(e)});
                showError(errMsg);
            }
        }
    }
	
	/**
	 * Shows the message in an error dialog and writes the same text to the attachment log.
	 */
	private void showError(String errorMsg){
		ActivityHelper.showErrorDialog(mContext, null, errorMsg);
		LogUtils.logAttachMsg(errorMsg);
	}

	@Override
	protected void doOnClick(View view) {
		// Every click decrypts the attachment again and rewrites the local copy.
		loadAttachment();
	}

}
