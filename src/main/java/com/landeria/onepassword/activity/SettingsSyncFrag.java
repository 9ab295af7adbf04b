/*
 * Drives the sync settings screen: it titles the main sync switch after the keychain location, and
 * enables the notification, autosync and cellular rows only while sync is on. Turning sync on goes
 * through setup or the storage permission when needed. For a local keychain without storage
 * permission it requests the permission, and on denial it offers the app's system settings page
 * and sets a flag so the next resume rechecks the permission and turns sync on if granted.
 * updateSyncPrefs is the shared refresh called after each of these paths.
 */
package com.landeria.onepassword.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;

public class SettingsSyncFrag extends SettingsFrag {
    private static final String SYNC_PREF = "syncEnabled";
    private static final String NOTIFICATION_PREF = "notifySyncCompletion";
    private static final String AUTO_SYNC_PREF = "autosyncEnabled";
    private static final String SYNC_CELL_PREF = "autosyncCellular";

    /**
     * Set when the app details settings page is opened for the storage permission, and read on the
     * next resume.
     */
    private boolean mLaunchedSettingsForStoragePermission;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicks need no handling here and are reported as consumed.
        return true;
    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.prefs_sync;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AbstractActivity activity = (AbstractActivity) getActivity();

        Enumerations.KeychainLocationEnum keychainLocation = MyPreferencesMgr.getKeychainFileLocationEnum(activity);

        Preference syncCellPref = findPreference(SYNC_CELL_PREF);
        if (syncCellPref != null) {
            // The cellular row is shown only for locations other than WiFi and local, and only
            // when a mobile network is available.
            if (keychainLocation != Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI && keychainLocation != Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY) {
                if (Utils.isMobileNetworkAvailable(activity)) {
                    syncCellPref.setVisible(true);
                }
            }
        }

        // WiFi sync keeps autosync off, disabled and unselectable, and updateSyncPrefs leaves it
        // untouched for this location.
        if (keychainLocation == Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI) {
            SwitchPreference autosyncPref = (SwitchPreference) findPreference(AUTO_SYNC_PREF);
            autosyncPref.setEnabled(false);
            autosyncPref.setChecked(false);
            autosyncPref.setSelectable(false);
        }

        SwitchPreference syncPref = (SwitchPreference) findPreference(SYNC_PREF);
        // The switch shows on only when sync is enabled and the keychain is ready, so a stored on
        // without setup displays as off.
        boolean isSyncEnabled = MyPreferencesMgr.syncEnabled(activity) && ActivityHelper.isReadyForSync(activity);
        syncPref.setChecked(isSyncEnabled);

        updateSyncPrefs();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is done while an app lock is requested or unless the settings page was opened.
        // In the first case the flag is kept, so a later resume can still act.
        if (LockMgr.isAppLockRequested() || !mLaunchedSettingsForStoragePermission) {
            return;
        }

        mLaunchedSettingsForStoragePermission = false;
        // If the permission was granted in settings, sync is turned on; otherwise the switch is
        // left as it was.
        if (ActivityHelper.hasStoragePermission(getActivity(), true)) {
            SwitchPreference syncPref = (SwitchPreference) getPreferenceScreen().findPreference(SYNC_PREF);
            syncPref.setChecked(true);

            updateSyncPrefs();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CommonConstants.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            boolean isGranted = false;

            // an interrupted request delivers no results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
            }

            SwitchPreference syncPref = (SwitchPreference) getPreferenceScreen().findPreference(SYNC_PREF);
            // The switch follows the grant result, and the dependent rows are then refreshed.
            syncPref.setChecked(isGranted);

            updateSyncPrefs();

