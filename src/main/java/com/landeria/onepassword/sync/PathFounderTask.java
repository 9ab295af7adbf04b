package com.landeria.onepassword.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.support.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

/**
 * Searches the 1PW settings file in Dropbox and determines the 1PW keychain path
 */
@SuppressLint("DefaultLocale")
public class PathFounderTask extends AsyncTask<Void, String, PathFounderResult> {
    /**
     * Dropbox API instance
     */
    DropboxAPI<AndroidAuthSession> mApi;
    /**
     * Task result propagation interface
     */
    PathFounderIface mActionListener;
    
    /**
     * Class constructor
     * @param actionController Task callback
     */
    public PathFounderTask(PathFounderIface actionController) {
        mActionListener = actionController;
        mApi = ActivityHelper.getApi(actionController.getContext());
    }

    /**
     * Iterates through possible locations of 1PW Settings file 
     * and retrieves full path to 1PW keychain if found
     * @param args Doesn't contain any parameter
     * @return Search result: found path, not found, or error message
     * {@inheritDoc}
     */
    @Override
    protected PathFounderResult doInBackground(Void... args) {
        PathFounderResult pathFounderResult;
        try {
            pathFounderResult = getOnePassKeychainRemotePath();
        } catch (Exception ex) {
            // Any exception, including a rethrown 401, becomes an ERROR_OCCURRED result carrying
            // the formatted stack trace, so the listener always receives a result.
            pathFounderResult = new PathFounderResult(Utils.getStackTraceFormatted(ex), true);
        }
        return pathFounderResult;
    }

