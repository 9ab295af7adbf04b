package com.landeria.onepassword.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;

/**
 * Class represents asynchronous task to load list of folders from Dropbox or device storage
 */
public class FileBrowserTask extends AsyncTask<Void, String, DropboxAPI.Entry> {
    /**
     * Dropbox API instance
     */
    private DropboxAPI<AndroidAuthSession> mApi;
    /**
     * Path of files/folder displayed on list
     */
    private String mPath;
    
    /**
     * Keychain location enum
     */
    private CommonConstants.KeychainLocationEnum mKeychainLocationEnum;
    /**
     * Task callback interface's instance
     */
    private FileBrowserIface mActionListener;

    /**
     * Class constructor
     * @param actionController File browser task callback instance
     * @param directoryPath Path for which we should display list of folders
     * @param keychainLocationEnum Location to browse
     */
    public FileBrowserTask(FileBrowserIface actionController, String directoryPath, CommonConstants.KeychainLocationEnum keychainLocationEnum) {
        mKeychainLocationEnum = keychainLocationEnum;
        mActionListener = actionController;

        // The Dropbox client is only obtained when browsing Dropbox. For device storage mApi stays
        // null, and doInBackground never reads it on that path.
        mApi = mKeychainLocationEnum == CommonConstants.KeychainLocationEnum.KEYCHAIN_DROPBOX  ?  ActivityHelper.getApi(actionController.getContext()) : null;
        // A null or empty path starts browsing at the root, "/".
        if (TextUtils.isEmpty(directoryPath)) {
            mPath = "/";
        } else {
            mPath = directoryPath;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so the listener can show its loading
        // state first.
        mActionListener.setStartAction();
    }

    /**
     * Reads metadata of mPath from Dropbox, or lists the folders of mPath
     * on device storage, and returns it as an entry
     * @param args Method has no any parameter
     * @return list of files/folders for path illustrated by mPath
     * {@inheritDoc}
     */
    @Override
    protected DropboxAPI.Entry doInBackground(Void... args) {
        DropboxAPI.Entry entry = null;
        if(mKeychainLocationEnum == CommonConstants.KeychainLocationEnum.KEYCHAIN_DROPBOX) {
            // Passing true as the fourth argument asks Dropbox to put the folder's children in
            // entry.contents. The size and path check below only logs and never rejects the entry.
            try {
                // Get the metadata for a directory
                entry = mApi.metadata(mPath, 0, null, true, null);
                if (entry != null) {
                    if(TextUtils.isEmpty(entry.size) || TextUtils.isEmpty(entry.path)) {
                        Utils.logMsg("invalid entry size : " + entry.bytes);
                    }else{
                        Utils.logMsg("got metadata: size:" + entry.size + " path:" + entry.path + " mPath:"+ mPath);
                    }
                }
            } catch (Exception ex) {
                // On any Dropbox failure the listener gets the error text through updateProgress,
                // and the task finishes with a null entry.
                final String exceptionMsg = Utils.getStringWithParams(mActionListener.getContext()
                        .getString(R.string.ErrorBrowsingDropboxMsg), Utils.getStackTraceFormatted(ex));

                Utils.logMsg("cannot read file structure: " + exceptionMsg);
                publishProgress(new String[]{exceptionMsg});
                entry = null;
            }
        } else {
            // Getting meta information from device storage
            final String state = Environment.getExternalStorageState();

            // If storage is not mounted, the entry stays null and only a message is published.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // Ensure path is correct. If it ends with "/" (except root path) crop it
                if (!mPath.equals("/")) {
                    // Removes one trailing slash, e.g. "/sdcard/Docs/" becomes "/sdcard/Docs". "/"
                    // is kept because it stands for the storage root.
                    mPath = mPath.replaceAll("/$", "");
                }
                // Browse file system
                final File dir = new File(mPath.equals("/")
                        ? Environment.getExternalStorageDirectory().getPath()
                        : mPath);
                // The root "/" is read from the external storage directory, while entry.path keeps
                // "/". A missing, hidden or non-directory path still returns a non-null entry,
                // with null path and contents.
                entry = new DropboxAPI.Entry();
                if (dir.exists() && dir.isDirectory() && !dir.isHidden()) {
                    entry.path = mPath;
                    entry.contents = new ArrayList<DropboxAPI.Entry>();
                    // Iterate through files in target directory
                    final File[] children = dir.listFiles();
                    for (File child : children != null ? children : new File[0]) {
                        // Only visible subfolders are listed. Plain files never appear.
                        if (!child.isDirectory() || child.isHidden()) {
                            continue;
                        }
                        // Create a folder entry and place to list of files
                        final DropboxAPI.Entry childrenEntry = new DropboxAPI.Entry();
                        // Children carry absolute paths, so browsing into one of them no longer
                        // goes through the "/" mapping.
                        childrenEntry.path = child.getAbsolutePath().replaceAll("/$", "");
                        childrenEntry.isDir = true;
                        entry.contents.add(childrenEntry);
                    }
                }
            } else {
                // Show error in case if device storage is not accessible
                publishProgress(new String[]{mActionListener.getContext().getString(R.string.CannotReadDeviceStorageMsg)});
            }
        }
        return entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(DropboxAPI.Entry entry) {
        super.onPostExecute(entry);
        // Runs on the main thread. The entry is null after a Dropbox error or when storage is
        // unmounted.
        mActionListener.setFinishAction(entry);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Relays messages published from doInBackground, on the main thread.
        mActionListener.updateProgress(values);
    }

    /**
     * Callback interface for file browser task
     */
    public interface FileBrowserIface {
        /**
         * Called when task starts executing for showing loading progress
         */
        void setStartAction();

        /**
         * Called when task finishes executing to display list of files to user
         * @param entry Entry which contains list of folders to display
         */
        void setFinishAction(DropboxAPI.Entry entry);

        /**
         * Update task progress if applicable
         * @param values Progress update messages
         */
        void updateProgress(String[] values);

        /**
         * Context of the implementing component
         * @return Context instance
         */
        Context getContext();
    }
}
