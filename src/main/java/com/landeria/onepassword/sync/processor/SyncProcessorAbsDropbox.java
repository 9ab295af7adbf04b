/*
 * Keeps the sync task under its Dropbox type as well, so subclasses can hand it to Dropbox
 * helpers.
 */
package com.landeria.onepassword.sync.processor;

import com.landeria.onepassword.sync.task.SyncTaskDropboxAbs;

/**
 * Abstract sync processor class for Dropbox
 */
abstract public class SyncProcessorAbsDropbox extends SyncProcessorKeychainAbs
{
	protected SyncTaskDropboxAbs mSyncTaskDropbox;


	SyncProcessorAbsDropbox(SyncTaskDropboxAbs syncTask)
	{
		super(syncTask);
		// Same object as mSyncTask, stored again with the narrower type so no casts are needed.
		mSyncTaskDropbox = syncTask;
	}
}
