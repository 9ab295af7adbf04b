/*
 * Reads and writes the app's settings as static helpers, mostly in the default SharedPreferences,
 * with Dropbox credentials in a private file named "prefs" and per-account backup details in a
 * private file named B5_BACKUP_FILENAME. Nearly every write goes through the savePref overloads or
 * removePref; string values that are null or empty delete the key instead of storing it. Writes
 * commit synchronously, except string sets, which are written with apply. Some getters also write:
 * syncEnabled can switch sync off, getSavingVaultUuid can store a fallback vault, and getDeviceId
 * creates and stores an id on first use. Some setters change other keys too, as with the
 * biometric, PIN and MDM timeout setters.
 */
package com.landeria.onepassword.mgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.subscription.GooglePlaySubscription;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5BackupAgent;
import com.landeria.onepassword.core.generated.PasswordType;
import com.landeria.onepassword.core.generated.SeparatorType;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <p/>
 * Class to access shared preferences or preferences file
 */

public class MyPreferencesMgr {

    // Backup and restore
    public static final String B5_BACKUP_FILENAME      = "b5_account_details";
    public static final String PREFS_BACKUP_KEY        = "prefs_backup";

    // Path to local or Dropbox file
    private static final String PREF_KEYCHAIN_FILEPATH         = "keychainFilePath";
    /**
     * Read by getKeychainBackupPath, which falls back to the main keychain path when this key has
     * never been stored.
     */
    private static final String PREF_KEYCHAIN_FILEPATH_BACKUP  = "keychainFilePathBackup";
    private static final String PREF_BACKUP_PATH               = "backupPath";
    private static final String PREF_MIGRATION_PATH            = "migrationPath";

    // We are restoring a sync file from a backup
    private static final String PREF_RESTORING_PERMISSIONS = "restoringPermissions";

    // Profile uuid
    private static final String PREF_PROFILE_UUID = "profileUuid";

    // Profile timestamp
    private static final String PREF_PROFILE_TIMESTAMP = "profileTimestamp";

    // List of frozen accounts
    private static final String PREF_FROZEN_ACCOUNT_UUIDS = "FrozenAccountUuids";

    // List of suspended accounts
    private static final String PREF_SUSPENDED_ACCOUNT_UUIDS = "SuspendedAccountUuids";

    // Folders to tags conversion completed
    private static final String PREF_FOLDERS_TO_TAGS_CONVERSION_COMPLETED = "FoldersToTagsConversionCompleted";

    // Which type of keychain location is using the user: Local, Dropbox or Wifi
    private static final String PREF_KEYCHAIN_FILEPATH_LOCATION = "keychainFileLocation";

    // Password length if generated random password
    private static final String PREF_PASS_GEN_LENGTH         = "passGenLength";
    // Words length if generated word based password
    private static final String PREF_PASS_GEN_WORDS_LENGTH   = "passGenWordsLength";
    // Pin length
    private static final String PREF_PASS_GEN_PIN_LENGTH     = "passGenPinLength";
    // Generate digits ?
    private static final String PREF_PASS_GEN_DIGITS_ENABLED      = "passGenDigitsEnabled";
    // Generate symbols ?
    private static final String PREF_PASS_GEN_SYMBOLS_ENABLED     = "passGenSymbolsEnabled";
    // Generate at least 1 capital letter ?
    private static final String PREF_PASS_GEN_CAPITALIZE_ENABLED = "passGenCapitalizeEnabled";
    // Generate full Word based password
    private static final String PREF_PASS_GEN_FULLWORD_ENABLED     = "passGenFullWordEnabled";
    // Type of password we want to generate
    private static final String PREF_PASS_GEN_TYPE           = "passGenType";
    // Separator to be used in word based password
    private static final String PREF_PASS_SEPARATOR_TYPE     = "passSeparatorType";

    // Current app version
    private static final String PREF_CURRENT_APP_VERSION = "currentAppVer";

    // Whats new version
    private static final String PREF_WHATS_NEW_VERSION = "whats_new_version";

    // True once B5 tables have been created
    private static final String PREF_B5_TABLES_CREATED = "b5TablesCreated";

    // True if user turned on Fingerprint/TouchId authentication
    private static final String PREF_USE_BIOMETRIC_AUTH = "useFingerprint";

    // True if Biometric Authentication is allowed
    private static final String PREF_BIOMETRIC_AUTH_ALLOWED = "fingerprintAllowed";

    // True if Pin protection is allowed
    // Note: that if not allowed master password is used to unlock keychain
    private static final String PREF_PIN_PROTECTION_ALLOWED = "pinProtectionAllowed";

    // Is Pin protection turned on
    private static final String PREF_USE_PIN_PROTECTION = "usePinProtection";

    // Pin
    private static final String PREF_PIN = "pin";

    // Password sync required flag
    private static final String PREF_PWD_SYNC_REQUIRED_FLAG = "pwdSyncRequiredFlag";

    // Dropbox credentials
    private static final String PREF_DROPBOX_CREDENTIALS = "DropboxCredentials";
    /**
     * Only ever removed, by eraseDropboxOAuth2Token, and in the "prefs" file rather than the
     * default preferences.
     */
    private static final String PREF_DROPBOX_OAUTH2_TOKEN = "DropboxOAuth2Token";

    // Settings parameters
    private static final String PREF_SYNC_ENABLED                 = "syncEnabled";
    private static final String PREF_ARCHIVE_INFO_DISPLAYED       = "archiveInfoDisplayed";
    private static final String PREF_ARCHIVE_CONFIRMATION_DISABLED   = "archive_confirmation_disabled";
    private static final String PREF_AUTO_SYNC_ENABLED            = "autosyncEnabled";
    private static final String PREF_AUTO_SYNC_CELLULAR           = "autosyncCellular";
    private static final String PREF_NOTIFY_SYNC_COMPLETION       = "notifySyncCompletion";
    private static final String PREF_SHOW_EXTENDED_PROPERTIES     = "showExtendedFields";
    private static final String PREF_USE_RICH_ICONS               = "useRichIcons";
    private static final String PREF_CONCEAL_PASSWORDS            = "concealPasswords";
    public static final String  PREF_ENABLE_SCREENSHOTS           = "enable_screenshots";
    /**
     * Stored as text, as the interval settings are, and turned into an int by getAutolockInterval,
     * so a stored value must be numeric text or Integer.valueOf throws.
     */
    private static final String PREF_AUTOLOCK_INTERVAL            = "autolockInterval";
    /**
     * Also stored as text and parsed by getClearClipboardInterval.
     */
    private static final String PREF_CLEAR_CLIPBOARD_INTERVAL     = "clearClipboardInterval";
    private static final String PREF_LOCK_ON_EXIT                 = "lockOnExit";
    /**
     * Holds an int AppCompatDelegate night mode, written by saveThemePreferences and read by
     * getThemePreferences.
     */
    public static final String  PREF_THEME                        = "preferredTheme";
    private static final String PREF_LAST_SELECTED_FRAG           = "LastSelectedFrag";
    public static final String  PREF_WATCHTOWER_NOTIF             = "watchtower_notif";
    private static final String PREF_VAULTS_NOTIF                 = "vaults_notif";
    private static final String PREF_TOTP_NOTIF                   = "totp_notif";
    private static final String PREF_SHOW_EMERGENCY_KIT           = "showEmergencyKit";
    private static final String PREF_WRITE_LOCAL_STORAGE_PERM_DENIED = "writeLocalStoragePermDenied";
    // AutoFill parameters
    private static final String PREF_FILLING_AUTOCOPY_TOTP        = "fillingAutocopyTotp";
    private static final String PREF_SHOW_AUTOFILL_SUGGESTIONS_IN_DROPDOWN  = "showAutofillSuggestionsInDropdown";
    private static final String PREF_AUTOFILL_PREVIEW             = "enable_autofill_preview";
    // Markdown parameters
    private static final String PREF_MARKDOWN_ENABLED             = "markdown_enabled_pref";
    // Watchtower parameters
    private static final String PREF_WATCHTOWER_FILE_LAST_MODIFIED     = "watchtowerFileLastModified";
    public static final String PREF_WATCHTOWER_CHECK_COMPROMISED       = "watchtower_compromised_pref";
    private static final String PREF_WATCHTOWER_CHECK_VULNERABLE       = "watchtower_vulnerable_opt_in_pref";
    private static final String PREF_WATCHTOWER_FILE_UPDATE_TIME       = "watchtowerFileUpdateTime";
    private static final String PREF_WATCHTOWER_CHECK_2FA              = "watchtower_2fa_pref";
    // Old premium nagging and play subscriptions waiting for upload
    private static final String PREF_LAST_NAGGING_TIME                 = "lastNaggingTime";
    private static final String PREF_PLAY_SUBSCRIPTION_PENDING_UPLOAD  = "playSubscriptionPendingUpload";
    private static final String PREF_PASS_GEN_LETTERS_ENABLED          = "passGenLettersEnabled";
    // Dismissed Bulletin Banner warning to not show it again
    private static final String PREF_DISMISSED_BULLETIN_BANNER_ID_PREFIX = "dissmissed_bulletin_banner_id_";
    private static final String PREF_BULLETIN_VERSION                  = "bulletin_file_version";
    // AGK last sync completed flag
    private static final String PREF_LAST_AGK_SYNC_COMPLETED = "LastAGKSyncCompleted";
    // B5-related parameters
    private static final String PREF_B5_ONLY_MODE = "B5OnlyMode";
    private static final String PREF_SYMM_KEY_B5_ONLY_MODE = "B5SymmKeyB5OnlyMode";
    /**
     * Prefix for per-account keys: the full key is this text followed by the account uuid, so each
     * account has its own entry.
     */
    private static final String PREF_DSECRET = "DSECRET_";
    // Device Id
    private static final String PREF_DEVICE_ID = "deviceId";
    // Finished Welcome/Onboarding experience
    private static final String PREF_WELCOME_COMPLETED = "welcomeCompleted";
    // B5 WiFi Sync-related parameters
    private static final String PREF_WIFI_SECRET = "WiFiSecret";
    private static final String PREF_WIFI_SERVICE_NAME = "WiFServiceName";
    // Enable Gboard ability to send stickers
    private static final String PREF_STICKERS_ENABLED   = "stickers_enabled_pref";
    private static final String PREF_STICKERS_VERSION   = "stickers_version_pref";
    // Sorting parameters
    private static final String PREF_LIST_SORTING = "list_sorting_pref";
    private static final String PREF_LIST_ORDERING = "list_ordering_pref";
    // Locale stored from Accounts
    private static final String PREF_STORED_LOCALE = "stored_b5_locale";
    // Account migration parameters
    private static final String PREF_SHOW_ACCOUNT_MIGRATION = "show_account_migration";
    private static final String PREF_SHOW_ACCOUNT_MIGRATION_SIGN_IN = "show_account_migration_sign_in";

