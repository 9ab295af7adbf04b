package com.landeria.onepassword.watchtower;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.activity.ActivityLifecycleHandler;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.core.generated.WatchtowerCompromisedRequestItem;
import com.landeria.onepassword.core.generated.WatchtowerCompromisedResponse;
import com.landeria.onepassword.core.generated.WatchtowerCompromisedResponseItem;
import com.landeria.onepassword.core.generated.WatchtowerDiffResponse;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

/**
 * Keeps compromised-site definitions in a host-to-timestamp JSON in static memory and in app
 * files. It also caches the compromised item sets for OPVault and B5 separately.
 */
public class WatchtowerHelper {
    private static final WatchtowerHelper sInstance = new WatchtowerHelper();

    /**
     * The members are static; callers that reach them through an instance get this one.
     */
    public static WatchtowerHelper getInstance() {
        return sInstance;
    }

    /**
     * Main definitions file. A new download goes to the temp file first.
     */
    public static final String WATCHTOWER_FILE_NAME = "watchtower_compromised_sites";
    public static final String WATCHTOWER_TEMP_FILE_NAME = "temp_watchtower_compromised_sites";
    /**
     * Holds the diff map written with Java serialization and read back by
     * getNewCompromisedWebsiteItems.
     */
    public static final String WATCHTOWER_DIFF_FILE_NAME = "watchtower_diff_compromised_sites";

    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String DATE_FORMAT_LAST_MODIFIED = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final String HOST_EXCLUDE = "www.";

    //download connection timeout
    private static final int CONNECT_TIMEOUT = 30 * 1000;

    private static JSONObject mCompromisedSitesJson = null;
    /**
     * Locale.US keeps the English day and month names in HTTP dates parseable whatever the device
     * locale is.
     */
    private static SimpleDateFormat mSdfLastModified = new SimpleDateFormat(DATE_FORMAT_LAST_MODIFIED, Locale.US);
    // Hold the set of OPVault Compromised item, to prevent repainting the recyclerview if set hasn't changed
    private static Set<WatchtowerCompromisedResponseItem> mCompromisedItems = new HashSet<>();
    // Hold the set of B5 Compromised item, to prevent repainting the recyclerview if set hasn't changed
    private static Set<WatchtowerCompromisedResponseItem> mCompromisedItemsB5 = new HashSet<>();

    /**
     * Loads the definitions into memory. When the file is missing or fails to parse, the
     * previously loaded value stays, which is null until the first success.
     */
    public static void processCompromisedSitesFile(Context context) {
        if (context == null) return;

        LogUtils.logWtMsg("Processing Watchtower Compromised Sites JSON...");

        String filePath = context.getFilesDir().getPath() + File.separator + WATCHTOWER_FILE_NAME;
        File file = new File(filePath);
        if (file.exists()) {
            try {
                String jsonString = new String(FileMgr.localFileToByteArray(file));
                mCompromisedSitesJson = new JSONObject(jsonString);
            } catch (Exception ex) {
                LogUtils.logWtMsg("Watchtower Compromised Sites file processing failed: " + Utils.getStacktraceString(ex));
            }
        }
    }

    /**
     * Returns 0 when no definitions are loaded or the host has no entry.
     */
    static long getCompromisedSiteTimestamp(String host) {
        return mCompromisedSitesJson != null ? mCompromisedSitesJson.optLong(host) : 0;
    }

