/*
 * Lists the visible subfolders of a path on the device's external storage in the background and
 * reports them to the listener. When storage is mounted, doInBackground maps "/" to the storage
 * root, works out a parent path, and returns a SUCCESS FileBrowserResult even if the folder is
 * missing, hidden or unreadable, in which case the list is empty. When storage is not mounted it
 * reports a message and returns a bare FAILED result.
 */
package com.landeria.onepassword.sync.task;

import android.os.Environment;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.result.FileBrowserResult;
import com.landeria.onepassword.sync.result.SyncResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserLocalTask extends SyncTaskAbs {

	private String mPath;

	public FileBrowserLocalTask(SyncActionIface listener, String path) {
		super(listener);
		mPath = path;
	}

	@Override
	public boolean isSyncTask() {
		return false;
	}

	@Override
	protected void onPreExecute() {
		mActionListener.onStartSync();
	}

	@Override
	protected SyncResult doInBackground(Void... params) {
		String parentPath = "";
		boolean sdCardAvail = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(sdCardAvail) {
			// For "/" and for the storage root itself the parent equals the path, so moving up
			// from the root stays at the root.
			if (mPath.equals("/")) {
				mPath = Environment.getExternalStorageDirectory().getPath();
				parentPath = mPath;
			}
			else if (mPath.equals(Environment.getExternalStorageDirectory().getPath())) {
				parentPath = mPath;
			}
			else {
				String path = Utils.getParentDirectoryFromPath(mPath);
				// If no parent can be derived, the storage root is used instead.
				parentPath = path != null ? path : Environment.getExternalStorageDirectory().getPath();
			}
			File folder = new File(mPath);
			List<File> result = new ArrayList<>();
			// A missing, non-directory or hidden folder gives an empty list but still SUCCESS.
			if (folder.exists() && folder.isDirectory() && !folder.isHidden()) {
				File[] files = folder.listFiles();
				// listFiles() returns null when the directory cannot be read
				if (files != null) {
					for (File file : files) {
						// Hidden subfolders and plain files are left out.
						if (file.isDirectory() && !file.isHidden()) {
							result.add(file);
						}
					}
				}
			}
			return new FileBrowserResult(Enumerations.SyncStatusEnum.SUCCESS, mPath, parentPath, result);
		}
		else{
			// The same message goes both to the listener's progress and to the log.
			mActionListener.updateProgress(mActionListener.getContext().getString(R.string.CannotReadDeviceStorageMsg));
			LogUtils.logMsg(mActionListener.getContext().getString(R.string.CannotReadDeviceStorageMsg));
			// This result has null path, parent and list.
			return new FileBrowserResult(Enumerations.SyncStatusEnum.FAILED);
		}
	}

	@Override
	protected void onPostExecute(SyncResult result) {
		mActionListener.onFinishSync(result);
	}

	/**
	 * Cancellation does nothing, so the listener gets no onFinishSync call.
	 */
	@Override
	protected void onCancelled(SyncResult result) {

	}
}
