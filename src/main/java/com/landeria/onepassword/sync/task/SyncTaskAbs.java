/*
 * Base AsyncTask for sync-style background work: it reports start and finish to a SyncActionIface
 * listener, toggles the app-wide sync-in-progress flag, and routes progress messages from the
 * worker thread to the listener on the UI thread. Progress travels as a two-element array of a
 * short message and a time-stamped detail message. Two special tokens in the first slot instead
 * ask an OPVault listener for a password or for merge confirmation, passing the handler obtained
 * in onPreExecute. Subclasses that override onPreExecute, onPostExecute or onCancelled without
 * calling these versions skip the flag and handler set-up.
 */
package com.landeria.onepassword.sync.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.action.SyncActionOpvIface;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;
import com.landeria.onepassword.sync.result.SyncResult;

public abstract class SyncTaskAbs extends AsyncTask<Void, String, SyncResult> implements TaskControlIface {

	/**
	 * Static, so shared by all tasks; every constructor resets it to false.
	 */
	public static boolean mBHasErrorsLastSync;

	/**
	 * Set in onPreExecute and passed to the listener with password and merge requests; null before
	 * then.
	 */
	protected Handler mTaskHandler = null;
	protected boolean mIsPaused;
	protected SyncActionIface mActionListener;
	protected RecordMgr mRecordMgr;
	protected boolean mSyncPwdOnly;
	protected String mMasterPwd;
	protected String mHint;

	// Whether the user has confirmed the keychain merge
	public boolean mIsMergeConfirmed = false;

	protected String mKeychainSyncPath;

	public SyncTaskAbs(SyncActionIface listener){
		mActionListener = listener;
		mBHasErrorsLastSync = false;
		DbAdapter dbAdapter = DbAdapter.getDbAdapter(listener.getContext());
		mRecordMgr = dbAdapter.getRecordMgr();
	}

	/**
	 * Marks the task as password-only and stores the password and hint; the one-argument
	 * constructor leaves mSyncPwdOnly false.
	 */
	public SyncTaskAbs(SyncActionIface listener, String masterPwd, String hint){
		this(listener);
		mMasterPwd = masterPwd;
		mHint = hint;
		mSyncPwdOnly = true;
		mBHasErrorsLastSync = false;
	}

	public boolean syncPwdOnly(){
		return mSyncPwdOnly;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Set before the listener is notified; cleared again in onPostExecute and onCancelled.
		OnePassApp.setSyncInProgress(true);
		mActionListener.onStartSync();
		mTaskHandler = SyncProcessorHelper.getSyncTaskHandler(this);
	}

	@Override
	protected void onProgressUpdate(String... messages) {
		super.onProgressUpdate(messages);
		// A null or empty first message skips token handling, but the messages are still forwarded
		// below.
		if (messages != null && !TextUtils.isEmpty(messages[0])) {
			// Requires the listener to implement SyncActionOpvIface, since it is cast here. The
			// prompt is the second message with everything up to its last "]" removed, so
			// "10:15:02 [Vault] Enter password" becomes " Enter password"; without a second
			// message the prompt is empty.
			if ("_%PASSWORD_TOKEN%_".equals(messages[0])) {

				((SyncActionOpvIface) mActionListener).onPwdRequested(mTaskHandler, messages.length > 1 && !TextUtils.isEmpty(messages[1]) ? messages[1].replaceAll("^.*]", "") : "");
			}
			else if ("_%ASK_FOR_MERGE_TOKEN%_".equals(messages[0])) {
				((SyncActionOpvIface) mActionListener).onAskingForMerge(mTaskHandler);
			}
		}
		// Token messages are forwarded as well, after the callbacks above.
		mActionListener.updateProgress(messages);
	}

	@Override
	protected void onCancelled(SyncResult result) {
		super.onCancelled(result);
		// The detail entry gets the same time prefix that updateProgress adds.
		String cancelledMsg = getString(R.string.SyncTaskCancelledMsg);
		mActionListener.updateProgress(new String[]{cancelledMsg,
			Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + cancelledMsg});
		mActionListener.onFinishSync(result);
		OnePassApp.setSyncInProgress(false);
	}