    /**
     * Runs the lookup on the AsyncTask executor and returns at once. Nothing happens when the
     * Watchtower check setting is off.
     */
    public static void generateCompromisedItems(final Context context) {
        // Prevent running Async task if check for OPVault Items is Disabled
        if (!MyPreferencesMgr.checkWatchtowerCompromised(context)) return;

        AsyncTask.execute(() -> {
            LogUtils.logWtMsg("Processing Watchtower Compromised Items for OPVaults");

            Set<WatchtowerCompromisedResponseItem> set = new HashSet<>();

            RecordMgrOpv recordMgrOpv = DbAdapter.getDbAdapter(context).getRecordMgr();

            List<WatchtowerCompromisedRequestItem> requestItems = new ArrayList<>();

            if (recordMgrOpv != null) {
                List<GenericItem> items = recordMgrOpv.queryItemsForWatchtower();

                if (items != null) {
                    // Each item has its own try, so a failing item is skipped and the rest are
                    // still collected.
                    for (GenericItem item : items) {
                        try {
                            if ((item.isWebForm() || item.isPassword()) && item.getUrlPropertyList() != null
                                    && item.mIsTrashed <= 0) {
                                item.fillProperties(context);

                                long lastPasswordChange = getLastPwdChange(item.mCreatedDate, item.mPasswordHistoryList);

                                // Create RequestItem using AccountID and VaultUUID as "" (empty String) for OPVault Items
                                WatchtowerCompromisedRequestItem requestItem = new WatchtowerCompromisedRequestItem(
                                        "", "", item.mUuId, item.getStringUrlList(), lastPasswordChange);
                                requestItems.add(requestItem);
                            }
                        } catch (Exception ex) {
                            LogUtils.logWtMsg("Exception populating OPVault item for WT: " + Utils.getStacktraceString(ex));
                        }
                    }
                }
            }

            WatchtowerCompromisedResponse watchtowerCompromisedResponse = null;
            // When no definitions are loaded, an empty map is passed. The lookup still runs, also
            // with an empty request list.
            watchtowerCompromisedResponse = XplatformUtils.INSTANCE.getWatchtowerCompromisedWebsiteItems(
                    jsonToHashMap(mCompromisedSitesJson), requestItems);

            // Process compromised items
            if (watchtowerCompromisedResponse != null) {
                set.addAll(watchtowerCompromisedResponse.getItems());
            }

            LogUtils.logWtMsg("Finished Processing Watchtower Compromised Items for OPVaults");

            // Set have changed, check if we need send broadcast
            if (!set.equals(mCompromisedItems)) {
                LogUtils.logWtMsg("Compromised Items set has changed, send broadcast");
                // Update Set
                mCompromisedItems = set;
                // Broadcast of compromised items have been created
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("_%BROADCAST_WATCHTOWER_COMPROMISED_ITEMS%_"));
            }
        });
    }

    public static void generateCompromisedItemsB5(final Context context) {
        // Prevent running Async task if check for B5 Items is Disabled
        if (!MyPreferencesMgr.checkWatchtowerCompromised(context)) return;

        AsyncTask.execute(() -> {
            LogUtils.logWtMsg("Processing Watchtower Compromised Items for B5 Accounts");

            Set<WatchtowerCompromisedResponseItem> set = new HashSet<>();

            RecordMgrB5 recordMgrB5 = DbAdapter.getDbAdapter(context).getRecordMgrB5();

            List<WatchtowerCompromisedRequestItem> requestItems = new ArrayList<>();

            if (AccountsCollection.hasAccounts() && recordMgrB5 != null) {
                // This try wraps the query. Each item has its own try, so a failing item is
                // skipped and the rest are still collected.
                try {
                    List<GenericItem> items = recordMgrB5.queryItemsForWatchtower();
                    if (items != null) {
                        for (GenericItem item : items) {
                            try {
                            // Get Account to check if B5 item is to be included
                            Account account = item.getVaultB5().getParent();

                            // Only include web form or password items that are not deleted/archived and has urls
                            if ((item.isWebForm() || item.isPassword()) && item.getUrlPropertyList() != null
                                    && item.mIsTrashed <= 0 && account != null) {
                                item.fillProperties(context);

                                long lastPasswordChange = getLastPwdChange(item.mCreatedDate, item.mPasswordHistoryList);

                                WatchtowerCompromisedRequestItem requestItem = new WatchtowerCompromisedRequestItem(
                                        account.mUuid, item.getVaultB5().mUuid, item.mUuId, item.getStringUrlList(), lastPasswordChange);
                                requestItems.add(requestItem);
                            }
                            } catch (Exception ex) {
                                LogUtils.logWtMsg("Exception populating B5 item for WT: " + Utils.getStacktraceString(ex));
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.logWtMsg("Exception populating B5 item for WT: " + Utils.getStacktraceString(ex));
                }
            }

            WatchtowerCompromisedResponse watchtowerCompromisedResponse = null;
            watchtowerCompromisedResponse = XplatformUtils.INSTANCE.getWatchtowerCompromisedWebsiteItems(
                    jsonToHashMap(mCompromisedSitesJson), requestItems);

            // Process compromised items
            if (watchtowerCompromisedResponse != null) {
                set.addAll(watchtowerCompromisedResponse.getItems());
            }

            LogUtils.logWtMsg("Finished Processing Watchtower Compromised Items for B5");

            // Set have changed, check if we need send broadcast
            if (!set.equals(mCompromisedItemsB5)) {
                LogUtils.logWtMsg("Compromised B5 Items set has changed, send broadcast");
                // Update Set
                mCompromisedItemsB5 = set;
                // Broadcast of compromised items have been created
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("_%BROADCAST_WATCHTOWER_COMPROMISED_ITEMS%_"));
            }
        });
    }

    /**
     * A null selectedVaultIds means no vault filter for B5 items. OPVault items are never filtered
     * by vault, only included or not. B5 items come first in the list. Any exception while
     * resolving one item is logged and that item is left out.
     */
    public static ArrayList<GenericItemBase> getCompromisedItemsList(Context context, int[] selectedVaultIds, boolean includeOPVaults) {
        ArrayList<GenericItemBase> items = new ArrayList<>();

        Set<Integer> vaultIds = null;
        if (selectedVaultIds != null) {
            vaultIds = new HashSet<>(Arrays.asList(ArrayUtils.toObject(selectedVaultIds)));
        }

        RecordMgrB5 recordMgrB5 = DbAdapter.getDbAdapter(context).getRecordMgrB5();
        RecordMgrOpv recordMgrOpv = DbAdapter.getDbAdapter(context).getRecordMgr();

        // Load B5Vault items for compromised item UUID's
        for (WatchtowerCompromisedResponseItem b5CompromisedItem : mCompromisedItemsB5) {
            try {
                VaultB5 vaultB5 = AccountsCollection.getVaultB5(b5CompromisedItem.getVaultUUID());
                // If vaultId is given, only add to list of item also part of given vaultId
                if (vaultIds == null || vaultIds.contains((int) vaultB5.mId)) {
                    GenericItemBase b5Item = recordMgrB5.getItem(b5CompromisedItem.getItemUUID(), vaultB5);
                    items.add(b5Item);
                }
            } catch (Exception ex) {
                LogUtils.logMsg("Failed to get B5 item for WT with Exception: " + Utils.getExceptionName(ex));
            }
        }

        // Load OPVault items for compromised item UUID's
        if (includeOPVaults) {
            for (WatchtowerCompromisedResponseItem opvItem : mCompromisedItems) {
                try {
                    GenericItemBase opvItemBase = recordMgrOpv.getItem(opvItem.getItemUUID());
                    items.add(opvItemBase);
                } catch (Exception ex) {
                    LogUtils.logMsg("Failed to get OPVault item for WT with Exception: " + Utils.getExceptionName(ex));
                }
            }
        }

        return items;

    }

    /**
     * Clears both sets in place and always broadcasts. The next regeneration then broadcasts for
     * any non-empty result.
     */
    public static void clearCompromisedItems(Context context) {
        mCompromisedItems.clear();
        mCompromisedItemsB5.clear();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("_%BROADCAST_WATCHTOWER_COMPROMISED_ITEMS%_"));
    }

    /**
     * Returns the host-to-timestamp diff between the in-memory definitions and the freshly
     * downloaded temp file. Returns null when the temp file is absent, unreadable or gets no
     * response. If the definitions were never loaded, the old side is an empty map.
     */
    private static HashMap<String, Long> getWatchtowerDiff(Context context) {
        String pathFileDiff = context.getFilesDir().getPath() + File.separator + WATCHTOWER_TEMP_FILE_NAME;
        File fileDiff = new File(pathFileDiff);

        if (fileDiff.exists()) {
            try {
                String jsonString = new String(FileMgr.localFileToByteArray(fileDiff));
                JSONObject jsonObject = new JSONObject(jsonString);

                WatchtowerDiffResponse watchtowerDiffResponse = XplatformUtils.INSTANCE.getWatchtowerDiff(
                        jsonToHashMap(mCompromisedSitesJson), jsonToHashMap(jsonObject));

                if (watchtowerDiffResponse != null) {
                    return watchtowerDiffResponse.getCompromisedWebsitesDiff();
                }

            } catch (Exception ex) {
                LogUtils.logWtMsg("Watchtower Compromised Sites DIFF file processing failed: " + Utils.getStacktraceString(ex));
            }
        }
        return null;
    }

    /**
     * Reads the serialized diff map and looks up only items not already in the cached compromised
     * sets. Returns null when there is no diff file or it could not be read. Once the file existed
     * and this returns normally, it is deleted, whether or not the diff was usable.
     */
    private static List<WatchtowerCompromisedResponseItem> getNewCompromisedWebsiteItems(Context context) {
        String pathFileDiff = context.getFilesDir().getPath() + File.separator + WATCHTOWER_DIFF_FILE_NAME;
        File fileDiff = new File(pathFileDiff);

        if (fileDiff.exists()) {
            RecordMgrB5 recordMgrB5 = DbAdapter.getDbAdapter(context).getRecordMgrB5();
            RecordMgrOpv recordMgrOpv = DbAdapter.getDbAdapter(context).getRecordMgr();

            HashMap<String, Long> diffMap = null;
            ObjectInputStream ois = null;
            List<WatchtowerCompromisedRequestItem> requestItems = new ArrayList<>();

            try (FileInputStream fis = new FileInputStream(pathFileDiff)) {
                ois = new ObjectInputStream(fis);
                diffMap = (HashMap<String, Long>) ois.readObject();
                LogUtils.logWtMsg("Diff: " + diffMap);
            } catch (IOException | ClassNotFoundException e) {
                LogUtils.logWtMsg("Failed to open Diff file with Exception: " + Utils.getStacktraceString(e));
            }

            // Get B5 items with BTW passwords which we can check again Diff
            if (AccountsCollection.hasAccounts() && recordMgrB5 != null) {
                List<GenericItem> b5Items = recordMgrB5.queryItemsForWatchtower();

                if (b5Items != null) {
                    for (GenericItem b5Item : b5Items) {
                        try {
                            // Get Account to check if B5 item is to be included
                            Account account = b5Item.getVaultB5().getParent();

                            // Only include web form or password items that are not deleted/archived and has urls
                            if ((b5Item.isWebForm() || b5Item.isPassword()) && b5Item.getUrlPropertyList() != null
                                    && b5Item.mIsTrashed <= 0 && account != null) {
                                b5Item.fillProperties(context);

                                long lastPasswordChange = getLastPwdChange(b5Item.mCreatedDate, b5Item.mPasswordHistoryList);

                                // Membership in the cached set depends on this account, vault and
                                // item UUID triple.
                                WatchtowerCompromisedResponseItem watchtowerItem = new WatchtowerCompromisedResponseItem(
                                        account.mUuid, b5Item.getVaultB5() != null ? b5Item.getVaultB5().mUuid : "", b5Item.mUuId);

                                // Only lookup Website details for item if not previously analized, to prevent duplicate notifications
                                if (!mCompromisedItemsB5.contains(watchtowerItem)) {
                                    WatchtowerCompromisedRequestItem requestItem = new WatchtowerCompromisedRequestItem(
                                            watchtowerItem.getAccountUUID(), watchtowerItem.getVaultUUID(), watchtowerItem.getItemUUID(),
                                            b5Item.getStringUrlList(), lastPasswordChange);
                                    requestItems.add(requestItem);
                                }
                            }
                        } catch (Exception ex) {
                            LogUtils.logWtMsg("Failed to get B5 Item details with Exception: " + Utils.getStacktraceString(ex));
                        }
                    }
                }
            }

            // Get OPVault items with BTW passwords which we can check again Diff
            if (recordMgrOpv != null) {
                List<GenericItem> opvItems = recordMgrOpv.queryItemsForWatchtower();

                if (opvItems != null) {
                    for (GenericItem opvItem : opvItems) {
                        try {
                            // Only include web form or password items that are not deleted/archived and has urls
                            if ((opvItem.isWebForm() || opvItem.isPassword()) && opvItem.getUrlPropertyList() != null
                                    && opvItem.mIsTrashed <= 0) {
                                opvItem.fillProperties(context);

                                long lastPasswordChange = getLastPwdChange(opvItem.mCreatedDate, opvItem.mPasswordHistoryList);
                                // Create ResponseItem with AccountId and VaultUUID empty String ("") for OPVault Items
                                WatchtowerCompromisedResponseItem watchtowerItem = new WatchtowerCompromisedResponseItem(
                                        "", "", opvItem.mUuId);

                                // Only lookup Website details for item if not previously analized, to prevent duplicate notifications
                                if (!mCompromisedItems.contains(watchtowerItem)) {
                                    // Create RequestItem using Empty String for AccountUUID and VaultUUID for OPVault Items
                                    WatchtowerCompromisedRequestItem requestItem = new WatchtowerCompromisedRequestItem(
                                            watchtowerItem.getAccountUUID(), watchtowerItem.getVaultUUID(), watchtowerItem.getItemUUID(),
                                            opvItem.getStringUrlList(), lastPasswordChange);
                                    requestItems.add(requestItem);
                                }
                            }
                        } catch (Exception ex) {
                            LogUtils.logWtMsg("Failed to get OPVault Item details with Exception: " + Utils.getStacktraceString(ex));
                        }
                    }
                }
            }

            List<WatchtowerCompromisedResponseItem> newItems = null;
            // @TODO: Change to handle OPVault items with empty Strings for Account and Vault UUID
            if (diffMap != null) {
                WatchtowerCompromisedResponse watchtowerCompromisedResponse = null;
                watchtowerCompromisedResponse = XplatformUtils.INSTANCE.getWatchtowerCompromisedWebsiteItems(
                        diffMap, requestItems);

                if (watchtowerCompromisedResponse != null) {
                    newItems = watchtowerCompromisedResponse.getItems();
                }
            }
            // Diff has been processed to local storage is cleaned up
            fileDiff.delete();
            return newItems;
        }
        return null;
    }

    /**
     * Returns false when the server copy is not newer than the stored timestamp and true after a
     * 200 download. Any other response code or I/O error is rethrown wrapped. The body goes to the
     * temp file, which becomes the main file directly when no definitions exist, else after diffing.
     */
    public static boolean downloadWatchtowerDefinitions(Context context, String url) throws Exception {
        StringBuffer drMsgSb = new StringBuffer();
        String filePath = context.getFilesDir().getPath() + File.separator + WATCHTOWER_FILE_NAME;
        String tempfilePath = context.getFilesDir().getPath() + File.separator + WATCHTOWER_TEMP_FILE_NAME;
        String diffFilePath = context.getFilesDir().getPath() + File.separator + WATCHTOWER_DIFF_FILE_NAME;

        LogUtils.logWtMsg("Watchtower file definitions download started");
        Utils.addDrMsgWithTimestamp("Watchtower file definitions download started", drMsgSb);

        //Init streams
        HttpURLConnection repositoryConn = null;
        InputStream repositoryInputStream = null;
        OutputStream repositoryFileOutputStream = null;
        ObjectOutputStream diffFileOutputStream = null;

        try {
            // Check if file exists so we can create Diff file when download is successful
            boolean fileExists = new File(context.getFilesDir().getPath() + File.separator + WATCHTOWER_FILE_NAME).exists();
            if (fileExists) {
                LogUtils.logWtMsg("File exists already");
            }
            // Download to temp file, to use against old version if current version exists
            repositoryFileOutputStream = new FileOutputStream(tempfilePath);

            repositoryConn = (HttpURLConnection) new URL(url).openConnection();
            repositoryConn.setConnectTimeout(CONNECT_TIMEOUT);
            // The read timeout is twice the connect timeout: 2 × 30 000 ms = 60 s.
            repositoryConn.setReadTimeout(2 * CONNECT_TIMEOUT);

            repositoryConn.connect();

            Date remoteLastModified = null;
            // Without a usable header the download proceeds unconditionally.
            String lastModified = repositoryConn.getHeaderField(HEADER_LAST_MODIFIED);

            if (!TextUtils.isEmpty(lastModified)) {
                try {
                    remoteLastModified = mSdfLastModified.parse(lastModified);
                    if (remoteLastModified != null) {
                        String logMsg = "Remote JSON file Last Modified: " + remoteLastModified.getTime();
                        LogUtils.logWtMsg(logMsg);
                        Utils.addDrMsgWithTimestamp(logMsg, drMsgSb);

                        long localLastModified = MyPreferencesMgr.getWatchtowerFileLastModified(context);

                        logMsg = "Local JSON file Last Modified: " + localLastModified;
                        LogUtils.logWtMsg(logMsg);
                        Utils.addDrMsgWithTimestamp(logMsg, drMsgSb);

                        // Both values are epoch milliseconds. An equal value counts as unchanged,
                        // so the method returns false without reading the body.
                        if (remoteLastModified.getTime() <= localLastModified) {
                            logMsg = "JSON file hasn't changed. No need to download.";
                            LogUtils.logWtMsg(logMsg);
                            Utils.addDrMsgWithTimestamp(logMsg, drMsgSb);
                            return false;
                        }
                    }
                } catch (ParseException e) {
                    LogUtils.logWtMsg("Error parsing last modified date: " + Utils.getExceptionName(e));
                }
            }

            // Check if return Code of server is OK, to proceed
            if (repositoryConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                repositoryInputStream = repositoryConn.getInputStream();

                // Copies the body in 16 KiB chunks; read returns -1 at end of stream.
                byte[] chunk = new byte[16384];
                int readBytes;
                while ((readBytes = repositoryInputStream.read(chunk)) != -1) {
                    repositoryFileOutputStream.write(chunk, 0, readBytes);
                }

                // The stored timestamp moves only after the whole body has been written, so an
                // interrupted download does not mark the file as current. A missing or unparsable
                // Last-Modified header leaves the stored value unchanged, and every later call
                // downloads again.
                if (remoteLastModified != null) {
                    MyPreferencesMgr.setWatchtowerFileLastModified(context, remoteLastModified.getTime());
                }
                LogUtils.logWtMsg("Compromised Sites file downloaded successfully.");
                Utils.addDrMsgWithTimestamp("Compromised Sites file downloaded successfully.", drMsgSb);
            } else {
                // This exception is caught below and rethrown as "File download failed" with this
                // one as the cause.
                throw new Exception("Wrong response code: " + repositoryConn.getResponseCode());
            }

            // If there was already a version of the file, we get the Diff and replace the stored version with the new
            if (fileExists) {
                LogUtils.logWtMsg("WT Definitions file present, check for Diff");
                HashMap<String, Long> diffHashMap;

                diffHashMap = getWatchtowerDiff(context);

                if (diffHashMap != null && !diffHashMap.isEmpty()) {
                    LogUtils.logWtMsg("Diff found, Writing to disk");

                    // Write to disk with ObjectOutputStream
                    diffFileOutputStream = new ObjectOutputStream(new FileOutputStream(diffFilePath));
                    // Write object out to disk
                    diffFileOutputStream.writeObject(diffHashMap);
                }

                LogUtils.logWtMsg("Save new WT definitions");
                // Replace stored WT file with new version after processing Diff
                File current = new File(context.getFilesDir().getPath() + File.separator + WATCHTOWER_TEMP_FILE_NAME);
                // This replaces the stored definitions on disk, then reloads them into
                // mCompromisedSitesJson.
                current.renameTo(new File(context.getFilesDir().getPath() + File.separator + WATCHTOWER_FILE_NAME));
                processCompromisedSitesFile(context);
                // Send broadcast with Diff Compromised items unless in background (will be done when app comes in foreground)
                if (diffHashMap != null && !diffHashMap.isEmpty() && !ActivityLifecycleHandler.isAppInBackground()) {
                    processNewCompromised(context);
                }
            } else {
                new File(tempfilePath).renameTo(new File(filePath));
            }
            return true;
        } catch (Exception ex) {
            throw new Exception("File download failed", ex);
        } finally {
            // Close failures are ignored so the connection below is still disconnected.
            try {
                if (repositoryFileOutputStream != null) {
                    repositoryFileOutputStream.close();
                }

                if (diffFileOutputStream != null) {
                    diffFileOutputStream.close();
                }

                if (repositoryInputStream != null) {
                    repositoryInputStream.close();
                }
            } catch (IOException ex) {
                //Can't do much about it here
            }

            if (repositoryConn != null) {
                repositoryConn.disconnect();
            }
        }
    }

    /**
     * Returns the latest password history timestamp, or createdDate when the history is null or
     * empty. The caller's list is sorted in place, ascending by timestamp. Example: created 100,
     * history [(a,300),(b,200)] gives 300. History wins even when older: created 500, history
     * [(a,200)] gives 200.
     */
    public static long getLastPwdChange(long createdDate, List<Pair<String, Long>> passwordHistoryList) {
        // Sort Password History array, so we can get latest password change
        if (passwordHistoryList != null && !passwordHistoryList.isEmpty()) {
            Collections.sort(passwordHistoryList, (o1, o2) ->
                    Long.compare(o1.second, o2.second)
            );
            createdDate = passwordHistoryList.get(passwordHistoryList.size() - 1).second;
        }
        return createdDate;
    }

    /**
     * A null JSON object gives an empty map through the caught exception. Non-numeric values
     * become 0 via optLong. If iteration fails midway, the entries copied so far are returned.
     */
    private static HashMap<String, Long> jsonToHashMap(JSONObject json) {
        HashMap<String, Long> jsonAsHash = new HashMap<>();
        try {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                jsonAsHash.put(key, json.optLong(key));
            }
        } catch (Exception e) {
        }

        return jsonAsHash;
    }

    /**
     * Does nothing when the Watchtower check is off or the diff yields no new items. Each
     * regeneration below starts its own background task, so the notification can go out before the
     * cached sets are refreshed.
     */
    public static void processNewCompromised(Context context) {
        // Prevent running Async task if Watchtower check is Disabled
        if (!MyPreferencesMgr.checkWatchtowerCompromised(context)) return;

        AsyncTask.execute(() -> {
            List<WatchtowerCompromisedResponseItem> newItems = getNewCompromisedWebsiteItems(context);

            if (newItems != null && !newItems.isEmpty()) {
                // Regenerate list of compromised B5 Items from Diff
                generateCompromisedItemsB5(context);
                // Regenerate list of compromised OPVault Items from Diff
                generateCompromisedItems(context);
                // Show Notification for New items found (with setting Enabled)
                if (MyPreferencesMgr.isNotificationWatchtowerEnabled(context)) {
                    LogUtils.logWtMsg("There are compromised sites to notify: " + newItems.size());

                    B5Utils.showNotificationForWatchtower(context, newItems);
                }
            }
        });
    }
}
