/*
 * Collects a diagnostic snapshot of the device, the app settings and the vault contents, and
 * offers it in two forms: an HTML report and a base64-encoded JSON payload for the web. The
 * constructor fills the static holders DeviceInfo, AppPreferences and AppData, in that order, and
 * getDiagnosticsForWeb is independent of them. The HTML path hands the whole report object to
 * HTMLGenerator. The web path is static and builds its JSON directly from preferences,
 * AccountsCollection and getPrimaryVault. Because the holders are static, each new report
 * overwrites the previous one, while most device fields are captured only once per process.
 */
package com.landeria.onepassword.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5BackupAgent;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance gathers its data in the constructor, so building one reads preferences, the
 * database and system services on the calling thread.
 */
public class DiagnosticReport {

    /**
     * Serves both as the Context returned by getContext and as the source of preferences,
     * resources, system services and private files.
     */
    Activity mActivity;
    /**
     * Vault ids taken from preferences, checked in fillAppData against each account vault's id
     * cast to int to set isInAllVaults.
     */
    int[] mVaultsInAllVaults;

    public Context getContext() {
        return mActivity;
    }

    public DiagnosticReport(Activity activity) {
        mActivity = activity;
        // The holder classes keep their data in static fields, so every new report overwrites what
        // the last one stored. This list is replaced only while DeviceInfo.isFilled is false, since
        // fillDeviceInfo adds to it only then.
        if (!DeviceInfo.isFilled)
            DeviceInfo.inputMethods = new ArrayList<>();

        // Must be read before fillAppData runs, because that method looks up every account vault
        // in this array.
        mVaultsInAllVaults = MyPreferencesMgr.getIdsForAllVaults(mActivity);

        //Fill dynamically all the information for the Diagnostic Report.
        fillDeviceInfo(mActivity);
        fillAppPreferences();
        // Rebuilds the vault list and account count from scratch on every call, so repeated
        // reports do not accumulate entries.
        fillAppData();
    }

    /**
     * A new generator is created on each call, wrapped around this report instance.
     */
    public String getDiagnosticReportAsHtml() {
        HTMLGenerator generator = new HTMLGenerator(this);
        return generator.getDiagnosticReportAsHtml();
    }

    /**
     * Returns an empty string if no such file exists in the app's private files directory.
     */
    public String getAppLog() {
        return getFileContent("LAST_DR_APP_LOG");
    }

    public String getSyncLog() {
        return getFileContent("LAST_DR_SYNC_LOG");
    }

    /**
     * Returns "" when the file is missing, the full text when it is read, or a localized error
     * message naming the exception type (also logged) when reading fails. Callers therefore cannot
     * tell an error message from real log content by type alone.
     */
    private String getFileContent(String fileName) {
        String content = "";
        File fileLog = new File(mActivity.getFilesDir(), fileName);
        if (fileLog.exists()) {
            try {
                FileInputStream fis = new FileInputStream(fileLog);
                content = FileMgr.inputStreamToString(fis);
            } catch (Exception e) {
                String exceptionName = Utils.getExceptionName(e);
                content = Utils.getStringWithParams(mActivity.getString(R.string.ErrorCantReadSyncMsg), exceptionName);
                LogUtils.logMsg(content);
            }
        }
        return content;
    }

    public String getAppVersion() {
        return Utils.getAppVersionName();
    }

    /**
     * Creates the diagnostic JSON and encodes it as URL-safe base64 so it can be sent to the web site.
     *
     * @param activity Activity
     * @param mask Mask in case there is one (not always)
     * @return encoded JSON, or an empty string on failure
     */
    public static String getDiagnosticsForWeb(Activity activity, String mask) {
        // Stays empty when the JSON is null or any step throws, so callers get "" instead of an
        // exception.
        String encodedJson = "";
        try {
            JSONObject jsonObject = createDiagnosticJsonForWeb(activity, mask);
            if (jsonObject != null) {
                // The JSON text is turned into bytes with the platform default charset and encoded
                // with the URL-safe base64 alphabet, so it can be carried in a URL.
                encodedJson = Base64.encodeBase64URLSafeString(jsonObject.toString().getBytes());
            }
        } catch (Exception e) {
            LogUtils.logMsg("Failed to get diagnostics for web: " + Utils.getStacktraceString(e));
        }
        return encodedJson;
    }

