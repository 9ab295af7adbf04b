/*
 * Pairs a sync result with the local profile it produced, so one return value gives both the
 * status and the loaded profile.
 */
package com.landeria.onepassword.sync.result;

import com.landeria.onepassword.wifi.dataobj.LocalProfile;

public class LoadProfileResult {

	private LocalProfile mLocalProfile;
	private SyncResult mSyncResult;

	public LoadProfileResult(SyncResult syncResult, LocalProfile localProfile) {
		mSyncResult = syncResult;
		mLocalProfile = localProfile;
	}

	public SyncResult getSyncResult(){
		return mSyncResult;
	}

	public LocalProfile getLocalProfile(){
		return mLocalProfile;
	}
}