    // Migrated users from multiple accounts to all vaults (Saving Vault and exclusion list keys)
    private static final String PREF_PRIMARY_IN_ALL_VAULTS    = "PrimaryInAllVaults";
    private static final String PREF_UPGRADED_TO_ALL_VAULTS_UUID   = "UpgradedToAllVaultsUUID";
    private static final String PREF_ALL_VAULTS_IDS           = "AllVaultsIds";
    private static final String PREF_ALL_VAULTS_EXCLUDED_UUIDS  = "AllVaultsExcludedUuids";
    private static final String PREF_SAVING_VAULT_UUID           = "SavingVaultUuid";
    /**
     * Stored as text, unlike the MDM timeout below, which is stored as an int; the MDM setter
     * copies its value into this key.
     */
    private static final String PREF_MASTERPASSWORD_TIMEOUT_MINUTES =  "masterPasswordTimeout";
    /**
     * Milliseconds from System.currentTimeMillis, compared against the current time in
     * masterpasswordRecentlyEntered.
     */
    private static final String PREF_MASTERPASSWORD_ENTERED_TIMESTAMP =  "masterpassword_entered_timestamp";
    private static final String PREF_MASTERPASSWORD_TIMEOUT_MDM = "masterpassword_timeout_minutes";
    /**
     * Holds a long start time; getLastAppUpgradeDialogShowing returns -999L when it has never been
     * stored.
     */
    private static final String LAST_APP_UPGRADE_DIALOG_SHOWING = "LastUpgradeAppDialogShowing";