    /**
     * Fill object DeviceInfo
     */
    private static void fillDeviceInfo(Activity activity) {
        //Get always new locale (in case user has changed it)
        DeviceInfo.locale = Locale.getDefault().toString();
        //Fill the rest of info only if it hasn't been filled yet
        if (!DeviceInfo.isFilled) {
            // These build values are copied only on the first fill in the process; later reports
            // reuse them.
            DeviceInfo.name = Build.DEVICE;
            DeviceInfo.version = Build.VERSION.RELEASE;
            DeviceInfo.model = Build.MODEL;
            DeviceInfo.manufacturer = Build.MANUFACTURER;
            DeviceInfo.build = Build.DISPLAY;
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            DeviceInfo.density = String.valueOf(displayMetrics.density);
            DeviceInfo.densityDPI = String.valueOf(displayMetrics.densityDpi);
            DeviceInfo.heightPixels = String.valueOf(displayMetrics.heightPixels);
            DeviceInfo.widthPixels = String.valueOf(displayMetrics.widthPixels);
            // Height comes first: a display 1080 pixels wide and 2340 high gives "2340 x 1080".
            // The pixel values are taken once, so the orientation at first capture is what later
            // reports show.
            DeviceInfo.resolution = DeviceInfo.heightPixels + " x " + DeviceInfo.widthPixels;

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Enabled input methods are read from InputMethodManager, and the default one comes
            // from the secure settings string, which may include more than the package name.
            List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();
            String id = Settings.Secure.getString(
                    activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

            for (InputMethodInfo inputMethodInfo : mInputMethodProperties) {
                // Each enabled input method is recorded as "label (package)".
                DeviceInfo.inputMethods.add(inputMethodInfo.loadLabel(activity.getPackageManager()).toString() + " (" + inputMethodInfo.getPackageName() + ")");
                // The default is matched by package prefix, and its entry keeps the full settings
                // id in parentheses. If several packages match the prefix, the last one in the
                // list wins.
                if (id.startsWith(inputMethodInfo.getPackageName())) {
                    DeviceInfo.defaultInputMethod = inputMethodInfo.loadLabel(activity.getPackageManager()).toString() + " (" + id + ")";
                }
            }

            // Stored as the text "true" or "false".
            DeviceInfo.root_status = String.valueOf(Root.isDeviceRooted());
            // Set only after every field above has been written. If an earlier step throws, the
            // next report retries the whole block, and the constructor's list reset keeps entries
            // from being duplicated.
            DeviceInfo.isFilled = true;
        }
    }

    /**
     * Copies the current preference values into AppPreferences, mostly converted to text. Unlike
     * the device fields, these are refreshed on every report.
     */
    private void fillAppPreferences() {
        AppPreferences.autosyncCellular = String.valueOf(MyPreferencesMgr.allowAutosyncCellular(mActivity));
        AppPreferences.notifySyncCompletion = String.valueOf(MyPreferencesMgr.notifySyncCompletion(mActivity));
        AppPreferences.autosyncEnabled = String.valueOf(MyPreferencesMgr.autosyncEnabled(mActivity));
        AppPreferences.syncEnabled = MyPreferencesMgr.syncEnabled(mActivity);
        AppPreferences.keychainFilePath = MyPreferencesMgr.getKeychainFilePath(mActivity);
        AppPreferences.syncType = MyPreferencesMgr.getKeychainFileLocationEnum(mActivity).toString();
        //Theme
        int theme = MyPreferencesMgr.getThemePreferences(mActivity);
        // Mapping: -1 and 3 both select entry index 2, 1 selects index 0, 2 selects index 1, and
        // any other value becomes "Undefined". For example, a stored theme of 5 shows as
        // "Undefined".
        if (theme == -1) {
            AppPreferences.theme = mActivity.getResources().getStringArray(R.array.ChooseThemeEntriesBattery)[2];
        } else {
            switch (theme) {
                case 1:
                    AppPreferences.theme = mActivity.getResources().getStringArray(R.array.ChooseThemeEntriesBattery)[0];
                    break;
                case 2:
                    AppPreferences.theme = mActivity.getResources().getStringArray(R.array.ChooseThemeEntriesBattery)[1];
                    break;
                case 3:
                    AppPreferences.theme = mActivity.getResources().getStringArray(R.array.ChooseThemeEntriesBattery)[2];
                    break;
                default:
                    AppPreferences.theme = "Undefined";
            }
        }
        AppPreferences.showExtendedPropertiesForLogin = String.valueOf(MyPreferencesMgr.showExtendedPropertiesForLogin(mActivity));
        AppPreferences.useRichIcons = String.valueOf(MyPreferencesMgr.useRichIcons(mActivity));
        AppPreferences.concealPassword = String.valueOf(MyPreferencesMgr.concealPasswords(mActivity));

        AppPreferences.pinProtected = String.valueOf(MyPreferencesMgr.pinProtected(mActivity));
        AppPreferences.lockOnExit = String.valueOf(MyPreferencesMgr.lockOnExit(mActivity));
        AppPreferences.lockAutomaticallyInterval = String.valueOf(MyPreferencesMgr.getAutolockInterval(mActivity));
        AppPreferences.clearClipboardInterval = String.valueOf(MyPreferencesMgr.getClearClipboardInterval(mActivity));

        AppPreferences.keyboardEnabled = String.valueOf(Utils.isKeyboardEnabled(mActivity));
        AppPreferences.isAccessibilityEnabled = String.valueOf(Utils.isAccessibilityEnabled(mActivity));
        // The package manager can return null here when no installer is recorded, so this field
        // may be null.
        AppPreferences.installerPackageName = mActivity.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
        AppPreferences.isScreenshotEnabled = String.valueOf(MyPreferencesMgr.isScreenshotEnabled(mActivity));

        // Without detected biometric hardware, a message replaces the setting, and it differs
        // between devices below API level 23 and newer ones.
        if (BiometricAuthMgr.isHardwareDetected(mActivity)) {
            AppPreferences.biometricUnlock = String.valueOf(MyPreferencesMgr.useBiometricAuth(mActivity));
        } else {
            AppPreferences.biometricUnlock = Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ?
                    mActivity.getString(R.string.biometric_auth_unsupported_os_summary_message) :
                    mActivity.getString(R.string.biometric_auth_unavailable_summary_message);
        }

        String savingVaultUUID = MyPreferencesMgr.getSavingVaultUuid(mActivity);
        // A null saving-vault UUID is shown as "Primary vault".
        AppPreferences.savingVaultUuid = savingVaultUUID == null ? "Primary vault" : savingVaultUUID;

        // AutofillManager exists only from API level 26. On older devices, or where autofill is
        // unsupported, the generic "not supported" string is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager autofillManager = mActivity.getSystemService(AutofillManager.class);
            if (autofillManager != null && autofillManager.isAutofillSupported())
                AppPreferences.isAutofillEnabled = String.valueOf(autofillManager.hasEnabledAutofillServices());
            else
                AppPreferences.isAutofillEnabled = mActivity.getString(R.string.generic_not_supported);
        } else
            AppPreferences.isAutofillEnabled = mActivity.getString(R.string.generic_not_supported);

        AppPreferences.isAutofillPreviewsEnabled = String.valueOf(MyPreferencesMgr.isAutofillPreviewEnabled(mActivity));

        // The three watchtower check preferences are recorded as "true" or "false".
        AppPreferences.checkCompromisedLogins = String.valueOf(MyPreferencesMgr.checkWatchtowerCompromised(mActivity));
        AppPreferences.checkVulnerablePasswords = String.valueOf(MyPreferencesMgr.checkWatchtowerVulnerable(mActivity));
        AppPreferences.checkInactive2FA = String.valueOf(MyPreferencesMgr.checkWatchtower2FA(mActivity));
    }