	@Override
	protected void onPostExecute(SyncResult result) {
		super.onPostExecute(result);
		OnePassApp.setSyncInProgress(false);
		mActionListener.onFinishSync(result);
	}

	public SyncActionIface getListener(){
		return mActionListener;
	}

	public String getMasterPwd(){
		// Falls back to the listener's password when none was set on the task
		return TextUtils.isEmpty(mMasterPwd) ? mActionListener.getMasterPwd() : mMasterPwd;
	}

	@Override
	public void updateProgress(String[] params){
		if(params != null && params.length > 0) {
			// A one-element array uses the same text as both short and detail message.
			updateProgress(params[0], params.length > 1 ? params[1] : params[0]);
		}
	}

	public void updateProgress(String messageShort, String messageDetails){
		String timeString = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis());
		// An empty detail falls back to the short message. The time prefix is added only when the
		// detail is non-empty and the short message is not a token, so tokens reach
		// onProgressUpdate unstamped; for example ("Done", null) publishes {"Done", time +
		// "Done"}.
		if (TextUtils.isEmpty(messageDetails)) {
			messageDetails = messageShort;
		}
		publishProgress(new String[]{messageShort,
			!TextUtils.isEmpty(messageDetails) && !"_%PASSWORD_TOKEN%_".equals(messageShort) && !"_%ASK_FOR_MERGE_TOKEN%_".equals(messageShort) ?
				(timeString + messageDetails) : messageDetails});
	}

	public void updateProgress(String msg){
		updateProgress(msg, msg);
	}

	public void refreshResultSet() {
		mActionListener.refreshResultSet();
	}

	public String getString(int id){
		// Returns the literal "ERROR" instead of throwing when there is no listener or no context.
		if(mActionListener == null || getContext() == null) {
			LogUtils.logMsg("ERROR on getString resId:" + id + " listener is null:" + (mActionListener == null));
			return "ERROR";
		}
		return getContext().getString(id);
	}

	@Override
	public String[] getStringArr(int resId, String[] formatArgs){
		return Utils.getStringArr(getContext(), resId, formatArgs);
	}

	public String[] getStringArr(int resId, String formatArg){
		// A null or empty argument falls back to the form that passes a single null format
		// argument.
		return !TextUtils.isEmpty(formatArg) ? getStringArr(resId, new String[]{formatArg}) : getStringArr(resId);
	}

	public String[] getStringArr(int resId){
		return getStringArr(resId, new String[]{null});
	}

	public String getQuantityString(int id, int quantity){
		if(mActionListener == null || getContext() == null) {
			LogUtils.logMsg("ERROR on getString resId:" + id + " listener is null:" + (mActionListener == null));
			return "ERROR";
		}
		return getContext().getResources().getQuantityString(id, quantity);
	}

	public String[] getQuantityArr(int resId, int quantity){
		Context context = getContext();
		// Returns null when the listener has no context.
		return context != null ? Utils.getQuantityArr(context, resId, quantity) : null;
	}

	/**
	 * This class only stores the flag; nothing here reads it except isPaused.
	 */
	public void setPaused(boolean paused){
		mIsPaused = paused;
	}

	public boolean isPaused(){
		return mIsPaused;
	}

	public void sleep(long ms){
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			// The interrupt is reported as a detail message and not rethrown, so the caller
			// carries on and the thread's interrupt status stays cleared.
			updateProgress(null, "InterruptedException while sleep");
		}
	}

	@Override
	public Context getContext(){
		return mActionListener.getContext();
	}

	public void setMasterPwd(String pwd){
		mMasterPwd = pwd;
	}

	public void setKeychainSyncPath(String keychainSyncPath) {
		mKeychainSyncPath = keychainSyncPath;
	}
}
