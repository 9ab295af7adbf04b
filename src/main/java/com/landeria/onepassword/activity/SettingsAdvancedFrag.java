/*
 * Backs the advanced settings screen, whose entries come from the prefs_advanced XML resource. On
 * every resume, updatePreferences shows, hides or enables entries depending on vault format,
 * stored accounts, B5-only mode and pending migration checks. Clicks are routed by preference key
 * to one of several actions: the diagnostic viewer, a backup, deleting the documents directory, a
 * restart prompt for the screenshot switch, a two-step password-guarded vault removal, or a manual
 * migration account chooser. The backup flow reads the encrypted master password from RecordMgr's
 * key record, decrypts it, and passes the plain password to BackupProgressDialog.
 * onRequestPermissionsResult repeats that backup start once storage permission is granted, or
 * records the denial when it is refused.
 */
package com.landeria.onepassword.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.AccountAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.migration.B5MigrationUtils;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.backup.BackupProgressDialog;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.io.File;
import java.util.List;

/**
 * Clicks are matched by comparing preference.getKey() with these constants and two string
 * literals, "enable_screenshots" and "remove_vault". The constants must therefore equal the keys
 * used by the loaded preference resource.
 */
public class SettingsAdvancedFrag extends SettingsFrag {

    private static final String BACKUP_PREF_KEY = "backup";
    private static final String DIAGNOSTIC_PREF_KEY = "diagnostic_report";
    private static final String REMOVE_DOCUMENTS_DIRECTORY_PREF_KEY = "remove_document_directory";
    private static final String REMOVE_VAULT_KEY = "remove_vault";
    private static final String MANUAL_B5_MIGRATOR_KEY = "manual_b5_migrator";