    /**
     * Combines the key-record state, the standalone primary vault (unless in B5-only mode) and
     * every account vault into AppData.vaults, then lists the account keys saved in the B5 backup
     * preferences.
     */
    private void fillAppData() {
        DbAdapter dbAdapter = DbAdapter.getDbAdapter(mActivity);
        RecordMgrB5 recordMgrB5 = dbAdapter.getRecordMgrB5();

        // Counts as configured if a valid key record is already held or can be loaded now. This
        // runs before getPrimaryVault, which checks RecordMgr.getEncrKeyRec().
        AppData.isAppConfigured = RecordMgr.hasValidEncrKeyRec();
        if (!AppData.isAppConfigured)
            AppData.isAppConfigured = Utils.loadEncrKeyRec(mActivity);
        AppData.isB5OnlyMode = MyPreferencesMgr.isB5OnlyMode(mActivity);
        AppData.vaults = new ArrayList<>();
        AppData.numberOfAccounts = 0;

        // When present, the primary vault is always the first element of the vault list, ahead of
        // all account vaults.
        if (!AppData.isB5OnlyMode) {
            PrimaryVault primaryVault = getPrimaryVault(mActivity);
            AppData.vaults.add(primaryVault);
        }

        //Create Vaults info
        for (Account account : AccountsCollection.getAccounts()) {
            // Counts accounts, not vaults: one account with three vaults adds 1 here and 3 list
            // entries.
            AppData.numberOfAccounts++;
            for (VaultB5 vault : account.getVaults()) {
                B5Vault vaultInfo = new B5Vault();
                vaultInfo.accountUuid = account.mUuid;
                vaultInfo.userUuid = account.mUserUuid;
                vaultInfo.vaultUuid = vault.mUuid;
                vaultInfo.acl = vault.getCombinedACL();
                vaultInfo.aclVersion = vault.getAccessVersion();
                vaultInfo.contentVersion = String.valueOf(vault.mContentVersion);
                vaultInfo.isInAllVaults = ArrayUtils.contains(mVaultsInAllVaults, (int) vault.mId);
                // If loading throws AppInternalError, items stays null and both item counts for
                // this vault remain 0.
                List<GenericItemBase> items = null;
                try {
                    items = recordMgrB5.getAllItems(vault);
                } catch (AppInternalError ignored) {
                }
                if (items != null) {
                    for (GenericItemBase item : items) {
                        // Tombstoned items are not counted. The rest count as archived when
                        // mIsTrashed is 1 and as active otherwise, for example 4 live items and 1
                        // trashed item give 4 active and 1 archived.
                        if (!item.isTombstoned()) {
                            if (item.mIsTrashed == 1)
                                vaultInfo.noOfArchivedItems++;
                            else
                                vaultInfo.noOfActiveItems++;
                        }
                    }
                }
                AppData.vaults.add(vaultInfo);
            }
        }

        // Only the map's keys are kept, in its iteration order, and the array is sized to match
        // them exactly.
        Map<String, B5BackupAgent.B5AccountDetails> b5AccountDetailsMap = MyPreferencesMgr.getAllAccountsFromB5Backup(mActivity);
        AppData.savedB5AccountsInBackup = new String[b5AccountDetailsMap.keySet().size()];
        int index = 0;
        for (String key : b5AccountDetailsMap.keySet()) {
            AppData.savedB5AccountsInBackup[index] = key;
            index++;
        }
    }

