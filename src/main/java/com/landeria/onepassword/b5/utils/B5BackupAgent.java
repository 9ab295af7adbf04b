/*
 * Keeps one record per account user UUID in a preferences store, read back as a JSON string, and
 * connects that store to Android's backup service. The static put and remove methods change
 * records through MyPreferencesMgr and then call BackupManager.dataChanged so the system schedules
 * a backup. The agent registers a SharedPreferencesBackupHelper for the b5_account_details file in
 * onCreate and wraps onBackup and onRestore with progress messages. Those messages build up in
 * mDiagnostics and are written to the sync log in onDestroy. B5AccountDetails converts between an
 * Account and its JSON form, and its equality test is used to skip unchanged writes.
 */
package com.landeria.onepassword.b5.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class B5BackupAgent extends BackupAgentHelper {

    /**
     * Key under which the preferences helper is registered; data backed up under this key is
     * routed back to the same helper on restore.
     */
    private static final String PREFERENCES_BACKUP_HELPER = "prefs_backup";

    /**
     * JSON field names shared by toString and the string constructor; changing one means earlier
     * backups no longer fill that field on restore.
     */
    private static final String JSON_KEY_B5_ACCOUNT_NAME = "accountName";
    private static final String JSON_KEY_B5_SERVER_URL = "serverURL";
    private static final String JSON_KEY_B5_EMAIL = "emailAddress";
    private static final String JSON_KEY_B5_ACCOUNT_KEY = "accountKey";
    private static final String JSON_KEY_B5_ACCOUNT_UUID = "accountUuid";
    private static final String JSON_KEY_B5_USER_UUID = "userUuid";
    private static final String JSON_KEY_B5_USER_AVATAR = "userAvatar";
    private static final String JSON_KEY_B5_TEAM_AVATAR = "teamAvatar";
    private static final String JSON_KEY_B5_BASE_AVATAR_URL = "baseAvatarUrl";

    /**
     * Created in onCreate, so updateProgress relies on onCreate having run; progress lines are
     * appended with no separator.
     */
    private StringBuffer mDiagnostics;

    public B5BackupAgent() {
        super();
    }

    // Storing the B5 account details in backup keyed by user UUID
    public static void putB5DetailsBackup(Context context, Account b5Account) throws AppInternalError {

        // The comparison uses B5AccountDetails.equals, which is false whenever either side has no
        // account key or the stored string fails to parse, so in those cases the record is
        // rewritten and dataChanged is called each time.
        B5AccountDetails b5AccountDetails = new B5AccountDetails(b5Account);
        String backupEntry = MyPreferencesMgr.getAccountFromB5Backup(context, b5Account.mUserUuid);

        // Check if this information is already in backup; if not, store for backup
        if ((backupEntry == null) || (!b5AccountDetails.equals(new B5AccountDetails(backupEntry)))) {
            LogUtils.logMsg("Storing account details for backup for user UUID: " + b5Account.mUserUuid);

            MyPreferencesMgr.addAccountToB5Backup(context, b5Account.mUserUuid, b5AccountDetails);

            // Notify the backup agent that the preference XML data is stale and out-of-date.
            BackupManager backupMgr = new BackupManager(context);
            backupMgr.dataChanged();
        }
    }

    // Removing the B5 account details from backup keyed by user UUID
    public static void removeB5DetailsBackup(Context context, String serverUrl, String email, AccountKey accountKey) {
        // All three identifying values are needed; if any is missing the method returns without
        // touching the backup.
        if ((TextUtils.isEmpty(serverUrl)) || (TextUtils.isEmpty(email)) || (accountKey == null)) {
            return;
        }

        String userUuid = null;

        // Find user UUID from details in the backup
        Map<String, B5AccountDetails> backupEntries = MyPreferencesMgr.getAllAccountsFromB5Backup(context);
        // Linear search over all stored records; the first record matching server, email and
        // account key supplies the UUID, and any later match is ignored.
        for (String key : backupEntries.keySet()) {
            B5AccountDetails b5Account = backupEntries.get(key);

            if ((serverUrl.equals(b5Account.serverUrl)) &&
                    (email.equals(b5Account.email)) &&
                    (accountKey.equals(b5Account.accountKey))) {
                userUuid = key;
                break;
            }
        }

        // With no match the backup is left unchanged and no backup is requested.
        if (userUuid != null) {
            removeB5DetailsBackup(context, userUuid);
        }
    }

    /**
     * Removes the record for the UUID and calls dataChanged every time, whether or not a record
     * existed.
     */
    public static void removeB5DetailsBackup(Context context, String userUuid) {
        LogUtils.logMsg("Removing account details from backup for user UUID: " + userUuid);

        MyPreferencesMgr.removeAccountFromB5Backup(context, userUuid);

        // Notify the backup agent that the preference XML data is stale and out-of-date.
        BackupManager backupMgr = new BackupManager(context);
        backupMgr.dataChanged();
    }

    @Override
    public void onCreate() {
        // Must exist before any callback runs, since updateProgress appends to it.
        mDiagnostics = new StringBuffer();

        // Back up all of the B5 account details shared preferences to a single backup "file"
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this,
                "b5_account_details");

        // Backup journal will contain everything stored in the B5 account details shared preferences
        addHelper(PREFERENCES_BACKUP_HELPER, prefsHelper);
    }

    // onBackup() will be called by BackupManager after the preferences XML has been updated with new key/value pairs
    @Override
    public void onBackup(ParcelFileDescriptor oldState,
                         BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {

        updateProgress("Backing up B5 details to Android Backup Service...");

        try {
            // The helper copies the preferences file; a failure is logged with its stack trace and
            // rethrown so the backup service sees it, and the success line is logged only when the
            // helper returns normally.
            super.onBackup(oldState, data, newState);
        } catch (IOException e) {
            updateProgress("Backup of B5 details failed: " + Utils.getStacktraceString(e));
            throw(e);
        }

        updateProgress("Backup of B5 details completed successfully");
    }

    // onRestore() will be called when the backup system restores previously backed up preferences data
    @Override
    public void onRestore(BackupDataInput data,
                          int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {

        updateProgress("Restoring B5 details from Android Backup Service...");

        try {
            // The helper writes backed-up values back into the b5_account_details preferences;
            // failures are recorded and rethrown just as in onBackup.
            super.onRestore(data, appVersionCode, newState);
        } catch (IOException e) {
            updateProgress("Restore of B5 details failed: " + Utils.getStacktraceString(e));
            throw(e);
        }

        updateProgress("Restore of B5 details completed successfully");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Persists the collected progress text when the agent is torn down.
        Utils.saveSyncLogToFile(this, mDiagnostics.toString());
    }

    private void updateProgress(String progressItem) {
        LogUtils.logMsg(progressItem);

        mDiagnostics.append(progressItem);
    }

//=========================================================================================
// Class: B5AccountDetails - details section
//=========================================================================================
    public static class B5AccountDetails {
        /**
         * Snapshot of the identity, server and avatar fields of one account, filled either from an
         * Account or from stored JSON.
         */
        public String accountName;
        public String serverUrl;
        public String email;
        public AccountKey accountKey;
        public String accountUuid;
        public String userUuid;
        public String userAvatar;
        public String teamAvatar;
        public String baseAvatarUrl;

        public B5AccountDetails(Account b5Account) {
            accountName = b5Account.mAccountName;
            serverUrl = b5Account.mServer;
            email = b5Account.mEmail;
            accountKey = b5Account.getAccountKey();
            accountUuid = b5Account.mUuid;
            userUuid = b5Account.mUserUuid;
            userAvatar = b5Account.mAvatar;
            baseAvatarUrl = b5Account.mBaseAvatarUrl;
            teamAvatar = b5Account.mTeamAvatar;
        }

        // Reads B5 account details from the JSON string stored in backup
        public B5AccountDetails(String b5AccountStr) throws AppInternalError {
            // A malformed string is only logged, leaving every field null instead of throwing;
            // such an object never equals another, because its account key is null.
            JSONObject jsonObj = null;

            try {
                jsonObj = new JSONObject(b5AccountStr);
            } catch (org.json.JSONException e) {
                LogUtils.logMsg("Unable to convert JSON string to account details from backup");
            }

            if (jsonObj != null) {
                // optString gives an empty string for an absent key, so missing text fields read
                // back as empty rather than null, while a missing account key stays null.
                accountName = jsonObj.optString(JSON_KEY_B5_ACCOUNT_NAME);
                serverUrl = jsonObj.optString(JSON_KEY_B5_SERVER_URL);
                email = jsonObj.optString(JSON_KEY_B5_EMAIL);
                // The key is rebuilt from the full key text that toString stores.
                accountKey = jsonObj.has(JSON_KEY_B5_ACCOUNT_KEY) ? new AccountKey(jsonObj.optString(JSON_KEY_B5_ACCOUNT_KEY)) : null;
                accountUuid = jsonObj.optString(JSON_KEY_B5_ACCOUNT_UUID);
                userUuid = jsonObj.optString(JSON_KEY_B5_USER_UUID);
                userAvatar = jsonObj.optString(JSON_KEY_B5_USER_AVATAR);
                baseAvatarUrl = jsonObj.optString(JSON_KEY_B5_BASE_AVATAR_URL);
                teamAvatar = jsonObj.optString(JSON_KEY_B5_TEAM_AVATAR);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            B5AccountDetails that = (B5AccountDetails)o;

            // Fields are compared null-safely except the account key, which must be non-null on
            // both sides, so two objects that both lack a key are unequal unless they are the same
            // instance.
            return (Objects.equals(accountName, that.accountName)) &&
                    (Objects.equals(serverUrl, that.serverUrl)) &&
                    (Objects.equals(email, that.email)) &&
                    (accountKey != null) && (that.accountKey != null) && (accountKey.equals(that.accountKey)) &&
                    (Objects.equals(accountUuid, that.accountUuid)) &&
                    (Objects.equals(userUuid, that.userUuid)) &&
                    (Objects.equals(userAvatar, that.userAvatar)) &&
                    (Objects.equals(baseAvatarUrl, that.baseAvatarUrl)) &&
                    (Objects.equals(teamAvatar, that.teamAvatar));
        }

        @Override
        public String toString() {
            JSONObject jsonObj = new JSONObject();

            try {
                // JSONObject.put with a null value removes that key, so null fields are left out
                // of the output and later read back as empty strings.
                jsonObj.put(JSON_KEY_B5_ACCOUNT_NAME, accountName);
                jsonObj.put(JSON_KEY_B5_SERVER_URL, serverUrl);
                jsonObj.put(JSON_KEY_B5_EMAIL, email);
                // accountKey must be non-null here, as getKeyFull is called on it before any JSON
                // handling applies.
                jsonObj.put(JSON_KEY_B5_ACCOUNT_KEY, accountKey.getKeyFull());
                jsonObj.put(JSON_KEY_B5_ACCOUNT_UUID, accountUuid);
                jsonObj.put(JSON_KEY_B5_USER_UUID, userUuid);
                jsonObj.put(JSON_KEY_B5_USER_AVATAR, userAvatar);
                jsonObj.put(JSON_KEY_B5_BASE_AVATAR_URL, baseAvatarUrl);
                jsonObj.put(JSON_KEY_B5_TEAM_AVATAR, teamAvatar);
            } catch (JSONException e) {
                // On failure the partly filled object is still returned as text.
                LogUtils.logMsg("Unable to convert account details to JSON string for backup");
            }

            return jsonObj.toString();
        }

        public String printAccountDetails() {
            StringBuilder accountDetailsStr = new StringBuilder();
            // Reports only whether the key, URL and email are present, never their values; an
            // empty URL or email is shown as NULL.
            accountDetailsStr.append("Details: => key:").append((accountKey != null) ? "PRESENT" : "NULL");
            accountDetailsStr.append("\nurl:").append((!TextUtils.isEmpty(serverUrl)) ? "PRESENT" : "NULL");
            accountDetailsStr.append("\nemail:").append((TextUtils.isEmpty(email)) ? "NULL" : "PRESENT");
            return accountDetailsStr.toString();
        }
    }
}