    /**
     * Notifies listener that the search starts
     * {@inheritDoc}
     * @see AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mActionListener.setStartAction();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Notifies listener that the search is finished
     * {@inheritDoc}
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(PathFounderResult pathFounderResult) {
        super.onPostExecute(pathFounderResult);
        mActionListener.setFinishAction(pathFounderResult);
    }

    /**
     * Iterate through possible locations of 1PW Settings file 
     * and retrieves full path to 1PW keychain if found
     * 
     * @return Discovered 1PW keychain path
     * @throws Exception If you encounter any unspecified exception for future investigation
     */
    @SuppressLint("DefaultLocale")
    private PathFounderResult getOnePassKeychainRemotePath() throws Exception {
        String keychainPath = null;
        // At most three attempts. Failed attempts pause 500 ms before the next one.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                // The content of this settings file is taken as the keychain path.
                DropboxAPI.DropboxInputStream inputStream = mApi.getFileStream("/.ws.agile.1Password.settings", null);
                String msg = mActionListener.getContext().getString(R.string.FoundSettingFileMsg);
                Utils.logMsg(msg);

                keychainPath = FileMgr.inputStreamToString(inputStream);
                // Normalised to start and end with "/": "Dropbox/1Password.agilekeychain" becomes
                // "/Dropbox/1Password.agilekeychain/". The trailing slash is removed again before
                // validation.
                if (!keychainPath.startsWith("/")) {
                    keychainPath = "/" + keychainPath;
                }
                if (!keychainPath.endsWith("/")) {
                    keychainPath = keychainPath + "/";
                }
                Utils.logMsg(Utils.getStringWithParams(mActionListener.getContext()
                        .getString(R.string.FoundSettingFileDetailedMsg), keychainPath));
                // Leaves the attempt loop.
                break;
            } catch (DropboxServerException e) {
                // This catch must stay before the DropboxException one, which would also match
                // server errors. A 401 is rethrown at once and never retried.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Not authenticated
                    throw e;
                } else if (e.error == DropboxServerException._404_NOT_FOUND || attempt == 2) {
                    // Setting file not found, search for appropriate folder
                    Utils.logMsg(Utils.getStringWithParams(mActionListener.getContext()
                            .getString(R.string.SettingFileNotFoundMsg),
                            new String[]{".ws.agile.1Password.settings", Utils.getStackTraceFormatted(e)}));
                    // Reached on a 404, or on any other server error during the third attempt. The
                    // search falls back to scanning root folders for a known keychain layout.
                    try {
                        DropboxAPI.Entry rootFolder = mApi.metadata("/", 0, null, true, null);
                        // The first matching live folder wins, in listing order. The Apps and
                        // top-level keychain paths are taken unchecked; the metadata check after
                        // the loop validates them.
                        for (DropboxAPI.Entry ent : rootFolder.contents) {
                            if (ent.isDir && !ent.isDeleted) {
                                String path = ent.fileName();

                                // A "1Password" folder is accepted only if it holds a live
                                // 1Password.agilekeychain folder. Otherwise the scan continues.
                                if (path.equalsIgnoreCase("1Password")) {
                                    // 1Password/1Password.agilekeychain
                                    ent = mApi.metadata("/1Password/1Password.agilekeychain", 0, null, true, null);

                                    if ((ent != null) && ent.isDir && !ent.isDeleted) {
                                        keychainPath = "/1Password/1Password.agilekeychain";
                                        break;
                                    }
                                } else if (path.equalsIgnoreCase("1Password.agilekeychain")) {
                                    // 1Password.agilekeychain
                                    keychainPath = "/1Password.agilekeychain";
                                    break;
                                } else if (path.equalsIgnoreCase("Apps")) {
                                    // Apps/1Password/1Password.agilekeychain
                                    keychainPath = "/Apps/1Password/1Password.agilekeychain";
                                    break;
                                }
                            }
                        }
                        // Ends the attempt loop after a completed scan, even when nothing matched.
                        break;
                    } catch (Exception ex) {
                        // A failed scan pauses 500 ms, and the next attempt starts over from the
                        // settings file.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
                // After a non-404 server error on an early attempt keychainPath is still empty, so
                // the loop retries.
                if (!TextUtils.isEmpty(keychainPath)) {
                    break;
                }
            } catch (DropboxException e) {
                // Other Dropbox errors are retried after 500 ms. After the third failure the
                // search ends with nothing found.
                Utils.logMsg("got exception (" + Utils.getExceptionMsg(e) + ") retrying...");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
        }

        PathFounderResult pathFounderResult;
        // A path without ".agilekeychain", in any case, is NOT_FOUND without another Dropbox call.
        if (TextUtils.isEmpty(keychainPath) || !keychainPath.toLowerCase().contains(".agilekeychain")) {
            pathFounderResult = new PathFounderResult(null);
        } else {
            boolean isKeychainValid = true;
            // "/Dropbox/1Password.agilekeychain/" becomes "/Dropbox/1Password.agilekeychain" for
            // the metadata lookup.
            if (keychainPath.endsWith("/")) {
                keychainPath = keychainPath.substring(0, keychainPath.length() - 1);
            }
            try {
                // Only the folder's own metadata is needed, so children are not listed. A missing,
                // deleted or non-folder path gives NOT_FOUND.
                DropboxAPI.Entry ent = mApi.metadata(keychainPath, 0, null, false, null);
                if ((ent == null) || ent.isDeleted || !ent.isDir) {
                    Utils.logMsg("path is invalid (" + keychainPath + ") launching file browser "
                            + ((ent != null) && ent.isDeleted ? "keychain was deleted" : ""));
                    keychainPath = null;
                    isKeychainValid = false;
                }
            } catch (DropboxServerException ex) {
                // Server errors here mean NOT_FOUND. Other exceptions propagate and end up as
                // ERROR_OCCURRED in doInBackground.
                keychainPath = null;
                isKeychainValid = false;
            } catch (Exception ex) {
                throw ex;
            }
            if (isKeychainValid) {
                Utils.logMsg("path is valid (" + keychainPath + ") returing it");
            }
            pathFounderResult = new PathFounderResult(TextUtils.isEmpty(keychainPath)
                    ? null 
                    : keychainPath);
        }

        return pathFounderResult;
    }

    /**
     * Task callback interface
     */
    public interface PathFounderIface {
        /**
         * Get context for displaying various messages
         * @return Context of the component implementing this callback interface
         */
        Context getContext();
        /**
         * This is called when starting to work with dropbox in order
         * to update main activity's progress indicator
         */
        void setStartAction();
        /**
         * This is called after work with dropbox is out in order
         * to update main activity's progress indicator and continue normal work
         * @param pathFounderResult Discovered result
         */
        void setFinishAction(PathFounderResult pathFounderResult);
    }
}
