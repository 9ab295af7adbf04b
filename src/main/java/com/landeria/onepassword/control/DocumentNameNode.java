/*
 * Shows one stored document as a tappable row and opens it in an external viewer app. A tap either
 * shows a popup menu for an already downloaded encrypted copy or starts `showDocument`. That
 * method checks memory and disk space, then takes one of three paths: it decrypts a small local
 * file inline, hands a large one to `DecryptFileTask`, or downloads a missing one with
 * `GetDocumentTask`. The tasks call back through the `GetDocumentActionIface` methods, and
 * `mCurrentStageEnum` records which path is running. `mDRMsgs` collects a diagnostic report that
 * is saved to a log and then cleared on completion or failure.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.document.DecryptFileTask;
import com.landeria.onepassword.b5.document.GetDocumentActionIface;
import com.landeria.onepassword.b5.document.GetDocumentTask;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.DocumentB5;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.io.Serializable;
import java.net.URLConnection;

public class DocumentNameNode extends AbstractNode implements GetDocumentActionIface {

  /**
   * Diagnostic report buffer shared by every step of one open attempt; it is emptied each time it
   * is written to a log or discarded on completion.
   */
  private StringBuffer mDRMsgs = new StringBuffer();
  File mDecryptedDoc = null;
  String mMimeType = null;

  /**
   * Which path the current open attempt took; it picks the spinner title and decides whether the
   * report is saved, and it returns to `STATUS_DO_NOTHING` after a success.
   */
  ProcessStageEnum mCurrentStageEnum = ProcessStageEnum.STATUS_DO_NOTHING;
  private FileAttributes mFileAttributes;
  private GenericItemBase mItem;
  private ProgressDialog mProgressDialog;
  TextView mUserMsgControl;

  public DocumentNameNode(final LinearLayout parentPanel, FileAttributes fileAttributes,
                          GenericItemBase item) {
    super(parentPanel, R.layout.file_name_row, null);

    mItem = item;
    mFileAttributes = fileAttributes;

    // The message label belongs to the hosting screen, not this row, so `mContext` must be an
    // `Activity` here.
    mUserMsgControl = (TextView) ((Activity) mContext).findViewById(R.id.documentLabel);

    if (mFileAttributes.isPendingUpload()) {
      mUserMsgControl.setText(R.string.UploadingFile);
    }

    // Deletes any decrypted copy left from an earlier view, so that opening the document always
    // decrypts it again from the encrypted file.
    File doc = new File(mFileAttributes.getDecryptedDocumentPath(getContext(), mItem));

    if (doc.exists()) {
      doc.delete();
    }

    ((TextView) findViewById(R.id.fileName)).setText(mFileAttributes.getFileName());
  }

  /**
   * Starts spinner
   *
   * @param msg Text message to add to the Diagnostic Report
   */
  @Override
  public void onStartGettingFile(String msg) {
    mProgressDialog = new ProgressDialog(getContext());
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setCancelable(false);
    mProgressDialog.setMessage(getContext().getString(R.string.LoadingWaitMsg));
    // The title tells a server download apart from a local decryption, because a stage is set
    // before each task is started.
    mProgressDialog.setTitle(mCurrentStageEnum == ProcessStageEnum.STATUS_GETTING_FILE_FROM_SERVER ? R.string.GetDocumentMsg : R.string.LoadingDocumentMsg);
    mProgressDialog.show();

    addDrMsg(msg);
  }

  /**
   * Closes spinner and shows alert message
   *
   * @param msg Text message to show in the dialog
   */
  @Override
  public void onGotFileError(String msg) {
    // Only failed downloads add the task message to the report; in other cases the message appears
    // only as the error dialog details.
    if (mCurrentStageEnum == ProcessStageEnum.STATUS_GETTING_FILE_FROM_SERVER)
      addDrMsg(msg);

    showOpeningDocFailedMsg(R.string.OpenDocumentErrorMsg, msg);
  }

  /**
   * Gets URI of the decrypted document and if it is not null opens it in an external viewer
   */
  @Override
  public void onGotFileSuccess() {
    // The path is rebuilt here because the asynchronous task wrote the file and `mDecryptedDoc`
    // may still be unset.
    mDecryptedDoc = new File(mFileAttributes.getDecryptedDocumentPath(getContext(), mItem));
    final Uri contentUrl = getContextUri();

    if (contentUrl != null) {
      setMimeType();
      addDrMsgWithTimestamp("Loading Uri with MIME type: " + mMimeType + ")");
      // The spinner shows "done" for 200 ms before it closes, and the viewer launch below uses the
      // same delay, so the message is visible before the other app takes over.
      showCompletionMsgInDialog(getContext().getString(R.string.DoneMsg), 200);

			// Show file using an installed viewer
      Utils.delayAction(
          new Runnable() {
            @Override
            public void run() {
              try {
                launchExternalViewer(contentUrl);
              }
              catch (AppInternalError ex) {
                addDrMsg(Utils.getExceptionName(ex));
                showOpeningDocFailedMsg(R.string.OpenDocumentErrorMsg, null);
              }
            }
          }, 200);
    }
    else {
      addDrMsg("contentUrl is null");
      showOpeningDocFailedMsg(R.string.OpenDocumentErrorMsg, null);
    }
  }

  /**
   * Updates message of the spinner
   *
   * @param msgs message to show in the spinner
   */
  @Override
  public void updateProgress(String... msgs) {
    // Expects two entries: entry 0 goes to the spinner and entry 1 goes to the report, and empty
    // entries are skipped. For example, `updateProgress(null, "Launching document...")` only adds
    // a report line.
    if (msgs != null && msgs.length > 1) {
      if (!TextUtils.isEmpty(msgs[0]) && mProgressDialog != null)
        mProgressDialog.setMessage(msgs[0]);

      if (!TextUtils.isEmpty(msgs[1]))
        addDrMsg(msgs[1]);
    }
  }

  @Override
  public void onCancelB5Sync(String acctUuid) {
    LogUtils.logB5Msg("DocumentNameNode: cancelling Sync for acct:" + acctUuid);
  }

  @Override
  protected void processPopupMenuItemClick(MenuItem item) {

    // The show item opens the encrypted copy that is already downloaded; any other item deletes
    // the document directory, so the next tap downloads it again.
    if (item.getItemId() == R.id.showdocument) {
      showDocument(new File(mFileAttributes.getEncryptedDocumentPath(mContext, mItem)));
    }
    else {
      mFileAttributes.deleteDocumentDir(mContext, mItem);
      ActivityHelper.showToast(mContext, R.string.DocumentFileRemovedMsg);
      mUserMsgControl.setText(R.string.DocumentNameDownloadAndViewNodeLbl);
    }
  }

  /**
   * Adds message to Diagnostic Report - class variable
   *
   * @param msg Message to add to Diagnostic Report
   */

  private void addDrMsg(String msg) {
    // Each entry starts on a new line, so the saved report has one message per line.
    mDRMsgs.append("\n" + msg);
  }

  private void addDrMsgWithTimestamp(String msg) {
    Utils.addDrMsgWithTimestamp(msg, mDRMsgs);
  }

  /**
   * Shows completion message in the primary spinner
   *
   * @param infoMsg A message to show in the dialog
   */
  private void showCompletionMsgInDialog(final String infoMsg, int delay) {
    // Only a completed download saves the report to the app log; after a local load the report is
    // simply discarded below.
    if (mCurrentStageEnum == ProcessStageEnum.STATUS_GETTING_FILE_FROM_SERVER) {
      addDrMsgWithTimestamp(infoMsg);
			Utils.saveAppLogToFile(getContext(), mDRMsgs.toString());
    }

    mDRMsgs.setLength(0);

    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.setMessage(infoMsg);

      // Dismissal is delayed so the completion message stays readable for `delay` ms.
      Utils.delayAction(new Runnable() {
          @Override
          public void run() {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }
        },
          delay);
    }

    mCurrentStageEnum = ProcessStageEnum.STATUS_DO_NOTHING;
    // Releasing memory here follows the load of a possibly large decrypted document.
    System.gc();
  }

  /**
   * Opens the document from the local encrypted file or launches GetDocumentTask to download it
   *
   * @param file A path to the encrypted file in the files directory
   */
  private void showDocument(File file) {
    // The MIME type is resolved before anything else because both the inline launch and the later
    // callbacks need it.
    setMimeType();
    long freeMem = Runtime.getRuntime().freeMemory();
    boolean startFileOpen = true;

    // Check document size against available resources
    if (Utils.isLowOnMemory(mContext)) {
			String msg = "Cannot load document: device is low on memory";
			addDrMsgWithTimestamp(msg);
      startFileOpen = false;
    }
    else {
      // Needed space is the decrypted size, plus the encrypted size when that file must be
      // downloaded first. For example, with 3000 KB decrypted and 3100 KB encrypted and nothing on
      // disk, 6100 KB is needed, and 6100 KB or less free space blocks the open.
      long freeMemDevice = B5Utils.getFreeMemory(mContext.getFilesDir());
      long requiredSpace = mFileAttributes.getDecryptedSize();

      if (!file.exists())
        requiredSpace += mFileAttributes.getEncryptedSize();

      if (requiredSpace >= freeMemDevice) {
			  String msg = "Cannot load document: not enough disk space=> avail space:" + (freeMemDevice / CommonConstants.KILOBYTE) + " KB required: " + mFileAttributes.getEncryptedSize() / CommonConstants.KILOBYTE + "KB + " + mFileAttributes.getDecryptedSize() / CommonConstants.KILOBYTE + "KB";
        addDrMsgWithTimestamp(msg);
        LogUtils.logB5DocMsg(msg);
        startFileOpen = false;
      }
    }

    if (startFileOpen) {
      LogUtils.logB5DocMsg("Loading document=> memory avail:" + (freeMem / CommonConstants.KILOBYTE) + "KB ");

      // Check if file already exists - no need to download - Loading from the file instead
      if (file.exists()) {

        long t0, t1;
        t0 = System.currentTimeMillis();

        LogUtils.logB5DocMsg("Loading from file:" + mFileAttributes.getDocumentId() + ".encr... size:" + mFileAttributes.getEncryptedSize() + " expecting decrypted size:" + mFileAttributes.getDecryptedSize());

        try {
          // Files less then 1 MB is decrypted locally, bigger files being decrypted asynchronously
          if ((mFileAttributes.getDecryptedSize() < CommonConstants.MEGABYTE)) {
            B5CryptoUtils.encrFileToDecrFile(mFileAttributes.getEncryptionKey().getKey().getEncoded(),
                                             mFileAttributes.getNonce(), file.getAbsolutePath(),
                                             mFileAttributes.getDecryptedDocumentPath(mContext, mItem),
                                             mFileAttributes.getDecryptedSize(), null);
            t1 = System.currentTimeMillis();
            LogUtils.logB5DocMsg("Loaded for:" + (t1 - t0) + " ms.");
            updateProgress(null, "Launching document...");
            mDecryptedDoc = new File(mFileAttributes.getDecryptedDocumentPath(mContext, mItem));
            launchExternalViewer(getContextUri());
          }
          else {
            mCurrentStageEnum = ProcessStageEnum.STATUS_LOADING_LOCAL_FILE;
            DecryptFileTask decryptFileTask = new DecryptFileTask(this, mFileAttributes, mItem);
            decryptFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }

        }
        catch (Exception ex) {
          // A local copy that fails to decrypt is deleted so the next attempt downloads it again,
          // unless it is still waiting to upload and so exists only locally.
          if (!mFileAttributes.isPendingUpload())
            file.delete();

          addDrMsgWithTimestamp("Issue with loading/decryption of the " + mFileAttributes.getDocumentId() + ".encr :" + Utils.getExceptionName(ex));
          showOpeningDocFailedMsg(R.string.CannotOpenDocumentGenericMsg, Utils.getExceptionName(ex));
        }

        // Record item usage
        try {
          // Usage is recorded whenever a local copy was found, including when decryption failed
          // above.
          DbAdapter.getDbAdapter(getContext()).getRecordMgrB5().saveItemUsage(mItem);
          LogUtils.logB5DocMsg("Saved item usage for the document " + mItem.mUuId + " (" + mItem.id + ")");
        }
        catch (AppInternalError error) {
          LogUtils.logB5DocMsg("INTERNAL ERROR: failed to save item usage for the document " + mItem.mUuId + " (" + mItem.id + ")");
        }
      }
      else {
        // File is missing - download required
        if (Utils.isNetworkAvailable(mContext)) {
          // The stage is set before the task starts so that the callbacks pick the download title
          // and save the report.
          mCurrentStageEnum = ProcessStageEnum.STATUS_GETTING_FILE_FROM_SERVER;
          GetDocumentTask getDocTask = new GetDocumentTask(this, mItem, mFileAttributes);
          getDocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
          ActivityHelper.showToast(mContext, mContext.getString(R.string.b5DialogServerUnreachableMsg));

      }

    }
    else
      showOpeningDocFailedMsg(R.string.CannotOpenDocumentNoDiskSpaceMsg, null);
  }

  /**
   * On click shows the popup menu for a local file or opens/downloads the document
   */

  @Override
  protected void doOnClick(View v) {
    // A document still marked as uploading is reloaded from the database in case the upload has
    // finished since; on any error the current attributes are kept.
    if (mFileAttributes.isPendingUpload()) {
      try {
        // Trying to refresh file atributes from the DB
        GenericItemBase doc = DbAdapter.getDbAdapter(getContext()).getRecordMgrB5().getItem(mItem.mUuId, mItem.getVaultB5());
        mItem = doc;
        mFileAttributes = ((DocumentB5) doc).getDocumentAttributes();
      }
      catch (Exception ex) { }
    }

    if (!mFileAttributes.isPendingUpload()) {
      File file = new File(mFileAttributes.getEncryptedDocumentPath(mContext, mItem));

      if (file.exists()) {

        // A zero-length encrypted file is treated as missing: it is deleted, so `showDocument`
        // finds no file and downloads it.
        if (file.length() > 0)
          mPopupMenu.show();
        else {
          file.delete();
          showDocument(file);
        }
      }
      else
        showDocument(file);
    }
    else
      ActivityHelper.showToast(mContext, R.string.FileUnavailableDuringUpload);
  }

  private void setMimeType() {
    // Computed once per node and cached in `mMimeType`, so later opens reuse the first result.
    if (TextUtils.isEmpty(mMimeType)) {
      try {
        mMimeType = URLConnection.guessContentTypeFromName(mFileAttributes.getFileName());
        LogUtils.logB5DocMsg("Got mime type:" + mMimeType);
      }
      catch (Exception ignored) {
        LogUtils.logB5DocMsg("Unable to determine mime type: " + Utils.getStacktraceString(ignored));
      }
      // Default mime type - just in case
      if (TextUtils.isEmpty(mMimeType)) {
        // Used when the file name gives no recognisable extension, so the viewer intent always
        // carries a type.
        mMimeType = "text/plain";
        LogUtils.logB5DocMsg("Assuming mime type:" + mMimeType);
      }

    }
  }

  private void launchExternalViewer(Uri uri) throws AppInternalError {
    if (uri != null) {
      try {
        Intent viewIt = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the chosen viewer read the `FileProvider` URI without any storage
        // permission.
        viewIt.setDataAndType(uri, mMimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) mContext).startActivityForResult(viewIt, CommonConstants.REQUEST_CODE_LAUNCH_EXTERNAL_VIEWER);
      }
      catch (ActivityNotFoundException ex) {
				// When no app handles this MIME type, the report is saved and cleared and the user
				// is told the type, instead of an exception reaching the caller.
				mDRMsgs.append("launchExternalViewer: mimeType=:" + mMimeType + " ERROR=>" + Utils.getExceptionName(ex));
        Utils.saveSyncLogToFile(getContext(), mDRMsgs.toString());
        mDRMsgs.setLength(0);
        ActivityHelper.showToast(mContext, Utils.getStringWithParams(mContext.getString(R.string.NoAppAvailForMimeTypeMsg), mMimeType));
      }

    }
    else
      throw new AppInternalError("Content Uri is null");
  }


  private Uri getContextUri() {
    // Returns `null` when the decrypted file is absent. The authority string must match the one
    // declared for the `FileProvider`, or `getUriForFile` throws.
    Uri uri = mDecryptedDoc != null && mDecryptedDoc.exists() ? FileProvider.getUriForFile(mContext, "com.landeria.onepassword.fileprovider", mDecryptedDoc) : null;
    LogUtils.logB5DocMsg(uri != null ? "got valid uri" : "Error: url is null File exists:" + (mDecryptedDoc != null && mDecryptedDoc.exists() ? "TRUE" : "FALSE"));
    return uri;
  }


  /**
   * Closes spinner and shows alert message
   *
   * @param errMsgId Message to show in the dialog
   * @param details Additional Info about error
   */
  private void showOpeningDocFailedMsg(int errMsgId, String details) {
    if (mProgressDialog != null)
      mProgressDialog.dismiss();

    // Each failure saves the report collected so far and then clears it, so the next attempt
    // starts with an empty report.
    Utils.saveSyncLogToFile(getContext(), mDRMsgs.toString());
    mDRMsgs.setLength(0);
		ActivityHelper.getErrorDialog((Activity) mContext, R.string.GenericErrorDialogHeader, errMsgId, details, true, false).show();
  }

  /**
   * Stage of one open attempt: idle, downloading from the server, or decrypting a large local file
   * in the background.
   */
  enum ProcessStageEnum implements Serializable {
    STATUS_DO_NOTHING,
    STATUS_GETTING_FILE_FROM_SERVER,
    STATUS_LOADING_LOCAL_FILE
  }

}
