/*
 * Shows a backup's progress and result, and drives the backup itself. The constructor sets title,
 * message and buttons, then starts a BackupTaskOpv. The task calls onActionStarts first, streams
 * progress through the base dialog, and ends with onActionStops, which sets the final message,
 * title, button labels and button visibility. The master password is kept here so the task can
 * read it through getMasterPwd. Messages gathered in mDRMsgs are saved to the app log when the run
 * stops.
 */
package com.landeria.onepassword.backup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.control.CustomProgressDialog;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.Utils;

public class BackupProgressDialog extends CustomProgressDialog {

	private String mMasterPwd;
	private String mBackupFolderName = null;


	public BackupProgressDialog(Context context, String masterPwd) {
        super(context);
		mMasterPwd = masterPwd;

		setMessage(mContext.getString(R.string.SavingMsg));
		setTitle(R.string.BackupDialogHeader);
		// Positive and negative clicks both reach onClick below, and the neutral "show backup"
		// button exists only when some app can handle the folder-picking intent.
		setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.DoneMsg), this);

		setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.ContactSupportBtn), this);

		Intent filemanagerIntent = getFileManagerIntent();

		if (filemanagerIntent != null) {
			setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(R.string.BackupShowBackupFileBtn), this);
		}

        // executeOnExecutor runs onPreExecute on the calling thread at once, so the start line is
        // logged before the constructor returns. The thread pool lets this task run beside other
        // AsyncTasks instead of queuing on the serial executor.
        new BackupTaskOpv(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Neutral opens the backup folder and leaves the dialog open, while the other two are
		// handled by the base class.
		switch (which){
			case BUTTON_NEUTRAL:
				openFolder();
				break;
			case BUTTON_NEGATIVE:
			case BUTTON_POSITIVE:
				super.onClick(dialog, which);
				break;
		}
	}

	@Override
	public void show() {
		super.show();
		// The neutral button stays hidden while the backup runs, and onActionStops shows it again
		// only after a success.
		Button showBackupfileBtn = getButton(BUTTON_NEUTRAL);
		showBackupfileBtn.setVisibility(View.GONE);
	}


	public void onActionStarts(){
		mDRMsgs.append(Utils.getStringWithParams(
				mContext.getString(R.string.DRBackupStartMsg), Utils.getCurrentDateTimeString()));
	}

	/**
	 * Runs on the UI thread from the task's onPostExecute, after the background work is finished.
	 */
	public void onActionStops(BackupActionResult backupActionResult){

		setMessage(backupActionResult.getFinalMsg());
		addDrMsg(backupActionResult.getFinalMsg());

		BackupActionResult.BackupActionStatusEnum actionStatusEnum = backupActionResult.getActionStatus();
		if (actionStatusEnum == BackupActionResult.BackupActionStatusEnum.SUCCESS) {
			// mCompletedWithSuccess stays false for FAILED and CANNOT_WRITE_EXTERNAL_STORAGE, and
			// that choice selects the failure title, result line and buttons below.
			mCompletedWithSuccess = true;
			mBackupFolderName = backupActionResult.getBackupFolderName();
		}

		addDrMsg(mContext.getString(mCompletedWithSuccess ? R.string.ResultSuccessMsg : R.string.ResultFailMsg));
		addDrMsg(Utils.getStringWithParams(mContext.getString(R.string.DRBackupFinishMsg), Utils.getCurrentDateTimeString()));

		// The log is written before any button changes, so it holds the full run, including the
		// result and finish time.
		Utils.saveAppLogToFile(mContext, mDRMsgs.toString());

		setTitle(R.string.BackupCompletedDialogHeader);

		setTitle(mCompletedWithSuccess ? R.string.BackupCompletedDialogHeader : R.string.BackupNotCompletedDialogHeader);

		if (actionStatusEnum == BackupActionResult.BackupActionStatusEnum.CANNOT_WRITE_EXTERNAL_STORAGE) {
			getButton(BUTTON_NEGATIVE).setText(R.string.DismissBtn);
			getButton(BUTTON_POSITIVE).setText(R.string.ExportPermissionsBtn);
			// Setting the button's own listener bypasses this dialog's onClick. This listener
			// opens the system folder picker through the owner activity, when there is one, and
			// closes the dialog itself.
			getButton(BUTTON_POSITIVE).setOnClickListener(v -> {
				Activity activity = getOwnerActivity();
				if (activity != null) {
					StorageAccessMgr.openSystemPicker(activity);
				}
				dismiss();
			});
		} else if (!mCompletedWithSuccess){
			getButton(BUTTON_NEGATIVE).setText(R.string.DismissBtn); // allow user to contact support
			getButton(BUTTON_POSITIVE).setText(R.string.ContactSupportBtn);
		}

		// Clearing the indeterminate drawable stops the spinner, which marks the run as finished.
		setIndeterminateDrawable(null);
		getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);

		// On failure the negative (Dismiss) button is shown. On success the neutral button is
		// shown, but only if a picker can still resolve the intent.
		Button showBtn = null;
		if (!mCompletedWithSuccess){
			showBtn = getButton(BUTTON_NEGATIVE);

		} else if (getFileManagerIntent() != null){
			// without a file manager the backup folder cannot be shown
			showBtn = getButton(BUTTON_NEUTRAL);
		}

		if (showBtn != null) {
			showBtn.setVisibility(View.VISIBLE);
		}
	}

	public String getMasterPwd() {
		return mMasterPwd;
	}


	public void openFolder() {

		Intent filemanagerIntent = getFileManagerIntent();
		if (filemanagerIntent != null) {
			try {
				mContext.startActivity(filemanagerIntent);
			} catch(Exception ex){
				ActivityHelper.showToast(getContext(), "Could not find exports folder");
			}
		}
	}

	/**
	 * Builds a directory-picking ACTION_OPEN_DOCUMENT intent. It starts at the saved backup
	 * location when that preference is a content URI, and at no initial location otherwise. It
	 * returns the intent only when an activity can resolve it, and a null return both hides the
	 * neutral button and makes openFolder do nothing. EXTRA_INITIAL_URI is set only from API 26,
	 * where DocumentsContract supports it.
	 */
	private Intent getFileManagerIntent() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

		String directoryPathString = MyPreferencesMgr.getBackupFilePath(getContext());
		Uri initialUri = StorageAccessMgr.isContentUri(directoryPathString) ? Uri.parse(directoryPathString) : null;

		intent.setDataAndType(initialUri, "vnd.android.document/directory");

		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
		}

		return intent.resolveActivityInfo(mContext.getPackageManager(), 0) != null ? intent : null;
	}

}