    /**
     * Shared by fillAppData and the web JSON, so both report the same counts for the standalone
     * vault.
     */
    private static PrimaryVault getPrimaryVault(final Activity activity) {

        PrimaryVault primaryVault = new PrimaryVault();
        primaryVault.isInAllVaults = MyPreferencesMgr.isPrimaryInAllVaults(activity);

        // With no key record, all five counts are set to -999 and not computed, and uuid stays
        // null.
        if (RecordMgr.getEncrKeyRec() == null) {
            primaryVault.noOfTombstones = -999;
            primaryVault.noOfFolders = -999;
            primaryVault.noOfArchivedItems = -999;
            primaryVault.noOfActiveItems = -999;
            primaryVault.noOfFavorites = -999;
        } else {
            RecordMgrOpv recordMgr = getRecordMgr(activity);
            List<GenericItemBase> items = recordMgr.getAllItems();
            if (items !=null && !items.isEmpty()) {
                for (GenericItemBase item : items) {
                    // Items are sorted by type name. Untrashed folders count as folders,
                    // tombstones are counted whether trashed or not, and every other type is split
                    // into archived or active by mIsTrashed.
                    switch (item.mTypeName) {
                        case "system.folder.Regular":
                            //Folders should not be part of Archived Items
                            if (item.mIsTrashed == 0)
                                primaryVault.noOfFolders++;
                            break;
                        case "system.Tombstone":
                            primaryVault.noOfTombstones++;
                            break;
                        default:
                            if (item.mIsTrashed == 1)
                                primaryVault.noOfArchivedItems++;
                            else
                                primaryVault.noOfActiveItems++;
                    }
                }
            }
            // Any failure while reading the local profile leaves the uuid as "Unknown".
            try {
                primaryVault.uuid = recordMgr.getLocalProfile().mUuid;
            } catch (Exception ignored) {
                primaryVault.uuid = "Unknown";
            }

            // In OPV format, the folder count from the loop is replaced by the number of top-level
            // folders.
            if (OnePassApp.isOpvFormat()) {
                List<Folder> folders = recordMgr.getTopFolders();
                primaryVault.noOfFolders = (folders == null || folders.isEmpty()) ? 0 : folders.size();
            }
            // A null favorites list counts as 0.
            List<GenericItemBase> favorites = recordMgr.getFavorites();
            primaryVault.noOfFavorites = favorites == null ? 0 : favorites.size();
        }
        return primaryVault;
    }

