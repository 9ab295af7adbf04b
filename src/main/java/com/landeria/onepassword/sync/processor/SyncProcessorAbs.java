package com.landeria.onepassword.sync.processor;

import com.landeria.onepassword.R;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.exception.SyncException;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;

/**
 * Main abstract sync processor class
 */
public abstract class SyncProcessorAbs implements SyncProcessorIface
{
	protected RecordMgrB5 mItemMgrB5;
	protected RecordMgrOpv mItemMgr;

	protected SyncTaskAbs mSyncTask;


	SyncProcessorAbs(SyncTaskAbs syncTask)
	{
		mSyncTask = syncTask;

		// Both record managers come from the one adapter that belongs to the task's context, so
		// the processor and its helpers share the same database.
		DbAdapter dbAdapter = DbAdapter.getDbAdapter(mSyncTask.getContext());
		mItemMgrB5 = dbAdapter.getRecordMgrB5();
		mItemMgr = dbAdapter.getRecordMgr();
	}

	public SyncTaskAbs getSyncTask() { return mSyncTask; }
	public RecordMgrOpv getItemMgrOpv() { return mItemMgr; }
	public RecordMgrB5 getItemMgrB5() { return mItemMgrB5; }

    protected String getString(int resId) { return mSyncTask.getString(resId); }

    protected String getString(int resId, String param) {
    	return Utils.getStringWithParams(getString(resId),  param);
    }

    protected String getString(int resId, String[] params) {
    	return Utils.getStringWithParams(getString(resId),  params);
    }


	/**
	 * Get string list with params from resources
	 * @param resId string id
	 * @param params string params
	 *
	 * @return string pair: String[0]-short (progress message), String[1]-detailed (info message)
	 */
    protected String[] getStringArr(int resId, String[] params) {
        return mSyncTask.getStringArr(resId, params);
    }

	/**
	 * Get string array with single param from resources
	 * @param resId string id
	 * @param param single string param
	 *
	 * @return string pair: String[0]-short (progress message), String[1]-detailed (info message)
	 */
    protected String[] getStringArr(int resId, String param) { return mSyncTask.getStringArr(resId, new String[] { param }); }

	/**
	 * Get string array with no params from resources
	 * @param resId string id
	 *
	 * @return string pair: String[0]-short (progress message), String[1]-detailed (info message)
	 */
    protected String[] getStringArr(int resId) { return mSyncTask.getStringArr(resId); }

	/**
	 * Get string from plural resource pair
	 * @param resId string id
	 * @param quantity plural quantity
	 *
	 * @return string from plural resource pair
	 */
    protected String getQuantityString(int resId, int quantity) {
    	return mSyncTask.getQuantityString(resId, quantity);
    }

	/**
	 * Get string pair from a plural resource pair
	 * @param resId string id
	 * @param quantity plural quantity
	 *
	 * @return string pair: String[0]-short (progress message), String[1]-detailed (info message)
	 */
    protected String[] getQuantityArr(int resId, int quantity) { return mSyncTask.getQuantityArr(resId, quantity); }




    /**
     * If memory is low, requests a garbage collection and pauses up to one second before
     * reporting. A notify on this processor ends the pause early. An interrupt ends it silently
     * and skips the progress message.
     */
    protected void checkMemoryLow() {
       	if(Utils.isLowOnMemory(mSyncTask.getListener().getContext())) {
       		synchronized (this) {
       			try {
        			System.gc();
        			// wait() needs the monitor of this object, which the enclosing synchronized
        			// block provides. Without it the call throws IllegalMonitorStateException.
        			wait(1*1000);
       			} catch (InterruptedException ex) {
       				Thread.currentThread().interrupt();
       			}
       			mSyncTask.updateProgress(getStringArr(R.string.LowOnMemoryMsg));
    		}
    	}
    }


    /**
     * Always marks the last sync as failed in the shared static flag, and always returns a result
     * with a null message. The progress line is chosen by how the exception maps to a status.
     */
    protected SyncResult getResultForSyncFailure(Exception ex, String dataFilesLocation) {
    	SyncTaskAbs.mBHasErrorsLastSync = true;

    	Enumerations.SyncStatusEnum res = Enumerations.SyncStatusEnum.FAILED;	// default

		// use the specific error message when the exception maps to a specific sync status
		if (Utils.getSyncStatusEnum(ex) != Enumerations.SyncStatusEnum.FAILED) {
			// The exception name fills both placeholders of the last-error message.
			mSyncTask.updateProgress(Utils.getStringWithParams(getString(Enumerations.SyncErrorEnum.sLastSyncErrorEnum.getMsgResId()), new String[] { Utils.getExceptionName(ex), Utils.getExceptionName(ex) }));
			res = Utils.getSyncStatusEnum(ex);
    	}
    	else if (ex instanceof SyncException) { // synchronization failure exception
    		mSyncTask.updateProgress(Utils.getExceptionName(ex));

			// check what happen to precisely set sync status
    		if (Utils.getExceptionName(ex).equals(mSyncTask.getString(R.string.EncrKeyChangedMsg)))
				res = Enumerations.SyncStatusEnum.ENCRYPTION_KEY_CHANGED;
    		else if (Utils.getExceptionName(ex).equals(mSyncTask.getString(R.string.InvalidPwdSimpleMsg)))
				res = Enumerations.SyncStatusEnum.INVALID_LOGIN;
		}
    	else {
    		// Index 1 is the detailed variant of the message, which carries the location and the
    		// stack trace.
    		mSyncTask.updateProgress(getString(R.string.SyncFailedGenericMsg), getStringArr(R.string.CannotGetDataFilesMsg,  new String[] { dataFilesLocation, Utils.getStacktraceString(ex) })[1]);	// add data files location
    	}

		return new SyncResult(res, null);
    }
}