            // On denial, a dialog that cannot be cancelled offers to open the app's details page
            // in system settings. Choosing Enable sets the flag that onResume checks.
            if (!isGranted) {
                ActivityHelper.getAlertDialogBuilder(getActivity(), getString(R.string.app_permissions_local_storage_sync_title),
                        getString(R.string.app_permissions_local_storage_sync_msg),
                        getString(R.string.CancelBtn), null).setPositiveButton(R.string.EnableBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mLaunchedSettingsForStoragePermission = true;
                        Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
                        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        startActivity(appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }).setCancelable(false).show();
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ((preference instanceof SwitchPreference) &&
                ((SwitchPreference) preference).isChecked() == (boolean) newValue) {
            return true;
        }

        AbstractActivity activity = (AbstractActivity) getActivity();
        String key = preference.getKey();

        if (key.equals(SYNC_PREF)) {
            boolean isSyncEnabled = (boolean) newValue;
            Enumerations.KeychainLocationEnum keychainLocation = MyPreferencesMgr.getKeychainFileLocationEnum(activity);
            boolean isReadyForSync = ActivityHelper.isReadyForSync(activity);

            // Turning sync on opens setup when the keychain is not ready, or requests storage
            // permission for a local keychain that lacks it. Only the remaining cases store the
            // new value and refresh the rows. The method returns true in every case, so the switch
            // takes the new value.
            if (isSyncEnabled && !isReadyForSync) {
                launchSetupActivity();
            } else if (isSyncEnabled && keychainLocation == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY && !ActivityHelper.hasStoragePermission(activity, true)) {
                ActivityHelper.requestStoragePermission(this);
            } else {
                MyPreferencesMgr.setSyncEnabled(activity, isSyncEnabled);
                updateSyncPrefs();
            }
        }

        return true;
    }

    private void launchSetupActivity() {
        Intent intent = new Intent(getActivity(), SetupActivity.class);
        intent.putExtra("SetupStatus", Enumerations.SetupStatusEnum.STATUS_CHOOSE_DROPBOX_LOCAL);
        startActivityForResult(intent, CommonConstants.REQUEST_CODE_IGNORE_LOCKING_ACTIVITY);
    }

    private void updateSyncPrefs() {
        AbstractActivity activity = (AbstractActivity) getActivity();

        Enumerations.KeychainLocationEnum keychainLocation = MyPreferencesMgr.getKeychainFileLocationEnum(activity);

        int syncTitleId = 0;
        String syncSummary = "";
        boolean isReadyForSync = ActivityHelper.isReadyForSync(activity);
        // A keychain that is not ready for sync gets the generic title and no summary. Otherwise
        // the title follows the location, and the keychain path becomes the summary for Dropbox
        // and local.
        if (!isReadyForSync) {
            syncTitleId = R.string.GenericSyncLbl;
        }

        if (syncTitleId == 0) {
            switch (keychainLocation) {
                case KEYCHAIN_DROPBOX: {
                    syncTitleId = R.string.DropboxSyncLbl;
                    syncSummary = MyPreferencesMgr.getKeychainFilePath(activity);
                    break;
                }

                case KEYCHAIN_WIFI: {
                    syncTitleId = R.string.WiFiSyncLbl;
                    break;
                }

                case KEYCHAIN_LOCALLY: {
                    syncTitleId = R.string.LocalSyncLbl;
                    syncSummary = MyPreferencesMgr.getKeychainFilePath(activity);
                    // A content URI is turned into a printable path before display.
                    if (StorageAccessMgr.isContentUri(syncSummary)) {
                        syncSummary = StorageAccessMgr.printPath(Uri.parse(syncSummary));
                    }
                    break;
                }

                case KEYCHAIN_UNKNOWN:
                    syncTitleId = R.string.GenericSyncLbl;
                    break;

                default:
                    break;
            }
        }

        boolean isSyncEnabled = MyPreferencesMgr.syncEnabled(activity);
        findPreference(SYNC_PREF).setTitle(syncTitleId);
        // An empty summary leaves whatever summary the row already had.
        if (!TextUtils.isEmpty(syncSummary)) {
            findPreference(SYNC_PREF).setSummary(syncSummary);
        }

        // The dependent rows follow the stored sync flag, not the readiness check used for the
        // title.
        findPreference(NOTIFICATION_PREF).setEnabled(isSyncEnabled);

        // Under WiFi, autosync is not re-enabled here, which keeps the state set in onCreate.
        if (keychainLocation != Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI) {
            findPreference(AUTO_SYNC_PREF).setEnabled(isSyncEnabled);
        }

        Preference syncCellPref = findPreference(SYNC_CELL_PREF);
        if (syncCellPref != null) {
            // The cellular row may be absent from the screen, hence the null check.
            syncCellPref.setEnabled(isSyncEnabled);
        }
    }
}
