/*
 * Shared state for the collections that load one sync response: profile keys and id given at
 * construction, plus session, timestamp and profile uuid read by load. Subclasses call super.load
 * first, then walk their own array and raise the two counters that the getters report.
 */
package com.landeria.onepassword.wifi.dataobj;

import com.landeria.onepassword.wifi.sync.SyncTaskWiFi;

import org.json.JSONObject;

public class DataObjCollectionBase {

	String mSession;
	long mTimeStamp;
	String mProfileUuid;

	protected byte[] mMasterKeyBa; 
	protected byte[] mOverviewKeyBa;
	protected long mProfileId;

	protected int mRecordsDownloaded;
	protected int mRecordsArchiveDownloaded;
	
	SyncTaskWiFi mSyncTask;

	ExternalProfile mExternalProfile;
	
	protected DataObjCollectionBase(long lpId, byte[] mkeyBa, byte[] okeyBa, ExternalProfile ep, SyncTaskWiFi syncTask) {
		super();
		
		mMasterKeyBa = mkeyBa;
		mOverviewKeyBa = okeyBa;
		mSyncTask = syncTask;

		mProfileId = lpId;
		
		mExternalProfile = ep;
	}
	public void load(JSONObject jsonData) throws Exception {

		// The counters reset on every load, so they reflect only the latest response.
		mRecordsDownloaded = 0;
		mRecordsArchiveDownloaded = 0;
		
		mSession = jsonData.getString("session");
		mTimeStamp = jsonData.getLong("timestamp");

		if (jsonData.has("profile_uuid")) {
			mProfileUuid = jsonData.getString("profile_uuid");
		}
		
	}
	
	public int getNoOfDownloadedRecords () {
		return mRecordsDownloaded;
	}
	
	public int getNoOfDownloadedArchivedRecords () {
		return mRecordsArchiveDownloaded;
	}
	
}
