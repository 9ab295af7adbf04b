package com.landeria.onepassword.sync.result;

/**
 * Per-session counters. The public int fields start at zero and are written directly, since there
 * are no setters.
 */
public class SyncDataResult {

	/** Total items uploaded during sync session */
	public int mItemsUploaded;

	/** Total folders uploaded during sync session */
	public int mFoldersUploaded;

	/** Total items downloaded during sync session */
	public int mItemsDownloaded;

	/** Total folders downloaded during sync session */
	public int mFoldersDownloaded;

	/** Total records downloaded from archive during sync session */
	public int mRecordsArchiveDownloaded;
}