    /**
     * Counts for the standalone vault. noOfFolders, noOfFavorites and noOfTombstones are filled
     * only by getPrimaryVault.
     */
    static class PrimaryVault extends Vault {
        String uuid;
        int noOfFolders;
        int noOfFavorites;
        int noOfTombstones;
    }

    /**
     * One entry per vault of each account, with identifiers, the combined ACL and its access
     * version, and the content version stored as text.
     */
    protected static class B5Vault extends Vault {
        String accountUuid;
        String userUuid;
        String vaultUuid;
        long acl;
        int aclVersion;
        String contentVersion;
    }

    /**
     * Base holder for item counts and the all-vaults flag, shared by both kinds of vault entry in
     * AppData.vaults.
     */
    public static class Vault {
        int noOfActiveItems;
        int noOfArchivedItems;
        boolean isInAllVaults;
    }

    /**
     * Prefers the record manager owned by an AbstractActivity and otherwise uses the one from the
     * shared DbAdapter.
     */
    private static RecordMgrOpv getRecordMgr(Activity activity) {
        return activity instanceof AbstractActivity ?
                ((AbstractActivity) activity).getRecordMgr() :
                DbAdapter.getDbAdapter(activity).getRecordMgr();
    }

    /**
     * Builds the web payload: a fixed version of 1, platform and app build, a device object, one
     * object per account, a single-element standaloneVaults array, an optional mask, and an
     * additionalInfo object of settings as text.
     */
    private static JSONObject createDiagnosticJsonForWeb(Activity activity, String mask) throws Exception {
        JSONObject webDiagnostic = new JSONObject();
        webDiagnostic.put("version", 1);
        webDiagnostic.put("platform", Utils.getOsName());
        webDiagnostic.put("appVersion", Utils.getAppVersionName());
        webDiagnostic.put("build", Utils.getClientVersionCode());
        //Device info
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("name", Utils.getDeviceName());
        deviceInfo.put("model", Utils.getDeviceModel());
        deviceInfo.put("os", Utils.getOsName() + " " + Utils.getOsVersion());
        deviceInfo.put("uuid", Utils.getDeviceId(activity));
        webDiagnostic.put("device", deviceInfo);

        //Accounts
        JSONArray accounts = new JSONArray();
        for (Account b5Account : AccountsCollection.getAccounts()) {
            JSONObject account = new JSONObject();
            account.put("type", b5Account.mAcctType);
            account.put("domain", b5Account.mServer);
            account.put("name", b5Account.mFirstName + " " + b5Account.mLastName);
            account.put("email", b5Account.mEmail);
            account.put("accountUuid", b5Account.mUuid);
            account.put("userUuid", b5Account.mUserUuid);
            // Both counters are always sent as 0.
            account.put("rejectedItems", 0);
            account.put("unsyncedItems", 0);
            accounts.put(account);
        }
        webDiagnostic.put("accounts", accounts);

        //Standalone vaults (always one entry, empty in B5-only mode)
        JSONArray vaults = new JSONArray();
        JSONObject vault = new JSONObject();
        // The standalone vault is filled only when the app is not in B5-only mode, the same rule
        // fillAppData uses.
        boolean isOpv = !MyPreferencesMgr.isB5OnlyMode(activity);
        if (isOpv) {
            PrimaryVault primaryVault = getPrimaryVault(activity);
            String sync = "None";
            // Locations other than the three listed keep the label "None".
            switch (MyPreferencesMgr.getKeychainFileLocationEnum(activity)) {
                case KEYCHAIN_DROPBOX:
                    sync = "Dropbox";
                    break;
                case KEYCHAIN_LOCALLY:
                    sync = "Folder";
                    break;
                case KEYCHAIN_WIFI:
                    sync = "WLAN";
                    break;
            }
            vault.put("uuid", primaryVault.uuid);
            vault.put("sync", sync);
            vault.put("path", MyPreferencesMgr.getKeychainFilePath(activity));
            // Only the active-item count is sent. When no key record exists, this carries -999
            // from getPrimaryVault.
            vault.put("items", primaryVault.noOfActiveItems);
        }
        vaults.put(vault);
        webDiagnostic.put("standaloneVaults", vaults);
        // TextUtils.isEmpty treats null as empty, so the key is omitted both for null and for "".
        if (!TextUtils.isEmpty(mask)) {
            webDiagnostic.put("mask", mask);
        }
        //additionalInfo.
        JSONObject additionalInfo = new JSONObject();
        // Uses the same autofill, accessibility and biometric rules as fillAppPreferences, but
        // reads them afresh instead of reusing the static holders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager autofillManager = activity.getSystemService(AutofillManager.class);
            if (autofillManager != null && autofillManager.isAutofillSupported())
                additionalInfo.put("Autofill Enabled", String.valueOf(autofillManager.hasEnabledAutofillServices()));
            else
                additionalInfo.put("Autofill Enabled", activity.getString(R.string.generic_not_supported));
        } else
            additionalInfo.put("Autofill Enabled", activity.getString(R.string.generic_not_supported));
        additionalInfo.put("Accessibility Enabled", String.valueOf(Utils.isAccessibilityEnabled(activity)));


