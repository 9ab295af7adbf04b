/*
 * Lists the subfolders of a Dropbox path in the background and hands the listing to the listener.
 * doInBackground first runs the base class step and lists the folder only if that step returns
 * SUCCESS. The listing keeps only folder entries, turning each display path into a File, and the
 * result is a FileBrowserResult holding the listed path and its parent. Any other base status is
 * returned unchanged, and onPostExecute passes whichever result arrives to onFinishSync.
 */
package com.landeria.onepassword.sync.task;

import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.result.FileBrowserResult;
import com.landeria.onepassword.sync.result.SyncResult;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserDropboxTask extends SyncTaskDropboxAbs {

	private String mPath;

	public FileBrowserDropboxTask(SyncActionIface listener, String path) {
		super(listener);
		mPath = path;
	}

	@Override
	protected void onPreExecute() {
		mActionListener.onStartSync();
	}

	@Override
	protected SyncResult doInBackground(Void... params) {
		String parentPath = "";
		SyncResult syncResult = super.doInBackground(params);
		if(syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS){
			// The root "/" is listed as the empty path and keeps an empty parent, so moving up
			// from the root goes nowhere.
			boolean isRoot = mPath.equals("/");
			if (isRoot) {
				mPath = "";
			}
			else {
				String path = Utils.getParentDirectoryFromPath(mPath);
				// When no parent can be derived, parentPath stays the empty string, which is the
				// root.
				if (path != null){
					parentPath = path;
				}
			}
			List<File> result = new ArrayList<>();
			try {
				List<Metadata> folderContents = DropboxUtils.getFolderContents(this, mPath);
				for(Metadata data: folderContents){
					if (data instanceof FolderMetadata) {
						result.add(new File(data.getPathDisplay()));
					}
				}
				return new FileBrowserResult(Enumerations.SyncStatusEnum.SUCCESS, mPath, parentPath, result);
			} catch (Exception e) {
				updateProgress(null, "Failed to get directory contents: " + Utils.getStacktraceString(e));
				// The failed result still carries the path, the parent and any folders added
				// before the exception.
				return new FileBrowserResult(Enumerations.SyncStatusEnum.FAILED, mPath, parentPath, result);
			}
		}
		else {
			return syncResult;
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
