/*
 * Holds the outcome of a sync or related background task: a status, a short final message and a
 * debug message, plus optional account, trash-emptying, server, keychain-path and download data
 * that individual tasks fill in. The constructors chain from fewest to most arguments, and several
 * setters return this so a result can be built in one expression, for example new
 * SyncResult(status).setKeychainPath(path). Java serialization of a result requires every
 * non-transient field type, including DownloadItemsCollection, to be serializable as well.
 */
package com.landeria.onepassword.sync.result;

import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.DownloadItemsCollection;
import com.landeria.onepassword.enums.Enumerations;

import java.io.Serializable;

public class SyncResult implements Serializable{


	/**
	 * Fixed serialization id; changing it stops previously serialized results from deserializing.
	 */
	private static final long serialVersionUID = -8220178894083710214L;
	/**
	 * Fields are package-private, so classes in this package and subclasses read them directly.
	 */
	Enumerations.SyncStatusEnum mSyncStatusEnum;
	String mFinalMsg;
	String mDebugMsg;
	String mAccountUuid;
	String mAccountName;
	String mAccountNewEmail;
	String mEmptyTrashAccountUuid;
	String mEmptyTrashVaultUuid;
	String mAccountServerUrl;
	String mKeychainPath;
	boolean mRefreshListView;
	DownloadItemsCollection mDownloadItemsCollection;

	/** When set, no sync completion notification is raised for this result */
	boolean mIgnoreSyncCompletionNotification = false;

	/**
	 * One-way switch that returns this so it can be chained onto a constructor; afterwards
	 * isNotifySyncCompletion reports false.
	 */
	public SyncResult setIgnoreSyncCompletionNotification(){
		mIgnoreSyncCompletionNotification =  true;
		return this;
	}

	public SyncResult(Enumerations.SyncStatusEnum syncStatusEnum){
		this(syncStatusEnum, null);
	}

	public SyncResult(Enumerations.SyncStatusEnum syncStatusEnum, String finalMsg){
		this(syncStatusEnum, finalMsg, null);
	}

	public SyncResult(Enumerations.SyncStatusEnum syncStatusEnum, String finalMsg, String debugMsg){
		this(syncStatusEnum, finalMsg, debugMsg, null);
	}

	/**
	 * Only the uuid and name are read from the account, and no reference to it is kept; a null
	 * account leaves both null.
	 */
	public SyncResult(Enumerations.SyncStatusEnum syncStatusEnum, String finalMsg, String debugMsg, Account account){
		mSyncStatusEnum = syncStatusEnum;
		mFinalMsg = finalMsg;
		mDebugMsg = debugMsg;
		if(account != null) {
			mAccountUuid = account.mUuid;
			mAccountName = account.mAccountName;
		}
	}

	/**
	 * Runs the four-argument constructor first, then records the new email.
	 */
	public SyncResult(Enumerations.SyncStatusEnum syncStatusEnum, String finalMsg, String debugMsg, Account account, String newEmail){
		this(syncStatusEnum, finalMsg, debugMsg, account);
		mAccountNewEmail = newEmail;
	}

	public void setSyncStatus(Enumerations.SyncStatusEnum syncStatusEnum){
		mSyncStatusEnum = syncStatusEnum;
	}

	public Enumerations.SyncStatusEnum getSyncStatus(){
		return mSyncStatusEnum;
	}

	public SyncResult setFinalMsg(String finalMsg){
		mFinalMsg = finalMsg;
		return this;
	}

	public void setEmptyTrashVaultUuid(String vaultUuid){
		mEmptyTrashVaultUuid = vaultUuid;
	}

	public String getEmptyTrashVaultUuid(){
		return mEmptyTrashVaultUuid;
	}

	public String getEmptyTrashAccountUuid(){
		return mEmptyTrashAccountUuid;
	}

	public void setEmptyTrashAccountUuid(String accountUuid){
		mEmptyTrashAccountUuid = accountUuid;
	}

	public String getFinalMsg(){
		return mFinalMsg;
	}

	public void setDebugMsg(String debugMsg){
		mDebugMsg = debugMsg;
	}

	public String getDebugMsg(){
		return mDebugMsg;
	}

	/**
	 * One-way flag with no way to clear it.
	 */
	public void setRefreshListView(){
		mRefreshListView = true;
	}

	public boolean refreshListView(){
		return mRefreshListView;
	}

	/**
	 * Inverse of the ignore flag, so true unless setIgnoreSyncCompletionNotification was called.
	 */
	public boolean isNotifySyncCompletion(){
		return !mIgnoreSyncCompletionNotification;
	}

	public SyncResult setAccountName(String accountName){
		mAccountName = accountName;
		return this;
	}

	public String getAccountName(){
		return mAccountName;
	}

	public SyncResult setAccountUuid(String accountUuid){
		mAccountUuid = accountUuid;
		return this;
	}

	public String getAccountUuid(){
		return mAccountUuid;
	}

	public String getAccountNewEmail(){
		return mAccountNewEmail;
	}


	public SyncResult setAccountServerUrl(String accountServerUrl){
		mAccountServerUrl = accountServerUrl;
		return this;
	}

	public String getAccountServerUrl(){
		return mAccountServerUrl;
	}

	public SyncResult setAccountNewEmail(String accountNewEmail){
		mAccountNewEmail = accountNewEmail;
		return this;
	}

	public SyncResult setKeychainPath(String keychainPath){
		mKeychainPath = keychainPath;
		return this;
	}

	public String getKeychainPath(){
		return mKeychainPath;
	}

	public void setDownloadItemsCollection(DownloadItemsCollection collection){
		mDownloadItemsCollection = collection;
	}

	public DownloadItemsCollection getDownloadItemsCollection(){
		return mDownloadItemsCollection;
	}
}