    /**
     * Reads the boolean flag of that name from its own private preferences file, not from the
     * default preferences; false when the file or flag is absent.
     */
    public static boolean hasSetDefaultValues(Context context) {
        return context.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE).getBoolean("_has_set_default_values", false);
    }

    public static void setDefaultValues(Context context){
        // Passing true for readAgain reapplies the XML defaults from all five screens each call;
        // PreferenceManager only fills keys that have no value, so choices the user already made
        // are kept.
        PreferenceManager.setDefaultValues(context, R.xml.prefs_advanced, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefs_security, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefs_sync, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefs_display, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefs_watchtower, true);
    }

    public static boolean allowAutosyncCellular(Context context){
        return getPrefs(context).getBoolean(PREF_AUTO_SYNC_CELLULAR, true);
    }
    
    public static boolean notifySyncCompletion(Context context){
        return getPrefs(context).getBoolean(PREF_NOTIFY_SYNC_COMPLETION, false);
    }

    /**
     * Both flags must be true. Because syncEnabled is evaluated first, this check can also switch
     * sync off persistently when the local storage permission is gone.
     */
    public static boolean autosyncEnabled(Context context){
        return syncEnabled(context) && getPrefs(context).getBoolean(PREF_AUTO_SYNC_ENABLED, false);
    }

    public static void setB5TablesCreated(Context context) {
        savePref(context, PREF_B5_TABLES_CREATED, true);
    }

    public static boolean b5TablesCreated(Context context) {
        return getPrefs(context).getBoolean(PREF_B5_TABLES_CREATED, false);
    }

    /**
     * Byte arrays are stored as hex text; returns null when the key is absent rather than an empty
     * array.
     */
    public static byte[] getBytePref(Context context, String key) {
        String sVal = getPrefs(context).getString(key, null);
        return (sVal != null) ? BinTools.hex2bin(sVal) : null;
    }

    /**
     * A null array deletes the key, so a later getBytePref returns null; commit writes
     * synchronously before returning.
     */
    public static void setBytePref(Context context, String key, byte[] arBytes) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        if (arBytes == null)
            editor.remove(key);
        else
            editor.putString(key, BinTools.bin2hex(arBytes));
        editor.commit();
    }

    public static void setAutosyncEnabled(Context context, boolean bEnable){
        savePref(context, PREF_AUTO_SYNC_ENABLED, bEnable);
    }

    /**
     * Has a side effect: for a local keychain with no storage permission, the stored flag is set
     * to false before being read, so the result stays false until sync is enabled again.
     */
    public static boolean syncEnabled(Context context){
        // Turn off "Sync Enabled" if storage permission has been removed from Android Settings
        if (getKeychainFileLocationEnum(context) == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY) {
            if (!ActivityHelper.hasStoragePermission(context, true))
                setSyncEnabled(context, false);
        }

        return getPrefs(context).getBoolean(PREF_SYNC_ENABLED, false);
    }

    public static void setSyncEnabled(Context context, boolean bEnable){
        savePref(context, PREF_SYNC_ENABLED, bEnable);
    }

    public static String getKeychainBackupPath(Context context){
        // The fallback is computed on every call, so with no backup path stored, changing the main
        // keychain path also changes this result; both default to an empty string.
        return getPrefs(context).getString(PREF_KEYCHAIN_FILEPATH_BACKUP, getKeychainFilePath(context));
    }

    public static void setKeychainBackupPath(Context context, String strNewPath){
        savePref(context, PREF_KEYCHAIN_FILEPATH_BACKUP, strNewPath);
    }

    public static boolean isRestoringPermissions(Context context){
        return getPrefs(context).getBoolean(PREF_RESTORING_PERMISSIONS, false);
    }

    public static void setIsRestoringPermissions(Context context, boolean bValue){
        savePref(context, PREF_RESTORING_PERMISSIONS, bValue);
    }

    public static String getKeychainFilePath(Context context){
        return getPrefs(context).getString(PREF_KEYCHAIN_FILEPATH, "");
    }
    public static String getMigrationPath(Context context) {
        return getPrefs(context).getString(PREF_MIGRATION_PATH, "");
    }
    public static String getBackupFilePath(Context context){
        return getPrefs(context).getString(PREF_BACKUP_PATH, "");
    }

    public static String getProfileUuid(Context context){
        return getPrefs(context).getString(PREF_PROFILE_UUID, "");
    }
    public static void setProfileUuid(Context context, String strProfileUuid){
        savePref(context, PREF_PROFILE_UUID, strProfileUuid);
    }

    public static String getStoredLocale(Context context){
        return getPrefs(context).getString(PREF_STORED_LOCALE, "");
    }
    public static void setStoredLocale(Context context, String strLocale){
        savePref(context, PREF_STORED_LOCALE, strLocale);
    }

    /**
     * Returns null, not an empty string, when nothing is stored. The stored text has the
     * Arrays.toString form of a short array, for example "[1, 2]".
     */
    public static String getWiFiSecret(Context context){
        String sVal = getPrefs(context).getString(PREF_WIFI_SECRET, "");
        String sSecret = null;
        if (!TextUtils.isEmpty(sVal)) {
            // The secret is stored as the string form of an array of shorts: convert it back
            // into an array of shorts, then into an array of bytes
            sVal = sVal.replace("[", "").replace("]", "");
            // Continuing the example, "[1, 2]" loses its brackets to give "1, 2", and splitting on
            // commas gives "1" and " 2".
            String[] sTb = sVal.split(",");
            short[] tb = new short[sTb.length];
            for(int i=0; i<sTb.length; i++){
                // Spaces left by Arrays.toString are removed before parsing, so " 2" becomes 2;
                // any other non-numeric text makes the Short constructor throw
                // NumberFormatException.
                tb[i] = new Short(sTb[i].replace(" ", ""));
            }
            // The shorts go back to bytes through Utils.toByteAr and then to a String with the
            // platform default charset, reversing what setWiFiSecret stored.
            sSecret = new String(Utils.toByteAr(tb));
        }
        return sSecret;
    }
    public static void setWiFiSecret(Context context, String strSecret){
        // A null or empty secret keeps this value empty, and savePref then removes the key instead
        // of storing anything.
        String strValue = "";
        if (!TextUtils.isEmpty(strSecret)) {
            // Stored as the string form of an array of shorts
            short[] arShorts = Utils.toShortAr(strSecret.getBytes());
            // Arrays.toString gives text such as "[1, 2]", which is the exact shape getWiFiSecret
            // parses back.
            strValue = Arrays.toString(arShorts);
        }
        savePref(context, PREF_WIFI_SECRET, strValue);
    }
    public static String getWiFServiceName(Context context){
        return getPrefs(context).getString(PREF_WIFI_SERVICE_NAME, "");
    }
    public static void setWiFServiceName(Context context, String strName){
        savePref(context, PREF_WIFI_SERVICE_NAME, strName);
    }
    // Setter for Preference parameters

    public static void setKeychainFilePath(Context context, String strNewPath){
        savePref(context, PREF_KEYCHAIN_FILEPATH, strNewPath);
    }
    public static void setMigrationPath(Context context, String strNewPath) {
        savePref(context, PREF_MIGRATION_PATH, strNewPath);
    }
    public static void setBackupFilePath(Context context, String strNewPath){
        savePref(context, PREF_BACKUP_PATH, strNewPath);
    }
    public static void setKeychainFileLocationEnum(Context context, Enumerations.KeychainLocationEnum enKeychainLocation){
        // The enum ordinal is what gets stored, so reordering KeychainLocationEnum would change
        // the meaning of values already saved on devices.
        savePref(context, PREF_KEYCHAIN_FILEPATH_LOCATION, enKeychainLocation.ordinal());
    }
    public static Enumerations.KeychainLocationEnum getKeychainFileLocationEnum(Context context){
        // UNKNOWN, DROPBOX and WIFI are matched by ordinal; any other stored number, including
        // LOCALLY's own, falls to KEYCHAIN_LOCALLY. When nothing is stored, the default is
        // UNKNOWN.
        int nOrdinal = getPrefs(context).getInt(PREF_KEYCHAIN_FILEPATH_LOCATION, Enumerations.KeychainLocationEnum.KEYCHAIN_UNKNOWN.ordinal());
        if(nOrdinal == Enumerations.KeychainLocationEnum.KEYCHAIN_UNKNOWN.ordinal())
            return Enumerations.KeychainLocationEnum.KEYCHAIN_UNKNOWN;
        else if(nOrdinal == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX.ordinal())
            return Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX;
        else if(nOrdinal == Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI.ordinal())
            return Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI;
        else
            return Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY;
    }

    public static int getCurrentAppVersion(Context context){
        return getPrefs(context).getInt(PREF_CURRENT_APP_VERSION, 0);
    }
    public static void setCurrentAppVersion(Context context, int nAppVersion){
        savePref(context, PREF_CURRENT_APP_VERSION, nAppVersion);
    }
    public static int getWhatsNewVersion(Context context){
        return getPrefs(context).getInt(PREF_WHATS_NEW_VERSION, 0);
    }
    public static void setWhatsNewVersion(Context context, int nAppVersion){
        savePref(context, PREF_WHATS_NEW_VERSION, nAppVersion);
    }

    public static boolean showExtendedPropertiesForLogin(Context context){
        return getPrefs(context).getBoolean(PREF_SHOW_EXTENDED_PROPERTIES, true);
    }

    public static boolean useRichIcons(Context context) {
        return getPrefs(context).getBoolean(PREF_USE_RICH_ICONS, true);
    }

    public static boolean concealPasswords(Context context) {
        return getPrefs(context).getBoolean(PREF_CONCEAL_PASSWORDS, true);
    }

    public static void setDropboxCredentials(Context context, DbxCredential credentials) {
        // Get credentials JSON
        String serializedCredentials = credentials.toString();

        // Save in Shared Prefs
        SharedPreferences shared = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        shared.edit().putString(PREF_DROPBOX_CREDENTIALS, serializedCredentials).commit();
    }

    public static DbxCredential getDropboxCredentials(Context context) {
        // Read string from shared prefs
        SharedPreferences shared = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Returns null in two cases: nothing is stored, or the stored JSON fails to parse. A
        // JsonReadException is swallowed and the bad value stays in the file.
        String serializedCredentials = shared.getString(PREF_DROPBOX_CREDENTIALS, null);

        // Try to parse credentials JSON
        if (!TextUtils.isEmpty(serializedCredentials)) {
            try {
                return DbxCredential.Reader.readFully(serializedCredentials);
            } catch (JsonReadException e) {
                // Just a corrupted value, we can ignore this
            }
        }
        return null;
    }

    public static void eraseOldDropboxKeys(Context context) {
        SharedPreferences shared = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Removes the ACCESS_KEY and ACCESS_SECRET entries from the "prefs" file in one commit;
        // keys that are absent are simply ignored by the editor.
        shared.edit()
                .remove("ACCESS_KEY")
                .remove("ACCESS_SECRET")
                .commit();
    }

    public static void eraseDropboxOAuth2Token(Context context) {
        SharedPreferences shared = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Removes ACCESS_KEY and the OAuth2 token key from the "prefs" file;
        // PREF_DROPBOX_CREDENTIALS is not touched here.
        shared.edit()
                .remove("ACCESS_KEY")
                .remove(PREF_DROPBOX_OAUTH2_TOKEN)
                .commit();
    }

    public static boolean useBiometricAuth(Context context){
        return getPrefs(context).getBoolean(PREF_USE_BIOMETRIC_AUTH, false);
    }

    public static void setUseBiometricAuth(Context context, boolean bValue){
        savePref(context, PREF_USE_BIOMETRIC_AUTH, bValue);
    }

    public static boolean isBiometricAuthAllowed(Context context) {
        // Defaults to true, so biometrics count as allowed until something stores false.
        return getPrefs(context).getBoolean(PREF_BIOMETRIC_AUTH_ALLOWED, true);
    }

    public static void setBiometricAuthAllowed(Context context, boolean bValue) {
        savePref(context, PREF_BIOMETRIC_AUTH_ALLOWED, bValue);
        // Disallowing biometrics also switches off the user's biometric choice, so
        // useBiometricAuth can never stay true while auth is disallowed. Allowing it again does
        // not switch the choice back on.
        if (! bValue)
            setUseBiometricAuth(context, false);
    }

    public static boolean isPinProtectionAllowed(Context context) {
        return getPrefs(context).getBoolean(PREF_PIN_PROTECTION_ALLOWED, true);
    }

    public static void setPinProtectionAllowed(Context context, boolean bValue) {
        // Storing false here also writes PREF_USE_PIN_PROTECTION as false, so pinProtected reports
        // master password mode afterwards.
        savePref(context, PREF_PIN_PROTECTION_ALLOWED, bValue);

        // Switching to Master Password protection since PIN Protection is prohibited
        if (! bValue)
            setMasterPwdProtected(context);
    }

    public static boolean pinProtected(Context context){
        return getPrefs(context).getBoolean(PREF_USE_PIN_PROTECTION, false);
    }

    public static void setMasterPwdProtected(Context context) {
        savePref(context, PREF_USE_PIN_PROTECTION, false);
    }

    public static void setPinProtected(Context context) {
        savePref(context, PREF_USE_PIN_PROTECTION, true);
    }

    public static boolean lockOnExit(Context context) {
        return getPrefs(context).getBoolean( PREF_LOCK_ON_EXIT, false);
    }

    public static String getPin(Context context) {
        // Returns null when no PIN is stored.
        return getPrefs(context).getString(PREF_PIN, null);
    }

    public static void setPin(Context context, String strPin) {
        savePref(context, PREF_PIN, strPin);
        // Pin protection is switched on in every case. savePref deletes the key when the PIN is
        // null or empty, so getPin can still return null while pinProtected returns true.
        setPinProtected(context);
    }

    public static int getAutolockInterval(Context context) {
        // The default "10" is parsed the same way as a stored value; text that is not a number
        // makes Integer.valueOf throw NumberFormatException.
        String sValue = getPrefs(context).getString(PREF_AUTOLOCK_INTERVAL, "10");
        return Integer.valueOf(sValue);
    }
    // Interval after which the clipboard is cleared
    public static int getClearClipboardInterval(Context context) {
        // Stored as text like the other intervals; the "-999" default is parsed into an int like
        // any stored value.
        String sValue = getPrefs(context).getString(PREF_CLEAR_CLIPBOARD_INTERVAL, "-999");
        return Integer.valueOf(sValue);
    }

    public static boolean isScreenshotEnabled(Context context) {
        // When the key is absent, the default comes from the boolean resource
        // pref_enable_screenshots_default rather than from a literal.
        return getPrefs(context).getBoolean(PREF_ENABLE_SCREENSHOTS,context.getResources().getBoolean(R.bool.pref_enable_screenshots_default));
    }

    public static String getLastSelectedFrag(Context context) {
        return getPrefs(context).getString(PREF_LAST_SELECTED_FRAG, null);
    }
    public static void setLastSelectedFrag(Context context, String strTag) {
        savePref(context, PREF_LAST_SELECTED_FRAG, strTag);
    }

    public static boolean isPrimaryInAllVaults(Context context) {
        // True when the stored flag is true (its default), and also whenever AccountsCollection
        // reports no accounts, whatever the stored flag says.
        return getPrefs(context).getBoolean(PREF_PRIMARY_IN_ALL_VAULTS, true) || ! AccountsCollection.hasAccounts();
    }
    public static void setPrimaryInAllVaults(Context context, boolean bValue) {
        savePref(context, PREF_PRIMARY_IN_ALL_VAULTS, bValue);
    }
    public static boolean isUpgradedToAllVaultsUUID(Context context) {
        return getPrefs(context).getBoolean(PREF_UPGRADED_TO_ALL_VAULTS_UUID, false);
    }
    public static void setUpgradedToAllVaultsUUID(Context context) {
        // Setting the upgrade flag also deletes the PREF_ALL_VAULTS_IDS key, after which
        // getAllVaultsIdsPref returns null.
        savePref(context, PREF_UPGRADED_TO_ALL_VAULTS_UUID, true);
        // Delete obsolete "AllVaultsIds" value
        removePref(context, PREF_ALL_VAULTS_IDS);
    }
    public static void deleteFromExcludedAllVaults(Context context, Set<String> vaultSet) {

        // A null or empty set is a no-op, so nothing is rewritten.
        if (vaultSet != null &&! vaultSet.isEmpty()) {
            // The set from getStringSet must not be modified in place, so it is copied before
            // removeAll. For example, stored {A, B} minus {B} saves {A}.
            Set<String> excludedUuids = new HashSet<>(getPrefs(context).getStringSet(PREF_ALL_VAULTS_EXCLUDED_UUIDS, new HashSet<String>()));
            excludedUuids.removeAll(vaultSet);
            savePref(context, PREF_ALL_VAULTS_EXCLUDED_UUIDS, excludedUuids);
        }
    }
    public static Set<String> getAllVaultsIdsPref(Context context) {
        return getPrefs(context).getStringSet(PREF_ALL_VAULTS_IDS, null);
    }

    public static void setAllVaultsExcludedUuids(Context context, Set<String> allVaultsExcludedIds) {
        savePref(context, PREF_ALL_VAULTS_EXCLUDED_UUIDS, allVaultsExcludedIds);
    }

    public static Set<String> getAllVaultsExcludedUuids(Context context) {
        // Returns a copy, so callers may change it freely without touching the stored set.
        return new HashSet<>(getPrefs(context).getStringSet(PREF_ALL_VAULTS_EXCLUDED_UUIDS,  new HashSet<String>()));
    }
    // Fetch all the vault ids minus the excluded ones
    public static int[] getIdsForAllVaults(Context context) {

        // With nothing stored, the exclusion set is empty and every known vault is included.
        Set<String> excludedUuids = getPrefs(context).getStringSet(PREF_ALL_VAULTS_EXCLUDED_UUIDS, new HashSet<String>());

        List<Integer> vaultIDsList = new ArrayList<>();

        List<String> vaultB5List = AccountsCollection.getAllVaultsUuids();
        if (vaultB5List != null && !vaultB5List.isEmpty()) {
            for (String uuid : vaultB5List) {
                    // A vault in the exclusion set is skipped unless B5-only mode is on and it is
                    // the only vault. For example, vaults [A, B] with A excluded give only B's id,
                    // but a single vault A that is excluded is still returned in B5-only mode.
                    if (excludedUuids.contains(uuid))
                        if (! (isB5OnlyMode(context) && vaultB5List.size() == 1)) // ignore to exclude condition for this case
                            continue;
                    // A uuid with no VaultB5 behind it is dropped silently, so the array can be
                    // shorter than the uuid list.
                    VaultB5 vaultB5 = AccountsCollection.getVaultB5(uuid);
                    if (vaultB5 != null)
                        vaultIDsList.add((int) vaultB5.mId);
            }
        }
        // The boxed ids are unboxed through ArrayUtils.toPrimitive; with no vaults the result is
        // an empty array, never null.
        return ArrayUtils.toPrimitive(vaultIDsList.toArray(new Integer[0]));
    }

    public static void setPwdSyncRequiredFlag(Context context) {
        savePref(context, PREF_PWD_SYNC_REQUIRED_FLAG, true);
    }
    public static boolean getPwdSyncRequiredFlag(Context context) {
        return getPrefs(context).getBoolean(PREF_PWD_SYNC_REQUIRED_FLAG, false);
    }
    public static void removePwdSyncRequiredFlag(Context context) {
        // Removing rather than storing false also gives false on read, because the getter defaults
        // to false.
        removePref(context, PREF_PWD_SYNC_REQUIRED_FLAG);
    }
    public static String getSavingVaultUuid(Context context) {

        SharedPreferences shared = getPrefs(context);
        String uuid = shared.getString(PREF_SAVING_VAULT_UUID, null);
        // A stored uuid counts only while some account exists and AccountsCollection still finds
        // its vault; otherwise it is treated as absent, but the stale key stays in the
        // preferences.
        if (uuid != null && (! AccountsCollection.hasAccounts() || AccountsCollection.getVaultB5(uuid) == null)) {
            // The stored saving vault is no longer available
            uuid = null;
        }
        // Create a "Saving Vault Uuid" if nothing there and using B5-Only Mode
        if (uuid == null && isB5OnlyMode(context)) {
            // The fallback applies only in B5-only mode: the master account's personal vault
            // becomes the saving vault.
            VaultB5 vaultB5 = AccountsCollection.getMasterAccountPersonalVault();
            if (vaultB5 != null) {
                uuid = vaultB5.mUuid;
                // The fallback is saved, so later calls return it directly while that vault still
                // exists.
                setSavingVaultUuid(context, uuid);
            }
        }
        return uuid;
    }

    public static void setSavingVaultUuid(Context context, String uuid) {
        savePref(context, PREF_SAVING_VAULT_UUID, uuid);
    }
    public static Long getProfileTimestamp(Context context) {
        // Returns -999L when no timestamp was ever stored.
        return getPrefs(context).getLong(PREF_PROFILE_TIMESTAMP, -999L);
    }
    public static void setProfileTimestamp(Context context, long lProfileTimestamp) {
        savePref(context, PREF_PROFILE_TIMESTAMP, lProfileTimestamp);
    }

    public static boolean getWriteLocalStoragePermDeniedChoice(Context context) {
        return getPrefs(context).getBoolean(PREF_WRITE_LOCAL_STORAGE_PERM_DENIED, false);
    }
    public static void setWriteLocalStoragePermDeniedChoice(Context context, boolean bDenied) {
        savePref(context, PREF_WRITE_LOCAL_STORAGE_PERM_DENIED, bDenied);
    }

    public static void setFrozenAccounts(Context c, ArrayList<String> alFrozenAccountsUuid){
        // A null list leaves the stored set unchanged. Duplicate uuids collapse in the HashSet, so
        // ["a", "a"] is stored as {"a"}.
        if(alFrozenAccountsUuid != null) {
            Set<String> frozenAccountsUuid = new HashSet<>();
            for (int i = 0; i < alFrozenAccountsUuid.size(); i++)
                frozenAccountsUuid.add(alFrozenAccountsUuid.get(i));
            savePref(c, PREF_FROZEN_ACCOUNT_UUIDS, frozenAccountsUuid);
        }
    }
    public static String[] getFrozenAccounts(Context c){
        String[] arFrozenAccountsUuid = null;
        // Returns null, not an empty array, when the set is absent or empty; element order follows
        // the set's iteration order, which is not defined.
        Set<String> frozenAccountsUuid = getPrefs(c).getStringSet(PREF_FROZEN_ACCOUNT_UUIDS, null);
        if(frozenAccountsUuid != null && !frozenAccountsUuid.isEmpty()){
            arFrozenAccountsUuid = new String[frozenAccountsUuid.size()];
            int i=0;
            Iterator<String> iter = frozenAccountsUuid.iterator();
            while(iter.hasNext()){
                arFrozenAccountsUuid[i] = new String(iter.next());
                i++;
            }
        }
        return arFrozenAccountsUuid;
    }

    public static void setSuspendedAccounts(Context c, List<String> alSuspendedAccountsUuid){
        if(alSuspendedAccountsUuid != null) {
            Set<String> suspendedAccountsUuid = new HashSet<>();
            for (int i = 0; i < alSuspendedAccountsUuid.size(); i++)
                suspendedAccountsUuid.add(alSuspendedAccountsUuid.get(i));
            savePref(c, PREF_SUSPENDED_ACCOUNT_UUIDS, suspendedAccountsUuid);
        }
    }
    public static ArrayList<String> getSuspendedAccounts(Context c){
        // Unlike getFrozenAccounts, this always returns a list; it is empty when nothing is
        // stored, and its order follows the set's iteration.
        Set<String> suspendedAccountsUuid = getPrefs(c).getStringSet(PREF_SUSPENDED_ACCOUNT_UUIDS, null);
        ArrayList<String> alSuspendedAccountsUuid = new ArrayList<>();
        if(suspendedAccountsUuid != null && !suspendedAccountsUuid.isEmpty()){
            Iterator<String> iter = suspendedAccountsUuid.iterator();
            while(iter.hasNext()){
                alSuspendedAccountsUuid.add(iter.next());
            }
        }
        return alSuspendedAccountsUuid;
    }

    public static void setFoldersToTagsConversionCompleted(Context c) {
        savePref(c, PREF_FOLDERS_TO_TAGS_CONVERSION_COMPLETED, true);
    }
    public static boolean isFoldersToTagsConversionCompleted(Context c) {
        return getPrefs(c).getBoolean(PREF_FOLDERS_TO_TAGS_CONVERSION_COMPLETED, false);
    }

    public static int getPassGenCharsLength(Context c) {
        // Character passwords default to 20 characters; the word and PIN generators below default
        // to 4 words and 6 digits.
        return getPrefs(c).getInt(PREF_PASS_GEN_LENGTH, 20);
    }

    public static void setPassGenCharsLength(Context c, int nLength) {
        savePref(c, PREF_PASS_GEN_LENGTH, nLength);
    }

    public static boolean getPassGenLettersEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_PASS_GEN_LETTERS_ENABLED, true);
    }
    public static void setPassGenLettersEnabled(Context c, boolean bEnabled) {
        savePref(c, PREF_PASS_GEN_LETTERS_ENABLED, bEnabled);
    }

    public static int getPassGenWordsLength(Context c) {
        return getPrefs(c).getInt(PREF_PASS_GEN_WORDS_LENGTH, 4);
    }

    public static void setPassGenWordsLength(Context c, int nLength) {
        savePref(c, PREF_PASS_GEN_WORDS_LENGTH, nLength);
    }

    public static int getPassGenPinLength(Context c) {
        return getPrefs(c).getInt(PREF_PASS_GEN_PIN_LENGTH, 6);
    }

    public static void setPassGenPinLength(Context c, int nLength) {
        savePref(c, PREF_PASS_GEN_PIN_LENGTH, nLength);
    }

    public static boolean getPassGenDigitsEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_PASS_GEN_DIGITS_ENABLED, true);
    }
    public static void setPassGenDigitsEnabled(Context c, boolean bEnabled) {
        savePref(c, PREF_PASS_GEN_DIGITS_ENABLED, bEnabled);
    }

    public static boolean getPassGenSymbolsEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_PASS_GEN_SYMBOLS_ENABLED, false);
    }
    public static void setPassGenSymbolsEnabled(Context c, boolean bEnabled) {
        savePref(c, PREF_PASS_GEN_SYMBOLS_ENABLED, bEnabled);
    }

    public static boolean getPassGenCapitalizeEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_PASS_GEN_CAPITALIZE_ENABLED, false);
    }
    public static void setPassGenCapitalizeEnabled(Context c, boolean bEnabled) {
        savePref(c, PREF_PASS_GEN_CAPITALIZE_ENABLED, bEnabled);
    }

    public static boolean getPassGenFullWordEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_PASS_GEN_FULLWORD_ENABLED, true);
    }
    public static void setPassGenFullWordEnabled(Context c, boolean bEnabled) {
        savePref(c, PREF_PASS_GEN_FULLWORD_ENABLED, bEnabled);
    }

    public static String getPassGenType(Context c) {
        // The password type is stored as the enum constant's name, defaulting to
        // PasswordType.Characters.
        return getPrefs(c).getString(PREF_PASS_GEN_TYPE, PasswordType.Characters.name());
    }

    public static void setPassGenType(Context c, String strType) {
        savePref(c, PREF_PASS_GEN_TYPE, strType);
    }

    public static String getPassSeparatorType(Context c) {
        // Also stored as an enum name, defaulting to SeparatorType.Hyphens.
        return getPrefs(c).getString(PREF_PASS_SEPARATOR_TYPE, SeparatorType.Hyphens.name());
    }

    public static void setPassSeparatorType(Context c, String strType) {
        savePref(c, PREF_PASS_SEPARATOR_TYPE, strType);
    }

    public static void clearB5OnlyMode(Context c){
        // Removing the key rather than storing false still gives false from isB5OnlyMode, whose
        // default is false.
        removePref(c, PREF_B5_ONLY_MODE);
    }
    public static void setB5OnlyMode(Context c){
        savePref(c, PREF_B5_ONLY_MODE, true);
    }

    public static boolean isB5OnlyMode(Context c) {
        return getPrefs(c).getBoolean(PREF_B5_ONLY_MODE, false);
    }

    public static void setSymmKeyB5OnlyMode(Context c, String strKey){
        savePref(c, PREF_SYMM_KEY_B5_ONLY_MODE, strKey);
    }

    public static void setDsecret(Context c, String strAccountUuid, String strDSecret){
        savePref(c, PREF_DSECRET + strAccountUuid, Utils.obfuscate(strDSecret));
        LogUtils.logB5Msg("saved dSecret for user:" + strAccountUuid);
    }

    public static String getDsecret(Context c, String strAccountUuid){
        // Returns null when no value is stored for this account or the stored text is empty.
        String sDSecret = getPrefs(c).getString(PREF_DSECRET + strAccountUuid, null);
        if (!TextUtils.isEmpty(sDSecret)) {
            LogUtils.logB5Msg("got dSecret for user:" + strAccountUuid);
            return Utils.deobfuscate(sDSecret);
        }
        return null;
    }

    public static void clearDsecret(Context c, String strAccountUuid) {

        // Only cleaning it if not NULL
        String sDSecret = getDsecret(
                c,
                strAccountUuid);
        // The value is read and decoded first, and the key is removed and logged only when that
        // gives non-empty text.
        if (!TextUtils.isEmpty(sDSecret)) {
            removePref(
                    c,
                    PREF_DSECRET + strAccountUuid);
            LogUtils.logB5Msg("cleared dSecret for user:" + strAccountUuid);
        }
    }

    public static void setLastAppUpgradeDialogShowing(Context c, long lStartTime) {
        savePref(c, LAST_APP_UPGRADE_DIALOG_SHOWING, lStartTime);
    }
    public static long getLastAppUpgradeDialogShowing(Context c) {
        return getPrefs(c).getLong(LAST_APP_UPGRADE_DIALOG_SHOWING, -999L);
    }

    public static void clearSymmKeyB5OnlyMode(Context c){
        removePref(c, PREF_SYMM_KEY_B5_ONLY_MODE);
    }

    public static String getSymmKeyB5OnlyMode(Context c){
        // Returns null when no key is stored, including after clearSymmKeyB5OnlyMode.
        return getPrefs(c).getString(PREF_SYMM_KEY_B5_ONLY_MODE, null);
    }

    public static boolean isWelcomeCompleted(Context c) {
        return getPrefs(c).getBoolean(PREF_WELCOME_COMPLETED, false);
    }
    public static void setWelcomeCompleted(Context c){
        savePref(c, PREF_WELCOME_COMPLETED, true);
    }

    public static boolean isArchiveInfoDisplayed(Context c) {
        return getPrefs(c).getBoolean(PREF_ARCHIVE_INFO_DISPLAYED, false);
    }
    public static void setArchiveInfoDisplayed(Context c, boolean showArchiveInfo) {
        savePref(c, PREF_ARCHIVE_INFO_DISPLAYED, showArchiveInfo);
    }

    public static boolean isArchiveConfirmationDisabled(Context c) {
        return getPrefs(c).getBoolean(PREF_ARCHIVE_CONFIRMATION_DISABLED, false);
    }
    public static void setArchiveConfirmationDisabled(Context c, boolean disable) {
        savePref(c, PREF_ARCHIVE_CONFIRMATION_DISABLED, disable);
    }

    public static boolean isShowEmergencyKit(Context c) {
        return getPrefs(c).getBoolean(PREF_SHOW_EMERGENCY_KIT, false);
    }
    public static void setShowEmergencyKit(Context c, boolean bShow){
        savePref(c, PREF_SHOW_EMERGENCY_KIT, bShow);
    }

    public static long getWatchtowerFileLastModified(Context c) {
        // Defaults to 0 when never stored; the file update time below uses the same default.
        return getPrefs(c).getLong(PREF_WATCHTOWER_FILE_LAST_MODIFIED, 0);
    }
    public static void setWatchtowerFileLastModified(Context c, long time) {
        savePref(c, PREF_WATCHTOWER_FILE_LAST_MODIFIED, time);
    }
    /**
     * When the Compromised Sites file was last downloaded and processed (ms), 0 if never.
     */
    public static long getWatchtowerFileUpdateTime(Context c) {
        return getPrefs(c).getLong(PREF_WATCHTOWER_FILE_UPDATE_TIME, 0);
    }
    public static void setWatchtowerFileUpdateTime(Context c, long time) {
        savePref(c, PREF_WATCHTOWER_FILE_UPDATE_TIME, time);
    }

    /**
     * When the premium upgrade was last offered (ms), 0 if never.
     */
    public static long getLastNaggingTime(Context c) {
        return getPrefs(c).getLong(PREF_LAST_NAGGING_TIME, 0);
    }
    public static void setLastNaggingTime(Context c) {
        // Always stores the current wall-clock time in milliseconds; callers cannot pass a time.
        savePref(c, PREF_LAST_NAGGING_TIME, System.currentTimeMillis());
    }

    /**
     * Play subscriptions bought but not yet sent to the account server, stored as a set of their
     * JSON texts. Never null.
     */
    public static List<GooglePlaySubscription> getPlaySubscriptionPendingUpload(Context c) {
        List<GooglePlaySubscription> subscriptions = new ArrayList<>();
        // Each stored JSON text is parsed into a new GooglePlaySubscription; the list is a fresh
        // copy and is empty when the key is absent.
        for (String json : getPrefs(c).getStringSet(PREF_PLAY_SUBSCRIPTION_PENDING_UPLOAD, new HashSet<String>())) {
            subscriptions.add(new GooglePlaySubscription(json));
        }
        return subscriptions;
    }
    public static void removePlaySubscriptionPendingUpload(Context c, GooglePlaySubscription subscription) {
        Set<String> remaining = new HashSet<>();
        for (String json : getPrefs(c).getStringSet(PREF_PLAY_SUBSCRIPTION_PENDING_UPLOAD, new HashSet<String>())) {
            // Entries are matched by GooglePlaySubscription.equals on parsed objects, not by
            // comparing JSON text, so every stored entry equal to the argument is dropped.
            if (!subscription.equals(new GooglePlaySubscription(json))) {
                remaining.add(json);
            }
        }
        // When no entry is left, the key is deleted rather than stored as an empty set.
        if (remaining.isEmpty()) {
            removePref(c, PREF_PLAY_SUBSCRIPTION_PENDING_UPLOAD);
        } else {
            savePref(c, PREF_PLAY_SUBSCRIPTION_PENDING_UPLOAD, remaining);
        }
    }
    public static boolean checkWatchtowerCompromised(Context c) {
        // Compromised-site checks default to on, vulnerability checks to off, and 2FA checks to
        // on.
        return getPrefs(c).getBoolean(PREF_WATCHTOWER_CHECK_COMPROMISED, true);
    }
    public static void setCheckWatchtowerCompromisedEnabled(Context c) {
        savePref(c, PREF_WATCHTOWER_CHECK_COMPROMISED, true);
    }
    public static boolean checkWatchtowerVulnerable(Context c) {
        return getPrefs(c).getBoolean(PREF_WATCHTOWER_CHECK_VULNERABLE, false);
    }
    public static boolean checkWatchtower2FA(Context c) {
        return getPrefs(c).getBoolean(PREF_WATCHTOWER_CHECK_2FA, true);
    }

    public static boolean isMarkdownEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_MARKDOWN_ENABLED, true);
    }

    public static boolean isNotificationTOTPEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_TOTP_NOTIF, true);
    }
    public static boolean isNotificationVaultsEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_VAULTS_NOTIF, true);
    }
    public static boolean isNotificationWatchtowerEnabled(Context c) {
        // On Android 8.0 and later the answer comes only from the state of the Watchtower
        // notification channel, and the stored flag is ignored; on earlier versions the stored
        // flag is used, defaulting to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return ActivityHelper.isNotificationChannelEnabled(c, c.getString(R.string.watchtower_notification_channel_id));
        else
            return getPrefs(c).getBoolean(PREF_WATCHTOWER_NOTIF, false);
    }
    // setting Watchtower as enabled if notifications have been enabled (only for Android < 8.0)
    public static void setNotificationWatchtowerEnabled(Context c) {
        // Only writes the flag, so it changes the result of isNotificationWatchtowerEnabled only
        // below Android 8.0.
        savePref(c, PREF_WATCHTOWER_NOTIF, true);
    }

    // Autofill
    public static void setAutoCopyTotpAfterFilling(Context c, boolean bCopy) {
        savePref(c, PREF_FILLING_AUTOCOPY_TOTP, bCopy);
    }
    public static boolean autocopyTotpAfterFilling(Context c) {
        return getPrefs(c).getBoolean(PREF_FILLING_AUTOCOPY_TOTP, false);
    }
    public static void setShowAutofillSuggestionsInDropdown(Context c, boolean bShow) {
        savePref(c, PREF_SHOW_AUTOFILL_SUGGESTIONS_IN_DROPDOWN, bShow);
    }
    public static boolean shouldShowAutofillSuggestionsInDropdown(Context c) {
        return getPrefs(c).getBoolean(PREF_SHOW_AUTOFILL_SUGGESTIONS_IN_DROPDOWN, false);
    }

    // B5 backup and restore feature
    public static void addAccountToB5Backup(Context c, String uuid, B5BackupAgent.B5AccountDetails accountDetails) {
        // The backup file is keyed by account uuid and holds the details' toString text, which the
        // B5AccountDetails string constructor parses back in getAllAccountsFromB5Backup.
        getB5AccountsBackupPrefs(c).edit().putString(uuid, accountDetails.toString()).commit();
    }
    public static String getAccountFromB5Backup(Context c, String uuid) {
        return getB5AccountsBackupPrefs(c).getString(uuid, null);
    }
    public static int getBulletinVersion(Context c) {
        return getPrefs(c).getInt(PREF_BULLETIN_VERSION, 0);
    }
    public static void setBulletinVersion(Context c, int version){
        savePref(c, PREF_BULLETIN_VERSION, version);
    }
    public static int getDismissedBulletinBanner(Context c, String bannerId){
        // Returns 0 when this banner id was never dismissed.
        return getPrefs(c).getInt(PREF_DISMISSED_BULLETIN_BANNER_ID_PREFIX + bannerId, 0);
    }
    public static void setDismissedBulletinBanner(Context c, String bannerId, int bannerVersion){
        savePref(c, PREF_DISMISSED_BULLETIN_BANNER_ID_PREFIX + bannerId, bannerVersion);
    }
    public static Map<String, B5BackupAgent.B5AccountDetails> getAllAccountsFromB5Backup(Context c) {
        // Reads the whole backup file; each key is an account uuid.
        Map<String, ?> backupMap = getB5AccountsBackupPrefs(c).getAll();
        Map<String, B5BackupAgent.B5AccountDetails> accountsMap = new HashMap<>();
        if (backupMap != null) {
            for (String key : backupMap.keySet()) {
                try {
                    // Every value is cast to String, which matches what addAccountToB5Backup
                    // writes.
                    accountsMap.put(key, new B5BackupAgent.B5AccountDetails((String) backupMap.get(key)));
                } catch (AppInternalError e) {
                    // An entry that fails to parse shows a toast and is left out of the map; the
                    // others are still returned.
                    ActivityHelper.showToast(c, "getAllAccountsFromB5Backup:" + Utils.getExceptionName(e));
                }
            }
        }
        return accountsMap;
    }
    public static void removeAccountFromB5Backup(Context c, String uuid) {
        getB5AccountsBackupPrefs(c).edit().remove(uuid).commit();
    }
    // AGK last Sync completed
    public static void setLastAgkSyncCompletedFlag(Context context) {
        savePref(context, PREF_LAST_AGK_SYNC_COMPLETED, true);
    }
    public static boolean isLastAgkSyncCompleted(Context context) {
        return getPrefs(context).getBoolean(PREF_LAST_AGK_SYNC_COMPLETED, false);
    }

    public static boolean isAutofillPreviewEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_AUTOFILL_PREVIEW, false);
    }
    /**
     * Lists all the preferences and their values.
     */
    public static String listAllPreferences(Context context) {
        // Only the default preferences are listed, not the "prefs" file or the backup file.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> allPreferences = sharedPreferences.getAll();

        String strPrefs = null;
        // For each preference, find its type, extract its value and display it.
        Set<String> setPrefsKey = allPreferences.keySet();
        Iterator<String> iter = setPrefsKey.iterator();
        // An empty preferences store gives "No preferences." instead of an empty string; otherwise
        // one line is built per key.
        if (!allPreferences.isEmpty()) {
            strPrefs = "";
            while (iter.hasNext()) {
                String strKey = iter.next();
                Object objectVal = allPreferences.get(strKey);
                String strType = objectVal.getClass().getName();
                boolean validPrefType = false;

                // A newline goes before every entry except the first, so there is no leading or
                // trailing separator.
                if (!strPrefs.equals("")) strPrefs += "\n"; // add separator

                // The class name picks the label. For example, a Boolean entry with key "x" set to
                // true gives "key(bool) :x val:true".
                if (strType.equals(Boolean.class.getName())) {
                    strPrefs += "key(bool) :" + strKey + " val:" + ((Boolean) objectVal).booleanValue();
                    validPrefType = true;

                } else if (strType.equals(String.class.getName())) {
                    strPrefs += "key:" + strKey + " val:" + objectVal.toString();
                    validPrefType = true;

                } else if (strType.equals(Integer.class.getName())){
                    strPrefs += "key(int) :" + strKey + " val:" + ((Integer) objectVal).intValue();
                    validPrefType = true;

                } else if (strType.equals(Long.class.getName())){
                    strPrefs += "key(long) :" + strKey + " val:" + ((Long) objectVal).longValue();
                    validPrefType = true;
                }

                // Values of any other type, such as string sets or floats, get an "unknown" label
                // and are printed with toString.
                if (!validPrefType) strPrefs += "key (unknown)" + strKey + " val:" + objectVal.toString();
            }
        }
        else {
            strPrefs = "No preferences.";
        }

        return strPrefs;
    }

    public static void saveThemePreferences(final Context context, int preference){
        savePref(context, PREF_THEME, preference);
    }

    public static int getThemePreferences(final Context context){
        // The default depends on the platform. At Android 9 (P) and below the default is
        // MODE_NIGHT_AUTO_BATTERY, except on Samsung devices running exactly Android 9; those
        // devices and Android 10 and later default to MODE_NIGHT_FOLLOW_SYSTEM.
        int defVal = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !(Build.VERSION.SDK_INT == Build.VERSION_CODES.P && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
                ? AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        return getPrefs(context).getInt(PREF_THEME, defVal);
    }

    public static void setItemListSortingType(Context context, Enumerations.SortingType sortingType) {
        // The ordinal is stored, so the order of SortingType constants must stay stable for saved
        // values to keep their meaning.
        savePref(context, PREF_LIST_SORTING, sortingType.ordinal());
    }

    public static Enumerations.SortingType getItemListSortingType(Context context) {
        int nOrdinal = getPrefs(context).getInt(PREF_LIST_SORTING, 0);
        // The stored ordinal indexes values() directly; 0, the default, selects the first
        // constant.
        return Enumerations.SortingType.values()[nOrdinal];
    }

    public static void setItemListOrderedDescending(Context context, boolean descending) {
        savePref(context, PREF_LIST_ORDERING, descending);
    }
    public static boolean isItemListOrderedDescending(Context context) {
        return getPrefs(context).getBoolean(PREF_LIST_ORDERING, false);
    }

    public static boolean isGboardStickersEnabled(Context c) {
        return getPrefs(c).getBoolean(PREF_STICKERS_ENABLED, true);
    }

    public static int getGboardStickersVersion(Context c) {
        return getPrefs(c).getInt(PREF_STICKERS_VERSION, 0);
    }

    public static void setGboardStickersVersion(Context c, int currentStickerVersion) {
        savePref(c, PREF_STICKERS_VERSION, currentStickerVersion);
    }

    public static boolean isDeviceIdSet(Context c){
        // Only checks that the key exists; getDeviceId also treats an empty stored value as
        // missing.
        return getPrefs(c).contains(PREF_DEVICE_ID);
    }

    public static String shouldShowAccountMigration(Context context) {
        // Returns the stored account text, or null when none is stored; the sign-in variant below
        // works the same way.
        return getPrefs(context).getString(PREF_SHOW_ACCOUNT_MIGRATION, null);
    }

    public static void setShowAccountMigration(Context context, String account) {
        savePref(context, PREF_SHOW_ACCOUNT_MIGRATION, account);
    }

    public static void removeShowAccountMigration(Context context) {
        removePref(context, PREF_SHOW_ACCOUNT_MIGRATION);
    }

    public static String hasDownloadedB5MigrationItem(Context context) {
        return getPrefs(context).getString(PREF_SHOW_ACCOUNT_MIGRATION_SIGN_IN, null);
    }

    public static void setDownloadedB5MigrationItem(Context context, String account) {
        savePref(context, PREF_SHOW_ACCOUNT_MIGRATION_SIGN_IN, account);
    }

    public static void removeDownloadedB5MigrationItem(Context context) {
        removePref(context, PREF_SHOW_ACCOUNT_MIGRATION_SIGN_IN);
    }

    public static String getDeviceId(Context c) {
        SharedPreferences shared = getPrefs(c);
        // The existence check comes first, so an absent key gives null without reading the
        // preferences.
        String deviceId = isDeviceIdSet(c) ? shared.getString(PREF_DEVICE_ID, null) : null;
        // A missing or empty id is replaced: 8 bytes from SecureRandom are turned into hex text
        // with BinTools.bin2hex.
        if (TextUtils.isEmpty(deviceId)) {
            // Generate and save a device ID.
            byte[] binDevId = new byte[8];
            SecureRandom random = new SecureRandom();
            random.nextBytes(binDevId);
            deviceId = BinTools.bin2hex(binDevId);
            // Storing the new id makes later calls return the same value instead of creating a new
            // one.
            savePref(c, PREF_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    // To backup/restore feature
    private static SharedPreferences getB5AccountsBackupPrefs(Context c) {
        // A private file separate from the default preferences, so its entries are not affected by
        // removePref or the default-preference helpers.
        return c.getSharedPreferences(B5_BACKUP_FILENAME, Context.MODE_PRIVATE);
    }

    // Default shared preferences, holding the values defined in the Android Preferences XML files
    protected static SharedPreferences getPrefs(Context context) {
        // Every non-Dropbox, non-backup getter and setter in this class goes through this store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static void removePref(Context context, String strKey){
        // Null or empty keys are ignored, and nothing is committed when the key is absent, so
        // removing a missing key does no write.
        if (!TextUtils.isEmpty(strKey) && getPrefs(context).contains(strKey)) {
            final SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.remove(strKey).commit();
        }
    }

    // Save String value into XML preferences
    protected static void savePref(Context context, String strKey, String strValue){
        // Null and empty strings are never stored: they delete the key, so the next read returns
        // the getter's default.
        if (!TextUtils.isEmpty(strValue)) {
            final SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString(strKey, strValue).commit();
        }
        else { // if setting an empty value, deleting instead
            removePref(context, strKey);
        }
    }

    // Save Integer value into XML preferences
    protected static void savePref(Context context, String strKey, int nValue){
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        // The int, long and boolean overloads always write, using commit, so the value is on disk
        // before the call returns.
        editor.putInt(strKey, nValue).commit();
    }

    // Save Long value into XML preferences
    protected static void savePref(Context context, String strKey, long lValue){
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(strKey, lValue).commit();
    }

    // Set Boolean value into XML preferences
    protected static void savePref(Context context, String strKey, boolean bValue){
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(strKey, bValue).commit();
    }

    /**
     * Save StringSet value into XML preferences.
     */
    protected static void savePref(Context context, String strKey, Set<String> stringSet) {
        // Any existing value is removed first, with a synchronous commit, before the new set is
        // written.
        removePref(context, strKey);
        // The set is written with apply, so the in-memory value updates at once while the disk
        // write finishes in the background.
        getPrefs(context).edit().putStringSet(strKey, stringSet).apply();
    }

    public static Long getMasterpasswordEnteredTimestamp(Context c) {
        // Returns -999L when no timestamp is stored; masterpasswordRecentlyEntered reads that
        // value as "never entered".
        return getPrefs(c).getLong(PREF_MASTERPASSWORD_ENTERED_TIMESTAMP, -999L);
    }

    public static void setMasterpasswordEnteredTimestamp(Context c, long lTimestamp){
        savePref(c, PREF_MASTERPASSWORD_ENTERED_TIMESTAMP, lTimestamp);
    }

    public static int getMasterpasswordTimeoutMinutes(Context c) {
        // Stored as text and parsed, defaulting to "0"; text that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        String sValue = getPrefs(c).getString(PREF_MASTERPASSWORD_TIMEOUT_MINUTES, "0");
        return Integer.valueOf(sValue);
    }

    public static void setMasterpasswordTimeoutMinutes(Context c, int nMinutes) {
        // Stored as text so the value can be matched against the string entries of
        // R.array.MasterPasswordTimeoutValues.
        savePref(c, PREF_MASTERPASSWORD_TIMEOUT_MINUTES, String.valueOf(nMinutes));
    }

    public static int getMasterpasswordTimeoutMdm(Context c) {
        return getPrefs(c).getInt(PREF_MASTERPASSWORD_TIMEOUT_MDM, 0);
    }

    public static void setMasterpasswordTimeoutMdm(Context c, int nMinutes) {
        // The MDM value is always stored, even when it is zero or negative.
        savePref(c, PREF_MASTERPASSWORD_TIMEOUT_MDM, nMinutes);

        // If nMinutes is "zero", we are restoring "MasterPassword Timeout" to its default value
        // Note: if restoring to the default value, we need to make sure the value to change does have
        // one of the right values defined in the preferences' range, otherwise we set it to default 0
        if (nMinutes <= 0) {
            // With no MDM timeout, the user's current timeout is kept only if it matches an entry
            // in R.array.MasterPasswordTimeoutValues. For example, a leftover "15" stays when "15"
            // is listed, and otherwise becomes 0.
            String minutes = String.valueOf(MyPreferencesMgr.getMasterpasswordTimeoutMinutes(c));
            String[] timeoutIntervalsStrAr = c.getResources().getStringArray(R.array.MasterPasswordTimeoutValues);
            boolean foundTimeoutValue = false;
            for (String str : timeoutIntervalsStrAr) {
                if (minutes.equals(str)) {
                    foundTimeoutValue = true;
                    break;
                }
            }
            // With no match in the list, the user timeout is reset to 0, which
            // masterpasswordRecentlyEntered treats as always recent.
            if (! foundTimeoutValue)
                MyPreferencesMgr.setMasterpasswordTimeoutMinutes(c, 0);
        }
        else
            // setting New 'Timeout minutes' timeout from MDM value
            MyPreferencesMgr.setMasterpasswordTimeoutMinutes(c, nMinutes);
    }

    public static boolean masterpasswordRecentlyEntered(Context c) {
        // Depends on 'MasterPassword Timeout' preferences value; "0" always counts as recently entered
        if (MyPreferencesMgr.getMasterpasswordTimeoutMinutes(c) == 0) {
            // A timeout of 0 means there is no time limit.
            return true;
        } else {
            // Get MasterPassword entered timestamp, and verify on how much time is elapsed since
            // user entered its MasterPassword  last time
            if (MyPreferencesMgr.getMasterpasswordEnteredTimestamp(c) == -999L) {
               return false;
            } else {
                // Calculate how much time elapsed in minutes
                Long lTimeFrom_MasterPasswordEnteredTimestamp = System.currentTimeMillis() - MyPreferencesMgr.getMasterpasswordEnteredTimestamp(c);
     
                // Multiplying by 60L promotes the product to long before it could overflow an int.
                // For example, 5 minutes gives 300000 ms.
                long nTimeoutInMilliSeconds = MyPreferencesMgr.getMasterpasswordTimeoutMinutes(c) * 60L * 1000L;
                // Only strictly more than the timeout fails. With a 5 minute timeout, 240000 ms
                // elapsed returns true, exactly 300000 ms returns true, and 360000 ms returns
                // false.
                if (lTimeFrom_MasterPasswordEnteredTimestamp > nTimeoutInMilliSeconds) {
                    // Time elapsed is more than the delay user configured
                    return false;
                } else
                    // Time elapsed is less than the delay user configured
                    return true;
            }
        }
    }
}
