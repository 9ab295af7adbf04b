/*
 * Carries the outcome of one Dropbox or local directory listing: the inherited status plus the
 * listed subfolders, the path that was listed and the path to move up to.
 */
package com.landeria.onepassword.sync.result;

import com.landeria.onepassword.enums.Enumerations;

import java.io.File;
import java.util.List;

public class FileBrowserResult extends SyncResult {

	private List<File> mDirectoryList;
	private String mCurrentPath;
	private String mParentPath;

	/**
	 * Used for failures where nothing was listed, so the path, parent and list getters all return
	 * null.
	 */
	public FileBrowserResult(Enumerations.SyncStatusEnum syncStatus) {
		super(syncStatus);
	}

	public FileBrowserResult(Enumerations.SyncStatusEnum syncStatus, String currentPath, String parentPath, List<File> dirList){
		super(syncStatus);
		mCurrentPath = currentPath;
		mParentPath = parentPath;
		mDirectoryList = dirList;
	}

	public List<File> getDirectoryList(){
		return mDirectoryList;
	}

	public String getCurrentPath(){
		return mCurrentPath;
	}

	public String getParentPath(){
		return mParentPath;
	}
}
