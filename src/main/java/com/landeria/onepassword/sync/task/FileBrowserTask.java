/*
 * Lists one folder level in the background, from Dropbox through the metadata call or from the
 * device's external storage, and reports to a FileBrowserIface listener. onPreExecute signals the
 * start, and doInBackground builds an Entry whose contents hold the children. Failures are pushed
 * as a one-element message array through progress updates and end with a null result.
 * onPostExecute passes the Entry, or null, to setFinishAction. The path "/" stands for the
 * external storage root.
 */
package com.landeria.onepassword.sync.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.support.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserTask extends AsyncTask<Void, String, Entry> {
    public interface FileBrowserIface {
        void setStartAction();
        void setFinishAction(Entry result);
        void updateProgress(String[] progress);
        Context getContext();
    }

    private FileBrowserIface mActionListener;
    private DropboxAPI<AndroidAuthSession> mApi;
    private KeychainLocationEnum mKeychainLocationEnum;
    private String               mPath;

    public FileBrowserTask(FileBrowserIface actionListener, String paramPath, KeychainLocationEnum keychainLocationEnum) {
        mKeychainLocationEnum = keychainLocationEnum;
        mActionListener = actionListener;
        // The API client exists only for the Dropbox location, and only the Dropbox branch of
        // doInBackground uses it.
        mApi = (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_DROPBOX) ? ActivityHelper.getApi(mActionListener.getContext()) : null;

        // A null or empty path falls back to the root "/".
        if(TextUtils.isEmpty(paramPath))
            mPath = "/";
        else
            mPath = paramPath;
    }

    @Override
    protected Entry doInBackground(Void... params) {
        Entry dirent = null;

        if (mKeychainLocationEnum == KeychainLocationEnum.KEYCHAIN_DROPBOX) {
            try {
                // The true argument asks for the folder's listing, so the returned Entry carries
                // its children in contents.
                dirent = mApi.metadata(mPath, 0, null, true, null);

                if (dirent != null) {
                    // This check only chooses a log message; the entry is returned either way.
                    if (!TextUtils.isEmpty(dirent.size) && !TextUtils.isEmpty(dirent.path))
                        Utils.logMsg("got metadata: size:" + dirent.size + " path:" + dirent.path + " mPath:" + mPath);
                    else
                        Utils.logMsg("invalid entry size : " + dirent.bytes);
                }
            } catch (Exception e) {
                // The localized message gets the formatted stack trace as its parameter and
                // reaches the listener through onProgressUpdate on the UI thread.
                String errorMsgBrowsing = mActionListener.getContext().getString(R.string.ErrorBrowsingDropboxMsg);
                final String formattedStackTraceString = Utils.getStackTraceFormatted(e);
                errorMsgBrowsing = Utils.getStringWithParams(errorMsgBrowsing, formattedStackTraceString);
                Utils.logMsg("cannot read file structure: " + errorMsgBrowsing);
                publishProgress(new String[]{errorMsgBrowsing});
                dirent = null;
            }
        } else {
            final String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // This strips one trailing slash, so "/a/b/" becomes "/a/b". The root is left
                // alone so it can still be recognized below.
                if (!mPath.equals("/"))
                    mPath = mPath.replaceAll("/$", "");

                // the root path maps to the external storage directory
                File rootDirectory = new File(mPath.equals("/") ? Environment.getExternalStorageDirectory().getPath() : mPath);

                // An empty Entry with null path and contents is returned when the folder is
                // missing, not a directory or hidden, so the listener gets a non-null result in
                // that case.
                dirent = new Entry();
                if (rootDirectory.exists() && rootDirectory.isDirectory() && !rootDirectory.isHidden()) {
                    dirent.path = mPath;
                    dirent.contents = new ArrayList<Entry>();
                    // listFiles can return null on an I/O error, which leaves the contents list
                    // empty.
                    File[] files = rootDirectory.listFiles();
                    if (files != null) {
                        for (File cFile : files) {
                            // Only visible subdirectories become children; plain files are never
                            // listed.
                            if (cFile.isDirectory() && !cFile.isHidden()) {
                                Entry child = new Entry();
                                // Children carry absolute paths, so under the root they start with
                                // the storage directory path while the parent keeps "/".
                                child.path = cFile.getAbsolutePath().replaceAll("/$", "");
                                child.isDir = true;
                                dirent.contents.add(child);
                            }
                        }
                    }
                }
            } else {
                // Storage that is not mounted is reported as a message and ends with a null
                // result.
                publishProgress(new String[]{mActionListener.getContext().getString(R.string.CannotReadDeviceStorageMsg)});
                dirent = null;
            }
        }

        return dirent;
    }

    @Override
    protected void onPostExecute(Entry result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground and hands the listener the Entry, or null
        // after a failure.
        mActionListener.setFinishAction(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        mActionListener.setStartAction();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        // Carries only the error messages published from doInBackground; no progress values are
        // sent.
        mActionListener.updateProgress(progress);
    }
}