        additionalInfo.put("Autofill Previews Enabled", String.valueOf(MyPreferencesMgr.isAutofillPreviewEnabled(activity)));
        additionalInfo.put("1Password Keyboard Enabled", String.valueOf(Utils.isKeyboardEnabled(activity)));
        additionalInfo.put("Auto-Sync Enabled", String.valueOf(MyPreferencesMgr.autosyncEnabled(activity)));
        additionalInfo.put("Sync Enabled", String.valueOf(MyPreferencesMgr.syncEnabled(activity)));
        additionalInfo.put("PIN Protected", String.valueOf(MyPreferencesMgr.pinProtected(activity)));

        if (BiometricAuthMgr.isHardwareDetected(activity)) {
            additionalInfo.put("Biometric Lock Enabled", String.valueOf(MyPreferencesMgr.useBiometricAuth(activity)));
        } else {
            final String biometricLockValue = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                    activity.getString(R.string.biometric_auth_unsupported_os_summary_message) :
                    activity.getString(R.string.biometric_auth_unavailable_summary_message);
            additionalInfo.put("Biometric Lock Enabled", biometricLockValue);
        }

        additionalInfo.put("Lock On Exit", String.valueOf(MyPreferencesMgr.lockOnExit(activity)));
        additionalInfo.put("Lock Automatically Interval", String.valueOf(MyPreferencesMgr.getAutolockInterval(activity)));
        additionalInfo.put("Clear Clipboard Interval", String.valueOf(MyPreferencesMgr.getClearClipboardInterval(activity)));

        additionalInfo.put("Screenshots Enabled", String.valueOf(MyPreferencesMgr.isScreenshotEnabled(activity)));

        webDiagnostic.put("additionalInfo", additionalInfo);
        return webDiagnostic;
    }

    /**
     * Static fields shared by all reports. isFilled guards everything except locale and the
     * default-input-method match, so only locale is refreshed on every report.
     */
    public static class DeviceInfo {
        static boolean isFilled = false;
        static String name;
        static String version;
        static String model;
        static String build;
        static String manufacturer;
        static String heightPixels;
        static String widthPixels;
        static String density;
        static String densityDPI;
        static String resolution;
        static String locale;
        static String root_status;
        static List<String> inputMethods;
        static String defaultInputMethod;
    }

    /**
     * Replaced on each fillAppData call. vaults holds the PrimaryVault first, unless in B5-only
     * mode, followed by B5Vault entries.
     */
    public static class AppData {
        static ArrayList<Vault> vaults;
        static boolean isAppConfigured;
        static boolean isB5OnlyMode;
        static int numberOfAccounts;
        static String[] savedB5AccountsInBackup;
    }

    /**
     * Refreshed on each report. syncEnabled is the only field kept as a boolean, and the rest are
     * text.
     */
    public static class AppPreferences {
        static String autosyncCellular;
        static String notifySyncCompletion;
        static String autosyncEnabled;
        static boolean syncEnabled;
        static String keychainFilePath;
        static String syncType;
        static String theme;
        static String showExtendedPropertiesForLogin;
        static String useRichIcons;
        static String concealPassword;

        static String pinProtected;
        static String lockOnExit;
        static String lockAutomaticallyInterval;
        static String clearClipboardInterval;

        static String keyboardEnabled;
        static String isAccessibilityEnabled;

        static String installerPackageName;
        static String isScreenshotEnabled;

        static String biometricUnlock;
        static String savingVaultUuid;
        static String isAutofillEnabled;
        static String isAutofillPreviewsEnabled;

        static String checkCompromisedLogins;
        static String checkVulnerablePasswords;
        static String checkInactive2FA;
    }
}
