package com.landeria.onepassword.sync;

import android.app.Activity;
import android.content.Context;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;
import com.landeria.onepassword.sync.task.TaskControlIface;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxOAuthException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationResult;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxUtils {

    /** Reusable client object */
    private static DbxClientV2 sDbxClient;
    /**
     * Built once and shared by every client instance.
     */
    private static DbxRequestConfig sDbxRequestConfig;

    public interface DropboxRequest<T> {
        T performRequest() throws Exception;
    }

    public static DbxClientV2 getClient(final Context context) {
        // Built from the stored credential on first use; setDbxCredential drops it so the next
        // call rebuilds it.
        if (sDbxClient == null) {
            DbxCredential credential = MyPreferencesMgr.getDropboxCredentials(context);
            sDbxClient = new DbxClientV2(getRequestConfig(), credential);
        }
        return sDbxClient;
    }

    public static boolean hasDboxCredentials(final Context context) {
        return (MyPreferencesMgr.getDropboxCredentials(context) != null);
    }

    public static void setDbxCredential(final Context context, final DbxCredential credential) {
        // Store the new credentials and the new client is reinstantiated next time getClient() is called
        sDbxClient = null;
        MyPreferencesMgr.setDropboxCredentials(context, credential);
    }

    public static DbxCredential getDbxCredential(final Context context) {
        return MyPreferencesMgr.getDropboxCredentials(context);
    }

    /** Start the Dropbox authentication process */
    public static void startAuthentication(final Activity activity) {
        // PKCE sign-in limited to the listed scopes: reading account info and reading and writing
        // file content.
        Auth.startOAuth2PKCE(activity, "YOUR_DROPBOX_APP_KEY",
            getRequestConfig(), Arrays.asList("account_info.read", "files.content.write", "files.content.read"));
    }

    public static DbxRequestConfig getRequestConfig() {
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder("1Password for Android").withHttpRequestor(StandardHttpRequestor.INSTANCE).build();
        }
        return sDbxRequestConfig;
    }

    public static boolean createFolder(final TaskControlIface taskIface, final String path) throws Exception {
        return runDropboxRequest(taskIface,
            taskIface.getStringArr(R.string.DbxRequestCreatingFolder, new String[]{path})[0],
            new DropboxRequest<Boolean>() {
                @Override
                public Boolean performRequest() throws Exception {
                    getClient(taskIface.getContext()).files().createFolderV2(path);
                    return true;
                }
            }, true);
    }

    /** Get the contents of a Dropbox folder */
    public static List<Metadata> getFolderContents(final TaskControlIface taskIface, final String folderPath) throws Exception {
        // A null result means the request failed without rethrowing. It is raised as an error, so
        // callers cannot mistake a failed listing for an empty folder.
        List<Metadata> metaDataList = runDropboxRequest(taskIface,
            taskIface.getStringArr(R.string.DbxRequestGettingFolderContent, new String[]{folderPath})[0],
            new DropboxRequest<List<Metadata>>() {
                @Override
                public List<Metadata> performRequest() throws Exception {
                    List<Metadata> entries = new ArrayList<>();
                    ListFolderResult results = getClient(taskIface.getContext()).files().listFolder(folderPath);
                    entries.addAll(results.getEntries());
                    // Results come in pages; the cursor from each page fetches the next until
                    // getHasMore is false.
                    while (results.getHasMore()) {
                        results = getClient(taskIface.getContext()).files().listFolderContinue(results.getCursor());
                        entries.addAll(results.getEntries());
                    }
                    return entries;
                }
            }, true);
        if (metaDataList == null) {
            throw new AppInternalError("Cannot get folder contents of " + folderPath);
        }
        return metaDataList;
    }

    /** Return the metadata for a file or folder on Dropbox or null if the file or folder does not exist */
    public static Metadata getMetadata(final TaskControlIface taskIface, final String filePath) throws Exception {
        // Progress is off because a missing path is an expected answer. It yields null instead of
        // an error, since runDropboxRequest does not rethrow not-found.
        return runDropboxRequest(taskIface,
            taskIface.getStringArr(R.string.DbxRequestGettingMetadata, new String[]{filePath})[0],
            new DropboxRequest<Metadata>() {
                @Override
                public Metadata performRequest() throws Exception {
                    return getClient(taskIface.getContext()).files().getMetadata(filePath);
                }
            }, false);
    }

    /** Get the avail space in Dropbox */
    public static long getUsableSpace(final TaskControlIface taskIface) throws Exception {
        return runDropboxRequest(taskIface,
            taskIface.getContext().getString(R.string.DbxRequestCheckAvailableStorage),
            new DropboxRequest<Long>() {
                @Override
                public Long performRequest() throws Exception {
                    SpaceUsage spaceUsage = getClient(taskIface.getContext()).users().getSpaceUsage();
                    SpaceAllocation allocation = spaceUsage.getAllocation();
                    long usedSpace = spaceUsage.getUsed();
                    // Team and individual accounts report their allocation differently. For
                    // example, 2,000,000,000 allocated minus 500,000,000 used leaves 1,500,000,000
                    // bytes; usage over quota gives a negative value.
                    long totalAllocation = allocation.isTeam() ? allocation.getTeamValue().getAllocated() : allocation.getIndividualValue().getAllocated();
                    return totalAllocation - usedSpace;
                }
            }, false);
    }

    /** Delete a file from Dropbox */
    public static Boolean delete(final TaskControlIface taskIface, final String filePath) throws Exception {
        return runDropboxRequest(taskIface, taskIface.getStringArr(R.string.DbxRequestDeleting, new String[]{filePath})[0], new DropboxRequest<Boolean>() {
            @Override
            public Boolean performRequest() throws Exception {
                getClient(taskIface.getContext()).files().deleteV2(filePath);
                return true;
            }
        }, true);
    }

    /** Copy a file from source to target */
    public static RelocationResult copyFile(final TaskControlIface taskIface, final String sourcePath, final String targetPath) throws Exception {
        return runDropboxRequest(taskIface,
            taskIface.getStringArr(R.string.DbxRequestCopyingFile, new String[]{sourcePath, targetPath})[0],
            new DropboxRequest<RelocationResult>() {
                @Override
                public RelocationResult performRequest() throws Exception {
                    return getClient(taskIface.getContext()).files().copyV2(sourcePath, targetPath);
                }
            }, true);
    }

    /** Upload a file to Dropbox */
    public static FileMetadata uploadItem(final TaskControlIface taskIface, final String filePath, final byte[] itemAsBa, final String fileName) throws Exception {
        return runDropboxRequest(taskIface,
            taskIface.getStringArr(R.string.DbxRequestUploading, new String[]{fileName})[0],
            new DropboxRequest<FileMetadata>() {
                @Override
                public FileMetadata performRequest() throws Exception {
                    // The path and name are joined as is, so filePath must end with "/"; OVERWRITE
                    // replaces any existing file.
                    return getClient(taskIface.getContext()).files().uploadBuilder(filePath + fileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(new ByteArrayInputStream(itemAsBa));
                }
            }, true);
    }

    /** Download a file from Dropbox, returning its content as a stream */
    public static InputStream downloadFile(final TaskControlIface taskIface, final String fullyQualifiedName) throws Exception {
        return runDropboxRequest(taskIface,
            taskIface.getStringArr(R.string.DbxRequestDownloading, new String[]{fullyQualifiedName})[0],
            new DropboxRequest<InputStream>() {
                @Override
                public InputStream performRequest() throws Exception {
                    // Only opening the download is retried; the caller reads and closes the
                    // stream.
                    return getClient(taskIface.getContext()).files().download(fullyQualifiedName).getInputStream();
                }
            }, true);
    }

    /** Rename a file on Dropbox */
    public static FolderMetadata rename(final TaskControlIface taskIface, final String path, final String newPath) throws Exception {
        Object obj = runDropboxRequest(taskIface,
            taskIface.getStringArr(R.string.DbxRequestDownloading, new String[]{path})[0],
            new DropboxRequest<RelocationResult>() {
                @Override
                public RelocationResult performRequest() throws Exception {
                    return getClient(taskIface.getContext()).files().moveV2(path, newPath);
                }
            }, true);
        // A null result means the request failed and was swallowed. The metadata is cast to
        // FolderMetadata, so only folders are expected here.
        if ((obj != null) && (obj instanceof RelocationResult)) {
            return (FolderMetadata) ((RelocationResult) obj).getMetadata();
        }else {
            throw new AppInternalError("Cannot rename " + path + " to " + newPath);
        }
    }

    /** Generic to accept a closure around a Dropbox request so they error handling and three
     * tries can be unified. */
    public static <T> T runDropboxRequest(final TaskControlIface taskIface, final String name, final DropboxRequest<T> task, final boolean showProgress) throws Exception {
        LogUtils.logMsg("Processing Dropbox request: " + name);
        T result = null;
        // Up to three attempts, 300 ms apart. Authentication errors are rethrown at once. A
        // not-found metadata lookup is not retried. After the last attempt, only RECOVERABLE or
        // KNOWN_ERROR failures are rethrown; any other failure is swallowed and null is returned.
        for (int i = 0; i < CommonConstants.DROPBOX_MAX_ATTEMPTS_PER_REQUEST; i++) {
            try {
                LogUtils.logMsg("Attempt " + (i + 1));
                result = task.performRequest();
                LogUtils.logMsg("Completed successfully");
            }catch (Exception e) {
                LogUtils.logMsg("Failed " + Utils.getStacktraceString(e));
                // False on the third attempt, so the failure is handled below instead of retried.
                boolean retry = i < 2;
                boolean notFound = false;

                // If this was a bad login we don't want to retry
                if ((e instanceof InvalidAccessTokenException) || (e instanceof DbxOAuthException)) {
                    LogUtils.logMsg("Authentication failed");
                    throw e;
                }
                // This is a special case since we want to see if a file exists without generating a lot of errors
                else if ((e instanceof GetMetadataErrorException)
                        && ((GetMetadataErrorException) e).errorValue.getPathValue().isNotFound()) {
                    LogUtils.logMsg("File does not exists");
                    retry = false;
                    notFound = true;
                }

                if (retry) {
                    // Sleep before we try again 300ms
                    LogUtils.logMsg("Trying again in 300ms");
                    try {
                        // An interrupt during this wait is swallowed and the retry still runs.
                        Thread.sleep(CommonConstants.DROPBOX_RETRY_INTERVAL);
                    }catch (InterruptedException interruptedExc) {
                        // Ignore
                    }
                    continue;
                }

                if (taskIface.isSyncTask() && !notFound) {
                    // If we fail this time around then log the failure and move on
                    SyncTaskAbs.mBHasErrorsLastSync = true;
                }

                // Update the UI
                if (showProgress) {
                    // Failed, so update the UI
                    taskIface.updateProgress(taskIface.getStringArr(R.string.ErrorDropboxRequestMsg,
                        new String[]{name, Utils.getStacktraceString(e)}));
                }

                // If this is a sync specific error, rethrow it
                Enumerations.SyncStatusEnum statusEnum = Utils.getSyncStatusEnum(e);
                if ((statusEnum == Enumerations.SyncStatusEnum.RECOVERABLE)
                        || (statusEnum == Enumerations.SyncStatusEnum.KNOWN_ERROR)) {
                    throw e;
                }
            }
            // Reached after success or a swallowed failure; only a retry skips it.
            break;
        }
        LogUtils.logMsg("Completing Dropbox request: " + name);
        return result;
    }

    /** Check if the passed fully qualified file path and name exists */
    public static boolean fileExists(final TaskControlIface taskIface, final String fullyQualifiedName) throws Exception {
        return getFileMetadata(taskIface, fullyQualifiedName) != null;
    }

    /** Check if the passed fully qualified folder path exists */
    public static boolean folderExists(final TaskControlIface taskIface, final String fullyQualifiedFolder) throws Exception {
        return getFolderMetadata(taskIface, fullyQualifiedFolder) != null;
    }

    /** Return the metadata for a file on Dropbox or null of the file does not exist */
    public static FileMetadata getFileMetadata(final TaskControlIface taskIface, final String fullyQualifiedName) throws Exception {
        Metadata met = getMetadata(taskIface, fullyQualifiedName);
        // A folder at this path counts as no file, so fileExists returns false for it.
        return ((met != null) && (met instanceof FileMetadata)) ? (FileMetadata) met : null;
    }

    /** Return the metadata for a folder on Dropbox or null of the file does not exist */
    public static FolderMetadata getFolderMetadata(final TaskControlIface taskIface, final String fullyQualifiedFolder) throws Exception {
        Metadata met = getMetadata(taskIface, fullyQualifiedFolder);
        return ((met != null) && (met instanceof FolderMetadata)) ? (FolderMetadata) met : null;
    }

    /**
     * Maps a connection failure to a sync status and shows a matching message. Authentication
     * errors become INVALID_CREDENTIALS; other classified errors use the last sync error's
     * message; anything else is FAILED, shown with its stack trace.
     */
    public static Enumerations.SyncStatusEnum processConnectionException(final TaskControlIface taskIface, final Exception e) {
        String sText = "";
        if ((e instanceof InvalidAccessTokenException)
                || (e instanceof DbxOAuthException)) {
            // Authentication failed, so report invalid credentials
            sText = Utils.getExceptionName(e);
            taskIface.updateProgress(new String[]{taskIface.getContext().getString(R.string.AuthenticationFailedSimpleMsg),
                sText});
            return Enumerations.SyncStatusEnum.INVALID_CREDENTIALS;
        }else if (Utils.getSyncStatusEnum(e) != Enumerations.SyncStatusEnum.FAILED) {
            // Warn the user that the sync could not be processed, telling them the specific problem
            sText = Utils.getExceptionName(e);
            taskIface.updateProgress(new String[]{taskIface.getContext().getString(Enumerations.SyncErrorEnum.sLastSyncErrorEnum.getMsgResId()),
                sText});
            return Utils.getSyncStatusEnum(e);
        }else {
            // There was an unexpected and fatal error, so generate a message to the user
            sText = Utils.getStringWithParams(taskIface.getContext().getString(R.string.GenericSyncErrorMsg),
                Utils.getStacktraceString(e));
            taskIface.updateProgress(new String[]{taskIface.getContext().getString(R.string.GenericErrorDialogMsg),
                sText});
            return Enumerations.SyncStatusEnum.FAILED;
        }
    }

    public static SyncResult processException(final TaskControlIface taskIface, final Exception e) {
        // There was an unexpected and fatal error, so generate a message to the user
        String res = taskIface.getContext().getString(R.string.GenericSyncErrorMsg);
        String sText = Utils.getStringWithParams(res,
            Utils.getStacktraceString(e));
        // The UI gets only the base message; the text with the stack trace goes into the returned
        // result.
        taskIface.updateProgress(new String[]{res});
        return new SyncResult(Utils.getSyncStatusEnum(e), sText);
    }
}
