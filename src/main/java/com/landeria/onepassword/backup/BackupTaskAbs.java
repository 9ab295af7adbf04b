/*
 * Base AsyncTask for a backup run. Its constructor takes the dialog and the record manager from
 * the database adapter; onPreExecute reports the start and onPostExecute passes the result to the
 * dialog. Subclasses call super.doInBackground for a SUCCESS seed, do the work, and report through
 * updateProgress. updateProgress publishes a (log message, display message) pair that reaches the
 * dialog on the UI thread.
 */
package com.landeria.onepassword.backup;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Utils;

public abstract class BackupTaskAbs extends AsyncTask<Void, String, BackupActionResult> {
	/**
	 * The name is fixed when the task is built, so every file in one run lands in the same
	 * timestamped folder.
	 */
	protected final String mBackupFolderName = "1Password " + Utils.mDateFormatForFilename.format(System.currentTimeMillis());
	protected Uri backupFolderUri = null;
	protected Uri dataFolderUri = null;

	protected BackupProgressDialog mBackupProgressDialog;
	protected RecordMgrOpv mRecordMgr = null;
	protected Context mContext;


	public BackupTaskAbs(BackupProgressDialog backupProgressDialog) {
		mBackupProgressDialog = backupProgressDialog;
		mContext = mBackupProgressDialog.getContext();

		DbAdapter dbAdapter = DbAdapter.getDbAdapter(mContext);
		mRecordMgr = dbAdapter.getRecordMgr();

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mBackupProgressDialog.onActionStarts();
	}

	@Override
	protected BackupActionResult doInBackground(Void... params) {
		return new BackupActionResult(BackupActionResult.BackupActionStatusEnum.SUCCESS);
	}

	@Override
	protected void onPostExecute(BackupActionResult backupActionResult) {
		super.onPostExecute(backupActionResult);

		mBackupProgressDialog.onActionStops(backupActionResult);
	}

	protected abstract void setDataFolder() throws Exception;

 	/**
 	 * An empty msg falls back to drMsg. A non-empty message gets the current time as a prefix
 	 * unless drMsg is one of the two special tokens. For example, updateProgress(null, "x")
 	 * publishes (null, time + "x").
 	 */
 	public void updateProgress(String drMsg, String msg) {
		String curTime = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis());

		if (TextUtils.isEmpty(msg)) {
			msg = drMsg;
		}

		// special tokens are passed on without a timestamp
		if (!TextUtils.isEmpty(msg) && !"_%PASSWORD_TOKEN%_".equals(drMsg) && !"_%ASK_FOR_MERGE_TOKEN%_".equals(drMsg)){
			msg = curTime + msg;
		}
		publishProgress(drMsg, msg);
	}

	/**
	 * The single-string forms use the same text for the log and the display.
	 */
	public void updateProgress(int resId) {
		updateProgress(getString(resId));
	}

	public void updateProgress(String msg) {
		updateProgress(msg, msg);
	}

	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
		mBackupProgressDialog.updateProgress(progress);
	}

	protected void sleep(long interval){
		try {
			Thread.sleep(interval);
		} catch (InterruptedException ex) {
			updateProgress(null, "InterruptedException while sleep");
		}
	}

    protected String getString(int i) {
        return mContext.getString(i);
    }
}
