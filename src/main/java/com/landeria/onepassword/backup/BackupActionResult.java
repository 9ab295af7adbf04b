/*
 * Carries the outcome of one backup run from the background task to the progress dialog: a status,
 * an optional user-facing message, and the backup folder name, which only code in this package can
 * set.
 */
package com.landeria.onepassword.backup;

public class BackupActionResult {
	
	/**
	 * CANNOT_WRITE_EXTERNAL_STORAGE makes the dialog offer a storage picker instead of support.
	 */
	public enum BackupActionStatusEnum {SUCCESS, FAILED, CANNOT_WRITE_EXTERNAL_STORAGE};
	private BackupActionStatusEnum mActionStatus;
	private String mFinalMsg;
	private String mBackupFolderName;

	public BackupActionResult(BackupActionStatusEnum actionStatusEnum, String mFinalMsg) {
		this.mFinalMsg = mFinalMsg;
		this.mActionStatus = actionStatusEnum;
	}

	public BackupActionResult(BackupActionStatusEnum actionStatusEnum) {
		this(actionStatusEnum, null);
	}

	public BackupActionStatusEnum getActionStatus() {
		return mActionStatus;
	}

	String getFinalMsg() {
		return mFinalMsg;
	}

	void setBackupFolderName(String backupFolderName) {
		this.mBackupFolderName = backupFolderName;
	}

	public String getBackupFolderName() {
		return mBackupFolderName;
	}

}