    @Override
    public void onResume() {
        // Visibility is recomputed on every resume so the screen reflects accounts, format or
        // migration state that may have changed while the fragment was in the background.
        super.onResume();
        updatePreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every new value unchanged, so androidx persists whatever the user sets without
        // any validation here.
        return true;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Every branch, and any key not matched, ends by returning true, which reports the click
        // as handled.
        final String prefKey = preference.getKey();
        final Activity context = getActivity();

        if (prefKey.equals(DIAGNOSTIC_PREF_KEY)) {
            startActivity(new Intent(context, DiagnosticViewerActivity.class));
        } else if (prefKey.equals(BACKUP_PREF_KEY)) {
            String backupPath = MyPreferencesMgr.getBackupFilePath(getContext());
            // A backup path that is not a content URI (never chosen, or a plain file path) only
            // opens the system folder picker; no backup starts on this click.
            if (!StorageAccessMgr.isContentUri(backupPath)) {
                StorageAccessMgr.openSystemPicker(context);
            } else {
                try {
                    @SuppressWarnings("deprecation") Uri backupSelectedFolderUri = Uri.parse(backupPath);
                    try {
                        // If the chosen folder has disappeared, an export directory is recreated
                        // under the tree's root URI. Any failure here is not fatal and the backup
                        // still proceeds below. A SecurityException is swallowed silently; other
                        // errors are shown as a toast with the localized message.
                        if (!StorageAccessMgr.uriExists(getContext(), backupSelectedFolderUri)) {
                            Uri rootUri = StorageAccessMgr.getRootUri(backupSelectedFolderUri);
                            StorageAccessMgr.createDirectory(getContext(), rootUri, "1PasswordExports", false);
                        }
                    } catch (Exception e) {
                        if (!(e instanceof SecurityException)) {
                            ActivityHelper.showToast(getContext(), e.getLocalizedMessage());
                        }
                    }

                    // The master password is stored encrypted in the key record. A null or empty
                    // value is thrown as AppInternalError, which the outer catch turns into a
                    // toast showing only the exception name.
                    byte[] encMasterPwd = RecordMgr.getEncrKeyRec().getMasterPwdAsBa();
                    if (encMasterPwd == null || encMasterPwd.length == 0) {
                        throw new AppInternalError("Cannot backup, master pwd is not available");
                    }

                    // Decryption uses the key record's master key. An empty result shows the
                    // BackupPwdMissingError toast instead of starting the dialog.
                    String pwd = EncryptionUtils.decryptItemSecureData(encMasterPwd, RecordMgr.getEncrKeyRec().getMasterKeyBa());
                    if (!TextUtils.isEmpty(pwd)) {
                        // The stored "write permission denied" choice is cleared before the backup
                        // starts, the same as in onRequestPermissionsResult.
                        MyPreferencesMgr.setWriteLocalStoragePermDeniedChoice(getContext(), false);
                        BackupProgressDialog backupProgressDialog = new BackupProgressDialog(getContext(), pwd);
                        backupProgressDialog.setOwnerActivity(getActivity());
                        backupProgressDialog.show();
                    } else {
                        ActivityHelper.showToast(getContext(), R.string.BackupPwdMissingError);
                    }
                } catch (Exception e) {
                    ActivityHelper.showToast(getContext(), Utils.getExceptionName(e));
                }
            }
        } else if (prefKey.equals(REMOVE_DOCUMENTS_DIRECTORY_PREF_KEY)) {
            // The log line begins with a time prefix and gets " Done." or an error suffix
            // appended. It is saved to the sync log whether or not deletion succeeded.
            String logMsg = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) +
                    "Removing documents directory with all its contents...";
            try {
                FileMgr.deleteDirectory(new File(B5Utils.getPathDocumentsDir(context)));
                logMsg += " Done.";
                // Disabling after success matches updatePreferences, which enables this entry only
                // while the directory holds at least one entry.
                preference.setEnabled(false);
                ActivityHelper.showToast(context, getString(R.string.DocumentDirRemovedMsg));
            } catch (Exception e) {
                logMsg += " ERROR: cannot remove directory (" + Utils.getExceptionName(e) + ")";
            }
            Utils.saveSyncLogToFile(context, logMsg);
        } else if (prefKey.equals("enable_screenshots")) {
            // Both the Cancel button (via dialog.cancel()) and a back or outside dismissal reach
            // the OnCancelListener below. Only the Exit button leaves the new switch value in
            // place.
            AlertDialog.Builder alertDialogBuilder = ActivityHelper.getAlertDialogBuilder(
                    context, null, getString(R.string.enable_screenshots_restart_msg), getString(R.string.CancelBtn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertDialogBuilder.setPositiveButton(R.string.ExitMenu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // Exiting is needed because the message states that the screenshot setting
                    // takes effect only after a restart.
                    ActivityHelper.exitApp(context);
                }
            });
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    SwitchPreference switchPref = (SwitchPreference) preference;
                    // Inverts the current checked state to undo the toggle the user just made,
                    // since the click arrives after the switch has already changed.
                    switchPref.setChecked(!switchPref.isChecked());
                }
            });
            alertDialogBuilder.show();
        } else if (prefKey.equals(REMOVE_VAULT_KEY)) {
            // Vault removal is refused outright while a sync is running.
            if (OnePassApp.isSyncInProgress()) {
                ActivityHelper.showToast(context, R.string.SyncInProgressCannotRemoveVaultMsg);
            } else {
                List<GenericItemBase> allItems = ((AbstractActivity) getActivity()).getRecordMgr().getAllItems();
                // A null item list counts as zero. For example, with 42 items the dialog message
                // receives the parameter "42".
                int itemCount = allItems != null ? allItems.size() : 0;

                String title = getString(R.string.delete_vault_dialog_header);
                String msg = getString(R.string.delete_vault_dialog_msg);
                msg = Utils.getStringWithParams(msg, "" + itemCount);

                // The first dialog's Handler receives a Message whose data Bundle holds the
                // entered text under the token key. A bundle without that key is ignored, so
                // nothing happens.
                AskForInputDialog dialog = new AskForInputDialog(context, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Bundle b = msg.getData();
                        if (b.containsKey("_%PASSWORD_TOKEN%_")) {
                            String pwd = b.getString("_%PASSWORD_TOKEN%_");
                            // The first password is checked against the local encryption key
                            // record.
                            Enumerations.ValidationResultEnum chgRes = EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), pwd, context);
                            if (chgRes == Enumerations.ValidationResultEnum.VALIDATION_OK) {
                                LogUtils.logMsg("password validated OK.");

                                // With accounts present, a second password is required for the
                                // first account in AccountsCollection. With no accounts, the app
                                // is reset directly after the first check.
                                if (AccountsCollection.hasAccounts()) {
                                    final Account masterAcct = AccountsCollection.getAccounts().get(0);

                                    String headerMsg = getString(R.string.MasterPwdRemoteHint);
                                    String bodyMsg = getString(R.string.enter_master_pwd_for_acct_msg);
                                    bodyMsg = Utils.getStringWithParams(bodyMsg, "<b>" + masterAcct.mAccountName + "</b>");

                                    // The nested dialog uses the same bundle key convention as the
                                    // outer one.
                                    AskForInputDialog dialog = new AskForInputDialog(context, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            Bundle b = msg.getData();
                                            if (b.containsKey("_%PASSWORD_TOKEN%_")) {
                                                String pwd = b.getString("_%PASSWORD_TOKEN%_");
                                                // The second check validates against the chosen
                                                // account in B5-only mode, passing null as the last
                                                // argument.
                                                Enumerations.ValidationResultEnum chgRes = EncryptionMgr.validatePasswordB5OnlyMode(masterAcct, RecordMgr.getEncrKeyRec(), pwd, getActivity(), null);
                                                if (chgRes == Enumerations.ValidationResultEnum.VALIDATION_OK) {
                                                    // This fragment deletes nothing itself. It hides the
                                                    // entry and sends a local broadcast for the removal.
                                                    SettingsAdvancedFrag.this.findPreference("remove_vault").setVisible(false);
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("_%BROADCAST_REMOVE_PRIMARY_VAULT%_"));
                                                    // The host activity is finished on phones and in
                                                    // tablet portrait. In tablet landscape it stays
                                                    // open.
                                                    if (!OnePassApp.isUsingTabletLayout(context) || !ActivityHelper.inLandscapeMode(context)) {
                                                        context.finish();
                                                    }
                                                } else {
                                                    // A wrong password at either step shows the same
                                                    // invalid-password error dialog and ends the flow.
                                                    AlertDialog errorAlertDialog = ActivityHelper.getErrorDialog(context, R.string.InvalidPwdSimpleMsg, R.string.InvalidPwdDetailedMsg, null, false, false);
                                                    errorAlertDialog.show();
                                                }
                                            }
                                        }
                                    }, "_%PASSWORD_TOKEN%_", null, R.string.ContinueBtn);

                                    // The body text is HTML with the account name wrapped in bold
                                    // tags, rendered through Html.fromHtml.
                                    dialog.setLabelAndMessage(headerMsg, new SpannableString(Html.fromHtml(bodyMsg))).show();
                                } else {
                                    // Reached only when no accounts exist, so a single
                                    // vault-password check is enough for the reset.
                                    Utils.restoreAppToPristineState(context);
                                }

                            } else {
                                AlertDialog errorAlertDialog = ActivityHelper.getErrorDialog(context, R.string.InvalidPwdSimpleMsg, R.string.InvalidPwdDetailedMsg, null, false, false);
                                errorAlertDialog.show();
                            }
                        }
                    }
                }
                        , "_%PASSWORD_TOKEN%_", null);

                dialog.setLabelAndMessage(title, msg).show();
            }
        } else if (prefKey.equals(MANUAL_B5_MIGRATOR_KEY)) {
            // The chooser lists the current accounts. A checked index of -1 leaves no row
            // preselected.
            final AccountAdapter accountAdapter = new AccountAdapter(requireContext(), AccountsCollection.getAccounts());
            new AlertDialog.Builder(requireContext())
                    .setSingleChoiceItems(accountAdapter, -1,
                            (dialog, selectedPos) -> {
                        // The chooser is dismissed, and the selected account's uuid is stored via
                        // setShowAccountMigration before AccountMigrationDialog is shown as a
                        // child fragment.
                        dialog.dismiss();
                        Account account = accountAdapter.getItem(selectedPos);
                        MyPreferencesMgr.setShowAccountMigration(requireContext(), account.mUuid);
                        AccountMigrationDialog migrationDialog = new AccountMigrationDialog();
                        migrationDialog.show(getChildFragmentManager(), "MigrationDialog");
                    }).setTitle(R.string.b5_migration_account_chooser_title)
                    .show();
        }

        return true;
    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.prefs_advanced;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the write-external-storage request code is handled; other codes do nothing beyond
        // the superclass call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CommonConstants.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // Only the first result is checked. An empty grantResults array, as when the
                // request is interrupted, falls through to the denial branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // Clears the denial flag and repeats the click path's password checks, but
                        // without the content-URI and folder-existence steps.
                        MyPreferencesMgr.setWriteLocalStoragePermDeniedChoice(getActivity(), false);
                        byte[] encMasterPwd = RecordMgr.getEncrKeyRec().getMasterPwdAsBa();
                        if (encMasterPwd == null || encMasterPwd.length == 0) {
                            throw new AppInternalError("Cannot backup, master pwd is not available");
                        }

                        String pwd = EncryptionUtils.decryptItemSecureData(encMasterPwd, RecordMgr.getEncrKeyRec().getMasterKeyBa());
                        if (!TextUtils.isEmpty(pwd)) {
                            BackupProgressDialog backupProgressDialog = new BackupProgressDialog(getContext(), pwd);
                            backupProgressDialog.setOwnerActivity(getActivity());
                            backupProgressDialog.show();
                        } else {
                            ActivityHelper.showToast(getActivity(), R.string.BackupPwdMissingError);
                        }
                    } catch (Exception e) {
                        ActivityHelper.showToast(getActivity(), Utils.getExceptionName(e));
                    }
                } else if (permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {

                    // A false rationale after a denial usually means the user chose not to be
                    // asked again. In that case a long toast is shown and the denial is recorded;
                    // otherwise a short toast asks for access.
                    boolean shouldShowRationale = getActivity().shouldShowRequestPermissionRationale(permissions[0]);
                    if (!shouldShowRationale) {
                        ActivityHelper.showToastLong(getActivity(), R.string.BackupEnableFileAccessPermissioLongMsg);
                        MyPreferencesMgr.setWriteLocalStoragePermDeniedChoice(getActivity(), true);
                    } else {
                        ActivityHelper.showToast(getActivity(), R.string.BackupEnableFileAccessPermissionMsg);
                    }
                }
                break;
            }
        }
    }

    /**
     * update preferences state
     */
    private void updatePreferences() {
        // The backup entry is made visible only for the OPV format. Nothing here hides it in other
        // cases.
        if (OnePassApp.isOpvFormat()) {
            Preference pref = findPreference(BACKUP_PREF_KEY);
            if (pref != null) {
                pref.setVisible(true);
            }
        }

        Preference removeDocDirPref = findPreference(REMOVE_DOCUMENTS_DIRECTORY_PREF_KEY);
        // The entry is shown only when accounts exist. It is enabled only if the directory exists
        // and lists at least one entry, and the null check covers list() failing.
        if (removeDocDirPref != null && !AccountsCollection.getAccounts().isEmpty()) {
            removeDocDirPref.setVisible(true);
            File docDir = new File(B5Utils.getPathDocumentsDir(getActivity()));
            boolean isDirNotEmpty = docDir.exists() && docDir.isDirectory() && docDir.list() != null && docDir.list().length > 0;
            removeDocDirPref.setEnabled(isDirNotEmpty);
        }

        Preference removeVaultPref = findPreference(REMOVE_VAULT_KEY);
        // The remove-vault entry is hidden in B5-only mode and shown otherwise.
        if (removeVaultPref != null && !MyPreferencesMgr.isB5OnlyMode(getActivity())) {
            removeVaultPref.setVisible(true);
            // The no-accounts summary applies to the case where removal resets the app directly,
            // after a single password check.
            if (!AccountsCollection.hasAccounts()) {
                removeVaultPref.setSummary(R.string.delete_primary_vault_no_accounts_summary);
            }

            // The whole title is recoloured red on each resume by wrapping it in a SpannableString
            // with a foreground colour span.
            SpannableString sb = new SpannableString(removeVaultPref.getTitle());
            final ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.pwd_fld_red));
            sb.setSpan(fcs, 0, sb.length(), 0);
            removeVaultPref.setTitle(sb);
        } else if (removeVaultPref != null) {
            removeVaultPref.setVisible(false);
        }
        Preference migrationPref = findPreference(MANUAL_B5_MIGRATOR_KEY);
        if (migrationPref != null) {
            // offer manual migration only when no migration check is pending after sync and there are accounts
            boolean visible = !B5MigrationUtils.shouldCheckToMigrateAfterSync(requireContext())
                    && AccountsCollection.hasAccounts();
            migrationPref.setVisible(visible);
        }
    }
}
